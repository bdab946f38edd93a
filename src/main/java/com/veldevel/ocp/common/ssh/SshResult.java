/*
 * Immutable outcome of one SSH command: the exit status (-1 when none was reported) and the UTF-8
 * decoded stdout and stderr.
 */
package com.veldevel.ocp.common.ssh;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SshResult {
    private final int exitStatus;
    private final String out;
    private final String err;
}
