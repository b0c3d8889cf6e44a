/*
 * Downloads an XSD schema over HTTP and builds slash-joined chains of element names from it for
 * console output. The StAX scan records a "holder/node" pair for each element declared directly
 * inside a complexType's sequence, keeping only names made of uppercase letters, digits and dots.
 * mergePathElements links those pairs by parent lookup into chains from leaf names up to their
 * roots. printCorrelationTablePathes runs these steps in order and prints the sorted result; the
 * only shared state is the pair of stacks that the scan passes to updateCurrentPath.
 */
package com.valronor.reaxysapi.interactions.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper pack of function to build corresponding tables of "Reaxys alias"->"Xml database path"
 * (eg, allowing xml output parser to find actual xml nodes corresponding to particular fact keys)
 * Output is provided in console output.
 */
public final class CorrelationTableUtils {

    private CorrelationTableUtils() {
    }



    /**
     * This prints to standard output: the schema byte count, a separator line, then the merged
     * paths in natural order. A schema that cannot be fetched prints only the error line.
     */
    static void printCorrelationTablePathes(String xmlXsdSchemeUrl) throws XMLStreamException {
        // A null result means the fetch failed, and its error line has already been printed.
        byte[] schema = fetchSchemeBytesOnline(xmlXsdSchemeUrl);
        if (schema == null) {
            return;
        }

        System.out.println("Schema byte length = " + schema.length);

        List<String> pathElements = parseNodePathElementsFromXsd(new ByteArrayInputStream(schema));

        List<String> pathes = mergePathElements(pathElements);

        pathes.sort(Comparator.naturalOrder());
        System.out.println("-----------------------------------");
        for (String path : pathes) {
            System.out.println(path);
        }
    }

