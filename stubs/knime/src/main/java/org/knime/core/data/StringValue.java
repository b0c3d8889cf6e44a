// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data;

/** A cell that holds a string. */
public interface StringValue extends DataValue {
    String getStringValue();
}
