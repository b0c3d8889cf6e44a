// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** A row held in memory. */
public final class DefaultRow implements DataRow {
    private final RowKey key;
    private final DataCell[] cells;

    public DefaultRow(final RowKey key, final DataCell... cells) {
        this.key = key;
        this.cells = cells.clone();
    }

    @Override
    public RowKey getKey() {
        return key;
    }

    @Override
    public int getNumCells() {
        return cells.length;
    }

    @Override
    public DataCell getCell(final int index) {
        return cells[index];
    }
}
