/*
 * Declares an empty class with no fields and no methods.
 */
package com.veldevel.ocp.core.operation.status;

public class Observation {
}
