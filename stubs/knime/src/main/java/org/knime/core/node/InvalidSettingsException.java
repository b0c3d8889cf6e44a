// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

/** Settings that are missing or out of range. */
public class InvalidSettingsException extends Exception {
    public InvalidSettingsException(final String message) {
        super(message);
    }
}
