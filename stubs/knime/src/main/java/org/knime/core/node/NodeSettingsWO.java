// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

/** Writes settings by key. */
public interface NodeSettingsWO {
    void addString(String key, String value);

    void addStringArray(String key, String... values);

    void addInt(String key, int value);

    void addPassword(String key, String encryptionKey, String password);
}
