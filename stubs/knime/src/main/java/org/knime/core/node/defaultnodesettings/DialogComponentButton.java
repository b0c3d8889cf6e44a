// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/** A push button with no setting of its own. */
public final class DialogComponentButton extends DialogComponent {
    private final JButton button;

    public DialogComponentButton(final String label) {
        super(null);
        button = new JButton(label);
        getComponentPanel().add(button);
    }

    public void addActionListener(final ActionListener listener) {
        button.addActionListener(listener);
    }

    @Override
    protected void updateComponent() {
        // no model
    }
}
