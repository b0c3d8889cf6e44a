// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/** A drop-down list of strings. */
public final class DialogComponentStringSelection extends DialogComponent {
    private final JComboBox<String> box;

    public DialogComponentStringSelection(final SettingsModelString model, final String label, final Collection<String> list) {
        super(model);
        box = new JComboBox<>(list.toArray(new String[0]));
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(box);
        box.addActionListener(e -> {
            if (!updating) {
                model.setStringValue((String) box.getSelectedItem());
            }
        });
        update();
    }

    @Override
    protected void updateComponent() {
        box.setSelectedItem(((SettingsModelString) getModel()).getStringValue());
    }
}
