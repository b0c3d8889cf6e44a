// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;

/** Collects rows that fit its spec; once closed it gives the table. */
public final class BufferedDataContainer {
    private final DataTableSpec spec;
    private final List<DataRow> rows = new ArrayList<>();
    private boolean closed;

    BufferedDataContainer(final DataTableSpec spec) {
        this.spec = spec;
    }

    public void addRowToTable(final DataRow row) {
        if (closed) {
            throw new IllegalStateException("Container is closed");
        }
        if (row.getNumCells() != spec.getNumColumns()) {
            throw new IllegalArgumentException("Row " + row.getKey() + " has " + row.getNumCells() + " cells, the spec "
                    + spec.getNumColumns() + " columns");
        }
        rows.add(row);
    }

    public void close() {
        closed = true;
    }

    public BufferedDataTable getTable() {
        if (!closed) {
            throw new IllegalStateException("Container is not closed");
        }
        return new BufferedDataTable(spec, rows);
    }
}
