// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import java.util.Arrays;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** A setting of several strings, such as a list selection; null is a value. */
public class SettingsModelStringArray extends SettingsModel {
    private final String key;
    private String[] value;

    public SettingsModelStringArray(final String key, final String[] defaultValue) {
        this.key = key;
        this.value = defaultValue == null ? null : defaultValue.clone();
    }

    public String[] getStringArrayValue() {
        return value == null ? null : value.clone();
    }

    public void setStringArrayValue(final String[] newValue) {
        if (!Arrays.equals(value, newValue)) {
            value = newValue == null ? null : newValue.clone();
            notifyChangeListeners();
        }
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addStringArray(key, value);
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        setStringArrayValue(settings.getStringArray(key));
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        settings.getStringArray(key);
    }
}
