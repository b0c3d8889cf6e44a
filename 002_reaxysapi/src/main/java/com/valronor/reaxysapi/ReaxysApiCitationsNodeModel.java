package com.valronor.reaxysapi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

/**
 * <code>NodeModel</code> for KNIME extensions on top of Reaxys Online Web Service (Pipe_Reaxys).
 * This node can be used to call the Reaxys API Online Server Side for citations. 
 * For each chunk of input values read from the selected input column, the node runs a Pipe Reaxys lookup
 * and writes one output row per returned record: the query value, the instance identifier and the
 * requested properties of the selected output fact.
 */
public class ReaxysApiCitationsNodeModel extends NodeModel {
	
    // Logger used to print errors, warnings and debug messages in the KNIME node console panel
    	
    private static final NodeLogger logger = NodeLogger
    		.getLogger(ReaxysApiCitationsNodeModel.class);
        
    // Configuration read from the citations configuration file in the user's home directory
        
    static final ReaxysConfiguration rxConfig = new ReaxysConfiguration(System.getProperty("user.home") + File.separator + 
        	"knime_reaxys" + File.separator + "configuration_citations.xml", "citations");
        
    /** INITIAL SETTINGS FOR THE NODE
        *    Initial default username for the settings.
        */
    static String DEFAULT_USERNAME = null;
        
      /**
       *     Initial default password for the settings.
       */
    static String DEFAULT_PASSWORD = null;
        
      /**
       *     Initial default apikey for the settings.
       */
    static String DEFAULT_APIKEY = null;
    
    /**
     *     username for the jre dialog: user credentials to the Reaxys Online service.
     */
    static final String CFGKEY_USERNAME = "Username";
        
      /**
       *     password for the jre dialog: user credentials to the Reaxys Online service.
       */
    static final String CFGKEY_PASSWORD = "Password";
        
      /**
       *     apikey for the jre dialog: user credentials to the Reaxys Online service.
       */
    static final String CFGKEY_APIKEY = "API Key";
    
    /**
     * url for the jre dialog: URL of the Reaxys Online service.
     */
    static final String CFGKEY_URL = "Reaxys API URL";
    
    /**
     * This default is read from rxConfig when the class loads. Static fields initialize in textual
     * order, so this line must stay below the declaration of rxConfig.
     */
    static final String DEFAULT_URL = rxConfig.GetReaxysApiUrl();
    
    /** key under which the query command data selection value is stored in the config. */
    static final String CFGKEY_DATA = "Input Data Type"; 
    // Initial data for input menu to the Reaxys Online service.
    static final String DEFAULT_DATA = "Reaxys Citation Number";
    
    /** Key of the column containing the input data value */
    static final String CFGKEY_InputColumnLabel = "Input Data Column";
    
    // Default value for settings for the input column

    static final String DEFAULT_InputColumnLabel = "";
    
    /** key under which the order by command data selection value is stored in the config. */ 
    static final String CFGKEY_ORDER = "Order by"; 
    
    // initial default value for the order by command data

    static final String DEFAULT_ORDER = "Relevance" ;
    
    /** key under which the output data selection value is stored in the config. */ 
    static final String CFGKEY_OutputFact = "Output Data"; 
    
    // Initial data for output menu to the Reaxys Online service.
    static final String DEFAULT_OutputFact = "Citation";	
    
    /** key under which the Maximum Number of parameter is stored in the config. */ 
    static final String CFGKEY_MAXRESULTS = "Maximum Number of Results per Query Value"; 
    
    /**
     * initial default value for the Max. No. of Result data 
     */
    static final Integer CFGKEY_DEFAULT_MAXRESULTS = -1;

    /** key under which the command parameter query constraint type menu is stored in the config. */ 
    static final String CFGKEY_QueryConstraintTypeSelection = "Query Restriction Type";
    
    /** key under which the command parameter query constraint operation menu is stored in the config. */     
    static final String CFGKEY_QueryConstraintOperationSelection = "Query Restriction Operator";
    
    /** Key under which the command parameter query constraint value is stored in the config. */    
    static final String CFGKEY_QueryConstraintValueSelection = "Query Restriction Value";
    
    /** Key under which the command parameter query constraint command parameter is stored in the config. */     
    static final String CFGKEY_QueryConstraintCommand = "Query Restriction";
    
