package com.valronor.reaxysapi.interactions;

import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;
import com.valronor.reaxysapi.interactions.dto.LookupResult;
import com.valronor.reaxysapi.interactions.dto.ReaxysResponse;
import com.valronor.reaxysapi.interactions.dto.request.XmlRequestBuilder;
import com.valronor.reaxysapi.interactions.exceptions.GeneralPipeException;
import com.valronor.reaxysapi.interactions.utils.RxUtilities;

/** Waits a second while a retry delay is pending, then stops the current query
 * with a flow-control exception so that nothing is sent to the API. */
public class DelayStubApiQuery implements ApiQuery {
	@Override
	public void setupRequestBuilder(FetchingState state, XmlRequestBuilder requestBuilder) throws GeneralPipeException {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// An interrupt cuts the wait short and is recorded as a debug event; the thread keeps
			// its interrupt status for its caller. The throw below still happens.
			Thread.currentThread().interrupt();
			state.putEventToBuffer(new LookupEvent(
					EventLevel.DEBUG, EventComponent.FLOW,
					"Interrupted Exception during the delay before query retry",
					RxUtilities.getExceptionDescription(e)));
		}
		// Always thrown, so no request is ever built from this stub. Level NONE marks it as flow
		// control rather than a real failure.
		throw new GeneralPipeException(EventLevel.NONE,
				EventComponent.FLOW, "Flow control - ignore", null){};
	}
	
	/**
	 * Nothing to handle, since setup never returns normally.
	 */
	@Override
	public void handleResponseMethod(FetchingState state,
			ReaxysResponse response, LookupResult initialResult) throws GeneralPipeException {
		// empty
	}	
}
