// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data;

/** A cell that holds an integer. */
public interface IntValue extends DataValue {
    int getIntValue();
}
