// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

/** Writes one line per message to standard error: level, logger name, message. */
public final class NodeLogger {
    private final String name;

    private NodeLogger(final String name) {
        this.name = name;
    }

    public static NodeLogger getLogger(final Class<?> owner) {
        return new NodeLogger(owner.getSimpleName());
    }

    public void debug(final Object message) {
        log("DEBUG", message);
    }

    public void info(final Object message) {
        log("INFO", message);
    }

    public void warn(final Object message) {
        log("WARN", message);
    }

    public void error(final Object message) {
        log("ERROR", message);
    }

    private void log(final String level, final Object message) {
        System.err.println(level + "\t" + name + "\t" + message);
    }
}
