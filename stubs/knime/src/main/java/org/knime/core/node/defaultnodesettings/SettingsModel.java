// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** One setting under one key; tells its listeners when its value changes. */
public abstract class SettingsModel {
    private final List<ChangeListener> listeners = new ArrayList<>();

    public void addChangeListener(final ChangeListener listener) {
        listeners.add(listener);
    }

    protected void notifyChangeListeners() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : List.copyOf(listeners)) {
            listener.stateChanged(event);
        }
    }

    public abstract void saveSettingsTo(NodeSettingsWO settings);

    public abstract void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    public abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;
}
