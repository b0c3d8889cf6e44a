/*
 * Mutable model of one request element: envelope attributes such as sessionid and caller, an
 * optional statement, and query clauses from the select list to alert. toXml walks these in a
 * fixed order. It calls XfStatement.toXml and XfFrom.toXml for their parts and the XfRoot helpers
 * for everything else. It returns an empty builder when nothing is set. Setters do no validation,
 * so any combination can be built.
 */
package com.valronor.reaxysapi.interactions.dto.request;

import java.util.List;

public class XfRequest {

    private XfStatement statement;
    private String sessionId;
    private String caller;
    private String commandid;
    private String priority;
    /**
     * Boxed so that null can mean unset. toXml then passes null for to_history, while true or
     * false becomes the string "true" or "false".
     */
    private Boolean toHistory;
    private String breadcrumb;
    private String orgin;
    
    private List<String> selectItems;
    private List<String> clusterList;
    private String into;
    private XfFrom from;
    private String where;
    private String groupBy;
    private String orderBy;
    private String options;
    private String alert;

    public XfStatement getStatement() {
        return this.statement;
    }

    public void setStatement(final XfStatement statement) {
        this.statement = statement;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }
    
    public String getCaller() {
        return this.caller;
    }

    public void setCaller(final String caller) {
        this.caller = caller;
    }

    public String getCommandid() {
        return this.commandid;
    }

    public void setCommandid(final String commandid) {
        this.commandid = commandid;
    }

    public String getPriority() {
        return this.priority;
    }

    public void setPriority(final String priority) {
        this.priority = priority;
    }

    public Boolean getToHistory() {
        return this.toHistory;
    }

    public void setToHistory(final Boolean toHistory) {
        this.toHistory = toHistory;
    }

    public String getBreadcrumb() {
        return this.breadcrumb;
    }

    public void setBreadcrumb(final String breadcrumb) {
        this.breadcrumb = breadcrumb;
    }

    public String getOrgin() {
        return this.orgin;
    }

    public void setOrgin(final String orgin) {
        this.orgin = orgin;
    }

    public List<String> getSelectItems() {
        return selectItems;
    }

    /**
     * Keeps the caller's list itself, so changes made to it before toXml runs show up in the
     * output; the same holds for setClusterList.
     */
    public void setSelectItems(List<String> selectItems) {
        this.selectItems = selectItems;
    }

    public List<String> getClusterList() {
        return clusterList;
    }

    public void setClusterList(List<String> clusterList) {
        this.clusterList = clusterList;
    }

    public String getInto() {
        return into;
    }

    public void setInto(String into) {
        this.into = into;
    }

    public XfFrom getFrom() {
        return from;
    }

    public void setFrom(XfFrom from) {
        this.from = from;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }
    

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    
    /**
     * Package-private, so only code in this package can render a request. Attributes and nested
     * content go into separate builders so the method can decide at the end whether the element is
     * empty, self-closing or has a body.
     */
    StringBuilder toXml() {
        final StringBuilder attributes = new StringBuilder(400); 
        XfRoot.appendAsAttribute(attributes, "sessionid", this.sessionId);
        XfRoot.appendAsAttribute(attributes, "caller", this.caller);
        XfRoot.appendAsAttribute(attributes, "commandid", this.commandid);
        XfRoot.appendAsAttribute(attributes, "priority", this.priority);
        XfRoot.appendAsAttribute(attributes, "to_history", toHistory == null ? null : toHistory.toString());
        XfRoot.appendAsAttribute(attributes, "breadcrumb", this.breadcrumb);
        XfRoot.appendAsAttribute(attributes, "orgin", this.orgin);
        final StringBuilder nested = new StringBuilder(400); 
        // XfStatement.toXml returns an empty builder when no statement attribute is set, so
        // appending it then adds nothing.
        if (statement!=null) {
            nested.append(statement.toXml());
        }
        // A null or empty list writes no wrapper, so an empty select_list element never appears.
        // Each item becomes one select_item node in list order, duplicates included.
        if ((selectItems != null) && !selectItems.isEmpty()) {
            nested.append("<select_list>");
            for (String selectItem: selectItems) {
                XfRoot.appendAsNode(nested, "select_item", selectItem);
            }
            nested.append("</select_list>");
        }
        // Cluster items follow the same rule: the wrapper appears only when the list has at least
        // one entry.
        if ((clusterList != null) && !clusterList.isEmpty()) {
            nested.append("<cluster_list>");
            for (String selectItem: clusterList) {
                XfRoot.appendAsNode(nested, "cluster_item", selectItem);
            }
            nested.append("</cluster_list>");
        }
        // Clause order in the output is fixed here (into, from, where, group by, order by,
        // options, alert), regardless of the order in which the setters were called.
        XfRoot.appendAsNode(nested, "into_clause", this.into);
        if (this.from!=null) {
            nested.append(this.from.toXml());
        }
        XfRoot.appendAsNode(nested, "where_clause", this.where);
        XfRoot.appendAsNode(nested, "group_by_clause", this.groupBy);
        XfRoot.appendAsNode(nested, "order_by_clause", this.orderBy);
        XfRoot.appendAsNode(nested, "options", this.options);
        XfRoot.appendAsNode(nested, "alert", this.alert);
        // With neither attributes nor nested content, an empty builder is returned, so whatever
        // appends this request adds nothing.
        if ((attributes.length() == 0) && (nested.length() == 0)) {
            return new StringBuilder(0);
        }
        final StringBuilder sb = new StringBuilder(400); 
        sb.append("<request").append(attributes);
        // Nested content forces an open and close tag pair. Attributes alone, for example only
        // sessionid, give a self-closing request element.
        if (nested.length() > 0 ) {
            sb.append('>').append(nested).append("</request>");
        } else {
            sb.append("/>");
        }
        return sb;
    }
    
}
