// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The columns of a table, in order; column names are unique. */
public final class DataTableSpec {
    private final DataColumnSpec[] columns;

    public DataTableSpec(final DataColumnSpec... columns) {
        Set<String> names = new HashSet<>();
        for (DataColumnSpec column : columns) {
            if (!names.add(column.getName())) {
                throw new IllegalArgumentException("Duplicate column name: " + column.getName());
            }
        }
        this.columns = columns.clone();
    }

    public int getNumColumns() {
        return columns.length;
    }

    public DataColumnSpec getColumnSpec(final int index) {
        return columns[index];
    }

    public String[] getColumnNames() {
        return Arrays.stream(columns).map(DataColumnSpec::getName).toArray(String[]::new);
    }
}
