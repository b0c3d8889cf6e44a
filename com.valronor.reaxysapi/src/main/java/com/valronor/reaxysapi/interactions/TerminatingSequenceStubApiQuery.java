/*
 * Marks the end of the query sequence: reaching its setup closes the fetching state and throws a
 * FlowPipeException, so no request is built or sent. Its response handler does nothing.
 */
package com.valronor.reaxysapi.interactions;

import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupResult;
import com.valronor.reaxysapi.interactions.dto.ReaxysResponse;
import com.valronor.reaxysapi.interactions.dto.request.XmlRequestBuilder;
import com.valronor.reaxysapi.interactions.exceptions.FlowPipeException;
import com.valronor.reaxysapi.interactions.exceptions.GeneralPipeException;

/**
 * Implements End pipe element of Reaxys API interaction flow
 */
class TerminatingSequenceStubApiQuery implements ApiQuery {

	@Override
	public void setupRequestBuilder(FetchingState fetchingState, XmlRequestBuilder requestBuilder) throws GeneralPipeException {
		// The state is closed before the throw, so it records the end even though the exception
		// leaves this method.
		fetchingState.setClosed(true);
		throw new FlowPipeException(EventLevel.ERROR, "No more queries to perform. Aborting Reaxys component operations.", null);
	}

	@Override
	public void handleResponseMethod(FetchingState fetchingState, ReaxysResponse reaxysResponse, LookupResult lookupResult) throws GeneralPipeException {
		//No-op
	}
}
