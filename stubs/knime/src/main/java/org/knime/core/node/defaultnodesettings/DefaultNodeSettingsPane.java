// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * A dialog built from dialog components, placed top to bottom in the current tab and group, or
 * side by side in one row while horizontal placement is on.
 */
public class DefaultNodeSettingsPane extends NodeDialogPane {
    private final List<DialogComponent> components = new ArrayList<>();
    private JPanel tab;
    private JPanel group;
    private Box row;

    public DefaultNodeSettingsPane() {
        createNewTab("Options");
    }

    public void createNewTab(final String title) {
        tab = new JPanel();
        tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
        addTab(title, tab);
        group = null;
        row = null;
    }

    public void createNewGroup(final String title) {
        group = new JPanel();
        group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
        group.setBorder(BorderFactory.createTitledBorder(title));
        tab.add(group);
        row = null;
    }

    public void closeCurrentGroup() {
        group = null;
        row = null;
    }

    public void setHorizontalPlacement(final boolean horizontal) {
        if (!horizontal) {
            row = null;
        } else if (row == null) {
            row = Box.createHorizontalBox();
            container().add(row);
        }
    }

    public void addDialogComponent(final DialogComponent component) {
        components.add(component);
        (row != null ? row : container()).add(component.getComponentPanel());
    }

    private JComponent container() {
        return group != null ? group : tab;
    }

    /**
     * KNIME's pane also gives subclasses loadAdditionalSettingsFrom and saveAdditionalSettingsTo,
     * called after the components load or save; this stub has no such hooks.
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) {
        for (DialogComponent component : components) {
            component.loadSettingsFrom(settings, specs);
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        for (DialogComponent component : components) {
            component.saveSettingsTo(settings);
        }
    }
}