    /**
     * Uses 12-second connect and read timeouts and asks for gzip. Any IOException prints an error
     * and yields null, and the connection is closed in the finally block on both paths.
     */
    private static byte[] fetchSchemeBytesOnline(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(12000);
            connection.setConnectTimeout(12000);
            connection.setDoInput(Boolean.TRUE);
            connection.setDoOutput(Boolean.FALSE);
            connection.setUseCaches(Boolean.FALSE);
            connection.setAllowUserInteraction(Boolean.FALSE);
            connection.setRequestProperty("accept-encoding", "gzip");
            connection.connect();

            InputStream inputStream;
            // The body is unzipped only when the server's Content-Encoding mentions gzip;
            // otherwise the raw stream is read as is.
            if (connection.getContentEncoding() != null && connection.getContentEncoding().contains("gzip")) {
                inputStream = new GZIPInputStream(connection.getInputStream());
            } else {
                inputStream = connection.getInputStream();
            }
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            System.out.println("Error online fetching Database scheme.");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static List<String> parseNodePathElementsFromXsd(InputStream xmlServerXsdSchema) throws XMLStreamException {

        List<String> resultingPathElements = new ArrayList<>();

        // Matches whole names only, e.g. "IDE" or "IDE.XRN" pass but "IdeName" fails, so
        // mixed-case helper types are left out.
        Pattern dataNodeNamePattern = Pattern.compile("[A-Z\\.0-9]+");

        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
        // With namespace awareness off, tag names normally keep their prefix, which is why the
        // match below compares against "xsd:" forms.
        xmlInputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        XMLEventReader reader = xmlInputFactory.createXMLEventReader(xmlServerXsdSchema);

        // Two parallel stacks of equal depth: the tag names of open elements and their "name"
        // attributes, which may be null.
        LinkedList<String> currentTagPath = new LinkedList<>();
        LinkedList<String> currentNamePath = new LinkedList<>();

        while (reader.hasNext()) {
            XMLEvent event = reader.nextEvent();
            // The stacks are updated first, so on a start event the new element is already at the
            // top.
            updateCurrentPath(currentTagPath, currentNamePath, event);

            if (event.isStartElement()) {
                // If current path is
                //    <A::complexType>
                //       <B::sequence>
                //          <C::element>
                // then resulting path element value is
                // A/C

                if (currentTagPath.size() >= 3 && "xsd:complexType/xsd:sequence/xsd:element".equals(
                        StringUtils.join(currentTagPath.subList(currentTagPath.size() - 3, currentTagPath.size()), '/'))) {
                    // The holder is the name three levels up, the complexType's name without a
                    // trailing "Type": "IDEType" becomes "IDE". A missing name attribute stays
                    // null and is skipped by the check below.
                    String holder = StringUtils.removeEnd(currentNamePath.get(currentNamePath.size() - 3), "Type");
                    String node = currentNamePath.get(currentNamePath.size() - 1);
                    if (holder != null && node != null) {
                        if (dataNodeNamePattern.matcher(holder).matches() && dataNodeNamePattern.matcher(node).matches()) {
                            resultingPathElements.add(holder + '/' + node);
                        }
                    }
                }
            }

        }
        return resultingPathElements;
    }

    /**
     * Pushes on every start element and pops both stacks together only when the closing tag equals
     * the top, so the two lists always keep the same length.
     */
    private static void updateCurrentPath(LinkedList<String> currentTagPath, LinkedList<String> currentNamePath, XMLEvent event) {
        if (event.isStartElement()) {
            StartElement startElement = event.asStartElement();
            currentTagPath.addLast(startElement.getName().getLocalPart());
            currentNamePath.addLast(getAttribute("name", startElement));
        }
        if (event.isEndElement()) {
            String closingElement = event.asEndElement().getName().getLocalPart();
            if (StringUtils.equals(closingElement, currentTagPath.getLast())) {
                currentTagPath.removeLast();
                currentNamePath.removeLast();
            }
        }
    }

    /**
     * Returns null when the element has no such attribute.
     */
    private static String getAttribute(String attribute, StartElement element) {
        Attribute attr = element.getAttributeByName(new QName(attribute));
        if (attr != null)
            return attr.getValue();
        return null;
    }

    /**
     * Builds two maps: direct maps a parent name to its pairs, reversed maps a child name to one
     * pair naming it. A leaf is a child with no entry in direct; each leaf is walked up to a root.
     * Example: pairs A/B and B/C give leaf C and the chain "A/B/C", while a lone pair D/E gives
     * "D/E" and is dropped.
     */
    private static List<String> mergePathElements(List<String> pathes) {

        List<String> correlationFieldsPathes = new ArrayList<>();

        Map<String, List<String>> direct = new HashMap<>();
        Map<String, String> reversed = new LinkedHashMap<>();
        // pathes format:
        // A/B
        // B/C
        // D/E

        // direct lookup: A -> [A/B]
        // reversed lookup: C -> B/C
        for (String path : pathes) {
            // Each pair has exactly two parts, since the scan only joins names that cannot contain
            // '/'.
            String[] elems = StringUtils.split(path, '/');
            direct.compute(elems[0], (key, existing) -> {
                List<String> container = existing;
                if (container == null) {
                    container = new ArrayList<>();
                }
                container.add(path);
                return container;
            });
            // A later pair with the same child overwrites the earlier one, so each child keeps
            // only its last recorded parent; the linked map keeps the order in which each child
            // first appeared.
            reversed.put(elems[1], path);
        }

        // lookup for leaves ("B" element in sample "A/B" path) and walk up to their roots
        for (Map.Entry<String, String> entry : reversed.entrySet()) {
            String nodeName = entry.getKey();
            if (direct.get(nodeName) != null) {
                // this node expands further
                continue;
            }
            // this node has no direct expansion
            // let's check if it is expanded from somewhere

            LinkedList<String> fullPath = new LinkedList<>();
            fullPath.push(nodeName);

            pathlookup(reversed, fullPath);
            // Only chains of three or more names are kept, so single pairs are left out of the
            // output.
            if (fullPath.size() > 2) {
                correlationFieldsPathes.add(StringUtils.join(fullPath, '/'));
            }

        }


        return correlationFieldsPathes;
    }

    /**
     * This prepends parents one by one until it reaches a name with no recorded parent, or a
     * parent already in the path (a recursive type), which would repeat it without end.
     */
    private static void pathlookup(Map<String, String> reversed, LinkedList<String> fullPath) {
        // Tracing [C] with C->"B/C" and B->"A/B" gives [B, C], then [A, B, C], and stops because A
        // has no entry; for a missing entry split yields null, and the null path check comes
        // first, so parts is not read.
        String path = reversed.get(fullPath.getFirst());
        String[] parts = StringUtils.split(path, '/');
        if (path != null && !fullPath.contains(parts[0])) {
            fullPath.push(parts[0]);
            pathlookup(reversed, fullPath);
        }
    }
}
