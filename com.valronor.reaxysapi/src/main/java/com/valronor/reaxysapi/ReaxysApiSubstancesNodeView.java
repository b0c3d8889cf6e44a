package com.valronor.reaxysapi;

import org.knime.core.node.NodeView;

/**
 * View for the ReaxysApiSubstancesNode node model.
 */
public class ReaxysApiSubstancesNodeView extends NodeView<ReaxysApiSubstancesNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link ReaxysApiSubstancesNodeModel})
     */
    protected ReaxysApiSubstancesNodeView(final ReaxysApiSubstancesNodeModel nodeModel) {
        // The view holds no state of its own and only wraps the model.
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // retrieve the model from the node model
        ReaxysApiSubstancesNodeModel nodeModel = getNodeModel();
        // modelChanged only fetches the model, so nothing is displayed or refreshed here.
        assert nodeModel != null;


    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {
    }

}
