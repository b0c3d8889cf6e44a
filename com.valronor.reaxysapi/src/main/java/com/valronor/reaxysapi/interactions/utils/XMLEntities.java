package com.valronor.reaxysapi.interactions.utils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * XML escaping of text written into markup.
 */
public final class XMLEntities {

    private XMLEntities() {
        // util class
    }

    /**
     * Escapes the five XML entities and drops characters XML 1.0 does not allow.
     */
    public static String escapeXml10(final String text) {
        return StringEscapeUtils.escapeXml10(text);
    }
}
