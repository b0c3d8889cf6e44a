/*
 * Assembles one XfRoot request tree through chained setters, started by init and finished by
 * build. The instance initializer creates the root and its XfRequest and links them before any
 * setter runs, so every setter writes into that same request body. The statement and the database
 * section are created lazily by getStatement and getFrom on first use, so a request that never
 * sets credentials, license group or command carries no statement. build hands back the live root
 * field, so setter calls made after build still change the tree already returned.
 */
package com.valronor.reaxysapi.interactions.dto.request;

import com.valronor.reaxysapi.interactions.dto.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Compose Java representation for Reaxys XF Requests
 */
public final class XmlRequestBuilder {

    private XfRoot requestRoot;
    private XfRequest requestBody;

    {// init-block
        // Runs before the constructor body, so the root already holds the request body when init
        // returns and no setter can see a null body.
        requestRoot = new XfRoot();
        requestBody = new XfRequest();
        requestRoot.setRequest(requestBody);
    }

    /**
     * Private so that init is the only way to get a builder.
     */
    private XmlRequestBuilder() {    }


    public static XmlRequestBuilder init() {
        return new XmlRequestBuilder();
    }

    public XfRoot build() {
        return  requestRoot;
    }

    /**
     * Creates the statement and attaches it on first call; later calls return that same object, so
     * license group, command, username and password all land in one statement.
     */
    private XfStatement getStatement() {
        XfStatement statement = requestBody.getStatement();
        if (statement == null) {
            statement = new XfStatement();
            this.requestBody.setStatement(statement);
        }
        return statement;
    }

    /**
     * Same lazy pattern as getStatement, for the section that holds context, database name, result
     * range and result name.
     */
    private XfFrom getFrom() {
        XfFrom database = this.requestBody.getFrom();
        if (database == null) {
            database = new XfFrom();
            this.requestBody.setFrom(database);
        }
        return database;
    }


    public XmlRequestBuilder setApiCaller(String caller) {
        this.requestBody.setCaller(caller);
        return this;
    }


    public XmlRequestBuilder setLicenseGroup(String licenseGroup) {
        this.getStatement().setLicenseGroup(licenseGroup);
        return this;
    }


    public XmlRequestBuilder setCommand(RequestCommand command) {
        this.getStatement().setCommand(command);
        return this;
    }

    public XmlRequestBuilder setUsername(String username) {
        this.getStatement().setUsername(username);
        return this;
    }


    public XmlRequestBuilder setPassword(String password) {
        this.getStatement().setPassword(password);
        return this;
    }


    public XmlRequestBuilder setSessionId(String sessionId) {
        this.requestBody.setSessionId(sessionId);
        return this;
    }


    public XmlRequestBuilder setWhereClause(String whereClause) {
        this.requestBody.setWhere(whereClause);
        return this;
    }


    public XmlRequestBuilder setOrderBy(String orderBy) {
        this.requestBody.setOrderBy(orderBy);
        return this;
    }


    /**
     * Keeps options as one comma-separated string: addOption("A") then addOption("B") gives "A,B".
     * A blank or null current value counts as empty, so no leading comma is written and a
     * whitespace-only value is dropped.
     */
    public XmlRequestBuilder addOption(String option) {
        String keptOptions = "";
        if (StringUtils.isNotBlank(this.requestBody.getOptions())) {
            keptOptions = this.requestBody.getOptions() + ",";
        }
        this.requestBody.setOptions(keptOptions + option);
        return this;
    }



    /**
     * Creates the list on first call; items keep call order, and duplicates are kept.
     */
    public XmlRequestBuilder addSelectItem(String selectItem) {
        List<String> currentItems = this.requestBody.getSelectItems();
        if (currentItems == null) {
            currentItems = new ArrayList<>();
            this.requestBody.setSelectItems(currentItems);
        }
        currentItems.add(selectItem);
        return this;
    }


    /**
     * Only the context's alias is stored, so the context must not be null.
     */
    public XmlRequestBuilder setSearchContext(Context context) {
        this.getFrom().setContext(context.getAlias());
        return this;
    }


    public XmlRequestBuilder setDatabase(String dbName) {
        this.getFrom().setDbname(dbName);
        return this;
    }


    /**
     * Both bounds are stored as decimal strings, so (1, 50) gives "1" and "50"; both calls reach
     * the same lazily created section.
     */
    public XmlRequestBuilder setResultsRange(int firstItem, int lastItem) {
        this.getFrom().setFirstItem(Integer.toString(firstItem));
        this.getFrom().setLastItem(Integer.toString(lastItem));
        return this;
    }


    public XmlRequestBuilder setResultName(String hitsetName) {
        this.getFrom().setResultname(hitsetName);
        return this;
    }


}
