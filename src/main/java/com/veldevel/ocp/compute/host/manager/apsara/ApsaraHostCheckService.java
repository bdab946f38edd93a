/*
 * Checks, against the Skyline CMDB service, which of a set of host IP addresses are registered as
 * servers of the oceanbase project, and turns the answer into per-host pre-create check results.
 * The Skyline client is built once after injection from the configured endpoint, account and
 * access key, and every later call shares it. resultHost calls
 * checkIpAddressIsInOceanbaseForApsara, which builds a filter condition from the addresses,
 * queries tianji_server items and returns the ip values found. resultHost then labels each address
 * SUCCESS or APSARA_CHECK_FAILED.
 */
package com.veldevel.ocp.compute.host.manager.apsara;

import com.alibaba.ais.cmdb.pedestal.param.QueryResponse;
import com.alibaba.ais.skyline.unit.client.client.SkylineHttpClient;
import com.alibaba.ais.skyline.unit.client.dto.AdaptQueryRequest;
import com.alibaba.ais.skyline.unit.client.dto.AdaptResult;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.host.model.PreCreateHostCheckResult;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('apsarastack') and !'${ocp.enable.skyline}'.equalsIgnoreCase('false')")
@Slf4j
@Getter
@Setter
public class ApsaraHostCheckService {

    @Autowired
    private PropertyManager propertyManager;
    private SkylineHttpClient skylineHttpClient;

    @Value("${apsara.skyline_endpoint:oceanbase}")
    private String host;
    @Value("${apsara.skyline_account:oceanbase}")
    private String account;
    @Value("${apsara.skyline_access_key:oceanbase}")
    private String accesskey;

    @PostConstruct
    public void init() throws Exception {
        skylineHttpClient = new SkylineHttpClient(host, account, "oceanbase", accesskey);
    }

    public List<String> checkIpAddressIsInOceanbaseForApsara(List<String> ipAddressList) {
        StringBuilder ipFormatList = new StringBuilder();
        for (String ip : ipAddressList) {
            if (ipFormatList.length() > 0) {
                ipFormatList.append(",");
            }
            // quotes are stripped so an address cannot break out of the quoted literal
            ipFormatList.append("'").append(ip.replace("'", "")).append("'");
        }
        String ipForSkyline = ipFormatList.toString();

        String skylineQuerySql = "tianji_server.ip IN (" + ipForSkyline
                + ") and tianji_project.name= 'oceanbase'";
        log.info("get apsara skyline info query_sql: {}", skylineQuerySql);
        AdaptQueryRequest request = new AdaptQueryRequest();
        request.setFrom("tianji_server");
        request.setSelect("ip");
        request.setCondition(skylineQuerySql);
        // Only the first page, of at most 1000 items, is requested, so a single call reports at
        // most 1000 matching addresses.
        request.setPage(1);
        request.setNum(1000);
        request.setNeedTotal(true);

        AdaptResult<QueryResponse> result = skylineHttpClient.itemSearch().query(request);

        if (!result.isSuccess()) {
            ExceptionUtils.unExpected(false, "apsara_skyline is not available");
        }

        List<String> resultIp = new ArrayList<>();
        QueryResponse response = result.getValue();
        log.info("apsara skyline , QueryResponse response: {}", JsonUtils.toJsonString(response));
        // A zero total count leaves the result empty; otherwise the ip field of each returned item
        // is collected in the order Skyline returns them.
        if (response.getTotalCount() != 0) {
            for (Map<String, Object> map : response.getItemList()) {
                resultIp.add(MapUtils.getString(map, "ip"));
            }
        }
        return resultIp;
    }

    public List<PreCreateHostCheckResult> resultHost(List<String> ipAddressList) {
        List<String> ipInObList = new ArrayList<>();
        List<PreCreateHostCheckResult> results = new ArrayList<>();
        ipInObList.addAll(checkIpAddressIsInOceanbaseForApsara(ipAddressList));
        log.info("apsara skyline , ipInOceanbase: {} ， ipAddressList:{}", String.join(",", ipInObList),
                String.join(",", ipAddressList));
        // Successes come first in Skyline's order, then failures in input order; for input [a, b,
        // c] with Skyline returning [b], the results are b SUCCESS, then a and c
        // APSARA_CHECK_FAILED. An empty lookup fails every input address.
        if (ipInObList.isEmpty()) {
            for (String ip : ipAddressList) {
                results.add(new PreCreateHostCheckResult(ip, "APSARA_CHECK_FAILED"));
            }
        } else {
            for (String ip : ipInObList) {
                results.add(new PreCreateHostCheckResult(ip, "SUCCESS"));
            }
            for (String ip : ipAddressList) {
                if (!ipInObList.contains(ip)) {
                    results.add(new PreCreateHostCheckResult(ip, "APSARA_CHECK_FAILED"));
                }
            }
        }

        log.info("validate host in OceanBase, details: {}", results.toString());
        return results;
    }

}
