// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataTableSpec;

/** A node's logic: settings, configure and execute, called by the host. */
public abstract class NodeModel {
    /** The host hands execute one table per in-port and takes one per out-port back. */
    protected NodeModel(final int nrInPorts, final int nrOutPorts) {
    }

    protected final NodeLogger getLogger() {
        return NodeLogger.getLogger(getClass());
    }

    protected abstract BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception;

    protected abstract void reset();

    protected abstract DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException;

    protected abstract void saveSettingsTo(NodeSettingsWO settings);

    protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadInternals(File internDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException;

    protected abstract void saveInternals(File internDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException;
}