    /**
     * SettingsModel objects that hold information used both in the config dialog (controls) as well as in the
     * model class. The super constructor requires a key for the model, which must be unique among all
     * settings models that are used within one dialog or model.
     */
    private final SettingsModelString m_username =
       	    new SettingsModelString(CFGKEY_USERNAME, DEFAULT_USERNAME);
        
    /**
     * Each settings key must be unique within the model, and the dialog's components must use the
     * same keys and defaults.
     */
    private final SettingsModelString m_password = 
       	    new SettingsModelString(CFGKEY_PASSWORD, DEFAULT_PASSWORD);
        
    private final SettingsModelString m_apikey = 
       	    new SettingsModelString(CFGKEY_APIKEY, DEFAULT_APIKEY);
        
    private final SettingsModelString m_url = 
       	    new SettingsModelString(CFGKEY_URL, DEFAULT_URL);
    
    /**
     * The default holds exactly one element, because execute reads index 0 of this array.
     */
    private final SettingsModelStringArray m_idt = 
            new SettingsModelStringArray(CFGKEY_DATA, new String[] {DEFAULT_DATA});  
    
    private final SettingsModelString m_cidt =
       		new SettingsModelString (CFGKEY_InputColumnLabel, DEFAULT_InputColumnLabel);
    
    // Using the SettingsModelStringArray for the selection of the order parameter
    
    private final SettingsModelStringArray m_order = 
   		new SettingsModelStringArray (CFGKEY_ORDER, new String[] {DEFAULT_ORDER});
    
    // Select either ascending or descending order for the order parameter of the output row based table (JRadioButton)
    private final SettingsModelString m_orderdir = ReaxysApiCitationsNodeModel.createOrderDirectionModel();

    // SettingsModel values to deal with the queryConstraint dialog widgets
    
    private final SettingsModelString m_qcsType = createQueryConstraintTypeModel();
    private final SettingsModelString m_qcsOper = createQueryConstraintOperationModel();
    private final SettingsModelString m_qcsVal = createQueryConstraintValueModel();
    private final SettingsModelString m_qcsCom = createQueryConstraintCommandModel();
        
    // Using the SettingsModelStringArray for the selection of output properties
        
    private final SettingsModelStringArray m_ofact = 
       	    new SettingsModelStringArray(CFGKEY_OutputFact, new String[] {DEFAULT_OutputFact});  
    
    /**
     * These bounds must match the dialog's number component. The default, -1, equals the lower
     * bound.
     */
    private final SettingsModelIntegerBounded m_maxresults = 
    		new SettingsModelIntegerBounded(CFGKEY_MAXRESULTS, CFGKEY_DEFAULT_MAXRESULTS, -1, Integer.MAX_VALUE);	// bounded integer
        
    // COLLECTIONS OF THIS SETTING OBJECTS AND VARIABLES
        
    List<SettingsModel> allSettingsModelFields = Arrays.asList(m_username, m_password, m_apikey, m_url, m_idt, m_cidt, 
    		m_ofact, m_maxresults, m_order, m_orderdir, m_qcsType, m_qcsOper, m_qcsVal, m_qcsCom );

    /**
     * Constructor for the node model: one input port and one output port.
     */
    protected ReaxysApiCitationsNodeModel() {
    	// One input port and one output port.
    	super(1, 1);
    }

