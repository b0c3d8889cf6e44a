// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** A spinner for a bounded integer. */
public final class DialogComponentNumber extends DialogComponent {
    private final JSpinner spinner;

    /**
     * KNIME's number component takes any number settings model, double ones too; this stub takes
     * only a bounded integer model.
     */
    public DialogComponentNumber(final SettingsModelIntegerBounded model, final String label, final Number step, final int compWidth) {
        super(model);
        spinner = new JSpinner(new SpinnerNumberModel(model.getIntValue(), model.getLowerBound(), model.getUpperBound(), step.intValue()));
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(compWidth);
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(spinner);
        spinner.addChangeListener(e -> {
            if (!updating) {
                model.setIntValue((Integer) spinner.getValue());
            }
        });
    }

    @Override
    protected void updateComponent() {
        spinner.setValue(((SettingsModelIntegerBounded) getModel()).getIntValue());
    }
}
