// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** A string setting saved encrypted with the given key; null is a value. */
public final class SettingsModelPassword extends SettingsModelString {
    private final String encryptionKey;

    public SettingsModelPassword(final String key, final String encryptionKey, final String defaultValue) {
        super(key, defaultValue);
        this.encryptionKey = encryptionKey;
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addPassword(key, encryptionKey, getStringValue());
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        setStringValue(settings.getPassword(key, encryptionKey));
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        settings.getPassword(key, encryptionKey);
    }
}
