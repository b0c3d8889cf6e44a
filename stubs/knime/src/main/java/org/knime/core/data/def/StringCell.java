// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;

/** A cell holding a string. */
public final class StringCell extends DataCell implements StringValue {
    public static final DataType TYPE = DataType.getType(StringCell.class);

    private final String value;

    public StringCell(final String value) {
        if (value == null) {
            throw new NullPointerException("String cell value must not be null");
        }
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
