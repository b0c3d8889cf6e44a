// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data;

/** Marks a kind of value that a cell holds; column choosers filter on it. */
public interface DataValue {
}
