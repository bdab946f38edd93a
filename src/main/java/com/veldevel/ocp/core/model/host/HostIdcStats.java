/*
 * Host count per IDC, copied from IdcHostStats by HostStatsMapper.
 */
package com.veldevel.ocp.core.model.host;

import lombok.Data;

@Data
public class HostIdcStats {

    private Long idcId;
    private String idcName;
    private Long hostCount;

}
