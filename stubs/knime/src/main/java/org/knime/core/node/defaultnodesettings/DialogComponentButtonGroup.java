// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** Radio buttons: each shows a label and stands for the action command stored in the model. */
public final class DialogComponentButtonGroup extends DialogComponent {
    private final JRadioButton[] buttons;

    public DialogComponentButtonGroup(final SettingsModelString model, final String label, final boolean vertical,
            final String[] elements, final String[] actionCommands) {
        super(model);
        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        box.setBorder(BorderFactory.createTitledBorder(label));
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[elements.length];
        for (int i = 0; i < elements.length; i++) {
            buttons[i] = new JRadioButton(elements[i]);
            buttons[i].setActionCommand(actionCommands[i]);
            buttons[i].addActionListener(e -> model.setStringValue(e.getActionCommand()));
            group.add(buttons[i]);
            box.add(buttons[i]);
        }
        getComponentPanel().add(box);
        update();
    }

    @Override
    protected void updateComponent() {
        String value = ((SettingsModelString) getModel()).getStringValue();
        for (JRadioButton button : buttons) {
            button.setSelected(button.getActionCommand().equals(value));
        }
    }
}
