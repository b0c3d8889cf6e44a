// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;

/** A line of text. */
public final class DialogComponentLabel extends DialogComponent {
    public DialogComponentLabel(final String text) {
        super(null);
        getComponentPanel().add(new JLabel(text));
    }

    @Override
    protected void updateComponent() {
        // no model
    }
}
