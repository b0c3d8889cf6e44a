package com.valronor.reaxysapi;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the Reaxys API citations node.
 */
public class ReaxysApiCitationsNodeView extends NodeView<ReaxysApiCitationsNodeModel> {

    /**
     * Creates a new view.
     *
     * @param nodeModel The model (class: {@link ReaxysApiCitationsNodeModel})
     */
    protected ReaxysApiCitationsNodeView(final ReaxysApiCitationsNodeModel nodeModel) {
        
        // set the view
    	
        super(nodeModel);

    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    protected void modelChanged() {

        // get an instance of the current model 

        ReaxysApiCitationsNodeModel nodeModel = getNodeModel();
        
        // The view shows nothing; this only asserts that a model is attached. The factory reports
        // zero views, so it never creates this view.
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
