/*
 * Row of ComputeStatsMapper.hostStatsByIdc; hostCount is 0 for an IDC without hosts.
 */
package com.veldevel.ocp.core.metadb.repo.compute;

import lombok.Data;

@Data
public class IdcHostStats {
    private Long idcId;
    private String idcName;
    private Long hostCount;
}
