package com.veldevel.ocp.core.distributed.lock;

/**
 * Unchecked exception with no message, cause or fields; only its type carries meaning.
 */
public class LockException extends RuntimeException {
}
