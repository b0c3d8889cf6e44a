// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

/** Creates a node's model, views and dialog; named in plugin.xml. */
public abstract class NodeFactory<T extends NodeModel> {
    public abstract T createNodeModel();

    public abstract int getNrNodeViews();

    public abstract NodeView<T> createNodeView(int viewIndex, T nodeModel);

    public abstract boolean hasDialog();

    public abstract NodeDialogPane createNodeDialogPane();
}
