/*
 * Fetches one slice of a search's hit set, items firstItem to lastItem of the set named by
 * resultName, and turns the returned records into output rows. setupRequestBuilder builds a SELECT
 * with ranged select items. handleResponseMethod parses the reply, trims it to the per-term cap
 * and appends the rows to the LookupResult. The row count lives in the parent SearchApiQuery, so
 * all slices of one term share one maxResults budget. When dependent facts are fetched, the first
 * slice reads per-item fact counts and queues copies of itself for the remaining fact windows, and
 * those copies reuse the counts.
 */
package com.valronor.reaxysapi.interactions;

import com.valronor.reaxysapi.interactions.dto.Context;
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
import com.valronor.reaxysapi.interactions.utils.RxUtilities;
import com.valronor.reaxysapi.interactions.utils.XmlMarkupTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RetrieveApiQuery implements ApiQuery {

	/**
	 * Result item window and nested-fact window requested by this query; the fact window is also
	 * the range used to estimate the expected row count.
	 */
	private final int firstItem;
	private final int lastItem;
	private final int firstDependentFact;
	private final int lastDependentFact;
	private final String resultName;

	/**
	 * False for a slice created by SearchApiQuery and true for follow-up copies; only a
	 * non-dependent slice computes counts and queues follow-ups, so copies never spawn further
	 * copies.
	 */
	private final boolean dependentRetrieval;

	private final SearchApiQuery parent;

	/**
	 * Fact count per result item, one entry per fact counter block in the response; set by the
	 * first slice and copied into each follow-up.
	 */
	private int[] dependentFactsNumbers;

	public RetrieveApiQuery(int firstItem, int lastItem, int firstDependentFact, int lastDependentFact, String resultName, SearchApiQuery parent) {
		this.firstItem = firstItem;
		this.lastItem = lastItem;
		this.firstDependentFact = firstDependentFact;
		this.lastDependentFact = lastDependentFact;
		this.resultName = resultName;
		this.parent = parent;
		dependentRetrieval = false;
	}

	/**
	 * Follow-up for the same items and hit set but a later nested-fact window; it inherits the
	 * prototype's counts, so it must be built after the prototype has handled its response.
	 */
	public RetrieveApiQuery(RetrieveApiQuery proto, int firstDependentFact, int lastDependentFact) {
		this.firstItem = proto.firstItem;
		this.lastItem = proto.lastItem;
		this.firstDependentFact = firstDependentFact;
		this.lastDependentFact = lastDependentFact;
		this.resultName = proto.resultName;
		this.parent = proto.parent;
		dependentRetrieval = true;
		// ArrayUtils.clone returns null for a null array, so a prototype without counts yields a
		// copy whose row verification throws later.
		dependentFactsNumbers = ArrayUtils.clone(proto.dependentFactsNumbers);
	}

	@Override
	public void setupRequestBuilder(FetchingState fetchingState, XmlRequestBuilder requestBuilder) throws QueryPipeException {
		// Rows already kept by sibling slices of this term count against maxResults; with a limit
		// of 1000 and 1000 rows already retrieved, the request is skipped with an INFO-level
		// exception instead of being sent.
		int resultLimit = fetchingState.maxResults - parent.getRetrievedRowsCount();
		if (resultLimit < 1) {
			throw new QueryPipeException(EventLevel.INFO, "Current term search has exceeded results per query limit. Skipping retrival request.", null);
		}
		requestBuilder.setApiCaller(fetchingState.getInput().GetReaxysApiKey())
		.setSessionId(fetchingState.getSessionId())
		.setCommand(RequestCommand.SELECT)
		.setSearchContext(fetchingState.context)
		.setDatabase("RX")
		.setResultsRange(firstItem, lastItem)
		.setResultName(resultName);
		// The context's core fact is always the first select item, ahead of any DATIDS, counter or
		// nested-fact items.
		requestBuilder.addSelectItem(fetchingState.context.getCoreFact());
		if(fetchingState.context == Context.DPITEMS) {
			// split up DATIDS() retrieval into multiple SELECT items  (Max 100 results per SELECT item)
			int firstDetail = 1;
			int lastDetail = PipeReaxys.DEPENDENT_FACT_LIMIT;
			// The start passed is one below the first index, the same convention SearchApiQuery
			// uses when it starts item ranges at 0.
			for (int[] subRange : PipeReaxys.resolveItemsIntervals(firstDetail - 1, lastDetail, PipeReaxys.OLD_REAXYS_VALIDATION_DETAILS_NUMBER_LIMIT)) {
				requestBuilder.addSelectItem(String.format(PipeReaxys.SELECT_ITEM_WITH_RANGE, "DATIDS", subRange[0], subRange[1]));
			}
		}
		if (fetchingState.fetchDependentFacts) {
			String dependentFactsNumberSelectItem = fetchingState.context.getSelectItemOnRetrieval();
			if (dependentFactsNumberSelectItem != null) {
				requestBuilder.addSelectItem(dependentFactsNumberSelectItem);
			}
		}
		// Ranged nested-fact items are added only when the output fact differs from the core fact,
		// compared ignoring case.
		if (!StringUtils.equalsIgnoreCase(fetchingState.outputFact, fetchingState.context.getCoreFact())) {
			// split up potentially large facts nested intervals into multiple SELECT items  (Max 100 nested facts per SELECT item)
			for (int[] subRange : PipeReaxys.resolveItemsIntervals(firstDependentFact - 1, lastDependentFact, PipeReaxys.OLD_REAXYS_VALIDATION_DETAILS_NUMBER_LIMIT)) {
				requestBuilder.addSelectItem(String.format(PipeReaxys.SELECT_ITEM_WITH_RANGE, fetchingState.outputFact, subRange[0], subRange[1]));
			}
		}
		PipeReaxys.setupRetrievalOptions(fetchingState.context, fetchingState.shouldOmitCitations, fetchingState.molfileFormat, requestBuilder);

		fetchingState.putEventToBuffer(new LookupEvent(EventLevel.INFO, EventComponent.QUERY, String.format("Retrieving result items %d - %d; Nested facts indexes %d - %d.", firstItem, lastItem, firstDependentFact, lastDependentFact), null));
	}

	@Override
	public void handleResponseMethod(FetchingState fetchingState, ReaxysResponse reaxysResponse, LookupResult lookupResult) throws GeneralPipeException {
		// Fails before any parsing if the status is not OK or if the response holds no context
		// entities.
		checkResponse(reaxysResponse);
		// Only the original slice resolves counts; follow-ups already carry them, and resolving
		// again here would queue duplicate windows.
		if(fetchingState.fetchDependentFacts && !dependentRetrieval) {
			// use fact counters to determine last required dependent fact item per request
			dependentFactsNumbers = resolveDependentFactsNumber(reaxysResponse, fetchingState.outputFact, XmlMarkupTools.DOCUMENT_BUILDER_FACTORY);
			// The intervals run from this query's lastDependentFact up to the largest count among
			// all items, with FIRST_RETRIEVE_FACTS_NUMBER as the chunk size.
			List<int[]> subsequentDependentFactDeliveryIntervals = PipeReaxys.resolveItemsIntervals(lastDependentFact, NumberUtils.max(dependentFactsNumbers), SearchApiQuery.FIRST_RETRIEVE_FACTS_NUMBER);
			List<ApiQuery> subsequentDependentFactQueries = new ArrayList<>();
			for (int[] interval : subsequentDependentFactDeliveryIntervals) {
				subsequentDependentFactQueries.add(new RetrieveApiQuery(this, interval[0], interval[1]));
			}
			// Inserted after the current position, so these windows run ahead of the item slices
			// that SearchApiQuery queued earlier.
			fetchingState.insertQueriesAfterCurrentQueuePosition(subsequentDependentFactQueries);
		}

		List<Map<String, List<PipeReaxys.FieldValueRecord>>> parsedResponse = new ArrayList<>();
		for (String entity : PipeReaxys.getParsedEntities(fetchingState.context, reaxysResponse)) {
			// Each entity is parsed separately, and the records from all entities are concatenated
			// in entity order.
			parsedResponse.addAll(PipeReaxys.traverseXmlNodes(fetchingState.inputFactAsQueryColumnAlias, parent.getQueryValue(), fetchingState.outputFact, fetchingState.context.getCoreFact(), fetchingState.context.getRegistryNumberField(), entity, fetchingState.shouldOmitCitations, XmlMarkupTools.DOCUMENT_BUILDER_FACTORY));
		}
		List<Map<String, String>> returnedResult = PipeReaxys.formatOutput(fetchingState, parsedResponse);
		fetchingState.putEventToBuffer(new LookupEvent(EventLevel.INFO, EventComponent.QUERY, String.format("Retrieved %d rows.", returnedResult.size()), null));
		// The counter is read again at response time, so it includes rows counted since this
		// request was set up.
		int previouslyRetrievedRows = parent.getRetrievedRowsCount();
		int resultLimit = fetchingState.maxResults - previouslyRetrievedRows;
		int originalResultSize = returnedResult.size();
		// Checked against the untrimmed size; a mismatch only logs a warning, but missing counts
		// throw when dependent facts are fetched.
		verifySizeOfResultingRows(fetchingState, originalResultSize);
		// With maxResults 1000, 900 rows already counted and 250 rows returned, the limit is 100,
		// so 100 rows are kept and 150 are reported as skipped.
		if(originalResultSize > resultLimit) {
			returnedResult = returnedResult.subList(0, resultLimit);
			fetchingState.putEventToBuffer(new LookupEvent(EventLevel.INFO, EventComponent.QUERY, String.format("Skipping %d rows in output, due to exceeding results per term limit.", originalResultSize - resultLimit), null));
		}
		// Only kept rows are added to the shared counter, so later slices see the trimmed total.
		parent.incrementRetrievedRowsCount(returnedResult.size());
		lookupResult.getDataRecords().addAll(returnedResult);
	}

	/**
	 * Each item contributes the part of its fact count that falls inside this query's fact window;
	 * without dependent facts, each item in the item window is expected to yield one row.
	 */
	private void verifySizeOfResultingRows(FetchingState fetchingState, int originalResultSize) throws FlowPipeException {
		// validate number of output rows
		int expectedRowsNumber;
		if(fetchingState.fetchDependentFacts) {
			if (dependentFactsNumbers == null) {
				throw new FlowPipeException(EventLevel.ERROR,
						"Cannot verify number of output rows. Format of response may be outdated; Please consider providing debug information to Reaxys support.", null);
			}
			expectedRowsNumber = Arrays.stream(dependentFactsNumbers)
					.map(num -> {
						// For a window of 301–600, an item with 120 facts adds 0, one with 450
						// adds 150, and one with 900 adds the full 300.
						if(num < firstDependentFact) {
							return 0;
						} else if(num > lastDependentFact) {
							return lastDependentFact - firstDependentFact + 1;
						} else {
							return num - firstDependentFact + 1;
						}
					})
					.sum();
		}
		else {
			expectedRowsNumber = lastItem - firstItem + 1;
		}
		if (originalResultSize != expectedRowsNumber) {
			fetchingState.putEventToBuffer(new LookupEvent(EventLevel.WARNING, EventComponent.QUERY,
					String.format("Estimated expected number of resulting rows for search term %s differs from actual number (Expected %d; Actual %d)", parent.getQueryValue(), expectedRowsNumber, originalResultSize), null));
		}
	}

	/**
	 * For each fact counter block, reads the count of outputFact from the first matching fact
	 * element, giving one int per block in block order.
	 */
	static int[] resolveDependentFactsNumber(ReaxysResponse result, String outputFact, DocumentBuilderFactory docBuilderFactory) throws FlowPipeException {
		List<String> factsNumberPerResultEntry = new ArrayList<>();
		if(!result.getFactCountersBlock().isEmpty()) {
			try {
				DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
				XPathExpression xpath = XPathFactory.newInstance().newXPath().compile(new StringBuilder("item/facts/fact[@name='").append(outputFact).append("']").toString());
				for (String itemFacts : result.getFactCountersBlock()) {
					String referenceValue = null;
					try (StringReader reader = new StringReader(itemFacts)) {
						Document document = parser.parse(new InputSource(reader));
						NodeList factReferences = (NodeList) xpath.evaluate(document, XPathConstants.NODESET);
						if (factReferences.getLength() > 0) {
							referenceValue = factReferences.item(0).getTextContent();
						}
					}
					// A block without a matching fact adds null, which the conversion below turns
					// into 0, so positions stay aligned with blocks.
					factsNumberPerResultEntry.add(referenceValue);
				}
			} catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
				throw new FlowPipeException(EventLevel.ERROR,
						"Unexpected response parsing exception. Please consider providing debug information to Reaxys support.", RxUtilities.getExceptionDescription(e));
			}
		}
		// NumberUtils.toInt yields 0 for null or non-numeric text rather than throwing.
		int[] factsNumbers = factsNumberPerResultEntry.stream().mapToInt(NumberUtils::toInt).toArray();
		// Empty only when the response had no fact counter blocks, since every block adds one
		// entry.
		if (ArrayUtils.isEmpty(factsNumbers)) {
			throw new FlowPipeException(EventLevel.ERROR, "Cannot determine amount of dependent facts per result item.", result.getDebugReadout());
		}
		return factsNumbers;
	}

	/**
	 * Extends the shared search-response check by requiring at least one non-empty context entity
	 * list.
	 */
	static void checkResponse(ReaxysResponse reaxysResponse) throws GeneralPipeException {
		SearchApiQuery.checkResponse(reaxysResponse);
		if (reaxysResponse.getContextEntities().isEmpty() || reaxysResponse.getContextEntities().values().stream().allMatch(List::isEmpty)) {
			throw new FlowPipeException(EventLevel.ERROR, "Result retrieval has failed due to malformed response.", reaxysResponse.getDebugReadout());
		}
	}
}
