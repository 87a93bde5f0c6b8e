/*
 * Stand-in for the host's framework (the compliance client), which no registry serves: the
 * exception that a collector throws to its host.
 */
package com.ibm.jac;

/**
 * Wraps a failure of a collector for its host.
 */
public class JACException extends Exception {
    /**
     * Wraps the given cause.
     */
    public JACException(Throwable cause) {
        super(cause);
    }
}
