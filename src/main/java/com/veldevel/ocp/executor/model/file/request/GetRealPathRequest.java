/*
 * Immutable request naming the symbolic link whose real path is wanted.
 */
package com.veldevel.ocp.executor.model.file.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class GetRealPathRequest {
    private final String symbolicLink;
}
