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

public class ReaxysApiReactionsNodeModel extends NodeModel {
	private static final NodeLogger logger = NodeLogger.getLogger(ReaxysApiReactionsNodeModel.class);

	// read the Reaxys configuration file from the user's home directory
	static final ReaxysConfiguration rxConfig = new ReaxysConfiguration(System.getProperty("user.home") + File.separator + "knime_reaxys" + File.separator + "configuration_reactions.xml", "reactions");
  
	static String DEFAULT_USERNAME = null;
	static String DEFAULT_PASSWORD = null;
	static String DEFAULT_APIKEY = null;
	static final String CFGKEY_USERNAME = "Username";
	static final String CFGKEY_PASSWORD = "Password";
	static final String CFGKEY_APIKEY = "API Key";
	static final String CFGKEY_URL = "Reaxys API URL";
	/**
	 * This reads rxConfig, so rxConfig must stay declared above it. Static fields initialize in
	 * source order, and a forward reference here does not compile.
	 */
	static final String DEFAULT_URL = rxConfig.GetReaxysApiUrl();
	//config keys
	static final String CFGKEY_DATA = "Input Data Type";
	static final String DEFAULT_DATA = "Reaxys Reaction ID";
	//config key selected column
	static final String CFGKEY_InputColumnLabel = "Input Data Column";
	static final String DEFAULT_InputColumnLabel = "";
	
	static final String CFGKEY_ORDER = "Order by";
	static final String DEFAULT_ORDER = "Reaxys Ranking";
	
	static final String CFGKEY_OutputFact = "Output Data";
	static final String DEFAULT_OutputFact = "Reaction";
	
	static final String CFGKEY_MAXRESULTS = "Maximum Number of Results per Query Value";
	static final Integer CFGKEY_DEFAULT_MAXRESULTS = -1;
	
	static final String CFGKEY_QueryConstraintTypeSelection = "Query Restriction Type";
	static final String CFGKEY_QueryConstraintOperationSelection = "Query Restriction Operator";
	static final String CFGKEY_QueryConstraintValueSelection = "Query Restriction Value";
	static final String CFGKEY_QueryConstraintCommand = "Query Restriction";
	
	//structure query
	static final String CFGKEY_StructureRole = "Role";
	static final String CFGKEY_StructureSearchType = "Search Type";
	static final String CFGKEY_StructureStereoOptions = "Stereo Options";
	static final String CFGKEY_StructureMiscellaneousOptions = "Miscellaneous Options";
	
	


	//settings models
	private final SettingsModelString m_username =  new SettingsModelString(CFGKEY_USERNAME, DEFAULT_USERNAME);
	private final SettingsModelString m_password =  new SettingsModelString(CFGKEY_PASSWORD, DEFAULT_PASSWORD);
	private final SettingsModelString m_apikey =  new SettingsModelString(CFGKEY_APIKEY, DEFAULT_APIKEY);
	private final SettingsModelString m_url = new SettingsModelString(CFGKEY_URL, DEFAULT_URL);
	private final SettingsModelStringArray m_idt = new SettingsModelStringArray(CFGKEY_DATA, new String[] {DEFAULT_DATA});
	private final SettingsModelString m_cidt = new SettingsModelString(CFGKEY_InputColumnLabel, DEFAULT_InputColumnLabel);
	private final SettingsModelStringArray m_order = new SettingsModelStringArray(CFGKEY_ORDER, new String[] {DEFAULT_ORDER});
	
	private final SettingsModelString m_orderdir = createOrderDirectionModel();
	private final SettingsModelString m_qcsType = createQueryConstraintTypeModel();
	private final SettingsModelString m_qcsOper = createQueryConstraintOperationModel();
	private final SettingsModelString m_qcsVal = createQueryConstraintValueModel();
	private final SettingsModelString m_qcsCom = createQueryConstraintCommandModel();
	
	private final SettingsModelStringArray m_ofact = new SettingsModelStringArray(CFGKEY_OutputFact, new String[] {DEFAULT_OutputFact});
	/**
	 * Accepts -1 up to Integer.MAX_VALUE, and -1 is the default.
	 */
	private final SettingsModelIntegerBounded m_maxresults = new SettingsModelIntegerBounded(CFGKEY_MAXRESULTS, CFGKEY_DEFAULT_MAXRESULTS, -1, Integer.MAX_VALUE);
	
