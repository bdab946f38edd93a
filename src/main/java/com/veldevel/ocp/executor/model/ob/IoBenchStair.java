/*
 * One measured step of an IO bench run: the IO type code, the IO size in bytes, and the ioPs
 * figure.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.Data;

@Data
public class IoBenchStair {
    private Integer ioType;
    private Long ioSizeByte;
    private Long ioPs;
}
