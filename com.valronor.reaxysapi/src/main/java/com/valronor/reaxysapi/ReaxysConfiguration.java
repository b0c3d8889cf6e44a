/*
 * Loads one node's XML configuration once, at construction, and then only serves it through
 * getters. The constructor parses the file with DOM, reads scalar settings from the first matching
 * element, and fills insertion-ordered maps from display names to internal names for input types,
 * order types, restriction types, miscellaneous options and facts, with one property map per fact.
 * List getters return new lists, so callers can change them without touching this object. chopped
 * splits query values into request-sized batches.
 */
package com.valronor.reaxysapi;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Configuration of one node, read from its XML file: the API address and request settings, and the
 * display names the dialog offers with the internal names sent to Reaxys. Lists keep the file's
 * order, and an unknown display name gives null.
 */
public class ReaxysConfiguration {

	private final String context;
	private final String reaxysApiUrl;
	private final int chunkSize;
	private final boolean longSessions;
	private final String delimiter;
	private final String delimiter2;
	private final boolean omitCitations;
	private final Map<String, String[]> identifications = new LinkedHashMap<String, String[]>();
	private final Map<String, String> inputDataTypes = new LinkedHashMap<String, String>();
	private final Map<String, String> orderTypes = new LinkedHashMap<String, String>();
	private final Map<String, String> queryConstraintTypes = new LinkedHashMap<String, String>();
	private final Map<String, String> miscOptions = new LinkedHashMap<String, String>();
	private final List<String> selectedByDefaultMiscOptions = new ArrayList<String>();
	private final Map<String, String> facts = new LinkedHashMap<String, String>();
	private final Map<String, LinkedHashMap<String, String>> factProperties = new LinkedHashMap<String, LinkedHashMap<String, String>>();

