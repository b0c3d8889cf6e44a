// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsWO;

/** A labelled text field; every edit goes to the model at once. */
public class DialogComponentString extends DialogComponent {
    private final JTextField field;
    private final String label;
    private final boolean compulsory;

    public DialogComponentString(final SettingsModelString model, final String label) {
        this(model, label, false, new JTextField(15));
    }

    public DialogComponentString(final SettingsModelString model, final String label, final boolean compulsory, final int compWidth) {
        this(model, label, compulsory, new JTextField(compWidth));
    }

    DialogComponentString(final SettingsModelString model, final String label, final boolean compulsory, final JTextField field) {
        super(model);
        this.field = field;
        this.label = label;
        this.compulsory = compulsory;
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(field);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                commit();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                commit();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                commit();
            }
        });
        update();
    }

    private void commit() {
        if (!updating) {
            ((SettingsModelString) getModel()).setStringValue(field.getText());
        }
    }

    @Override
    protected void updateComponent() {
        String value = ((SettingsModelString) getModel()).getStringValue();
        if (!field.getText().equals(value == null ? "" : value)) {
            field.setText(value);
        }
    }

    @Override
    void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        if (compulsory && field.getText().isBlank()) {
            throw new InvalidSettingsException("Please enter a value for \"" + label.strip() + "\"");
        }
        super.saveSettingsTo(settings);
    }
}
