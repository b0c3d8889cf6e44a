// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

/** Reads settings by key; a missing key or a bad value is an invalid setting. */
public interface NodeSettingsRO {
    String getString(String key) throws InvalidSettingsException;

    String[] getStringArray(String key) throws InvalidSettingsException;

    int getInt(String key) throws InvalidSettingsException;

    String getPassword(String key, String encryptionKey) throws InvalidSettingsException;
}
