/*
 * Immutable wrapper for a URL, created through the generated static factory url(String).
 */
package com.veldevel.ocp.executor.model.file;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "url")
public class RemoteFileAccessInfo {
    private final String url;
}
