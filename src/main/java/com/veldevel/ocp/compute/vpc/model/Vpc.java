/*
 * Plain model of a VPC: its id and name, copied from the entity by VpcService.
 */
package com.veldevel.ocp.compute.vpc.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Vpc {

    private Long id;
    private String name;

}
