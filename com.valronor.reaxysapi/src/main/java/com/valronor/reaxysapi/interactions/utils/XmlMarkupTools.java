package com.valronor.reaxysapi.interactions.utils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * The XML factories shared by the pipe: a stream reader for responses, a stream writer for
 * buffering parts of them, and a DOM parser for the buffered parts.
 */
public final class XmlMarkupTools {

    /**
     * Coalescing, so that a text node comes as one characters event and none of its parts is
     * dropped as whitespace while it is buffered.
     */
    public static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();
    public static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newInstance();
    public static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    static {
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    }

    private XmlMarkupTools() {
        // util class
    }
}
