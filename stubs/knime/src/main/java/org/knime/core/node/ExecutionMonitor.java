// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

/** Progress of a running node; a run is cancelled by interrupting its thread. */
public class ExecutionMonitor {
    private double progress;
    private String message;

    public void setProgress(final double progress) {
        this.progress = progress;
    }

    public void setProgress(final double progress, final String message) {
        this.progress = progress;
        this.message = message;
    }

    public void checkCanceled() throws CanceledExecutionException {
        if (Thread.currentThread().isInterrupted()) {
            throw new CanceledExecutionException("Execution cancelled at " + Math.round(progress * 100) + "%"
                    + (message == null ? "" : " (" + message + ")"));
        }
    }
}