	/**
	 * Reads the file at once. A missing or unreadable file, or a chunk size below 1, throws
	 * IllegalArgumentException, so a node class that reads it fails to load.
	 */
	public ReaxysConfiguration(String configurationFilePath, String context) {
		this.context = context;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configurationFilePath)).getDocumentElement();
			reaxysApiUrl = text(root, "url");
			// A missing chunk_size element gives null here, and parseInt throws
			// NumberFormatException, which the catch below wraps. A missing boolean element parses
			// as false.
			chunkSize = Integer.parseInt(text(root, "chunk_size"));
			longSessions = Boolean.parseBoolean(text(root, "long_sessions"));
			delimiter = text(root, "delimiter");
			delimiter2 = text(root, "delimiter2");
			omitCitations = Boolean.parseBoolean(text(root, "omit_citations"));
			for (Element e : elements(root, "identification")) {
				// Index 0 holds the display name and index 1 the internal name; the two
				// identification getters read them by these positions. A repeated context keeps
				// the last pair.
				identifications.put(e.getAttribute("context"), new String[] { e.getAttribute("display"), e.getAttribute("internal") });
			}
			readNames(root, "input_data_type", inputDataTypes);
			readNames(root, "order_type", orderTypes);
			readNames(root, "query_restriction_type", queryConstraintTypes);
			for (Element e : elements(root, "misc_option")) {
				miscOptions.put(e.getAttribute("display"), e.getAttribute("internal"));
				// parseBoolean ignores case, so "TRUE" also selects the option. The list is not
				// deduplicated, so a repeated selected option appears twice.
				if (Boolean.parseBoolean(e.getAttribute("selected"))) {
					selectedByDefaultMiscOptions.add(e.getAttribute("internal"));
				}
			}
			for (Element e : elements(root, "fact")) {
				facts.put(e.getAttribute("display"), e.getAttribute("internal"));
				LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
				// Searched under this fact element only, so each fact gets just the properties
				// nested inside it.
				readNames(e, "property", properties);
				factProperties.put(e.getAttribute("display"), properties);
			}
		} catch (Exception e) {
			// Any parse or format failure ends up here, so callers see one exception type with the
			// file path in its message.
			throw new IllegalArgumentException("Cannot read the Reaxys configuration file " + configurationFilePath + ": " + e.getMessage(), e);
		}
		// Checked after the try block, so this message reaches the caller unwrapped.
		if (chunkSize < 1) {
			throw new IllegalArgumentException("The chunk size in " + configurationFilePath + " must be at least 1");
		}
	}

	private static List<Element> elements(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		// getElementsByTagName matches descendants at any depth, in document order, not only
		// direct children.
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	private static String text(Element root, String name) {
		List<Element> found = elements(root, name);
		// The trimmed text of the first match, or null when the element is absent.
		return found.isEmpty() ? null : found.get(0).getTextContent().trim();
	}

	private static void readNames(Element parent, String name, Map<String, String> displayToInternal) {
		for (Element e : elements(parent, name)) {
			// A repeated display name keeps the last internal name, but LinkedHashMap keeps the
			// key at its first position.
			displayToInternal.put(e.getAttribute("display"), e.getAttribute("internal"));
		}
	}

	public static boolean IsStringNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Consecutive sub-lists of at most chunkSize values, in order. For example, five values in
	 * chunks of 2 give [a, b], [c, d], [e].
	 */
	public static List<List<String>> chopped(List<String> values, int chunkSize) {
		List<List<String>> chunks = new ArrayList<List<String>>();
		// Requires chunkSize of at least 1; with 0 the index never advances. The constructor
		// enforces this only for the configured size. An empty list gives no chunks.
		for (int i = 0; i < values.size(); i += chunkSize) {
			// Each chunk is copied out of the subList view, so later changes to values do not show
			// in the chunks.
			chunks.add(new ArrayList<String>(values.subList(i, Math.min(values.size(), i + chunkSize))));
		}
		return chunks;
	}

	public String GetReaxysApiUrl() { return reaxysApiUrl; }
	public String GetContext() { return context; }
	public int GetChunkSize() { return chunkSize; }
	public boolean GetLongSessions() { return longSessions; }
	public String GetDelimiter() { return delimiter; }
	public String GetDelimiter2() { return delimiter2; }
	public boolean GetOmitcitations() { return omitCitations; }

	public List<String> GetInputDataTypesToDisplay() { return new ArrayList<String>(inputDataTypes.keySet()); }
	public String GetInternalNameOfAnInputDataType(String display) { return inputDataTypes.get(display); }
	public List<String> GetFactsToDisplay() { return new ArrayList<String>(facts.keySet()); }
	public String GetInternalNameOfAFact(String display) { return facts.get(display); }
	public List<String> GetOrderByDisplayTypes() { return new ArrayList<String>(orderTypes.keySet()); }
	public String GetInternalNameOfOrderType(String display) { return orderTypes.get(display); }
	public List<String> GetQueryConstraintDisplayTypes() { return new ArrayList<String>(queryConstraintTypes.keySet()); }
	public String GetInternalNameOfQueryConstraintType(String display) { return queryConstraintTypes.get(display); }
	public List<String> GetMiscOptionsToDisplay() { return new ArrayList<String>(miscOptions.keySet()); }
	public String GetInternalNameOfMiscOption(String display) { return miscOptions.get(display); }
	/**
	 * Internal names, not display names, in the file's order.
	 */
	public List<String> GetSelectedByDefaultInternalMiscOptions() { return new ArrayList<String>(selectedByDefaultMiscOptions); }

	/**
	 * Display names of the fact's properties; an unknown fact has none.
	 */
	public List<String> GetPropertiesOfAFactToDisplay(String factDisplayName) {
		return new ArrayList<String>(factProperties.getOrDefault(factDisplayName, new LinkedHashMap<String, String>()).keySet());
	}

	/**
	 * The given properties of the fact, display name to internal field name, in the file's order.
	 */
	public LinkedHashMap<String, String> GetDisplayPropertyNamesToInternalNameEquivalenceOfOneFact(String factDisplayName, List<String> propertyDisplayNames) {
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		// Iterates the fact's own map, so the result follows the file's order, not the request's.
		// For example, properties [A, B, C] with request [C, A, X] give {A, C}, and the unknown X
		// is dropped.
		factProperties.getOrDefault(factDisplayName, new LinkedHashMap<String, String>()).forEach((display, internal) -> {
			if (propertyDisplayNames.contains(display)) {
				result.put(display, internal);
			}
		});
		return result;
	}

	public String GetContextIdentificationDisplayColumnName(String contextName) {
		String[] identification = identifications.get(contextName);
		// An unknown context gives null rather than throwing.
		return identification == null ? null : identification[0];
	}

	public String GetContextIdentificationInternalName(String contextName) {
		String[] identification = identifications.get(contextName);
		return identification == null ? null : identification[1];
	}
}
