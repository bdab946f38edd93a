/*
 * Filters for the paged host query in HostService: service types to include, plus references to
 * specific services; it has a builder and a no-args constructor.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryHostParams {

    private List<HostServiceType> includedServiceTypes;
    // entries "type:id"
    private List<String> serviceTypeAndIdList;

}
