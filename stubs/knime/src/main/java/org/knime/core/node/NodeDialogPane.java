// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.knime.core.data.DataTableSpec;

/** A node's dialog: tabs of controls that load and save the node's settings. */
public abstract class NodeDialogPane {
    private final JTabbedPane tabs = new JTabbedPane();

    public JComponent getPanel() {
        return tabs;
    }

    protected void addTab(final String title, final Component component) {
        tabs.addTab(title, component);
    }

    protected abstract void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs);

    protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;
}
