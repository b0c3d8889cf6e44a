// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data;

/** One value of a row; its text form is what toString gives. */
public abstract class DataCell {
    @Override
    public abstract String toString();
}