	//structure query
	private final SettingsModelString m_sRole = createStructureRoleModel();
	private final SettingsModelString m_sSearchType = createStructureSearchTypeModel();
	private final SettingsModelString m_sStereoOpt = createStructureStereoOptionsModel();
	private final SettingsModelStringArray m_sMiscOpt = createStructureMiscellaneousOptionsModel();
	 
	
	
	/**
	 * saveSettingsTo, validateSettings and loadValidatedSettingsFrom all walk this list. A
	 * settings model left out of it is never stored or restored.
	 */
	List<SettingsModel> allSettingsModelFields = Arrays.asList(m_username, m_password, m_apikey, m_url, m_idt, m_cidt, m_ofact, m_maxresults, m_order, m_orderdir,
               m_qcsType, m_qcsOper, m_qcsVal, m_qcsCom, m_sSearchType, m_sStereoOpt, m_sMiscOpt, m_sRole);

	/**
	 * Constructor for the node model.
	 */
	protected ReaxysApiReactionsNodeModel() {
		// one in one out
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		Date startGlobal = new Date();
		long pipeReaxysOnlyGlobalTime = 0;
		List<String> inputData = new ArrayList<String>();
		BufferedDataTable bfdIn = inData[0];
		String columnName = m_cidt.getStringValue();
		int inputColNumber = 0;
		String[] candidateData = bfdIn.getDataTableSpec().getColumnNames();

		// With no column name chosen, execution skips querying and returns a table with no
		// columns.
		if (!ReaxysConfiguration.IsStringNullOrEmpty(columnName) && candidateData != null )
		{
			// If no column name matches, inputColNumber stays 0 and the first column is read.
			for (int col = 0; col < candidateData.length; col++) {
				if (columnName.equals(candidateData[col])) {
					// get the column ID of the input table			  
					inputColNumber = col;
					break;
				}
			}	
			for (DataRow dtr : bfdIn) {
				String val = dtr.getCell(inputColNumber).toString();
				// Empty values are skipped, and so are cells that print as "?", as KNIME missing
				// cells do.
				if (!ReaxysConfiguration.IsStringNullOrEmpty(val) && !val.equals("?")) {
					inputData.add(val);
				}
			}

			String context = rxConfig.GetContext();
			// Only the first entry of each string-array setting is used here and below. An empty
			// array throws.
			String displayFactName = m_ofact.getStringArrayValue()[0];
			LinkedHashMap<String, String> propertiesDisplayToInternalEquiv = rxConfig.GetDisplayPropertyNamesToInternalNameEquivalenceOfOneFact(displayFactName, rxConfig.GetPropertiesOfAFactToDisplay(displayFactName));
			
			// Two fixed columns plus one per displayed property. Three properties give 5 columns,
			// at indices 0 to 4.
			int columnsCount = 2 + propertiesDisplayToInternalEquiv.size();
			DataColumnSpec[] allColSpecs = new DataColumnSpec[columnsCount];
			
			String queryDisplayColumnName = m_idt.getStringArrayValue()[0];
			String idDisplayColumnName = rxConfig.GetContextIdentificationDisplayColumnName(context);
			String idInternalName = rxConfig.GetContextIdentificationInternalName(context);
						
			allColSpecs[0] = new DataColumnSpecCreator("Query: " + queryDisplayColumnName, StringCell.TYPE).createSpec();
			allColSpecs[1] = new DataColumnSpecCreator("Instance identifier: " + idDisplayColumnName, StringCell.TYPE).createSpec();
			// The first two slots hold the query and identifier columns. The index is
			// pre-incremented, so the first property lands at 2.
			int specIndex = 1;
			for (Map.Entry<String,String> entry : propertiesDisplayToInternalEquiv.entrySet()) { 
				specIndex++;
				allColSpecs[specIndex] = new DataColumnSpecCreator(entry.getKey(), StringCell.TYPE).createSpec();
			}
		
			
			DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
			BufferedDataContainer container = exec.createDataContainer(outputSpec);
			// Input values are sent in groups of the configured chunk size. Progress is reported
			// per chunk, not per value.
			List<List<String>> inputDataChunks = ReaxysConfiguration.chopped(inputData, rxConfig.GetChunkSize());

			List<String> structureOptions = new ArrayList<String>();
			// Structure options are collected only for the "Structure" input type. Other types get
			// an empty list.
			if (m_idt.getStringArrayValue()[0].equals("Structure"))
			{
				
				if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sRole.getStringValue()))
				{
					structureOptions.add((m_sRole.getStringValue()));	 //role do not have default selection	
				}
				if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sSearchType.getStringValue()))
				{
					structureOptions.add((m_sSearchType.getStringValue())); //search type have default selection exact
				}
				if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sStereoOpt.getStringValue()))
				{
					structureOptions.add((m_sStereoOpt.getStringValue())); // stereo option have default selection stereo_absolute
				}
			
				// The configured defaults must be added before the toggle loop below, or a picked
				// default would be added instead of removed.
				if (rxConfig.GetSelectedByDefaultInternalMiscOptions().size()>0)
				{
					structureOptions.addAll(rxConfig.GetSelectedByDefaultInternalMiscOptions());
				}
			
				// a selected option toggles its default state
				if (m_sMiscOpt.getStringArrayValue() != null)
				{
					// Each selected option toggles its default state. A default option the user
					// picks is dropped, and any other picked option is added. With defaults {A}
					// and picks {A, B}, the result is {B}. remove takes out only the first match.
					for (String oneOpt : m_sMiscOpt.getStringArrayValue())
					{
						String internalOpt = rxConfig.GetInternalNameOfMiscOption(oneOpt);
						if (structureOptions.contains(internalOpt))
						{
							structureOptions.remove(internalOpt);
						}
						else
						{
							structureOptions.add(internalOpt);
						}
					}
				}
			}
			
			int processedChunkCount = 0;
			int chunksCount = inputDataChunks.size();
			int rowCount = 0;			
			// One pipe object serves all chunks, so session state can carry over from one chunk to
			// the next.
			pipeReaxys pipeRx = new pipeReaxys();
			for (List<String> oneChunk: inputDataChunks) {
				processedChunkCount++;
				// setup the structure parameter object				
				ReaxysParameters rxParams = new ReaxysParameters(m_url.getStringValue(), m_apikey.getStringValue(), m_username.getStringValue(), m_password.getStringValue(), m_maxresults.getIntValue(),
						m_idt.getStringArrayValue()[0], displayFactName, rxConfig, oneChunk, context, m_order.getStringArrayValue()[0], m_orderdir.getStringValue(), m_qcsCom.getStringValue(), structureOptions);
				
				String queryInternalName = rxParams.GetInternalInputDataType() + "_"; //the internal name of the key is specific to a context != the instance identifier
				
				Date startOneChunk = new Date();
				List<LinkedHashMap<String, String>>  serverResponse= pipeRx.pipeLookup(rxParams);
				List<HashMap<String,String>> errors = pipeRx.getAPIErrors();

				Date endedOneChunk = new Date();
				// Each chunk adds only whole seconds because of integer division. A chunk taking
				// 2500 ms adds 2, and one under 1000 ms adds 0.
				pipeReaxysOnlyGlobalTime = pipeReaxysOnlyGlobalTime + (endedOneChunk.getTime() - startOneChunk.getTime() ) / 1000;
      
				if (errors.size() > 0)
				{
					for (HashMap<String, String>  oneError : errors)
					{
						if (oneError.containsKey("ERROR"))
						{
							logger.warn("Pipe Reaxys internal error message: " + oneError.get("ERROR"));
						}
						if (oneError.containsKey("WARNING"))
						{
							logger.warn("Pipe Reaxys internal warning message: " + oneError.get("WARNING"));
						}
						if (oneError.containsKey("DEBUG"))
						{
							logger.debug("Pipe Reaxys internal debug message containing the XML server response: " + oneError.get("DEBUG"));
						}
						if (oneError.containsKey("RETRIEVAL"))
						{
							logger.debug("Pipe Reaxys internal debug message containing the XML server response during hit(s) retrieval: " + oneError.get("RETRIEVAL"));
						}
					}
					// When errors came back and no rows did, the chunk still counts toward
					// progress and cancellation, but adds no rows.
					if (serverResponse.size() == 0)
					{
					// update progress for each chunk
					exec.setProgress(((double) processedChunkCount / (double) chunksCount), "Processed the chunk " + processedChunkCount);
					exec.checkCanceled();
					continue;
					}
				}
        
				for (LinkedHashMap<String, String> oneResult : serverResponse) {
					rowCount++;
					// rowCount is never reset between chunks, so keys stay unique across the whole
					// output table.
					RowKey key = new RowKey("Row " + rowCount);
					DataCell[] cells = new DataCell[columnsCount];
					// A key absent from a result gives an empty string cell, so every row fills
					// all columnsCount cells.
					cells[0] = (oneResult.containsKey(queryInternalName)) ? new StringCell(oneResult.get(queryInternalName)) : new StringCell("");
					cells[1] = (oneResult.containsKey(idInternalName)) ? new StringCell(oneResult.get(idInternalName)) : new StringCell("");
					int valueIndex = 1;
					for (Map.Entry<String,String> entry : propertiesDisplayToInternalEquiv.entrySet()) { 
						valueIndex++;
						
						cells[valueIndex] = (oneResult.containsKey(entry.getValue())) ? new StringCell(oneResult.get(entry.getValue()))  : new StringCell("");
						
					}
					DataRow row = new DefaultRow(key, cells);
					container.addRowToTable(row);
					
					// check if the execution monitor was canceled
					exec.checkCanceled();
				}
				// update progress for each chunk
				exec.setProgress(((double) processedChunkCount / (double) chunksCount), "Processed the chunk " + processedChunkCount);
				// Without long sessions the session is closed after every chunk. The close after
				// the loop always runs, whatever this setting is.
				if (!rxConfig.GetLongSessions())
				{
					pipeRx.session_close();
				}
			}
			//for long sessions we close at the end
			pipeRx.session_close();
			container.close();
			BufferedDataTable out = container.getTable();
      
			Date endGlobal = new Date();
			logger.info("The Reaxys API KNIME node total execution time in seconds is: " + ((endGlobal.getTime() - startGlobal.getTime()) / 1000)); //print in seconds
			logger.info("The pipe Reaxys only execution time in seconds is: " + pipeReaxysOnlyGlobalTime);
			return new BufferedDataTable[] { out };
		}
		else
		{
			logger.warn("Was unable to determine the Input Data Column. Please specify it in the Query menu.");
			// A spec with no columns, so the node still finishes with an empty output.
			BufferedDataContainer emptyContainer = exec.createDataContainer(new DataTableSpec());
			emptyContainer.close();
			return new BufferedDataTable[] { emptyContainer.getTable()};
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// the output spec is only known after execution
		DataTableSpec out = null;
		return new DataTableSpec[] { out };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		for (SettingsModel m : allSettingsModelFields) {
			m.saveSettingsTo(settings);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		for (SettingsModel m : allSettingsModelFields) {
			m.loadSettingsFrom(settings);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		for (SettingsModel m : allSettingsModelFields) {
			m.validateSettings(settings);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}
  
	/**
	 * The key is the literal "order", not one of the CFGKEY constants, so saved workflows depend
	 * on that exact string.
	 */
	static SettingsModelString createOrderDirectionModel() {
		return new SettingsModelString("order", "desc");
	}
   
	static SettingsModelString createQueryConstraintTypeModel() {
		// This needs at least one constraint type in the configuration, because get(0) throws on
		// an empty list.
		return new SettingsModelString(CFGKEY_QueryConstraintTypeSelection, rxConfig.GetQueryConstraintDisplayTypes().get(0));
	}
	static SettingsModelString createQueryConstraintOperationModel() {
		return new SettingsModelString(CFGKEY_QueryConstraintOperationSelection, "=");
	}
	
	static SettingsModelString createQueryConstraintValueModel() {  //is set to nothing
		return new SettingsModelString(CFGKEY_QueryConstraintValueSelection, null);
	}
	static SettingsModelString createQueryConstraintCommandModel() {
		return new SettingsModelString(CFGKEY_QueryConstraintCommand, null);
	}
	
	//structure query
	static SettingsModelString createStructureRoleModel() { // empty selection
		return new SettingsModelString(CFGKEY_StructureRole, "");
	}
	
	static SettingsModelString createStructureSearchTypeModel() {
		return new SettingsModelString(CFGKEY_StructureSearchType, "exact");
	}
	
	static SettingsModelString createStructureStereoOptionsModel() {
		return new SettingsModelString(CFGKEY_StructureStereoOptions, "stereo_absolute");
	}
	static SettingsModelStringArray createStructureMiscellaneousOptionsModel() {
		return new SettingsModelStringArray(CFGKEY_StructureMiscellaneousOptions, null); //by default nothing is checked
	}

}