    /**
     * {@inheritDoc}
     * The input values found in the selected input column are queried in chunks through Pipe Reaxys.
     * The query value is displayed in the first output column, the instance identifier in the second one,
     * followed by the requested properties. Pipe Reaxys errors and warnings are written to the KNIME console.
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
    	// We get an initial date to measure total KNIME node execution time
    	Date startGlobal = new Date();
    	
    	// We compute the only Pipe Reaxys execution time (agnostic of data retrieval and KNIME internal IO and
    	// data processing steps)
    	
    	long pipeReaxysOnlyGlobalTime = 0L;
    	
    	// input data variable to be processed by the node
    	
    	List <String> inputData = new ArrayList<String>();
		
    	BufferedDataTable bfdIn = inData[0]; // we get the 1st input port object
		String columnName = m_cidt.getStringValue(); 
		// columnName stores the name of the selected input column from the user widget
		
		int inputColNumber = 0; // the first column is used if the selected column is not found
		
		String[] candidateData = bfdIn.getDataTableSpec().getColumnNames();
		
		// Without a selected column name, the node logs a warning and returns an empty table with
		// no columns instead of failing.
		if (ReaxysConfiguration.IsStringNullOrEmpty(columnName) ||
			candidateData == null ) {
			logger.warn("Was unable to determine the Input Data Column. Please specify it" +
					" in the Query menu.");
			final BufferedDataContainer container = exec.createDataContainer(new DataTableSpec());
			container.close();
			BufferedDataTable out = container.getTable();
			return new BufferedDataTable[]{out};
		}
		
		// If the stored name is not among the input columns, inputColNumber stays 0 and the first
		// column is used without a warning.
		for (int col = 0; col < candidateData.length; col++) {
			if (columnName.equals(candidateData[col])) {
				inputColNumber = col;
				break;
			}
		}
		 
		// we collect the input values found in the selected column
							
		for (final DataRow dtr : bfdIn) {
		    // toString turns integer cells into text. A missing cell prints as "?", which the
		    // check below excludes.
		    String val =  dtr.getCell(inputColNumber).toString();
		        	
		        	// Missing data treatment is insured through the Reaxys Configuration
		    		// IsStringNullOrEmpty method. Empty values are excluded
		        	// from the Reaxys submission, as well as '?' which is the text of missing cells.
		    
		        	if (!ReaxysConfiguration.IsStringNullOrEmpty(val) && ! val.equals("?")) {
		        		inputData.add(val);
		        		}
		    		}
		        	
	    String context = rxConfig.GetContext();
	    
	    // Display name of the selected output fact
	    
	    String displayFactName = m_ofact.getStringArrayValue()[0];
	    
	    // Display names of the properties of the fact mapped to their internal names
	    
	    LinkedHashMap<String, String> propertiesDisplayToInternalEquiv = rxConfig.GetDisplayPropertyNamesToInternalNameEquivalenceOfOneFact(displayFactName,
	    		rxConfig.GetPropertiesOfAFactToDisplay(displayFactName));
	    
	    // We set up 2 extra columns to store the query data and the Reaxys Instance Identifier (columnsCount = 2 + number of properties)
	    
	    int columnsCount = 2 + propertiesDisplayToInternalEquiv.size();
	    
	    // We create the row based column specification of the output table
	    
	    DataColumnSpec[] allColSpecs = new DataColumnSpec[columnsCount];
	    
	    // We get some default output column headers to display some standard Reaxys properties data
	    
	    String queryDisplayColumnName = m_idt.getStringArrayValue()[0];
	    // The identifier column's display and internal names depend on the configured context.
	    String idDisplayColumnName = rxConfig.GetContextIdentificationDisplayColumnName(context);
	    String idInternalName = rxConfig.GetContextIdentificationInternalName(context);
	    
	    // Column 0 holds the query value and column 1 the identifier; properties follow from index
	    // 2. With 3 properties, columnsCount is 5 and the properties go to indexes 2, 3 and 4.
	    allColSpecs[0] = new DataColumnSpecCreator("Query: " + queryDisplayColumnName, StringCell.TYPE).createSpec();
	    allColSpecs[1] = new DataColumnSpecCreator("Instance identifier: " + idDisplayColumnName, StringCell.TYPE).createSpec();// column 1, we purposely recall the identifier instance found when submitting the query
	    
	    // The counter starts at 1 and is incremented before use, so the first property lands at
	    // index 2. LinkedHashMap keeps insertion order, so headers and row cells line up.
	    int i = 1;
	    
        for (Map.Entry<String, String> entry : propertiesDisplayToInternalEquiv.entrySet()) {
        	i++;       	
        	allColSpecs[i] = new DataColumnSpecCreator(entry.getKey(), StringCell.TYPE).createSpec();
        }
		    		
	    DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
		    	
	    final BufferedDataContainer container = exec.createDataContainer(outputSpec);

		    	// We process all the queries by slices of the configured chunk size, in order to limit the number of HTTP requests done at a time.
				
	    List<List<String>> inputDataChunks = ReaxysConfiguration.chopped(inputData, rxConfig.GetChunkSize()); // nested lists of chunksize size for consecutive run
		    		
	    int processedChunkCount = 0;
	    
	    int chunksCount = inputDataChunks.size();
	    
	    int rowCount = 0;
	    
	    // Call Pipe Reaxys statement
	    
	    pipeReaxys pipeRx = new pipeReaxys();
	    
	    // Each chunk gets its own ReaxysParameters, while the same pipeReaxys instance is reused
	    // across chunks.
	    for (List<String> oneChunk : inputDataChunks) {
	    	
	    	processedChunkCount++;
	    		  	
	    	// We create the ReaxysParameters set up for the conditions of our application.
	    	
	    	ReaxysParameters rxParams = new ReaxysParameters(m_url.getStringValue(), m_apikey.getStringValue(), 
	    				m_username.getStringValue(), m_password.getStringValue(), 
	    				m_maxresults.getIntValue(), 
	    				m_idt.getStringArrayValue()[0], displayFactName, rxConfig, oneChunk, context, 
	    				m_order.getStringArrayValue()[0], m_orderdir.getStringValue(), m_qcsCom.getStringValue(),
	    				new ArrayList<>());
		    
		    // In each result record, the echoed query value sits under the internal input type
		    // name followed by an underscore.
		    String queryInternalName = rxParams.GetInternalInputDataType() + "_";
		    
		    Date startOneChunk = new Date(); 
		    
		    List<LinkedHashMap<String,String>> serverResponse = pipeRx.pipeLookup(rxParams);
		    
		    // Errors are read after every lookup and reflect that chunk's call.
		    List<HashMap<String,String>> errors = pipeRx.getAPIErrors();
		    
		    // We get the Pipe Reaxys transactional time
		    
		    Date endedOneChunk = new Date();
		    // Each chunk's time is cut to whole seconds before it is added. A chunk taking 1,900
		    // ms adds 1, and ten chunks of 900 ms add 0.
		    pipeReaxysOnlyGlobalTime = pipeReaxysOnlyGlobalTime + ((endedOneChunk.getTime() - startOneChunk.getTime()) / 1000);
		    
		    // We output Pipe Reaxys API errors to the logger/console panel, whatever their type
		    
		    if ( errors.size() > 0) {
		    	// The keys are checked independently, so one error map can log several messages.
		    	for ( HashMap<String,String> oneError: errors ) {
		    		if (oneError.containsKey("ERROR")) {
		    			logger.warn("Pipe Reaxys internal error message: "+ oneError.get("ERROR"));
		    		}
		    		if (oneError.containsKey("WARNING")) {
		    			logger.warn("Pipe Reaxys internal warning message: "+ oneError.get("WARNING"));
		    		}
		    		if (oneError.containsKey("DEBUG")) {
		    			logger.debug("Pipe Reaxys internal debug message containing the XML server response: "+ oneError.get("DEBUG"));
		    		}
		    		if (oneError.containsKey("RETRIEVAL")) {
		    			logger.debug("Pipe Reaxys internal debug message containing the XML server response during hit(s) retrieval: "+ oneError.get("RETRIEVAL"));
		    		}
		    	}
		    	// skip a chunk without results
		    	if (serverResponse.size() == 0) {
	    			// Progress and cancellation are updated before the skip, so the progress bar
	    			// still advances for a chunk without results.
	    			exec.setProgress((double)(processedChunkCount)/(double)(chunksCount), 
	    		    		"Processed the chunk " + processedChunkCount);
	    		    	exec.checkCanceled();
		    		continue;
		    	}
		    }
		   
		    for (LinkedHashMap<String, String> oneResult : serverResponse) {
		    	
		    	// rowCount runs across all chunks, so row keys stay unique: "Row 1", "Row 2" and
		    	// so on.
		    	rowCount++;
		    	
		    	// the unique row identifier for the row, based on Row No.
				final RowKey key =
	                    new RowKey("Row " + rowCount);
				
	            DataCell[] cells = new DataCell[columnsCount];          
	            
	            // Absent keys produce empty string cells, not missing cells, so every row has
	            // columnsCount cells.
	            cells[0] = oneResult.containsKey(queryInternalName) ? new StringCell(oneResult.get(queryInternalName)) :  new StringCell(""); // query initial identifier value
	            cells[1] = oneResult.containsKey(idInternalName) ? new StringCell(oneResult.get(idInternalName)) :  new StringCell(""); // Reaxys identifier
	            
	            int k = 1; // we init the cell row table storing
			    
		        for (Map.Entry<String, String> entry : propertiesDisplayToInternalEquiv.entrySet()) {
		        	k++;       	
		        	cells[k] = oneResult.containsKey(entry.getValue()) ? new StringCell(oneResult.get(entry.getValue())) :  new StringCell("");
		        	}
		        
	            // create a new datarow from one result, including missing property values as empty cells
	            
	            final DataRow irowi = new DefaultRow(key, cells);
	            
	            // add one new data row into the table container object which was created earlier
	            
	            container.addRowToTable(irowi);
	            // Checking after each row lets a cancel stop execution mid-chunk; checkCanceled
	            // throws CanceledExecutionException.
	            exec.checkCanceled();
		    	}
		    
		    // The fraction counts finished chunks: after chunk 3 of 8, progress is 0.375.
		    exec.setProgress((double)(processedChunkCount)/(double)(chunksCount), 
		    		"Processed the chunk " + processedChunkCount);
		    
		    // Unless long sessions are configured, the session is closed after every chunk. The
		    // final close after the loop runs in both cases.
		    if (!rxConfig.GetLongSessions())
		    	pipeRx.session_close();
		    }
	    
	    // close the remaining Pipe Reaxys session
	    
	    pipeRx.session_close();
	    
		// we close the table job
	    
		container.close();
		
		// get a buffered data table from the container and return it
		
		BufferedDataTable out = container.getTable();
		
	    Date endGlobal = new Date();
	    
	    // Whole seconds only; the fraction is dropped.
	    long glob_time = (endGlobal.getTime() - startGlobal.getTime()) / 1000;
	    
	    logger.info("The Reaxys API KNIME node total execution time in seconds is: " + glob_time);
	    
	    logger.info("The pipe Reaxys only execution time in seconds is: " + pipeReaxysOnlyGlobalTime);
		
		return new BufferedDataTable[]{out};	
	    }

	/**
	 * {@inheritDoc}
	 */
	
