// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JPasswordField;

/** A labelled text field that hides what is typed. */
public final class DialogComponentPasswordField extends DialogComponentString {
    public DialogComponentPasswordField(final SettingsModelString model, final String label, final int compWidth) {
        super(model, label, false, new JPasswordField(compWidth));
    }
}
