// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** A range of two numbers, saved as "min | max"; min may not exceed max. */
public class SettingsModelDoubleRange extends SettingsModel {
    private final String key;
    private double minRange;
    private double maxRange;

    /**
     * KNIME throws IllegalArgumentException for a null or empty key and for min above max; this
     * stub stores both unchecked.
     */
    public SettingsModelDoubleRange(final String key, final double minRange, final double maxRange) {
        this.key = key;
        this.minRange = minRange;
        this.maxRange = maxRange;
    }

    public double getMinRange() {
        return minRange;
    }

    public double getMaxRange() {
        return maxRange;
    }

    /**
     * KNIME's setRange throws when newMin exceeds newMax; here such a range is stored, and only
     * loading rejects it.
     */
    public void setRange(final double newMin, final double newMax) {
        if (newMin != minRange || newMax != maxRange) {
            minRange = newMin;
            maxRange = newMax;
            notifyChangeListeners();
        }
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addStringArray(key, Double.toString(minRange), Double.toString(maxRange));
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        double[] range = readRange(settings);
        setRange(range[0], range[1]);
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        readRange(settings);
    }

    private double[] readRange(final NodeSettingsRO settings) throws InvalidSettingsException {
        String[] range = settings.getStringArray(key);
        try {
            if (range != null && range.length == 2) {
                double[] bounds = { Double.parseDouble(range[0]), Double.parseDouble(range[1]) };
                if (bounds[0] <= bounds[1]) {
                    return bounds;
                }
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new InvalidSettingsException("\"" + key + "\" must be two numbers \"min | max\" with min <= max");
    }
}
