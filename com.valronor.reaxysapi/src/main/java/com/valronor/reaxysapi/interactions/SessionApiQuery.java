/*
 * Opens the API session that later queries use. setupRequestBuilder builds a CONNECT request and
 * adds username and password only when a username is set. handleResponseMethod stores the returned
 * session ID in the shared FetchingState. A reply without a usable ID ends in a
 * SessionLostPipeException whose message depends on the server text.
 */
package com.valronor.reaxysapi.interactions;

import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;
import com.valronor.reaxysapi.interactions.dto.LookupResult;
import com.valronor.reaxysapi.interactions.dto.ReaxysResponse;
import com.valronor.reaxysapi.interactions.dto.request.RequestCommand;
import com.valronor.reaxysapi.interactions.dto.request.XmlRequestBuilder;
import com.valronor.reaxysapi.interactions.exceptions.GeneralPipeException;
import com.valronor.reaxysapi.interactions.exceptions.SessionLostPipeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SessionApiQuery implements ApiQuery {

	@Override
	public void setupRequestBuilder(FetchingState fetchingState, XmlRequestBuilder requestBuilder) {
		// A blank username selects the IP address-based session, and the event reports it as such.
		boolean isLoginSession = StringUtils.isNotBlank(fetchingState.getReaxysUsername());
		fetchingState.putEventToBuffer(new LookupEvent(EventLevel.INFO, EventComponent.API_SESSION, new StringBuilder("Creating ").append(isLoginSession ? "credentials-based" : "IP address-based").append(" Reaxys API session.").toString(), null));
		requestBuilder.setCommand(RequestCommand.CONNECT)
				.setApiCaller(fetchingState.getApiKey());
		if(isLoginSession) {
			requestBuilder.setUsername(fetchingState.getReaxysUsername())
					.setPassword(fetchingState.getReaxysPassword());
		}
	}

	@Override
	public void handleResponseMethod(FetchingState fetchingState, ReaxysResponse reaxysResponse, LookupResult lookupResult) throws GeneralPipeException {
		String sessionId = reaxysResponse.getSessionId();
		// The ID must be non-blank and numeric; anything else counts as a failed connect.
		if (StringUtils.isNotBlank(sessionId) && NumberUtils.isNumber(sessionId)) {
			fetchingState.setSessionId(sessionId);
			fetchingState.putEventToBuffer(new LookupEvent(EventLevel.INFO, EventComponent.API_SESSION, "Reaxys API session has been successfully established.", null));
		} else {
			String exceptionMessage;
			String reaxysMessage = reaxysResponse.getMessage();
			// A message about a pending choice means the credentials were accepted but a license
			// still has to be chosen, which this client does not do.
			if(StringUtils.containsIgnoreCase(reaxysMessage, "until a choice is made")) {
				exceptionMessage = "Specified Reaxys credentials are valid, but API client doesn't support choosing associated license yet.";
			}
			else {
				exceptionMessage = "Cannot create session on Reaxys API server";
				if(StringUtils.isNotBlank(reaxysMessage)) {
					// The server message is appended only when it is present, so a blank one
					// leaves the generic text.
					exceptionMessage = new StringBuilder(exceptionMessage).append(": ").append(reaxysMessage).toString();
				}
			}
			throw new SessionLostPipeException(EventLevel.ERROR, exceptionMessage, reaxysResponse.getDebugReadout());
		}
	}
}
