/*
 * Registers the substances node with KNIME: each call creates a fresh node model, the node
 * declares no views, and each dialog request builds a new settings pane.
 */
package com.valronor.reaxysapi;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the Reaxys API substances node.
 *
 */
public class ReaxysApiSubstancesNodeFactory 
        extends NodeFactory<ReaxysApiSubstancesNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ReaxysApiSubstancesNodeModel createNodeModel() {
        return new ReaxysApiSubstancesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views declared, createNodeView is not expected to return a view, which is why
        // it returns null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ReaxysApiSubstancesNodeModel> createNodeView(final int viewIndex,
            final ReaxysApiSubstancesNodeModel nodeModel) {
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
        return new ReaxysApiSubstancesNodeDialog();
    }
}
