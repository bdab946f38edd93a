/*
 * Immutable request listing the paths of the files to remove.
 */
package com.veldevel.ocp.executor.model.file.request;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class RemoveFilesRequest {
    private final List<String> pathList;
}
