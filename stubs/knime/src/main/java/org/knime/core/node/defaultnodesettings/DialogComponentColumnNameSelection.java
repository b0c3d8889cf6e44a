// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.NodeSettingsRO;

/**
 * Chooses a column of the table at the given input port among the columns whose type holds one
 * of the given kinds of value; if the saved column is not there, the first one is chosen.
 */
public final class DialogComponentColumnNameSelection extends DialogComponent {
    private final JComboBox<String> box = new JComboBox<>();
    private final int specIndex;
    private final Class<? extends DataValue>[] classFilter;

    @SafeVarargs
    public DialogComponentColumnNameSelection(final SettingsModelString model, final String label, final int specIndex,
            final boolean isRequired, final Class<? extends DataValue>... classFilter) {
        super(model);
        this.specIndex = specIndex;
        this.classFilter = classFilter;
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(box);
        box.addActionListener(e -> {
            if (!updating) {
                model.setStringValue((String) box.getSelectedItem());
            }
        });
    }

    @Override
    void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) {
        DefaultComboBoxModel<String> columns = new DefaultComboBoxModel<>();
        if (specs != null && specIndex < specs.length && specs[specIndex] != null) {
            for (int i = 0; i < specs[specIndex].getNumColumns(); i++) {
                DataColumnSpec column = specs[specIndex].getColumnSpec(i);
                if (Arrays.stream(classFilter).anyMatch(column.getType()::isCompatible)) {
                    columns.addElement(column.getName());
                }
            }
        }
        updating = true;
        box.setModel(columns);
        updating = false;
        super.loadSettingsFrom(settings, specs);
        SettingsModelString model = (SettingsModelString) getModel();
        if (columns.getSize() > 0 && columns.getIndexOf(model.getStringValue()) < 0) {
            model.setStringValue(columns.getElementAt(0));
        }
    }

    @Override
    protected void updateComponent() {
        box.setSelectedItem(((SettingsModelString) getModel()).getStringValue());
    }
}
