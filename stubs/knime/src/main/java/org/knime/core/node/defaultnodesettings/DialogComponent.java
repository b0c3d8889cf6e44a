// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** A Swing control bound both ways to its settings model (if it has one). */
public abstract class DialogComponent {
    private final SettingsModel model;
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    /** True while the control is set from the model, so that its own events don't write back. */
    boolean updating;

    protected DialogComponent(final SettingsModel model) {
        this.model = model;
        if (model != null) {
            model.addChangeListener(e -> update());
        }
    }

    public JPanel getComponentPanel() {
        return panel;
    }

    protected SettingsModel getModel() {
        return model;
    }

    /** Sets the control from the model. */
    protected abstract void updateComponent();

    final void update() {
        updating = true;
        try {
            updateComponent();
        } finally {
            updating = false;
        }
    }

    /** Loads the model from the settings; a missing or bad key keeps the model's value. */
    void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) {
        if (model != null) {
            try {
                model.loadSettingsFrom(settings);
            } catch (InvalidSettingsException e) {
                // the model keeps its current value
            }
        }
        update();
    }

    void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        if (model != null) {
            model.saveSettingsTo(settings);
        }
    }
}
