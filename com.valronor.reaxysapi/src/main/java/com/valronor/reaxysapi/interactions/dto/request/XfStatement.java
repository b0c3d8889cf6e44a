/*
 * Mutable model of the statement element inside a request: a command plus a flat set of optional
 * string and Boolean fields. toXml renders each set field as an attribute of one self-closing
 * statement element that has no body. XfRequest places that output first among the request's
 * nested content. Nothing is validated, so choosing which fields a given command needs is left to
 * the caller.
 */
package com.valronor.reaxysapi.interactions.dto.request;

public class XfStatement {

    /**
     * The only enum-typed field. toXml writes its lowercase text through getCommandValue, not the
     * constant name, so SELECT becomes "select".
     */
    private RequestCommand command;
    private String licenseGroup;
    private String username;
    private String password;
    private String ipAddress;
    private String stationId;
    private String shibbolethCookie;
    private String path;
    private String sessionToken;
    private String number;
    private String description;
    private String sessionType;
    /**
     * Written under the attribute name db_type, so the field name and the XML name differ and must
     * be changed separately.
     */
    private String dbFamily;
    private String firstname;
    private String lastname;
    private String title;
    private String email;
    private String jobtitle;
    private String institution;
    private String location;
    /**
     * Boxed so three states exist. Null is passed on as null, while true and false are written as
     * the strings "true" and "false".
     */
    private Boolean wantInfo;
    private String key;
    private String webUser;
    private String resultname;
    private String newResultname;
    private String comment;
    private String query;
    
    /**
     * Leaves every field null. Callers set only what the chosen command needs before calling
     * toXml.
     */
    public XfStatement() {
    
    }

    public RequestCommand getCommand() {
        return this.command;
    }

    public void setCommand(final RequestCommand command) {
        this.command = command;
    }

    public String getLicenseGroup() {
        return this.licenseGroup;
    }

    public void setLicenseGroup(final String licenseGroup) {
        this.licenseGroup = licenseGroup;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }
    
    public String getPassword() {
        return this.password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    public String getStationId() {
        return this.stationId;
    }

    public void setStationId(final String stationId) {
        this.stationId = stationId;
    }
    
    public String getShibbolethCookie() {
        return this.shibbolethCookie;
    }

    public void setShibbolethCookie(final String shibbolethCookie) {
        this.shibbolethCookie = shibbolethCookie;
    }
    
    public String getPath() {
        return this.path;
    }

    public void setPath(final String path) {
        this.path = path;
    }
    
    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setSessionToken(final String sessionToken) {
        this.sessionToken = sessionToken;
    }
    
    public String getNumber() {
        return this.number;
    }

    public void setNumber(final String number) {
        this.number = number;
    }
    
    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
    
    public String getSessionType() {
        return this.sessionType;
    }

    public void setSessionType(final String sessionType) {
        this.sessionType = sessionType;
    }
    
    public String getDbFamily() {
        return this.dbFamily;
    }

    public void setDbFamily(final String dbFamily) {
        this.dbFamily = dbFamily;
    }
    
    public String getFirstname() {
        return this.firstname;
    }

    public void setFirstname(final String firstname) {
        this.firstname = firstname;
    }
    
    public String getLastname() {
        return this.lastname;
    }

    public void setLastname(final String lastname) {
        this.lastname = lastname;
    }
    
    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
    
    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email= email;
    }
    
    public String getJobtitle() {
        return this.jobtitle;
    }

    public void setJobtitle(final String jobtitle) {
        this.jobtitle = jobtitle;
    }
    
    public String getInstitution() {
        return this.institution;
    }

    public void setInstitution(final String institution) {
        this.institution = institution;
    }
    
    public String getLocation() {
        return this.location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }
    
    public Boolean getWantInfo() {
        return this.wantInfo;
    }

    public void setWantInfo(final Boolean wantInfo) {
        this.wantInfo = wantInfo;
    }
    
    public String getKey() {
        return this.key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getWebUser() {
        return webUser;
    }

    public void setWebUser(String webUser) {
        this.webUser = webUser;
    }

    public String getResultname() {
        return this.resultname;
    }

    public void setResultname(final String resultname) {
        this.resultname = resultname;
    }

    public String getNewResultname() {
        return newResultname;
    }

    public void setNewResultname(String newResultname) {
        this.newResultname = newResultname;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }
    
    public String getQuery() {
        return this.query;
    }

    public void setQuery(final String query) {
        this.query = query;
    }
    
    
    /**
     * All 27 fields are handed to XfRoot.appendAsAttribute: command first, then the others in
     * declaration order, with dbFamily written as db_type. The output order therefore does not
     * depend on the order in which setters were called.
     */
    public StringBuilder toXml() {
        final StringBuilder attributes = new StringBuilder(400); 
        // A null command is skipped here rather than passed through, because getCommandValue
        // cannot be called on null. The other fields are handed over as they are.
        if (command != null) {
            XfRoot.appendAsAttribute(attributes, "command", command.getCommandValue());
        }
        XfRoot.appendAsAttribute(attributes, "licensegroup", licenseGroup);
        XfRoot.appendAsAttribute(attributes, "username", username);
        XfRoot.appendAsAttribute(attributes, "password", password);
        XfRoot.appendAsAttribute(attributes, "ip_address", ipAddress);
        XfRoot.appendAsAttribute(attributes, "stationid", stationId);
        XfRoot.appendAsAttribute(attributes, "shibboleth_cookie", shibbolethCookie);
        XfRoot.appendAsAttribute(attributes, "path", path);
        XfRoot.appendAsAttribute(attributes, "session_token", sessionToken);
        XfRoot.appendAsAttribute(attributes, "number", number);
        XfRoot.appendAsAttribute(attributes, "description", description);
        XfRoot.appendAsAttribute(attributes, "session_type", sessionType);
        XfRoot.appendAsAttribute(attributes, "db_type", dbFamily);
        XfRoot.appendAsAttribute(attributes, "firstname", firstname);
        XfRoot.appendAsAttribute(attributes, "lastname", lastname);
        XfRoot.appendAsAttribute(attributes, "title", title);
        XfRoot.appendAsAttribute(attributes, "email", email);
        XfRoot.appendAsAttribute(attributes, "jobtitle", jobtitle);
        XfRoot.appendAsAttribute(attributes, "institution", institution);
        XfRoot.appendAsAttribute(attributes, "location", location);
        // Boolean.toString gives "true" or "false". The null check avoids a NullPointerException
        // when want_info is unset.
        XfRoot.appendAsAttribute(attributes, "want_info", wantInfo == null ? null : wantInfo.toString());
        XfRoot.appendAsAttribute(attributes, "key", key);
        XfRoot.appendAsAttribute(attributes, "webuser", webUser);
        XfRoot.appendAsAttribute(attributes, "resultname", resultname);
        XfRoot.appendAsAttribute(attributes, "new_resultname", newResultname);
        XfRoot.appendAsAttribute(attributes, "comment", comment);
        // query is a single attribute value here, unlike XfRequest's where clause, which becomes a
        // nested node.
        XfRoot.appendAsAttribute(attributes, "query", query);
        // No attribute text at all, as with a bare new XfStatement(), returns an empty builder, so
        // XfRequest appends nothing and no empty statement element appears.
        if (attributes.length() == 0) {
            return new StringBuilder(0);
        }
        final StringBuilder sb = new StringBuilder(400); 
        // Always self-closing, since a statement carries everything in attributes. For example,
        // command SELECT alone yields "<statement" plus the command attribute plus "/>".
        sb.append("<statement").append(attributes).append("/>");
        return sb;
    }
    
}
