// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data;

/** Name and type of one column. */
public final class DataColumnSpec {
    private final String name;
    private final DataType type;

    DataColumnSpec(final String name, final DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }
}