	@Override
    protected void reset() {
    	// Nothing to reset: the whole execution happens in the execute method.
	}
    

	/**
	 * {@inheritDoc}
	 */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	
    	// The output table specification depends on the results, so it is not known before execution.
    	
 	   DataTableSpec[] outSpecs = new DataTableSpec[1];
 	   
	     // The array holds a null spec, which KNIME treats as unknown until execution.
	     return outSpecs;
    }

    /**
     * {@inheritDoc}
     */
	
	@Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Saving, loading and validating all iterate allSettingsModelFields. A new settings model
        // must be added to that list, or it is never saved, loaded or validated.
        for (SettingsModel m: allSettingsModelFields) {
    		m.saveSettingsTo(settings);
    	}
    }
	
    /**
	 * {@inheritDoc}
     */
	
	@Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
		// Called only after validateSettings has passed for the same settings.
		for (SettingsModel m: allSettingsModelFields) {
			m.loadSettingsFrom(settings);
		}
    }

    /**
     * {@inheritDoc}
     */
	
	@Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Each model checks only its own key, so validation fails if any key is absent from the
    	// settings.
    	for (SettingsModel m: allSettingsModelFields) {
			m.validateSettings(settings);
		}
    }
    
    /**
	 * {@inheritDoc}
     */
	
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }
    
    /**
	 * {@inheritDoc}
     */
	
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    /**
     * Settings models shared by the node model and the node dialog.
    */
	
    static SettingsModelString createOrderDirectionModel() {
        // The key "order" must not collide with any other settings key. The default "desc" must
        // match one of the dialog's action commands.
        return new SettingsModelString("order", "desc");
    }
	
    static SettingsModelString createQueryConstraintTypeModel() {
		// The default is the first configured restriction type, so that list must be non-empty or
		// get(0) throws.
		return new SettingsModelString(ReaxysApiCitationsNodeModel.CFGKEY_QueryConstraintTypeSelection, 
				rxConfig.GetQueryConstraintDisplayTypes().get(0));
	}
    
    static SettingsModelString createQueryConstraintOperationModel() {
		return new SettingsModelString(ReaxysApiCitationsNodeModel.CFGKEY_QueryConstraintOperationSelection, "=");
	}
    
    static SettingsModelString createQueryConstraintValueModel() {
		// A null default leaves the value empty, so the dialog's Add button does nothing until a
		// value is typed.
		return new SettingsModelString(ReaxysApiCitationsNodeModel.CFGKEY_QueryConstraintValueSelection, null);
	}
    
    static SettingsModelString createQueryConstraintCommandModel() {
		// With no restriction added, the command stays null and is passed as-is to
		// ReaxysParameters.
		return new SettingsModelString(ReaxysApiCitationsNodeModel.CFGKEY_QueryConstraintCommand, null);
	}
    
}
