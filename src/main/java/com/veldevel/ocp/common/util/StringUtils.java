/*
 * Inherits every static helper of Commons Lang StringUtils, so callers can import it from this
 * package.
 */
package com.veldevel.ocp.common.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
