/*
 * Holds the credentials, query input and options for one Reaxys run, set once in the constructor
 * and read through getters. Three getters turn user-facing names into internal names through the
 * held ReaxysConfiguration, so they need it to be non-null.
 */
package com.valronor.reaxysapi;

import java.util.List;

public class ReaxysParameters {
	// Reaxys credential parameters
    private String reaxysUrl;
    private String reaxysApiKey;
    private String username;
    private String pass;

    // all configurations
    private String inputDataType;
    private String outputFact;
    private int maxResults;
    /**
     * Translates inputDataType, outputFact and orderType into internal names each time their
     * getters are called; the raw strings of the first two have no getter.
     */
    private ReaxysConfiguration rxConfig;

    // all input data
    private List<String> inputQueryList; // list of data pieces that need to 'packed' for Reaxys queries
    private String context;
    private String orderType;
    private String orderDirection;
    private String queryConstraintText;
    private List<String> structureSearchOptions;
    
    private int commsTimeout;
    private boolean commsDebug;
    
    /**
     * Each value is stored as given, with no checks; the two lists are kept by reference, so later
     * changes the caller makes to them show through the getters.
     */
    public ReaxysParameters(String _reaxysUrl, String _reaxysApiKey, String _reaxysUsername, String _reaxysPassword,
    		int _maxResults, String _inputDataType, String _outputFact, ReaxysConfiguration _rxConfig, List<String> _inputQueryList,
    		String _context, String _orderType, String _orderDirection, String _queryConstraintText, List<String> _structureSearchOptions,
    		int _commsTimeout, boolean _commsDebug) {
    	this.reaxysUrl = _reaxysUrl;
    	this.reaxysApiKey = _reaxysApiKey;
    	this.username = _reaxysUsername;
    	this.pass = _reaxysPassword;
    	this.maxResults = _maxResults;
    	this.inputDataType = _inputDataType;
    	this.outputFact = _outputFact;
    	this.rxConfig = _rxConfig;
    	this.inputQueryList = _inputQueryList;
    	this.context = _context;
    	this.orderType = _orderType;
    	this.orderDirection = _orderDirection;
    	this.queryConstraintText = _queryConstraintText;
    	this.structureSearchOptions = _structureSearchOptions;
    	this.commsTimeout = _commsTimeout;
    	this.commsDebug = _commsDebug;
    }
    
    public String GetReaxysUrl() { return this.reaxysUrl; };
    public String GetReaxysApiKey() { return this.reaxysApiKey; };
    public String GetUsername() { return this.username; };
    public String GetPassword() { return this.pass; };
    public String GetInternalInputDataType() { return rxConfig.GetInternalNameOfAnInputDataType(inputDataType); }
    public List<String> GetInputQueryList() { return inputQueryList; }
    public String GetInternalOutputFact() { return rxConfig.GetInternalNameOfAFact(outputFact); }
    public int GetMaxResultsToOutput() { return maxResults; }
    public String GetContext() { return context; }
    /**
     * Joins the internal order type and the untranslated direction with one space; for example, if
     * the order type maps to X and orderDirection is "desc", the result is "X desc".
     */
    public String GetSortingOrder() { return rxConfig.GetInternalNameOfOrderType(orderType)+" "+orderDirection; }
    public String GetQueryConstraintText() { return queryConstraintText; }
    public List<String> GetStructureSearchOptions() { return structureSearchOptions; }
    public ReaxysConfiguration GetReaxysConfiguration() { return rxConfig; }
    public int getCommsTimeout() { return this.commsTimeout; }
    public boolean isCommsDebug() { return this.commsDebug; }

}
