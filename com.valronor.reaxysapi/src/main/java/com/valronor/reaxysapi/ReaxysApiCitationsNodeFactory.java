package com.valronor.reaxysapi;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the Reaxys API citations node. This node is a KNIME extension on top of Pipe Reaxys to enable
 * users to interact with the Reaxys web service provided by Elsevier.
 * This node factory creates the node's model and dialog pane; the node has no views.
 */
public class ReaxysApiCitationsNodeFactory extends NodeFactory<ReaxysApiCitationsNodeModel>
{
	  @Override
      public ReaxysApiCitationsNodeModel createNodeModel()
      {
        return new ReaxysApiCitationsNodeModel();
      }

      @Override
      public int getNrNodeViews()
      {
        // KNIME asks for views only with indexes below this count, so createNodeView is never
        // used.
        return 0;
      }

      @Override
      public NodeView<ReaxysApiCitationsNodeModel> createNodeView(final int viewIndex,
          final ReaxysApiCitationsNodeModel nodeModel)
      {
        return null;  // We don't have node views, so return null here.
      }

      @Override
      public boolean hasDialog()
      {
        return true;
      }

      @Override
      public NodeDialogPane createNodeDialogPane()
      {
        // Each call builds a new dialog, which reads its menu lists from the shared static
        // configuration.
        return new ReaxysApiCitationsNodeDialog();
      }
}
