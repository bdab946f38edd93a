/*
 * A single directory path on a host.
 */
package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HostDirectory {

    private String directory;

}
