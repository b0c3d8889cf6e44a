// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

/** A view of a node model; the host opens the views the factory counts. */
public abstract class NodeView<T extends NodeModel> {
    private final T nodeModel;

    protected NodeView(final T nodeModel) {
        this.nodeModel = nodeModel;
    }

    protected T getNodeModel() {
        return nodeModel;
    }

    protected abstract void modelChanged();

    protected abstract void onClose();

    protected abstract void onOpen();
}
