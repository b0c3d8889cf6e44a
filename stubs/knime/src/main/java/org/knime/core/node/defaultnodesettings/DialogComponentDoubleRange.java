// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** Two spinners, min and max, for a range. */
public final class DialogComponentDoubleRange extends DialogComponent {
    private final JSpinner min;
    private final JSpinner max;

    public DialogComponentDoubleRange(final SettingsModelDoubleRange model, final double lowerMin, final double upperMax,
            final double step, final String label) {
        super(model);
        min = new JSpinner(new SpinnerNumberModel(model.getMinRange(), lowerMin, upperMax, step));
        max = new JSpinner(new SpinnerNumberModel(model.getMaxRange(), lowerMin, upperMax, step));
        ((JSpinner.DefaultEditor) min.getEditor()).getTextField().setColumns(6);
        ((JSpinner.DefaultEditor) max.getEditor()).getTextField().setColumns(6);
        getComponentPanel().add(new JLabel(label + " min:"));
        getComponentPanel().add(min);
        getComponentPanel().add(new JLabel("max:"));
        getComponentPanel().add(max);
        javax.swing.event.ChangeListener commit = e -> {
            if (!updating) {
                model.setRange((Double) min.getValue(), (Double) max.getValue());
            }
        };
        min.addChangeListener(commit);
        max.addChangeListener(commit);
    }

    @Override
    protected void updateComponent() {
        SettingsModelDoubleRange model = (SettingsModelDoubleRange) getModel();
        min.setValue(model.getMinRange());
        max.setValue(model.getMaxRange());
    }
}
