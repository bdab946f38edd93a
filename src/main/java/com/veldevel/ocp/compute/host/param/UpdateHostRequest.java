/*
 * Editable host attributes; address, kind and ports are not present, so they cannot change through
 * this request.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Data;

@Data
public class UpdateHostRequest {

    private Long idcId;
    private Long typeId;
    private Long credentialId;
    private Integer sshPort;
    private String ioPerformance;
    private String alias;
    private String description;

}
