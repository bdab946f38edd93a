/*
 * MyBatis mapper for host statistics read straight from the compute tables. One query counts hosts
 * per IDC. Two queries look up host IPs and host type names, joining compute_host with
 * compute_host_type and, in one of them, ob_server. The dynamic queries build their IN lists with
 * foreach inside script tags.
 */
package com.veldevel.ocp.core.metadb.dao.stats;

import com.veldevel.ocp.core.metadb.repo.compute.IdcHostStats;
import com.veldevel.ocp.core.metadb.repo.compute.ObServerHostTypeStats;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ComputeStatsMapper {
    /**
     * LEFT JOIN keeps IDCs that have no hosts; COUNT(h.id) counts only non-null ids, so such an
     * IDC gets 0, not 1. Rows come in IDC id order.
     */
    @Select("SELECT i.id AS idc_id, i.name AS idc_name, COUNT(h.id) AS host_count FROM compute_idc i "
            + "LEFT JOIN compute_host h ON h.idc_id = i.id GROUP BY i.id, i.name ORDER BY i.id")
    List<IdcHostStats> hostStatsByIdc();

    /**
     * DISTINCT turns a host with several ob_server rows in the cluster into a single IP. Types are
     * matched by compute_host_type.name, not by id.
     */
    @Select("<script>SELECT DISTINCT h.inner_ip_address FROM compute_host h "
            + "JOIN compute_host_type t ON t.id = h.host_type_id JOIN ob_server s ON s.host_id = h.id "
            + "WHERE s.cluster_id = #{clusterId} AND t.name IN "
            + "<foreach collection='hostTypes' item='t' open='(' separator=',' close=')'>#{t}</foreach></script>")
    List<String> listIpByClusterIdAndHostTypes(@Param("clusterId") long clusterId,
            @Param("hostTypes") List<String> hostTypes);

    /**
     * Gives one row per matching host, so an IP shared by hosts on different SSH ports appears
     * once per host.
     */
    @Select("<script>SELECT h.inner_ip_address AS server_ip, t.name AS host_type_name FROM compute_host h "
            + "JOIN compute_host_type t ON t.id = h.host_type_id WHERE h.inner_ip_address IN "
            + "<foreach collection='serverList' item='ip' open='(' separator=',' close=')'>#{ip}</foreach></script>")
    List<ObServerHostTypeStats> listObServerHostTypeByIp(@Param("serverList") List<String> serverList);
}
