/*
 * Output of an IO bench run, held as a list of IoBenchStair entries.
 */
package com.veldevel.ocp.executor.model.ob;

import java.util.List;

import lombok.Data;

@Data
public class IoBenchOutput {
    private List<IoBenchStair> ioBenchStairs;
}
