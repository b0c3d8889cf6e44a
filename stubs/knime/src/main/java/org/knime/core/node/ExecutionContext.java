// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

import org.knime.core.data.DataTableSpec;

/** What a running node is given: progress, cancellation and new tables. */
public class ExecutionContext extends ExecutionMonitor {
    public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
        return new BufferedDataContainer(spec);
    }
}
