/*
 * Mutable holder for the parts of one server response: request text, status and messages, session
 * details, result-set descriptors, per-context entity lists and a debug readout. Scalar values are
 * all kept as strings with plain getters and setters. The two collections are created once in the
 * constructor and have no setters, so callers fill them through their getters.
 */
package com.valronor.reaxysapi.interactions.dto;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ReaxysResponse {
	
	// Request
	private String request;
	// Status
	private String status;
	private String message;
	private String detailedMessage;
    // Session data
	private String sessionUsername;
	private String sessionId;
	private String sessionEmail;
	private String sessionLicenseGroup;
	private String sessionSubject;
	private String sessionIpAddress;
	private String sessionStartTime;
	private String sessionEndTime;
	// Result data
	private String resultSet;
	/**
	 * Held as text, not a number, so callers must parse it themselves and handle null or
	 * non-numeric values.
	 */
	private String resultSize;
	private String resultContext;
	private String resultWhere;
	private String resultOrder;
	/**
	 * Final and created empty by the constructor, so it is never null. Entries are added through
	 * getFactCountersBlock.
	 */
	private final List<String> factCountersBlock;
	/**
	 * An EnumMap keyed by Context. Iteration follows the declaration order SUBSTANCES, REACTIONS,
	 * DPITEMS, CITATIONS, and a null key is rejected with a NullPointerException. A context that
	 * never got a list has no entry at all rather than an empty one.
	 */
	private final Map<Context, List<String>> contextEntities;
	private String debugReadout;
	
	/**
	 * Only the two collections are initialised here. Every String field stays null until its
	 * setter runs.
	 */
	public ReaxysResponse() {
		factCountersBlock = new ArrayList<>();
		contextEntities = new EnumMap<>(Context.class);
	}

	public String getRequest() {
        return request;
    }

    public void setRequest(final String request) {
        this.request = request;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public void setDetailedMessage(final String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

    public String getSessionUsername() {
        return sessionUsername;
    }

    public void setSessionUsername(final String sessionUsername) {
        this.sessionUsername = sessionUsername;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }
    
    public String getSessionEmail() {
        return sessionEmail;
    }

    public void setSessionEmail(final String sessionEmail) {
        this.sessionEmail = sessionEmail;
    }

    public String getSessionLicenseGroup() {
        return sessionLicenseGroup;
    }

    public void setSessionLicenseGroup(final String sessionLicenseGroup) {
        this.sessionLicenseGroup = sessionLicenseGroup;
    }

    public String getSessionSubject() {
        return sessionSubject;
    }

    public void setSessionSubject(final String sessionSubject) {
        this.sessionSubject = sessionSubject;
    }

    public String getSessionIpAddress() {
        return sessionIpAddress;
    }

    public void setSessionIpAddress(final String sessionIpAddress) {
        this.sessionIpAddress = sessionIpAddress;
    }

    public String getSessionStartTime() {
        return sessionStartTime;
    }

    public void setSessionStartTime(final String sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public String getSessionEndTime() {
        return sessionEndTime;
    }

    public void setSessionEndTime(final String sessionEndTime) {
        this.sessionEndTime = sessionEndTime;
    }

    public String getResultSet() {
        return resultSet;
    }

    public void setResultSet(final String resultSet) {
        this.resultSet = resultSet;
    }

    public String getResultSize() {
        return resultSize;
    }

    public void setResultSize(final String resultSize) {
        this.resultSize = resultSize;
    }

    public String getResultContext() {
        return resultContext;
    }

    public void setResultContext(final String resultContext) {
        this.resultContext = resultContext;
    }

    public String getResultWhere() {
        return resultWhere;
    }

    public void setResultWhere(final String resultWhere) {
        this.resultWhere = resultWhere;
    }

    public String getResultOrder() {
        return resultOrder;
    }

    public void setResultOrder(final String resultOrder) {
        this.resultOrder = resultOrder;
    }

    /**
     * Returns the map itself, not a copy. Callers therefore add per-context lists directly, and
     * any change is visible to every other holder of this response.
     */
    public Map<Context, List<String>> getContextEntities() {
        return contextEntities;
    }

    /**
     * Also a live list: order and duplicates are kept exactly as callers add them.
     */
    public List<String> getFactCountersBlock() {
        return factCountersBlock;
    }

    public String getDebugReadout() {
        return debugReadout;
    }
    
    public void setDebugReadout(final String debugReadout) {
        this.debugReadout = debugReadout;
    }

}
