/*
 * One step of the query pipe: setupRequestBuilder fills the XML request from the shared
 * FetchingState, and handleResponseMethod processes the reply; either can end the step by throwing
 * GeneralPipeException.
 */
package com.valronor.reaxysapi.interactions;

import com.valronor.reaxysapi.interactions.dto.LookupResult;
import com.valronor.reaxysapi.interactions.dto.ReaxysResponse;
import com.valronor.reaxysapi.interactions.dto.request.XmlRequestBuilder;
import com.valronor.reaxysapi.interactions.exceptions.GeneralPipeException;

public interface ApiQuery {
	void setupRequestBuilder(FetchingState state, XmlRequestBuilder requestBuilder) throws GeneralPipeException;
	void handleResponseMethod(FetchingState state, ReaxysResponse response, LookupResult initialResult) throws GeneralPipeException;
}
