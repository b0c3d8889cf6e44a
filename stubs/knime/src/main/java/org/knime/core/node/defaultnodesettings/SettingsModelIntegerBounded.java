// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** An integer setting that must lie between its bounds, both included. */
public class SettingsModelIntegerBounded extends SettingsModel {
    private final String key;
    private final int lowerBound;
    private final int upperBound;
    private int value;

    /**
     * KNIME throws IllegalArgumentException for a null or empty key; this stub takes any key.
     */
    public SettingsModelIntegerBounded(final String key, final int defaultValue, final int lowerBound, final int upperBound) {
        this.key = key;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.value = checkBounds(defaultValue);
    }

    public int getIntValue() {
        return value;
    }

    /**
     * Both bound getters are public in KNIME but package-private in this stub.
     */
    int getLowerBound() {
        return lowerBound;
    }

    int getUpperBound() {
        return upperBound;
    }

    public void setIntValue(final int newValue) {
        if (value != checkBounds(newValue)) {
            value = newValue;
            notifyChangeListeners();
        }
    }

    private int checkBounds(final int candidate) {
        if (candidate < lowerBound || candidate > upperBound) {
            throw new IllegalArgumentException("\"" + key + "\" must lie between " + lowerBound + " and " + upperBound + ", not " + candidate);
        }
        return candidate;
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addInt(key, value);
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        setIntValue(readValue(settings));
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        readValue(settings);
    }

    private int readValue(final NodeSettingsRO settings) throws InvalidSettingsException {
        try {
            return checkBounds(settings.getInt(key));
        } catch (IllegalArgumentException e) {
            throw new InvalidSettingsException(e.getMessage());
        }
    }
}
