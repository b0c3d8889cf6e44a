/*
 * Mutable builder for the from_clause element of a request: six optional attributes plus optional
 * body text, rendered by toXml. XfRequest appends this output inside its request element. An empty
 * result means the clause is left out entirely.
 */
package com.valronor.reaxysapi.interactions.dto.request;

import org.apache.commons.lang3.StringUtils;

public class XfFrom {

    private String dbname;
    private String firstItem;
    private String lastItem;
    private String context;
    private String resultname;
    private String grouplist;
    private String value;

    public String getDbname() {
        return this.dbname;
    }

    public void setDbname(final String dbname) {
        this.dbname = dbname;
    }

    public String getFirstItem() {
        return this.firstItem;
    }

    public void setFirstItem(final String firstItem) {
        this.firstItem = firstItem;
    }

    public String getLastItem() {
        return this.lastItem;
    }

    public void setLastItem(final String lastItem) {
        this.lastItem = lastItem;
    }
    
    public String getContext() {
        return this.context;
    }

    public void setContext(final String context) {
        this.context = context;
    }
    
    public String getResultname() {
        return this.resultname;
    }

    public void setResultname(final String resultname) {
        this.resultname = resultname;
    }

    public String getGrouplist() {
        return this.grouplist;
    }

    public void setGrouplist(final String grouplist) {
        this.grouplist = grouplist;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    /**
     * Collects the attributes first, through XfRoot.appendAsAttribute in a fixed order from dbname
     * to grouplist. It then chooses one of three shapes based on whether any attribute text was
     * produced and whether value is blank.
     */
    public StringBuilder toXml() {
        final StringBuilder attributes = new StringBuilder(400); 
        XfRoot.appendAsAttribute(attributes, "dbname", dbname);
        XfRoot.appendAsAttribute(attributes, "first_item", firstItem);
        XfRoot.appendAsAttribute(attributes, "last_item", lastItem);
        XfRoot.appendAsAttribute(attributes, "context", context);
        XfRoot.appendAsAttribute(attributes, "resultname", resultname);
        XfRoot.appendAsAttribute(attributes, "grouplist", grouplist);
        // No attribute text and a blank value returns an empty builder, so the caller's append
        // adds nothing. StringUtils.isBlank treats null, empty and whitespace-only strings alike,
        // so a value of "  " counts as absent.
        if ((attributes.length() == 0) && StringUtils.isBlank(value)) {
            return new StringBuilder(0);
        }
        final StringBuilder sb = new StringBuilder(400);
        sb.append("<from_clause").append(attributes);
        // Attributes with a blank value give a self-closing element. Otherwise value becomes the
        // element body: dbname set plus value "x" gives the opening tag with its attributes, then
        // x, then </from_clause>.
        if (StringUtils.isBlank(value)) {
            sb.append("/>");
        } else {
            sb.append('>').append(value).append("</from_clause>");
        }
        return sb;
    }
    
}
