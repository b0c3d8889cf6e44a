package com.valronor.reaxysapi.interactions.dto.request;

import com.valronor.reaxysapi.interactions.utils.XMLEntities;

/**
 * Root of a Reaxys XF request: the request wrapped in an xf element.
 */
public class XfRoot {

    private XfRequest request;

    public XfRequest getRequest() {
        return request;
    }

    public void setRequest(final XfRequest request) {
        this.request = request;
    }

    /**
     * Example: a request with only a session id gives the xf element around a self-closing request
     * element.
     */
    public String toXml() {
        final StringBuilder sb = new StringBuilder(400).append("<xf>");
        if (request != null) {
            sb.append(request.toXml());
        }
        return sb.append("</xf>").toString();
    }

    /**
     * Appends ' name="value"' with the value escaped. A null value appends nothing.
     */
    static void appendAsAttribute(final StringBuilder sb, final String name, final String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(XMLEntities.escapeXml10(value)).append('"');
        }
    }

    /**
     * Appends '&lt;name&gt;value&lt;/name&gt;' with the value escaped. A null value appends nothing.
     */
    static void appendAsNode(final StringBuilder sb, final String name, final String value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(XMLEntities.escapeXml10(value)).append("</").append(name).append('>');
        }
    }
}
