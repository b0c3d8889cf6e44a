package com.valronor.reaxysapi;

import org.knime.core.node.NodeView;

public class ReaxysApiReactionsNodeView extends NodeView<ReaxysApiReactionsNodeModel> {

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: {@link ReaxysApiReactionsNodeModel})
	 */
	protected ReaxysApiReactionsNodeView(final ReaxysApiReactionsNodeModel nodeModel) {
		super(nodeModel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {
		// Nothing is drawn. The assert only checks that a model is attached, and the
		// assert runs only when assertions are enabled.
		ReaxysApiReactionsNodeModel nodeModel = 
			getNodeModel();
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
