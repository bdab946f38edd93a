package com.veldevel.ocp.core.constant.credential;

/**
 * Two-valued outcome, SUCCESS or FAILED, with no third state.
 */
public enum ConnectionResult {
    SUCCESS,
    FAILED
}
