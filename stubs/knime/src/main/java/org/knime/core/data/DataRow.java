// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data;

/** One row of a table: a key and a cell per column. */
public interface DataRow {
    RowKey getKey();

    int getNumCells();

    DataCell getCell(int index);
}
