/*
 * A KNIME node view for the bioactivities node model that shows no content: on a model change it
 * only checks that a model is attached, and opening or closing does nothing.
 */
package com.valronor.reaxysapi;

import org.knime.core.node.NodeView;

public class ReaxysApiBioactivitiesNodeView extends
		NodeView<ReaxysApiBioactivitiesNodeModel> {

	  /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link ReaxysApiBioactivitiesNodeModel})
     */
    protected ReaxysApiBioactivitiesNodeView(final ReaxysApiBioactivitiesNodeModel nodeModel) {
        super(nodeModel);
        
    }


    @Override
    protected void modelChanged() {
        ReaxysApiBioactivitiesNodeModel nodeModel = getNodeModel();
        // This check runs only when the JVM has assertions enabled.
        assert nodeModel != null;
    }

    @Override
    protected void onClose() {
      
    }

    @Override
    protected void onOpen() {
     
    }

}
