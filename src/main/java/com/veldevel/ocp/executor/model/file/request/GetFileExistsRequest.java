/*
 * Immutable request naming the file path whose existence is checked.
 */
package com.veldevel.ocp.executor.model.file.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class GetFileExistsRequest {
    private final String filePath;
}
