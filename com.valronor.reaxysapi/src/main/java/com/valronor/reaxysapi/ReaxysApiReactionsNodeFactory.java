/*
 * Registers the Reaxys reactions node with KNIME. It creates a new model and a new dialog each
 * time it is asked, and reports that the node has no views. createNodeView returns null, which
 * only holds because getNrNodeViews reports zero, so KNIME never asks for a view.
 */
package com.valronor.reaxysapi;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ReaxysApiReactionsNode" Node.
 * Reaxys API Reactions
 *
 */
public class ReaxysApiReactionsNodeFactory 
        extends NodeFactory<ReaxysApiReactionsNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ReaxysApiReactionsNodeModel createNodeModel() {
        return new ReaxysApiReactionsNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ReaxysApiReactionsNodeModel> createNodeView(final int viewIndex,
            final ReaxysApiReactionsNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // A fresh dialog is built on each request, so each one reads the node model's shared
        // configuration anew.
        return new ReaxysApiReactionsNodeDialog();
    }
}
