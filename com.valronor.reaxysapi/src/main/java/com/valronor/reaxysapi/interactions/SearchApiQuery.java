/*
 * Runs the search step for one term. setupRequestBuilder sends a SELECT whose where clause is
 * built from the input, the term and the output fact. handleResponseMethod splits the returned hit
 * set into RetrieveApiQuery slices and queues them right after itself. Each slice keeps a
 * reference back to this object, which owns the term's retrieved-row counter that caps all slices
 * at maxResults.
 */
package com.valronor.reaxysapi.interactions;

import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;
import com.valronor.reaxysapi.interactions.dto.LookupResult;
import com.valronor.reaxysapi.interactions.dto.ReaxysResponse;
import com.valronor.reaxysapi.interactions.dto.request.RequestCommand;
import com.valronor.reaxysapi.interactions.dto.request.XmlRequestBuilder;
import com.valronor.reaxysapi.interactions.exceptions.FlowPipeException;
import com.valronor.reaxysapi.interactions.exceptions.GeneralPipeException;
import com.valronor.reaxysapi.interactions.exceptions.QueryPipeException;
import com.valronor.reaxysapi.interactions.exceptions.SessionLostPipeException;
import com.valronor.reaxysapi.interactions.utils.WhereClauseComposingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SearchApiQuery implements ApiQuery {

	/**
	 * Size of each slice's first nested-fact window, and the chunk size for the later windows that
	 * RetrieveApiQuery queues.
	 */
	static final int FIRST_RETRIEVE_FACTS_NUMBER = 300;

	private final String queryValue;
	private String whereClause;
	/**
	 * Shared by all retrieve slices of this term; they read it before requesting and add to it the
	 * rows they keep.
	 */
	private int retrievedRowsWithCurrentSession = 0;

	public SearchApiQuery(String queryValue) {
		this.queryValue = queryValue;
	}

	@Override
	public void setupRequestBuilder(FetchingState fetchingState, XmlRequestBuilder requestBuilder) {
		// Recomputed and stored on every setup, replacing any earlier clause.
		whereClause = WhereClauseComposingUtils.createXmlWhereClause(fetchingState.getInput(), queryValue, fetchingState.outputFact);
		requestBuilder.setApiCaller(fetchingState.getInput().GetReaxysApiKey())
				.setSessionId(fetchingState.getSessionId())
				.setCommand(RequestCommand.SELECT)
				.setSearchContext(fetchingState.context)
				.setDatabase("RX")
				.setWhereClause(whereClause)
				.setOrderBy(fetchingState.getInput().GetSortingOrder())
				.addOption("WORKER")
				.addOption("NO_CORESULT");
		fetchingState.putEventToBuffer(new LookupEvent(EventLevel.INFO, EventComponent.QUERY,
				String.format("Searching '%s' in %s by %s.", queryValue, fetchingState.context.getAlias(), fetchingState.getInput().GetInternalInputDataType()), null));
	}

	@Override
	public void handleResponseMethod(FetchingState fetchingState, ReaxysResponse reaxysResponse, LookupResult lookupResult) throws GeneralPipeException {
		checkResponse(reaxysResponse);
		String resultName = reaxysResponse.getResultSet();
		String resultSizeString = reaxysResponse.getResultSize();
		// toInt gives 0 for non-numeric text, so an unreadable size is handled like an empty
		// result.
		int resultSize = NumberUtils.toInt(resultSizeString);
		if (resultSize > 0) {
			List<ApiQuery> dependentQueries = new ArrayList<>();
			int firstDependentFactItem = 1;
			// Without dependent facts, each slice asks for the single fact window 1–1.
			int lastDependentFactItem = fetchingState.fetchDependentFacts ? FIRST_RETRIEVE_FACTS_NUMBER : 1;
			// Items beyond maxResults are never requested: with 5000 hits and maxResults 1000,
			// only the first 1000 items are split into slices of HIT_LIMIT.
			for (int[] itemRange : PipeReaxys.resolveItemsIntervals(0, Math.min(resultSize, fetchingState.maxResults), PipeReaxys.HIT_LIMIT)) {
				dependentQueries.add(new RetrieveApiQuery(itemRange[0], itemRange[1], firstDependentFactItem, lastDependentFactItem, resultName, this));
			}
			fetchingState.insertQueriesAfterCurrentQueuePosition(dependentQueries);
			fetchingState.putEventToBuffer(new LookupEvent(EventLevel.INFO, EventComponent.QUERY, String.format("Search result for '%s' term contains %d context items.", queryValue, resultSize), null));
		} else {
			fetchingState.putEventToBuffer(new LookupEvent(EventLevel.WARNING, EventComponent.QUERY, String.format("Search result on term '%s' is empty.", queryValue), null));
		}
	}

	public String getQueryValue() {
		return queryValue;
	}

	public int getRetrievedRowsCount() {
		return retrievedRowsWithCurrentSession;
	}

	public void setRetrievedRowsCount(int retrievedRows) {
		this.retrievedRowsWithCurrentSession = retrievedRows;
	}

	public void incrementRetrievedRowsCount(int increment) {
		this.retrievedRowsWithCurrentSession += increment;
	}

	/**
	 * Classifies a non-OK status as either a lost session or a query error, then requires the hit
	 * set name and size that the search step reads.
	 */
	static void checkResponse(ReaxysResponse reaxysResponse) throws GeneralPipeException {
		if(!"OK".equals(reaxysResponse.getStatus())) {
			// String.valueOf and StringBuilder both render null parts as "null", so the text
			// checks below never see a null.
			String fullMessage = new StringBuilder(String.valueOf(reaxysResponse.getMessage())).append(" ; ").append(reaxysResponse.getDetailedMessage()).toString();
			// check if the current session is still alive
			if (fullMessage.contains("no such session") || fullMessage.contains("unknown result set") ||
					(fullMessage.contains("not found") && fullMessage.contains("hitset"))) {
				// A separate exception type from the query error below, so callers can handle a
				// lost session apart from a failed query.
				throw new SessionLostPipeException(EventLevel.ERROR, "Reaxys API session was lost. Aborting operations", null);
			}
			else {
				// The debug readout is preferred as the detail; the combined message is used only
				// when the readout is blank.
				throw new QueryPipeException(EventLevel.ERROR, "Query resulted in Reaxys error", StringUtils.defaultIfBlank(reaxysResponse.getDebugReadout(), fullMessage));
			}
		}
		// Even an OK status is rejected when the hit set name or size is blank.
		if(StringUtils.isBlank(reaxysResponse.getResultSet()) || StringUtils.isBlank(reaxysResponse.getResultSize())) {
			throw new FlowPipeException(EventLevel.ERROR, "Unexpected Reaxys API response format. Please consider providing debug information to Reaxys support.", reaxysResponse.getDebugReadout());
		}
	}
}
