// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

/** Thrown when a running node is cancelled. */
public class CanceledExecutionException extends Exception {
    public CanceledExecutionException(final String message) {
        super(message);
    }
}
