// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;

/** A finished table: its spec and its rows in order. */
public final class BufferedDataTable implements Iterable<DataRow> {
    private final DataTableSpec spec;
    private final List<DataRow> rows;

    BufferedDataTable(final DataTableSpec spec, final List<DataRow> rows) {
        this.spec = spec;
        this.rows = List.copyOf(rows);
    }

    public DataTableSpec getDataTableSpec() {
        return spec;
    }

    @Override
    public Iterator<DataRow> iterator() {
        return rows.iterator();
    }
}
