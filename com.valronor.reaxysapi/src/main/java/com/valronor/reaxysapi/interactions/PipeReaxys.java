/*
 * Runs a queue of Reaxys API queries over HTTP and turns their XML replies into rows of field
 * values. The constructor builds one HttpClient (timeouts, optional proxy) and a FetchingState,
 * then queues a session query ahead of any search queries added later by offerQueries. Each
 * pipeLookup call lets the current query fill an XML request, posts it, streams the reply into a
 * ReaxysResponse through a StAX state machine, and hands that back to the query. Static helpers
 * then walk entity markup with a DOM parser, group dotted fields into rows keyed by an id field
 * and an output-fact counter, and join repeated values along nesting levels using node hashes.
 * Public methods synchronize on the pipe; sessionClose disconnects and marks the state closed.
 */
package com.valronor.reaxysapi.interactions;

import com.valronor.reaxysapi.ReaxysConfiguration;
import com.valronor.reaxysapi.ReaxysParameters;
import com.valronor.reaxysapi.interactions.dto.Context;
import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;
import com.valronor.reaxysapi.interactions.dto.LookupResult;
import com.valronor.reaxysapi.interactions.dto.ReaxysResponse;
import com.valronor.reaxysapi.interactions.dto.request.RequestCommand;
import com.valronor.reaxysapi.interactions.dto.request.XfRoot;
import com.valronor.reaxysapi.interactions.dto.request.XmlRequestBuilder;
import com.valronor.reaxysapi.interactions.exceptions.FlowPipeException;
import com.valronor.reaxysapi.interactions.exceptions.GeneralPipeException;
import com.valronor.reaxysapi.interactions.exceptions.NetworkPipeException;
import com.valronor.reaxysapi.interactions.exceptions.SessionLostPipeException;
import com.valronor.reaxysapi.interactions.utils.DummyCharactersWrapper;
import com.valronor.reaxysapi.interactions.utils.RxUtilities;
import com.valronor.reaxysapi.interactions.utils.XMLEntities;
import com.valronor.reaxysapi.interactions.utils.XmlDataCorrelationTable;
import com.valronor.reaxysapi.interactions.utils.XmlMarkupTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reaxys Api Pipeline.
 *
 */
public class PipeReaxys {

	/**
	 * Pattern for Item nodes in search context - concatenated with contextEntity
	 * alias, forming proper xPath like expression.
	 */
	static final String SELECT_ITEM_WITH_RANGE = "%s(%d,%d)";
	/**
	 * Token used for parsing contexts with no entity mapping (non-structured
	 * responses).
	 */
	static final String NULL_CONTEXT_ENTITY_ANCHOR = "undefinded";
	/**
	 * Token value for a helper field holding the output fact counter of a
	 * parsed row
	 */
	static final String COUNTER_FIELD = "_COUNTER_";

	static final int HIT_LIMIT = 200;
	static final int DEPENDENT_FACT_LIMIT = 300;
	static final int OLD_REAXYS_VALIDATION_DETAILS_NUMBER_LIMIT = 100;

	/**
	 * Built once in the constructor and reused for every request, including the disconnect call.
	 */
	private final HttpClient httpClient;
	/**
	 * One context is passed to every execute call, so state HttpClient keeps in it (such as
	 * cookies under the standard cookie spec) carries over between requests of this pipe.
	 */
	private final HttpClientContext httpContext = HttpClientContext.create();
	/**
	 * Holds the query queue, the validated input, session id, closed flag, retry policy and the
	 * buffer of events returned by pipeLookup.
	 */
	private final FetchingState state;

	/**
	 *
	 * Takes proxy definition and population Reaxys API inputs as arguments.
	 *
	 * @param proxyDefinition proxy host and credentials
	 * @param input population Reaxys API input
	 */
	public PipeReaxys(ProxyDefinition proxyDefinition, ReaxysParameters input) {
		// The single commsTimeout value bounds connecting, socket reads and waiting for a pooled
		// connection alike.
		RequestConfig requestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD)
				.setConnectTimeout(input.getCommsTimeout()).setSocketTimeout(input.getCommsTimeout())
				.setConnectionRequestTimeout(input.getCommsTimeout()).build();

		// useSystemProperties lets JVM networking properties apply; an explicit proxy set below
		// takes over from them.
		HttpClientBuilder clientBuilder = HttpClientBuilder.create().useSystemProperties()
				.setDefaultRequestConfig(requestConfig);

		if (proxyDefinition.getProxyHost() != null) {
			clientBuilder.setProxy(proxyDefinition.getProxyHost());
		}
		if (proxyDefinition.getCredentialsProvider() != null) {
			clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
				.setDefaultCredentialsProvider(proxyDefinition.getCredentialsProvider());
		}
		this.httpClient = clientBuilder.build();

