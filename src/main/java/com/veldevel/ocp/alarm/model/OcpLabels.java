/*
 * A plain string-to-string HashMap under its own type, used as an alarm's labels. It is not
 * thread-safe.
 */
package com.veldevel.ocp.alarm.model;

import java.util.HashMap;

public class OcpLabels extends HashMap<String, String> {
}
