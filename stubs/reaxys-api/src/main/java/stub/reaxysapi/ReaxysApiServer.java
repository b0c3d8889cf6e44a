// Stand-in for the remote Reaxys API service, written from the requests this project sends; not the real service.
package stub.reaxysapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on loopback that answers the XML requests of the Reaxys API client from the
 * records in a data folder (one file per context: substances.xml, reactions.xml, citations.xml,
 * dpitems.xml). It opens sessions for one API key, searches with the where clauses the client
 * composes, keeps the hits as named result sets and retrieves ranges of them.
 * <p>
 * Usage: java -jar reaxys-api-stub.jar &lt;port&gt; &lt;API key&gt; &lt;data folder&gt;
 */
public final class ReaxysApiServer {

    private static final Set<String> COUNTER_ITEMS = Set.of("FA", "RA", "CA");
    private static final Pattern SELECT_ITEM = Pattern.compile("([\\w.]+)(?:\\((\\d+),(\\d+)\\))?");
    private static final Pattern CONDITION = Pattern.compile("([\\w.]+)\\s*(<=|>=|<|>|=)\\s*(.*)", Pattern.DOTALL);
    private static final Pattern EXISTS = Pattern.compile("([\\w.]+)\\s+exists", Pattern.CASE_INSENSITIVE);
    private static final Pattern STRUCTURE = Pattern.compile("structure\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, List<Element>> records = new HashMap<>();
    private final Map<String, Map<String, List<Element>>> sessions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public ReaxysApiServer(final int port, final String apiKey, final Path dataFolder) throws Exception {
        this.apiKey = apiKey;
        // Records come from four XML files in the data folder, read once when the server is built,
        // unlike the real service, which searches its own database. A missing file makes the
        // constructor throw.
        for (String context : List.of("substances", "reactions", "citations", "dpitems")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(dataFolder.resolve(context + ".xml").toFile()).getDocumentElement();
            records.put(context, children(root, null));
        }
        // Binds to the loopback address only, so unlike the real service it can be reached only
        // from the same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: java -jar reaxys-api-stub.jar <port> <API key> <data folder>");
            System.exit(2);
        }
        ReaxysApiServer server = new ReaxysApiServer(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        server.start();
        System.out.println("Reaxys API stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        String answer;
        try (InputStream body = exchange.getRequestBody()) {
            Element request = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(new String(body.readAllBytes(), StandardCharsets.UTF_8))))
                    .getElementsByTagName("request").item(0);
            answer = answer(request);
        } catch (Exception e) {
            answer = error("Cannot read the request: " + e.getMessage());
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xf>" + answer + "</xf>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(final Element request) throws Exception {
        Element statement = first(request, "statement");
        String command = statement == null ? "" : statement.getAttribute("command");
        switch (command) {
        case "connect":
            if (!apiKey.equals(request.getAttribute("caller"))) {
                return error("The API key is not valid");
            }
            String sessionId = Long.toString(ids.incrementAndGet());
            sessions.put(sessionId, new ConcurrentHashMap<>());
            return "<response><status>OK</status><session><sessionid>" + sessionId + "</sessionid></session></response>";
        case "disconnect":
            sessions.remove(request.getAttribute("sessionid"));
            return "<response><status>OK</status></response>";
        case "select":
            Map<String, List<Element>> resultSets = sessions.get(request.getAttribute("sessionid"));
            if (resultSets == null) {
                return error("no such session");
            }
            Element from = first(request, "from_clause");
            String context = from == null ? null : from.getAttribute("context");
            if (!records.containsKey(context)) {
                return error("Unknown context: " + context);
            }
            return from.getAttribute("resultname").isEmpty() ? search(resultSets, context, request)
                    : retrieve(resultSets, context, from, request);
        default:
            return error("Unknown command: " + command);
        }
    }

    private String search(final Map<String, List<Element>> resultSets, final String context, final Element request) {
        Element where = first(request, "where_clause");
        List<Element> hits = new ArrayList<>();
        try {
            List<String> conditions = splitConditions(where == null ? "" : where.getTextContent());
            for (Element record : records.get(context)) {
                boolean matches = true;
                for (String condition : conditions) {
                    matches &= matches(record, condition);
                }
                if (matches) {
                    hits.add(record);
                }
            }
        } catch (IllegalArgumentException e) {
            return error(e.getMessage());
        }
        Element orderBy = first(request, "order_by_clause");
        if (orderBy != null && !orderBy.getTextContent().isBlank()) {
            String[] order = orderBy.getTextContent().trim().split("\\s+");
            Comparator<String> values = order.length > 1 && order[1].equalsIgnoreCase("desc") ? (x, y) -> compareValues(y, x)
                    : ReaxysApiServer::compareValues;
            hits.sort(Comparator.comparing(record -> firstValue(record, order[0]), Comparator.nullsLast(values)));
        }
        String resultName = "RS" + ids.incrementAndGet();
        resultSets.put(resultName, hits);
        return "<response><status>OK</status>" + result(resultName, hits.size(), "") + "</response>";
    }

    private String retrieve(final Map<String, List<Element>> resultSets, final String context, final Element from,
            final Element request) throws Exception {
        List<Element> hits = resultSets.get(from.getAttribute("resultname"));
        if (hits == null) {
            return error("unknown result set " + from.getAttribute("resultname"));
        }
        int firstItem = Math.max(1, Integer.parseInt(from.getAttribute("first_item")));
        int lastItem = Math.min(hits.size(), Integer.parseInt(from.getAttribute("last_item")));
        List<String> selectItems = new ArrayList<>();
        NodeList items = request.getElementsByTagName("select_item");
        for (int i = 0; i < items.getLength(); i++) {
            selectItems.add(items.item(i).getTextContent().trim());
        }
        String entity = context.substring(0, context.length() - 1);
        StringBuilder counters = new StringBuilder();
        StringBuilder entities = new StringBuilder("<" + context + ">");
        for (Element record : hits.subList(Math.min(firstItem - 1, lastItem), lastItem)) {
            Set<Element> facts = new LinkedHashSet<>();
            for (String selectItem : selectItems) {
                Matcher item = SELECT_ITEM.matcher(selectItem);
                if (!item.matches()) {
                    return error("Unknown select item: " + selectItem);
                }
                if (COUNTER_ITEMS.contains(selectItem)) {
                    counters.append(factCounters(record));
                    continue;
                }
                List<Element> occurrences = children(record, item.group(1));
                int from1 = item.group(2) == null ? 1 : Integer.parseInt(item.group(2));
                int to = item.group(3) == null ? occurrences.size() : Math.min(occurrences.size(), Integer.parseInt(item.group(3)));
                for (int i = from1; i <= to; i++) {
                    facts.add(occurrences.get(i - 1));
                }
            }
            entities.append('<').append(entity).append('>');
            for (Element fact : facts) {
                entities.append(serialize(fact));
            }
            entities.append("</").append(entity).append('>');
        }
        entities.append("</").append(context).append('>');
        String itemsBlock = counters.length() == 0 ? "" : "<items>" + counters + "</items>";
        return "<response><status>OK</status>" + result(from.getAttribute("resultname"), hits.size(), itemsBlock) + "</response>"
                + entities;
    }

    /** Each fact of the record with the number of its occurrences, as the counter select item asks. */
    private static String factCounters(final Element record) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Element fact : children(record, null)) {
            counts.merge(fact.getTagName(), 1, Integer::sum);
        }
        StringBuilder item = new StringBuilder("<item><facts>");
        counts.forEach((name, count) -> item.append("<fact name=\"").append(name).append("\">").append(count).append("</fact>"));
        return item.append("</facts></item>").toString();
    }

