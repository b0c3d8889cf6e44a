// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsWO;

/** A list of strings to select from; a required list must have a selection when saved. */
public final class DialogComponentStringListSelection extends DialogComponent {
    private final JList<String> list;
    private final String label;
    private final boolean required;

    public DialogComponentStringListSelection(final SettingsModelStringArray model, final String label, final Collection<String> list,
            final boolean required, final int visibleRowCount) {
        this(model, label, list, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, required, visibleRowCount);
    }

    public DialogComponentStringListSelection(final SettingsModelStringArray model, final String label, final Collection<String> list,
            final int selectionMode, final boolean required, final int visibleRowCount) {
        super(model);
        this.list = new JList<>(list.toArray(new String[0]));
        this.label = label;
        this.required = required;
        this.list.setSelectionMode(selectionMode);
        this.list.setVisibleRowCount(visibleRowCount);
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(new JScrollPane(this.list));
        this.list.addListSelectionListener(e -> {
            if (!updating) {
                model.setStringArrayValue(this.list.getSelectedValuesList().toArray(new String[0]));
            }
        });
        update();
    }

    @Override
    protected void updateComponent() {
        list.clearSelection();
        String[] selected = ((SettingsModelStringArray) getModel()).getStringArrayValue();
        if (selected != null) {
            for (String item : selected) {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (list.getModel().getElementAt(i).equals(item)) {
                        list.addSelectionInterval(i, i);
                    }
                }
            }
        }
    }

    @Override
    void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        if (required && list.isSelectionEmpty()) {
            throw new InvalidSettingsException("Please select an item in \"" + label + "\"");
        }
        super.saveSettingsTo(settings);
    }
}