		// initState may return a failed state carrying only error events; pipeLookup then reports
		// those instead of calling the API.
		this.state = initState(input);
		// Inserted after the current position so the session query runs before any search query,
		// which offerQueries appends to the tail.
		state.insertQueriesAfterCurrentQueuePosition(Collections.singletonList(new SessionApiQuery()));
	}

	/**
	 * Executes the current query of the query queue: the session opening query
	 * is queued first, then the queries drawn from query collection.
	 * 
	 * In case of an error, the method returns immediately and can be reinvoked.
	 * 
	 * A lost session closes the pipe.
	 *
	 * @return parsing or API error description
	 */
	public synchronized LookupResult pipeLookup() {
		// A state that can't run a query yields a result holding only the buffered events, such as
		// the init errors.
		if (!state.isReadyToProcessQuery()) {
			LookupResult result = new LookupResult();
			result.getEvents().addAll(state.flushEventBuffer());
			return result;
		}
		
		// The query object both fills the request and interprets the response, and gets the shared
		// state so it can read and update session and queue data.
		ApiQuery currentQuery = state.getQuery();
		XmlRequestBuilder requestBuilder = XmlRequestBuilder.init();
		LookupResult result = new LookupResult();
		try {
			currentQuery.setupRequestBuilder(state, requestBuilder);
			ReaxysResponse response = performReaxysApiCall(requestBuilder.build(), state.getInput());
			currentQuery.handleResponseMethod(state, response, result);
			// A full round trip without exception clears any retry policy set by an earlier
			// network failure.
			state.discardRetryPolicy();
		} catch (SessionLostPipeException e) {
			result.getEvents().add(e.getLookupEvent());
			state.setClosed(true);
		} catch (NetworkPipeException e) {
			result.getEvents().add(e.getLookupEvent());
			state.fallbackToRetryPolicy();
		} catch (GeneralPipeException e) {
			result.getEvents().add(e.getLookupEvent());
		}
		// Events buffered during the call, such as the debug request body, follow the error event
		// in the result.
		result.getEvents().addAll(state.flushEventBuffer());
		return result;
	}

	/**
	 * Formats raw duplicating output to single terminal output (adds aggregated
	 * columns for nested results) and renders the value for output.
	 *
	 * Duplicating output uses simple technique when all collected values for each
	 * field are represented as List.
	 * 
	 * The first pass collects node hashes of the nesting levels, the second pass
	 * joins the values of each field along those nesting levels. Entities with no
	 * more than two output fields are dropped.
	 *
	 * @param fetchingState current fetching state
	 * @param parsedResponse raw parsed rows
	 * @return formatted rows
	 */
	static List<Map<String, String>> formatOutput(FetchingState fetchingState,
			List<Map<String, List<FieldValueRecord>>> parsedResponse) {

		// Runs in two passes per row: the first records, for each nesting root, the ordered node
		// hashes seen across all fields; the second lays every field's values out along those
		// slots so columns of the same nesting line up.
		List<Map<String, String>> returnedResult = new ArrayList<>(parsedResponse.size());
		for (Map<String, List<FieldValueRecord>> singleEntity : parsedResponse) {
			// The helper counter is removed from the input row itself, so it never becomes a
			// column and doesn't count toward the size threshold below.
			singleEntity.remove(COUNTER_FIELD);
			final Map<String, String> outputEntity = new LinkedHashMap<>(singleEntity.size());

			// lvl1DataTable maps a level-1 root name to its distinct node hashes in first-seen
			// order; lvl2DataTable maps a level-2 root name to outer node hashes, each with the
			// inner nesting names and their ordered inner node hashes.
			final Map<String, LinkedHashSet<Integer>> lvl1DataTable = new HashMap<>();
			final Map<String, LinkedHashMap<Integer, Map<String, LinkedHashSet<Integer>>>> lvl2DataTable = new HashMap<>();
			for (Map.Entry<String, List<FieldValueRecord>> records : singleEntity.entrySet()) {
				String fieldName = records.getKey();
				LinkedList<String> path = XmlDataCorrelationTable.getNestingNodeNames(fetchingState.outputFact,
						fieldName);
				if (path != null && !path.isEmpty()) {
					if (path.size() == 1) {
						String nesting1 = path.get(0);
						if (XmlDataCorrelationTable.isL1Root(fetchingState.outputFact, nesting1)) {
							Set<Integer> holder = lvl1DataTable.computeIfAbsent(nesting1, k -> new LinkedHashSet<>());
							for (FieldValueRecord record : records.getValue()) {
								holder.add(record.nestingFieldVsNodeHash.get(nesting1));
							}
						} else if (XmlDataCorrelationTable.isL2Root(fetchingState.outputFact, nesting1)) {
							LinkedHashMap<Integer, Map<String, LinkedHashSet<Integer>>> holder = lvl2DataTable
									.computeIfAbsent(nesting1, k -> new LinkedHashMap<>());
							for (FieldValueRecord record : records.getValue()) {
								holder.computeIfAbsent(record.nestingFieldVsNodeHash.get(nesting1),
										k -> new HashMap<>());
							}
						}
					} else if (path.size() == 2) {
						String nesting1 = path.get(0);
						String nesting2 = path.get(1);
						LinkedHashMap<Integer, Map<String, LinkedHashSet<Integer>>> pathHolder = lvl2DataTable
								.computeIfAbsent(nesting1, k -> new LinkedHashMap<>());
						for (FieldValueRecord record : records.getValue()) {
							Map<String, LinkedHashSet<Integer>> n1Holder = pathHolder
									.computeIfAbsent(record.nestingFieldVsNodeHash.get(nesting1), k -> new HashMap<>());
							Set<Integer> n2Holder = n1Holder.computeIfAbsent(nesting2, k -> new LinkedHashSet<>());
							n2Holder.add(record.nestingFieldVsNodeHash.get(nesting2));
						}
					}
				}
			}

			for (Map.Entry<String, List<FieldValueRecord>> records : singleEntity.entrySet()) {
				String fieldName = records.getKey();
				final LinkedList<String> path = XmlDataCorrelationTable.getNestingNodeNames(fetchingState.outputFact,
						fieldName);
				String value = null;
				// A field with no nesting descriptor has all its values joined by the first-level
				// delimiter in record order.
				if (path == null || path.isEmpty()) {
					value = records.getValue().stream().map(rcrd -> rcrd.valueRecord)
							.collect(Collectors.joining(fetchingState.lvl1NestingCorrelatedValuesDelimiter));
				} else if (path.size() == 1) {
					String nesting1 = path.get(0);
					// Values under the same node are merged with a space, e.g. two records "a" and
					// "b" under one node give "a b"; an empty first value gives just the second.
					Map<Integer, String> valuesTable = records.getValue().stream()
							.collect(Collectors.toMap(rcrd -> rcrd.nestingFieldVsNodeHash.get(nesting1),
									rcrd -> rcrd.valueRecord, (val1, val2) -> (StringUtils.isEmpty(val1) ? ""
											: val1 + " ") + (val2 == null ? "" : val2)));

					// Each recorded slot yields this field's value or the literal "null": slots
					// h1,h2,h3 with values only under h1 and h3, delimiter ";", give "a;null;c".
					// The table entry exists because the first pass created it for this same
					// field.
					if (XmlDataCorrelationTable.isL1Root(fetchingState.outputFact, nesting1)) {
						value = lvl1DataTable.get(nesting1).stream()
								.map(i -> Optional.ofNullable(valuesTable.get(i)).orElse("null")).collect(Collectors
										.joining(fetchingState.lvl1NestingCorrelatedValuesDelimiter));
					} else if (XmlDataCorrelationTable.isL2Root(fetchingState.outputFact, nesting1)) {
						// Under a level-2 root the outer node hashes are the slots, joined with
						// the second-level delimiter.
						value = lvl2DataTable.get(nesting1).keySet().stream()
								.map(i -> Optional.ofNullable(valuesTable.get(i)).orElse("null")).collect(Collectors
										.joining(fetchingState.lvl2NestingCorrelatedValuesDelimiter));
					}
				} else if (path.size() == 2) {
					String nesting1 = path.get(0);
					String nesting2 = path.get(1);
					// Values are keyed by outer then inner node hash; repeated values at the same
					// inner node are joined with a space as in the one-level case.
					Map<Integer, Map<Integer, String>> valuesTable = new HashMap<>();
					for (FieldValueRecord rcrd : records.getValue()) {
						Map<Integer, String> holder = valuesTable.computeIfAbsent(rcrd.nestingFieldVsNodeHash.get(nesting1),
								k -> new HashMap<>());
						holder.compute(rcrd.nestingFieldVsNodeHash.get(nesting2),
								(key, oldVal) -> StringUtils.isEmpty(oldVal) ? rcrd.valueRecord : oldVal + " "
										+ (rcrd.valueRecord == null ? "" : rcrd.valueRecord));
					}
					// For each outer node, inner slots are joined with the first-level delimiter
					// and outer groups with the second: outer A with inner values "1","2" and
					// outer B without the inner nesting give "1,2|null" when the delimiters are
					// "," and "|".
					value = lvl2DataTable.get(nesting1).entrySet().stream().map(etr1 -> {
						Integer n1Hash = etr1.getKey();
						return Optional.ofNullable(etr1.getValue().get(nesting2))
								.map(n2etr -> n2etr.stream()
										.map(n2Hash -> Optional
												.ofNullable(valuesTable.get(n1Hash)).map(v -> v.get(n2Hash))
												.orElse("null"))
										.collect(Collectors.joining(fetchingState.lvl1NestingCorrelatedValuesDelimiter)))
								.orElse("null");
					}).collect(Collectors.joining(fetchingState.lvl2NestingCorrelatedValuesDelimiter));
				}
				// value stays null for a one-element path that is neither an L1 nor an L2 root, or
				// for longer paths, so such fields are left out of the row.
				if (value != null) {
					outputEntity.put(fieldName, value);
				}
			}
			// Rows from writeNode always hold the query value and the id, so a row with only those
			// two fields carries no fact data and is dropped.
			if (outputEntity.size() > 2) {
				returnedResult.add(outputEntity);
			}
		}
		return returnedResult;
	}

	/**
	 * Gets table markup of the current context entity.
	 *
	 * @param result Reaxys API response
	 * @return String list of table markup nested in context anchor
	 * @throws FlowPipeException exeption to be thrown in case of parsing error
	 */
	static List<String> getParsedEntities(Context context, ReaxysResponse result) throws FlowPipeException {
		// Entity markup is grouped by context while the response is streamed; a missing entry
		// means the reply had no entity block for this context.
		List<String> parsedEntities = result.getContextEntities().get(context);
		if (parsedEntities == null) {
			throw new FlowPipeException(EventLevel.ERROR,
					"Parsing error: DTO doesn't contain any context entities, while no result error has not been resolved.",
					null);
		}
		return parsedEntities;
	}

	/**
	 * Traverses DOM of given data
	 *
	 * @param plainXmlString input markup
	 * @return parsed rows of field values
	 * @throws FlowPipeException exeption to be thrown in case of parsing error
	 */
	static List<Map<String, List<FieldValueRecord>>> traverseXmlNodes(String inputFieldName, String queryValue, String outputFact, String coreEntityFact, String idField, String plainXmlString, boolean omitCitations, DocumentBuilderFactory docBuilderFactory) throws FlowPipeException {

		try {
			// A new DocumentBuilder is made on every call from the supplied factory, since
			// builders keep parse state.
			final DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

			try (StringReader reader = new StringReader(plainXmlString)) {
				InputSource is = new InputSource(reader);
				final Node domRootNode = parser.parse(is);

				// Index 0 counts core-entity nodes and index 1 counts output-fact nodes; an array
				// lets every recursive call share and bump the same counters.
				int[] reachedCounts = new int[] { 0, 0 };
				final List<Map<String, List<FieldValueRecord>>> result = new ArrayList<>();
				// Arguments follow followNode's own order (idField before coreEntityFact), which
				// differs from this method's parameter order.
				followNode(inputFieldName, queryValue, outputFact, idField, coreEntityFact, false, reachedCounts, domRootNode, result, omitCitations);

				return result;
			}

		} catch (ParserConfigurationException | IOException | SAXException e1) {
			// Parser setup, read and parse failures all surface as one ERROR flow exception with
			// the cause description attached.
			throw new FlowPipeException(EventLevel.ERROR,
					"Error parsing context entities XML markup." +
					"Please consider providing debug information to Reaxys support.",
					RxUtilities.getExceptionDescription(e1));
		}

	}
	
	/**
	 * Visits the first child, then the next sibling, each in a nested call, so recursion depth
	 * grows with both tree depth and sibling count. Once a core-entity node is met, the flag
	 * passes to its subtree, to its later siblings and, within the same loop, to the current
	 * node's sibling.
	 */
	private static void followNode(String inputFieldName, String queryValue, String outputFact, String idField, String coreEntityFact, boolean outputFactReached, int[] reachedCounts, Node domNode, List<Map<String, List<FieldValueRecord>>> result, boolean omitCitations) throws FlowPipeException {
		if (outputFactReached) {
			// The node is written before its children with the output-fact count reached so far in
			// document order; counters are bumped before recursing, so an output-fact node and its
			// contents see its own number.
			writeNode(inputFieldName, queryValue, outputFact, idField, reachedCounts[1], domNode, result, omitCitations);
		}

		Node[] nextIntrospections = new Node[] { domNode.hasChildNodes() ? domNode.getFirstChild() : null,
				domNode.getNextSibling() };
		for (Node introspectedNd : nextIntrospections) {
			if (introspectedNd == null) {
				continue;
			}
			if (StringUtils.equals(introspectedNd.getNodeName(), coreEntityFact)) {
				outputFactReached = true;
				++reachedCounts[0];
			}
			if (StringUtils.equals(introspectedNd.getNodeName(), outputFact)) {
				++reachedCounts[1];
			}
			followNode(inputFieldName, queryValue, outputFact, idField, coreEntityFact, outputFactReached, reachedCounts, introspectedNd, result, omitCitations);
		}
	}

	private static void writeNode(String inputFieldName, String queryValue, String outputFact, String idField, int outputFactCount, Node domNode, List<Map<String, List<FieldValueRecord>>> result, boolean omitCitations) throws FlowPipeException {
		// Only element nodes with a dotted name and text are fields; getTextContent also gathers
		// descendant text.
		if (domNode.getNodeType() != Node.ELEMENT_NODE || !StringUtils.contains(domNode.getNodeName(), '.')
				|| domNode.getTextContent() == null) {
			return;
		}

		String name = domNode.getNodeName();
		String value = domNode.getTextContent();

		boolean addMap = false;
		boolean canAdd = false;
		Map<String, List<FieldValueRecord>> mMap = null;
		// Size is taken before any new row is added, so lSize - 1 keeps pointing at the row that
		// existed on entry.
		int lSize = result.size();
		// The id field always starts a new row with the counter, the query value and the id. Its
		// counter is outputFactCount + 1 because it comes before the output fact node it belongs to: with 3
		// output fact nodes seen so far, the row is stamped 4, and fields under the 4th fact node
		// then match it.
		if (name.equals(idField)) {
			mMap = new LinkedHashMap<String, List<FieldValueRecord>>();
			mMap.put(COUNTER_FIELD, Collections.singletonList(new CounterRecord(outputFactCount + 1)));
			mMap.put(inputFieldName, new ArrayList<FieldValueRecord>(Collections.singletonList(new FieldValueRecord(queryValue))));
			mMap.put(name, new ArrayList<>(Collections.singletonList(new FieldValueRecord(value))));
			addMap = true;
		} else if (lSize > 0) {
			// Any other field attaches to the most recent row; before the first id field there is
			// no row and the field is skipped.
			mMap = result.get(lSize - 1);
		}
		// These two fields keep their line breaks; every other value has "\n" removed, though the
		// id field's new row above has already stored its value as read.
		if (name.equals("YY.STR") || name.equals("RY.STR")) {
			// keep markup
		} else {
			value = value.replace("\n", "");
		}

		if (mMap != null) {
			// A field counts when its name contains the output fact followed by a dot, or, unless
			// citations are omitted, a citation ("CIT.") or "DATIDS." part.
			boolean present = StringUtils.contains(name, outputFact + '.');
			if (!omitCitations) {
				present = present || StringUtils.contains(name, "CIT.")	|| StringUtils.contains(name, "DATIDS.");
			}
			if (!present) {
				// do nothing
			} else {
				CounterRecord counterRecord = (CounterRecord) mMap.get(COUNTER_FIELD).get(0);
				// A field already in the row but under a different output-fact node starts a new
				// row that copies the previous row's id. Row stamped 4, next fact node makes the
				// count 5: a repeated field opens a row stamped 5, while a field not yet in the
				// row is still appended to row 4.
				if (mMap.containsKey(name) && counterRecord.counter != outputFactCount) {
					String prevRowStringValue = mMap.get(idField).get(0).valueRecord;
					addMap = true;
					mMap = new LinkedHashMap<String, List<FieldValueRecord>>();
					mMap.put(COUNTER_FIELD, Collections.singletonList(new CounterRecord(outputFactCount)));
					mMap.put(inputFieldName, new ArrayList<FieldValueRecord>( Collections.singletonList(new FieldValueRecord(queryValue))));
					mMap.put(idField, new ArrayList<>(Collections.singletonList(new FieldValueRecord(prevRowStringValue))));
					mMap.put(name, new ArrayList<>(Collections.singletonList(new FieldValueRecord(value, parseNestingRecord(outputFact, domNode, name)))));
				} else {
					canAdd = true;
					List<FieldValueRecord> records = mMap.computeIfAbsent(name, nm -> new ArrayList<>());
					// The id field's value is stored once per row; other fields gather every
					// occurrence.
					if (!name.equals(idField) || records.isEmpty()) {
						records.add(new FieldValueRecord(value, parseNestingRecord(outputFact, domNode, name)));
					}
				}
			}
			// A new row is appended even if its id field isn't itself an output-fact field; an
			// updated row was changed in place, so the set call puts the same map back.
			if (addMap) {
				result.add(mMap);
			} else if (canAdd && lSize > 0) {
				result.set(lSize - 1, mMap);
			}
		}
	}

	/**
	 * Walks parent nodes outward from the field, matching nesting names from the last (innermost)
	 * to the first. For names [A, B] the parent must be B and its parent A, giving {B: hash of B,
	 * A: hash of A}; any mismatch throws.
	 */
	private static Map<String, Integer> parseNestingRecord(String outputFact, Node domNode, String endFieldName) throws FlowPipeException {
		final LinkedList<String> nestingNodes = XmlDataCorrelationTable.getNestingNodeNames(outputFact, endFieldName);

		if (nestingNodes == null || nestingNodes.isEmpty()) {
			return Collections.emptyMap();
		} else {
			Map<String, Integer> nestingRecord = new HashMap<>();
			Node listedNode = domNode;
			for (Iterator<String> i = nestingNodes.descendingIterator(); i.hasNext(); ) {
				String expectedNesting = i.next();
				listedNode = listedNode.getParentNode();
				if (listedNode == null || !expectedNesting.equals(listedNode.getNodeName())) {
					throw new FlowPipeException(EventLevel.ERROR,
							"Correlation table contains corrupted descriptor for " + endFieldName
									+ " field, as actual response structure is different " + outputFact + '/'
									+ nestingNodes + '/' + endFieldName +
									" vs " + (listedNode != null ? listedNode.getNodeName() : null)
									+ ". Please consider reporting this error to Reaxys support",
							null);
				}
				// hashCode tells apart same-named sibling nodes, which formatOutput uses as slot
				// keys.
				nestingRecord.put(expectedNesting, listedNode.hashCode());
			}
			return nestingRecord;
		}
	}

	/**
	 * molFormat is "2000", "3000" or empty as set by initState; an empty value adds no structure
	 * options.
	 */
	static void setupRetrievalOptions(Context searchContext, boolean omit, String molFormat, XmlRequestBuilder requestBuilder) {
		if (omit) {
			requestBuilder.addOption("OMIT_CIT");
		}

		if (StringUtils.isNotEmpty(molFormat)) {
			// Reactions always get ISSUE_RXN=true and ISSUE_RCT=false once a format is given, with
			// EXPORT switched by the format; other contexts omit the other molfile version
			// instead.
			if (searchContext == Context.REACTIONS) {
				requestBuilder.addOption("ISSUE_RXN=true").addOption("ISSUE_RCT=false");
				if ("2000".equals(molFormat)) {
					requestBuilder.addOption("EXPORT=true");
				} else if ("3000".equals(molFormat)) {
					requestBuilder.addOption("EXPORT=false");
				}
			} else {
				if ("2000".equals(molFormat)) {
					requestBuilder.addOption("OMIT_V3000");
				} else if ("3000".equals(molFormat)) {
					requestBuilder.addOption("OMIT_V2000");
				}
			}
		}
	}

	/**
	 * Splits (start, end] into 1-based inclusive ranges of intervalSize items: (0, 450, 200) gives
	 * [1,200], [201,400], [401,450], and (0, 400, 200) gives [1,200], [201,400]. Progress relies
	 * on a positive intervalSize.
	 */
	static List<int[]> resolveItemsIntervals(int intervalStartIndexExclusive, int intervalEndIndexInclusive, int intervalSize) {
		List<int[]> result = new ArrayList<>();
		// A start at or past the end yields an empty list.
		if (intervalStartIndexExclusive >= intervalEndIndexInclusive) {
			return result;
		}
		int itemPointer = intervalStartIndexExclusive;
		while (itemPointer < intervalEndIndexInclusive) {
			int firstItem = itemPointer + 1;
			int lastItem = itemPointer + intervalSize;
			if ( lastItem < intervalEndIndexInclusive ) {
				itemPointer = lastItem;
			} else {
				itemPointer = lastItem = intervalEndIndexInclusive;
			}
			result.add(new int[] {firstItem, lastItem});
		}

		return result;
	}

	private HttpPost createPostRequest(String body, ReaxysParameters input) {

		// In debug mode the body is logged with the password attribute masked; only the exact form
		// password="value" matching the configured password is replaced.
		if (input.isCommsDebug()) {
			String debug = StringUtils.replace(body, "password=\"" + input.GetPassword() + "\"", "password=\"XXX\"");
			state.putEventToBuffer(new LookupEvent(EventLevel.DEBUG, EventComponent.NETWORK, "API Request body: " + debug));
		}

		HttpPost request = new HttpPost(input.GetReaxysUrl());

		// Every request asks for XML, carries the API key header and sends its body as UTF-8
		// application/xml.
		request.addHeader("Accept", ContentType.APPLICATION_XML.getMimeType());
		request.addHeader("X-ELS-APIKey", "YOUR_API_KEY");

		request.setEntity(new StringEntity(body, ContentType.create(ContentType.APPLICATION_XML.getMimeType(), StandardCharsets.UTF_8)));
		return request;
	}

	/**
	 * Handling disconnect token query basics.
	 *
	 * Sends disconnect request to remote API; a failure is only reported as a
	 * debug event.
	 */
	private void disconnectSession(FetchingState state) {
		// disconnect API session
		XfRoot disconnectRequest = XmlRequestBuilder.init().setApiCaller(state.getInput().GetReaxysApiKey()).setCommand(RequestCommand.DISCONNECT)
				.setSessionId(this.state.getSessionId())
				.build();
		// A failed disconnect leaves only a debug event; sessionClose still clears the session
		// afterward.
		try {
			performReaxysApiCall(disconnectRequest, state.getInput());
		} catch (GeneralPipeException e) {
			state.putEventToBuffer(new LookupEvent(EventLevel.DEBUG, EventComponent.API_SESSION,"Failed to terminate Reaxys API session."));
		}
	}

	/**
	 * Sends request XML to remote Reaxys server, parses the output and returns it
	 * in bean object.
	 *
	 * @return Native Reaxys API response
	 * @throws GeneralPipeException
	 */
	private ReaxysResponse performReaxysApiCall(final XfRoot body, final ReaxysParameters input) throws GeneralPipeException {
		// Declared outside the try so the finally block releases the connection on success, error
		// status and exceptions alike.
		HttpPost post = null;
		try {
			post = createPostRequest(body.toXml(), input);
			HttpResponse response = httpClient.execute(post, httpContext);

			// A missing response or status line maps to status 0, which is treated like any
			// non-2xx status.
			int status = Optional.ofNullable(response).map(HttpResponse::getStatusLine).map(StatusLine::getStatusCode)
					.orElse(Integer.valueOf(0));
			final HttpEntity entity = response.getEntity();
			// Only a 2xx status with a body is parsed; anything else becomes a network exception,
			// so pipeLookup falls back to the retry policy.
			if (status / 100 == 2 && entity != null) {
				ReaxysResponse mappedResponse = new ReaxysResponse();

				try (InputStream is = entity.getContent()) {
					
					InputStream source;
					// Debug mode reads the whole body into a string to keep a readout, then parses
					// a fresh stream over that string.
					if (input.isCommsDebug()) {
						String readout = IOUtils.toString(is, StandardCharsets.UTF_8);
						mappedResponse.setDebugReadout(readout);
						source = IOUtils.toInputStream(readout, StandardCharsets.UTF_8);
					} else {
						source = is;
					}

					// Captured parts are re-serialized through an event writer into one
					// StringBuilder, so XML captures come back as markup and text captures as
					// escaped text.
					final XMLEventReader reader = XmlMarkupTools.XML_INPUT_FACTORY.createXMLEventReader(source);

					StringBuilder buffer = new StringBuilder(100);
					StringBuilderWriter bufferWriterView = new StringBuilderWriter(buffer);
					final XMLEventWriter eventWriterToBuffer = XmlMarkupTools.XML_OUTPUT_FACTORY.createXMLEventWriter(bufferWriterView);

					// Section flags: responsePart inside response, responseSession inside its
					// session, responseResult inside its result, factCounters inside result items,
					// and entitiesPart from the end of response on, where entity data follows.
					boolean responsePart = false;
					boolean entitiesPart = false;
					boolean responseResult = false;
					boolean factCounters = false;
					boolean responseSession = false;

					Context entitiesContext = null;
					String entityAnchor = NULL_CONTEXT_ENTITY_ANCHOR;

					boolean bufferXml = false;
					boolean bufferCharacters = false;
					boolean flushBuffer = false;
					// The setter picked at an element's start; at flush it gets the buffered text
					// and the entity context current at that moment. bufferCharacters captures
					// text events only, bufferXml captures every event including tags.
					BiConsumer<String, Context> bufferConsumer = (str, ctx) -> {};

					while (reader.hasNext()) {
						XMLEvent event = reader.nextEvent();

						if (event.getEventType() == XMLEvent.START_ELEMENT) {
							String localPart = Optional.ofNullable(event.asStartElement()).map(StartElement::getName)
									.map(QName::getLocalPart).orElse("");
							switch (localPart) {
							case "response":
								responsePart = true;
								break;
							case "session":
								responseSession = responsePart;
								break;
							case "message":
								if (responsePart) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setMessage(str);
								}
								break;
							case "longtext":
								if (responsePart) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setDetailedMessage(str);
								}
								break;
							case "status":
								if (responsePart) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setStatus(str);
								}
								break;
							case "result":
								responseResult = responsePart;
								break;
							case "context":
								if (responseResult) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setResultContext(str);
								}
								break;
							case "resultname":
								if (responseResult) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setResultSet(str);
								}
								break;
							case "resultsize":
								if (responseResult) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setResultSize(str);
								}
								break;
							case "where_clause":
								if (responseResult) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setResultWhere(str);
								}
								break;
							case "order_by_clause":
								if (responseResult) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setResultOrder(str);
								}
								break;
							case "items":
								factCounters = responseResult;
								break;
							case "item":
								if (factCounters) {
									bufferXml = true;
									bufferConsumer = (str, ctx) -> mappedResponse.getFactCountersBlock().add(str);
								}
								break;
							case "sessionid":
								if (responseSession) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setSessionId(str);
								}
								break;
							case "username":
								if (responseSession) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setSessionUsername(str);
								}
								break;
							case "full_username":
								if (responseSession) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setSessionSubject(str);
								}
								break;
							case "email":
								if (responseSession) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setSessionEmail(str);
								}
								break;
							case "ip_address":
								if (responseSession) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setSessionIpAddress(str);
								}
								break;
							case "licensegroup":
								if (responseSession) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setSessionLicenseGroup(str);
								}
								break;
							case "starttime":
								if (responseSession) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setSessionStartTime(str);
								}
								break;
							case "expirationtime":
								if (responseSession) {
									bufferCharacters = true;
									bufferConsumer = (str, ctx) -> mappedResponse.setSessionEndTime(str);
								}
								break;
							// The request element is captured as markup wherever it appears, not
							// only inside response.
							case "request":
								bufferXml = true;
								bufferConsumer = (str, ctx) -> mappedResponse.setRequest(str);
								break;
							default:
								break;
							}
							// After the response block, the first element whose name parses as a
							// Context becomes the entity context, and its alias minus a trailing
							// "s" becomes the row anchor, e.g. alias "xs" gives anchor "x".
							if (entitiesPart && (entitiesContext == null)) {
								Context parsedContext = Context.parse(localPart);
								if (parsedContext != null) {
									entitiesContext = parsedContext;
									entityAnchor = StringUtils.removeEnd(entitiesContext.getAlias(), "s");
								}
							}

							// Each anchor element starts an XML capture; its start tag is added by
							// the append step below since bufferXml is now set.
							if (entityAnchor.equals(localPart)) {
								bufferXml = true;
								bufferConsumer = (str, ctx) -> mappedResponse.getContextEntities()
										.computeIfAbsent(ctx, c -> new ArrayList<>()).add(str);
							}
						}

						if (event.getEventType() == XMLEvent.END_ELEMENT) {
							String localPart = Optional.ofNullable(event.asEndElement()).map(EndElement::getName)
									.map(QName::getLocalPart).orElse("");
							switch (localPart) {
							case "response":
								responsePart = false;
								// Leaving response turns on entity detection for the elements that
								// follow.
								entitiesPart = true;
								break;
							case "session":
								if (responsePart) {
									responseSession = false;
								}
								break;
							case "sessionid":
							case "starttime":
							case "expirationtime":
							case "username":
							case "full_username":
							case "email":
							case "ip_address":
							case "licensegroup":
								if (responseSession) {
									flushBuffer = true;
								}
								break;
							case "message":
							case "longtext":
							case "status":
								if (responsePart) {
									flushBuffer = true;
								}
								break;
							case "result":
								if (responsePart) {
									responseResult = false;
								}
								break;
							case "context":
							case "resultname":
							case "resultsize":
							case "where_clause":
							case "order_by_clause":
								if (responseResult) {
									flushBuffer = true;
								}
								break;
							case "items":
								if (responseResult) {
									factCounters = false;
								}
								break;
							case "item":
								if (factCounters) {
									flushBuffer = true;
								}
								break;
							case "request":
								flushBuffer = true;
								break;
							default:
								break;
							}
							// Closing the entity container resets the context and anchor, so a
							// later container can set its own.
							if (entitiesPart && entitiesContext != null && localPart.equals(entitiesContext.getAlias())) {
								entitiesContext = null;
								entityAnchor = NULL_CONTEXT_ENTITY_ANCHOR;
							}
							if (entityAnchor.equals(localPart)) {
								flushBuffer = true;
							}
						}

						// For XML captures the closing event is written first so the markup is
						// complete; the consumer gets the entity context before it can be reset,
						// and all capture flags clear for the next element.
						if (flushBuffer) {
							flushBuffer = false;
							if (bufferXml) {
								appendXmlEventToBuffer(event, bufferWriterView, eventWriterToBuffer);
							}
							bufferConsumer.accept(buffer.toString(), entitiesContext);
							buffer.setLength(0);
							bufferXml = false;
							bufferCharacters = false;
						}

						// Runs after the flush check, so a flushed end tag isn't written twice and
						// a start tag that just began a capture is included.
						if (bufferXml || (bufferCharacters && event.getEventType() == XMLEvent.CHARACTERS)) {
							appendXmlEventToBuffer(event, bufferWriterView, eventWriterToBuffer);
						}
					}
				}
				return mappedResponse;
			} else {
				// Covers both a non-2xx status and a 2xx reply without a body.
				throw new NetworkPipeException(EventLevel.ERROR,
						"Error communicating Reaxys API, status code: " + status, 
						null);
			}
		} catch (IOException e) {
			throw new NetworkPipeException(EventLevel.ERROR,
					"I/O Error during Reaxys API interaction: " + e.getMessage(),
					null);
		} catch (XMLStreamException e) {
			// Malformed reply XML is reported as a parsing failure rather than an I/O failure, so
			// pipeLookup doesn't switch to the retry policy for it.
			throw new FlowPipeException(EventLevel.ERROR,
					"Error parsing response XML markup. Please consider providing debug information to Reaxys support.",
					RxUtilities.getExceptionDescription(e));
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
	}

	/**
	 * Writes to the same builder through two views: events go through the event writer, and for
	 * character events the escaped text is appended straight to the builder, with whitespace-only
	 * text dropped.
	 */
	private static void appendXmlEventToBuffer(XMLEvent event, StringBuilderWriter bufferWriterView, XMLEventWriter eventWriterToBuffer) throws FlowPipeException {
		if (event == null) {
			return;
		}
		if (event.getEventType() == XMLEvent.CHARACTERS) {
			try {
				eventWriterToBuffer.add(new DummyCharactersWrapper(event.asCharacters()));
			} catch (XMLStreamException e) {
				throw new FlowPipeException(EventLevel.ERROR,
						"Unexpected XMLStreamException when adding dummy characters in appendXmlEventToBuffer call. Please consider providing debug information to Reaxys support.",
						RxUtilities.getExceptionDescription(e));
			}
			String chars = event.toString();
			if (StringUtils.isNotBlank(chars)) {
				bufferWriterView.append(XMLEntities.escapeXml10(chars));
			}
		} else {
			try {
				eventWriterToBuffer.add(event);
			} catch (XMLStreamException e) {
				throw new FlowPipeException(EventLevel.ERROR,
						"XMLStreamException during appendXmlEventToBuffer call. Please consider providing debug information to Reaxys support.",
						RxUtilities.getExceptionDescription(e));
			}
		}
	}

	/**
	 * Closes Reaxys Api session by sending the api disconnect request and marks
	 * the pipe as closed.
	 *
	 */
	public synchronized void sessionClose() {
		// Runs only while a session id exists and the pipe is open; the finally block clears the
		// id and closes the pipe even if the disconnect throws, and Throwable is caught so any
		// error becomes a debug event.
		if ((state.getSessionId() != null) && !(state.isClosed())) {
			try {
				disconnectSession(state);
			} catch (Throwable e) {
				state.putEventToBuffer(new LookupEvent(EventLevel.DEBUG, EventComponent.API_SESSION, "Error closing API session",
						RxUtilities.getExceptionDescription(e)));
			} finally {
				state.setSessionId(null);
				state.setClosed(true);
			}
		}
	}

	/**
	 * Checks inputs in order and returns a failed state at the first problem, each with one ERROR
	 * event; otherwise builds the working state plus debug events naming the XML factory
	 * implementations.
	 */
	private FetchingState initState(ReaxysParameters input) {
		FetchingState failedInitState = FetchingState.initFailedState();
		if (input == null || input.GetReaxysConfiguration() == null) {
			failedInitState.putEventToBuffer(new LookupEvent(EventLevel.ERROR, EventComponent.INTERNAL,
					"Missing input params DTO"));
			return failedInitState;
		} else {
			// Zero or a negative limit means no output limit.
			final int maxResults = input.GetMaxResultsToOutput() > 0 ? input.GetMaxResultsToOutput() : Integer.MAX_VALUE;

			ReaxysConfiguration configConstants = input.GetReaxysConfiguration();

			if (StringUtils.isEmpty(configConstants.GetDelimiter())) {
				failedInitState.putEventToBuffer(new LookupEvent(EventLevel.ERROR, EventComponent.INTERNAL,
						"Correlated on first nesting level data values delimiter is not configured."));
				return failedInitState;
			}
			String correlatedValuesFirstNestingLevelDelimeter = configConstants.GetDelimiter();

			if (StringUtils.isEmpty(configConstants.GetDelimiter2())) {
				failedInitState.putEventToBuffer(new LookupEvent(EventLevel.ERROR, EventComponent.INTERNAL,
						("Correlated on second nesting level data values delimiter is not configured.")));
				return failedInitState;
			}
			String correlatedValuesSecondNestingLevelDelimeter = configConstants.GetDelimiter2();


			if (StringUtils.isBlank(input.GetInternalInputDataType())) {
				failedInitState.putEventToBuffer(new LookupEvent(EventLevel.ERROR, EventComponent.INTERNAL,
						"Input Data Type cannot be translated into a short descriptor"));
				return failedInitState;
			}
			// Column name for the query value, e.g. input type "ABC" gives "ABC_".
			String inputFactAsQueryColumnAlias = input.GetInternalInputDataType() + '_';

			if (StringUtils.isBlank(input.GetInternalOutputFact())) {
				failedInitState.putEventToBuffer(new LookupEvent(EventLevel.ERROR, EventComponent.INTERNAL,
						"Output fact cannot be translated into a short descriptor"));
				return failedInitState;
			}
			// Splits on whitespace into at most two parts: "XYZ V3000" gives fact "XYZ" and format
			// "3000"; a missing or unknown second token gives an empty format.
			String[] outputFactInputParts = StringUtils.split(input.GetInternalOutputFact(), null, 2);
			String outputFact = outputFactInputParts[0];
			String molfileFormat;
			if (outputFactInputParts.length == 2) {
				switch (outputFactInputParts[1]) {
				case "OMIT_V2000":
				case "V3000":
					molfileFormat = "3000";
					break;
				case "OMIT_V3000":
				case "V2000":
					molfileFormat = "2000";
					break;
				default:
					molfileFormat = "";
				}
			} else {
				molfileFormat = "";
			}

			final Context context = Context.parse(input.GetContext());
			if (context == null) {
				failedInitState.putEventToBuffer(new LookupEvent(EventLevel.ERROR, EventComponent.INTERNAL,
						"Calling with unknown context: " + input.GetContext()));
				return failedInitState;
			}
			// Dependent facts are not fetched for the DPITEMS context or the listed output facts.
			final boolean fetchDependentFacts = !((context == Context.DPITEMS) || outputFact.equals("IDE")
					|| outputFact.equals("FA") || outputFact.equals("YY") || outputFact.equals("RX")
					|| outputFact.equals("RY") || outputFact.equals("CNR") || outputFact.equals("CIT"));
			FetchingState state = new FetchingState(input, maxResults, correlatedValuesFirstNestingLevelDelimeter,
					correlatedValuesSecondNestingLevelDelimeter, configConstants.GetOmitcitations(),
					inputFactAsQueryColumnAlias, outputFact, molfileFormat, context, fetchDependentFacts);
			state.putEventToBuffer(new LookupEvent(EventLevel.DEBUG, EventComponent.INTERNAL, XmlMarkupTools.XML_INPUT_FACTORY
					.getClass().getCanonicalName() + " is used as an implementation for XMLInputFactory"));
			state.putEventToBuffer(new LookupEvent(EventLevel.DEBUG, EventComponent.INTERNAL, XmlMarkupTools.XML_OUTPUT_FACTORY
					.getClass().getCanonicalName() + " is used as an implementation for XMLOutputFactory"));
			state.putEventToBuffer(new LookupEvent(EventLevel.DEBUG, EventComponent.INTERNAL, XmlMarkupTools.DOCUMENT_BUILDER_FACTORY
					.getClass().getCanonicalName() + " is used as an implementation for DocumentBuilderFactory"));

			return state;
		}
	}

	/**
	 * Adds additional query values to query queue, in form of new sibling search
	 * queries.
	 *
	 * Throws an exception when the pipeline hasn't been initialized.
	 *
	 * @param additionalQueryValues
	 */
	public synchronized void offerQueries(List<String> additionalQueryValues) {
		// Throws rather than queueing onto a state without input.
		if (state == null || state.getInput() == null) {
			throw new IllegalStateException("Reaxys comms pipe hasn't yet been initialized: " + ReflectionToStringBuilder.toString(state));
		}
		
		// A null or empty list is ignored; each value becomes a search query at the queue tail,
		// after the session query and any earlier values.
		if (additionalQueryValues != null && !additionalQueryValues.isEmpty()) {
			state.insertQueriesToQueueTail(additionalQueryValues.stream()
				.map(query -> new SearchApiQuery(query)).collect(Collectors.toList()));
		}
	}

	/**
	 * Check if pipe was (gracefully) closed.
	 *
	 * @return True if this pipe is already closed, false otherwise
	 */
	public synchronized boolean isPipeClosed() {
		return state.isClosed();
	}

	/**
	 * Checks if current pipe has some work to do
	 *
	 * @return True if this pipe has queries to be executed, false otherwise
	 */
	public synchronized boolean hasMoreQueries() {
		return state.hasMoreQueries();
	}

	/**
	 * One value of a field plus, for each nesting node name around it, that node's hash as
	 * recorded by parseNestingRecord.
	 */
	static class FieldValueRecord {
		FieldValueRecord(String valueRecord) {
			this.valueRecord = valueRecord;
			this.nestingFieldVsNodeHash = Collections.emptyMap();
		}

		public FieldValueRecord(String valueRecord, Map<String, Integer> nestingFieldVsNodeHash) {
			this.valueRecord = valueRecord;
			// Copied into an unmodifiable map so later changes to the caller's map don't affect
			// the record.
			this.nestingFieldVsNodeHash = Collections.unmodifiableMap(new HashMap<>(nestingFieldVsNodeHash));
		}

		final String valueRecord;
		final Map<String,Integer> nestingFieldVsNodeHash;
	}

	/**
	 * Stored under COUNTER_FIELD with a null value; writeNode compares its counter against the
	 * current output-fact count, and formatOutput removes it.
	 */
	static class CounterRecord extends FieldValueRecord {
		public CounterRecord(int counter) {
			super(null);
			this.counter = counter;
		}

		final int counter;

	}
}