    private static String result(final String name, final int size, final String itemsBlock) {
        return "<result><resultname>" + name + "</resultname><resultsize>" + size + "</resultsize>" + itemsBlock + "</result>";
    }

    private static String error(final String message) {
        return "<response><status>ERROR</status><message>" + escape(message) + "</message></response>";
    }

    /** Splits the where clause at the ANDs that stand outside quoted values. */
    static List<String> splitConditions(final String where) {
        List<String> conditions = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < where.length(); i++) {
            if (where.charAt(i) == '\'') {
                quoted = !quoted;
            } else if (!quoted && where.regionMatches(true, i, " AND ", 0, 5)) {
                conditions.add(where.substring(start, i).trim());
                start = i + 5;
            }
        }
        conditions.add(where.substring(start).trim());
        conditions.removeIf(String::isEmpty);
        if (quoted) {
            throw new IllegalArgumentException("Cannot read the where clause: unclosed quote in " + where);
        }
        return conditions;
    }

    private static boolean matches(final Element record, final String condition) {
        Matcher structure = STRUCTURE.matcher(condition);
        if (structure.matches()) {
            // A structure condition keeps only records whose YY.STR text equals the first quoted
            // molfile once line ends and trailing spaces are evened out. The real service compares
            // chemical structures instead. Any further quoted arguments in the parentheses are
            // read here but have no effect.
            String molfile = normalizeMolfile(quotedValues(structure.group(1), ",").get(0));
            return values(record, "YY.STR").stream().anyMatch(value -> normalizeMolfile(value).equals(molfile));
        }
        Matcher exists = EXISTS.matcher(condition);
        if (exists.matches()) {
            return record.getElementsByTagName(exists.group(1)).getLength() > 0;
        }
        Matcher comparison = CONDITION.matcher(condition);
        if (comparison.matches()) {
            String operator = comparison.group(2);
            List<String> wanted = quotedValues(comparison.group(3).trim(), ";");
            for (String value : values(record, comparison.group(1))) {
                for (String expected : wanted) {
                    int order = compareValues(value.trim(), expected);
                    if (operator.contains("=") && order == 0 || operator.contains("<") && order < 0 || operator.contains(">") && order > 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        throw new IllegalArgumentException("Cannot read the condition: " + condition);
    }

    /**
     * Reads 'a';'b' (with the given separator) as its values, undoing doubled quotes and doubled
     * backslashes.
     */
    static List<String> quotedValues(final String text, final String separator) {
        List<String> values = new ArrayList<>();
        int i = 0;
        while (true) {
            if (i >= text.length() || text.charAt(i) != '\'') {
                throw new IllegalArgumentException("Cannot read the quoted values: " + text);
            }
            StringBuilder value = new StringBuilder();
            i++;
            while (i < text.length() && !(text.charAt(i) == '\'' && !text.startsWith("''", i))) {
                value.append(text.charAt(i));
                i += text.startsWith("''", i) || text.startsWith("\\\\", i) ? 2 : 1;
            }
            values.add(value.toString());
            i++;
            if (i >= text.length()) {
                return values;
            }
            if (!text.startsWith(separator, i)) {
                throw new IllegalArgumentException("Cannot read the quoted values: " + text);
            }
            i += separator.length();
        }
    }

    /** Numbers compare as numbers, other text alphabetically without case. */
    static int compareValues(final String a, final String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    private static String normalizeMolfile(final String molfile) {
        return String.join("\n", molfile.replace("\r\n", "\n").replace('\r', '\n').stripTrailing().lines()
                .map(String::stripTrailing).toList());
    }

    private static List<String> values(final Element record, final String field) {
        List<String> values = new ArrayList<>();
        NodeList nodes = record.getElementsByTagName(field);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent());
        }
        return values;
    }

    private static String firstValue(final Element record, final String field) {
        List<String> values = values(record, field);
        return values.isEmpty() ? null : values.get(0).trim();
    }

    private static List<Element> children(final Element parent, final String name) {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (name == null || name.equals(child.getNodeName()))) {
                children.add((Element) child);
            }
        }
        return children;
    }

    private static Element first(final Element parent, final String name) {
        NodeList found = parent.getElementsByTagName(name);
        return found.getLength() == 0 ? null : (Element) found.item(0);
    }

    private static String serialize(final Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
