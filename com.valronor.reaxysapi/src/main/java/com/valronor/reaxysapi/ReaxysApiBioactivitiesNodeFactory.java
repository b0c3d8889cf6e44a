/*
 * Factory that KNIME uses to create the bioactivities node: it returns a new node model and a new
 * settings dialog on each request and declares that the node has no views.
 */
package com.valronor.reaxysapi;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "BioActivitiesRequest" Node.
 *
 */
public class ReaxysApiBioactivitiesNodeFactory extends NodeFactory<ReaxysApiBioactivitiesNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ReaxysApiBioactivitiesNodeModel createNodeModel() {
        return new ReaxysApiBioactivitiesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Because this count is zero, createNodeView is never expected to build a view, which is
        // why it returns null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ReaxysApiBioactivitiesNodeModel> createNodeView(final int viewIndex,
            final ReaxysApiBioactivitiesNodeModel nodeModel) {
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
        // A fresh dialog is built on each call, and its constructor lays out all components,
        // including the structure search tab.
        return new ReaxysApiBioactivitiesNodeDialog();
    }

}
