// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.data;

/** The key that names a row. */
public final class RowKey {
    private final String key;

    public RowKey(final String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
