package com.valronor.reaxysapi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valronor.reaxysapi.interactions.PipeReaxys;
import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;
import com.valronor.reaxysapi.interactions.dto.LookupResult;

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
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleRange;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelPassword;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

/**
 * This node model interacts with the Reaxys API
 * to generate an answer set based on the models settings and the input data. The
 * configuration is read from the configuration_substances.xml file in the user's home.
 */
public class ReaxysApiSubstancesNodeModel extends NodeModel {

    // the logger instance
    private static final NodeLogger logger = NodeLogger.getLogger(
            ReaxysApiSubstancesNodeModel.class);

    // this allows reading of the node configuration from the configuration file
    static final ReaxysConfiguration rxConfig = new ReaxysConfiguration(System.getProperty("user.home") + File.separator + "knime_reaxys" + File.separator + "configuration_substances.xml", "substances");
    // the default credentials, null unless set
    static String DEFAULT_USERNAME = null;
    /**
     * These are mutable statics, read only when each settings model is built. Changing them later
     * affects only node models created afterwards.
     */
    static String DEFAULT_PASSWORD = null;
    static String DEFAULT_APIKEY = null;
    /**
     * These keys are written into saved workflows. Renaming one stops older workflows from loading
     * that setting, because loading looks values up by key.
     */
    static final String CFGKEY_USERNAME = "Username";
    static final String CFGKEY_PASSWORD = "Password";
    static final String CFGKEY_APIKEY = "API Key";
    static final String CFGKEY_URL = "Reaxys API URL";
    /**
     * This is set during class initialisation from rxConfig, which is declared above it. Static
     * fields initialise in text order, so moving rxConfig below this line would leave it null
     * here.
     */
    static final String DEFAULT_URL = rxConfig.GetReaxysApiUrl();
    static final String CFGKEY_DATA = "Input Data Type";
    static final String DEFAULT_DATA = "Reaxys Registry Number";
    static final String CFGKEY_InputColumnLabel = "Input Data Column";
    static final String DEFAULT_InputColumnLabel = "";
    static final String CFGKEY_ORDER = "Order by";
    static final String DEFAULT_ORDER = "Number of References";
    static final String CFGKEY_OutputFact = "Output Data";
    static final String DEFAULT_OutputFact = "Substance Identification";
    static final String CFGKEY_MAXRESULTS = "Maximum Number of Results per Query Value";
    /**
     * -1 is both the default and the lowest value the bounded model accepts.
     */
    static final Integer CFGKEY_DEFAULT_MAXRESULTS = -1;
    // settings key of the query constraint type model
    static final String CFGKEY_QueryConstraintTypeSelection = "Query Restriction Type";
    // settings key of the query constraint operation model
    static final String CFGKEY_QueryConstraintOperationSelection = "Query Restriction Operator";
    // settings key of the query constraint value model
    static final String CFGKEY_QueryConstraintValueSelection = "Query Restriction Value";
    // settings key of the query constraint command model
    static final String CFGKEY_QueryConstraintCommand = "Query Restriction";
    // this is the definition of the search type SettingsModel
    static final String CFGKEY_StructureSearchType = "Search Type";
    // this is the definition of the stereo options SettingsModel
    static final String CFGKEY_StructureStereoOptions = "Stereo Options";
    // this is the definition of the miscellaneous options SettingsModel
    static final String CFGKEY_StructureMiscellaneousOptions = "Miscellaneous Options";
    // these are the definitions of the Substructure Counts SettingsModels
    static final String CFGKEY_AtomCounts = "Number of atoms";
    static final String CFGKEY_FragmentCounts = "Number of fragments";
    static final String CFGKEY_RingCounts = "Number of ring closures";


    /**********************************************************
     * All the fields that will be used in this node.          *
     **********************************************************/

    // the Reaxys username to be used for querying.
    // This will be initialized to the default value
    // and will be saved in the node settings.
    private final SettingsModelString m_username = new SettingsModelString(
            ReaxysApiSubstancesNodeModel.CFGKEY_USERNAME,
            ReaxysApiSubstancesNodeModel.DEFAULT_USERNAME);

    // the Reaxys password to be used for querying.
    // This will be initialized to the default value
    // and will be saved, encrypted, in the node settings.
    private final SettingsModelString m_password = new SettingsModelPassword(
            ReaxysApiSubstancesNodeModel.CFGKEY_PASSWORD, ReaxysApiAbstractNodeModel.PASSWORD_ENCRYPTION_KEY,
            ReaxysApiSubstancesNodeModel.DEFAULT_PASSWORD);

    // the Reaxys API key to be used for querying.
    // This will be initialized to the default value
    // and will be saved in the node settings.
    private final SettingsModelString m_apikey = new SettingsModelString(
            ReaxysApiSubstancesNodeModel.CFGKEY_APIKEY,
            ReaxysApiSubstancesNodeModel.DEFAULT_APIKEY);

    // the Reaxys API URL to be used for querying.
    // This will be initialized to a default value from the configuration file.
    private final SettingsModelString m_url = new SettingsModelString(
            ReaxysApiSubstancesNodeModel.CFGKEY_URL,
            ReaxysApiSubstancesNodeModel.DEFAULT_URL);

    // the Reaxys API Input Data Type to be used for querying.
    private final SettingsModelStringArray m_idt = new SettingsModelStringArray(
            ReaxysApiSubstancesNodeModel.CFGKEY_DATA,
            new String[] { ReaxysApiSubstancesNodeModel.DEFAULT_DATA });

    // the label of the column in the input accessible data table whose values will be used
    // to query the Reaxys API.
    private final SettingsModelString m_cidt = new SettingsModelString(
            ReaxysApiSubstancesNodeModel.CFGKEY_InputColumnLabel,
            ReaxysApiSubstancesNodeModel.DEFAULT_InputColumnLabel);

    // the Reaxys fact property name used to order the results of the API.
    private final SettingsModelStringArray m_order = new SettingsModelStringArray(
            ReaxysApiSubstancesNodeModel.CFGKEY_ORDER,
            new String[] { ReaxysApiSubstancesNodeModel.DEFAULT_ORDER });

    // The order direction in which the results of the API are sorted.
    // This will be initialized to a default "desc".
    private final SettingsModelString m_orderdir = createOrderDirectionModel();

    // the type of query constraint.
    private final SettingsModelString m_qcsType = createQueryConstraintTypeModel();

    // the query constraint operation.
    private final SettingsModelString m_qcsOper = createQueryConstraintOperationModel();

    // the query constraint value.
    private final SettingsModelString m_qcsVal = createQueryConstraintValueModel();

    // the query constraint command that will be sent to the server.
    private final SettingsModelString m_qcsCom = createQueryConstraintCommandModel();

    // the Reaxys API Output Data to be used for querying.
    private final SettingsModelStringArray m_ofact = new SettingsModelStringArray(
            ReaxysApiSubstancesNodeModel.CFGKEY_OutputFact,
            new String[] { ReaxysApiSubstancesNodeModel.DEFAULT_OutputFact });  

    // the maximum number of results to be fetched per query value.
    private final SettingsModelIntegerBounded m_maxresults = new SettingsModelIntegerBounded(
            ReaxysApiSubstancesNodeModel.CFGKEY_MAXRESULTS, CFGKEY_DEFAULT_MAXRESULTS,
            -1, Integer.MAX_VALUE);

    // this is the options for the search type when querying using a structure
    private final SettingsModelString m_sSearchType = createStructureSearchTypeModel();

    // the stereospecificity options for the structure search type
    private final SettingsModelString m_sStereoOpt = createStructureStereoOptionsModel();

    // the miscellaneous options for the structure search type
    private final SettingsModelStringArray m_sMiscOpt = createStructureMiscellaneousOptionsModel();

    // the atoms counts of the query structure
    private final SettingsModelDoubleRange m_sAtomCount = createAtomCountsModel();

    // the fragments counts of the query structure
    private final SettingsModelDoubleRange m_sFragCount = createFragmentCountsModel();

    // the ring closures count number of the query structure
    private final SettingsModelDoubleRange m_sRingCount = createRingCountsModel();

    // the list of settings fields that will be used
    List<SettingsModel> allSettingsModelFields = Arrays.asList
            (m_username
                    , m_password
                    , m_apikey
                    , m_url
                    , m_idt
                    , m_cidt
                    , m_ofact
                    , m_maxresults
                    , m_order
                    , m_orderdir
                    , m_qcsType
                    , m_qcsOper
                    , m_qcsVal
                    , m_qcsCom
                    , m_sSearchType
                    , m_sStereoOpt
                    , m_sMiscOpt
                    , m_sAtomCount
                    , m_sFragCount
                    , m_sRingCount
                    );


    /**
     * Constructor for the node model.
     */
    protected ReaxysApiSubstancesNodeModel() {
        // One input port and one output port. execute relies on this by reading only inData[0] and
        // returning a single table.
        super(1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // count the start date (system)
        Date startGlobal = new Date();
        
        // sum of only the pipeLookUp execution time
        long pipeReaxysOnlyGlobalTime = 0;

        // make a list of the input data
        List<String> inputData = new ArrayList<String>();
        // retrieve the input data table
        BufferedDataTable bfdIn = inData[0];
        String columnName = m_cidt.getStringValue();
        int inputColNumber = 0;
        String[] candidateData = bfdIn.getDataTableSpec().getColumnNames();
        // without an Input Data Column an empty table is returned
        if (ReaxysConfiguration.IsStringNullOrEmpty(columnName) || candidateData == null) {
            logger.warn("Was unable to determine the Input Data Column. Please specify it in the Query menu.");
            // The early return yields a table with no columns, unlike the normal output spec.
            BufferedDataContainer emptyContainer = exec.createDataContainer(new DataTableSpec());
            emptyContainer.close();
            return new BufferedDataTable[] {emptyContainer.getTable()};
        }
        // The first column whose name matches wins. If no name matches, inputColNumber stays 0 and
        // the first column is read.
        for (int col = 0; col < candidateData.length; col++) {
            if (columnName.equals(candidateData[col])) {
                inputColNumber = col;
                break;
            }
        }
        // construct the list of input strings
        for (DataRow dtr : bfdIn) {
            // A cell printed as "?" is how KNIME renders a missing value, so such rows and empty
            // strings are dropped before querying.
            String val = dtr.getCell(inputColNumber).toString();
            if (!ReaxysConfiguration.IsStringNullOrEmpty(val) && !val.equals("?")) {
                inputData.add(val); 
            }
        }
        // get the corresponding node context
        String context = rxConfig.GetContext();
        // get the requested output data
        String displayFactName = m_ofact.getStringArrayValue()[0];
        // get the Reaxys internal equivalent of the selected properties to display
        LinkedHashMap<String, String> propertiesDisplayToInternalEquiv = rxConfig.GetDisplayPropertyNamesToInternalNameEquivalenceOfOneFact(displayFactName, rxConfig.GetPropertiesOfAFactToDisplay(displayFactName));
        // initialize the number of columns as the selected number of fact to display + 2 (query and Reaxys INSTANCE)
        int columnsCount = 2+propertiesDisplayToInternalEquiv.size();
        // create the array of column names, which are the display names
        DataColumnSpec[] allColSpecs = new DataColumnSpec[columnsCount];
        // build the spec of the output data table; first build the column containing the Input Data to query Reaxys
        String queryDisplayColumnName = m_idt.getStringArrayValue()[0];
        // context ID column (display and internal names)
        String idDisplayColumnName = rxConfig.GetContextIdentificationDisplayColumnName(context);
        // This name is the key used to read the instance identifier from each result map into the
        // second column.
        String idInternalName = rxConfig.GetContextIdentificationInternalName(context);
        // The query name must be unique 
        allColSpecs[0] = new DataColumnSpecCreator(
                "Query: "+ queryDisplayColumnName,
                StringCell.TYPE).createSpec();
        // the Reaxys INSTANCE column
        allColSpecs[1] = new DataColumnSpecCreator(
                "Instance identifier: "+ idDisplayColumnName,
                StringCell.TYPE).createSpec();
        // each selected property of the output Reaxys Fact is placed in a separate column
        int specIndex = 1;
        // Column order is the iteration order of this LinkedHashMap. The cell loop in the row
        // builder walks the same map, so property i always lands in column i+2. specIndex starts
        // at 1 and is raised before use, so the first property goes to index 2.
        for (Map.Entry<String, String> entry : propertiesDisplayToInternalEquiv.entrySet()) {
            specIndex++;
            allColSpecs[specIndex] = new DataColumnSpecCreator(
                    entry.getKey(), StringCell.TYPE).createSpec();
        }
        // DataTableSpec rejects duplicate column names. Property display names must differ from
        // each other and from the two prefixed names "Query: …" and "Instance identifier: …".
        DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
        // create the container (table) that will contain all the retrieved DataRows
        BufferedDataContainer container = exec.createDataContainer(outputSpec);

        // chop the input data into chunks as specified in ReaxysConfiguration
        List<List<String>> inputDataChunks = ReaxysConfiguration.chopped(inputData, rxConfig.GetChunkSize());
        // prepare search options for Structure query
        List<String> structureOptions = new ArrayList<String>();
        // Only the "Structure" input type gets search options. Any other type sends an empty list.
        if (m_idt.getStringArrayValue()[0].equals("Structure")) {
            if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sSearchType.getStringValue()))
                structureOptions.add(m_sSearchType.getStringValue());
            if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sStereoOpt.getStringValue()))
                structureOptions.add(m_sStereoOpt.getStringValue());
            // Defaults from the configuration are added before the user's selections so the toggle
            // loop below can see them and switch them off. Reordering these steps would change
            // which options are sent.
            if (rxConfig.GetSelectedByDefaultInternalMiscOptions().size() > 0)
                structureOptions.addAll(rxConfig.GetSelectedByDefaultInternalMiscOptions());
            if (m_sMiscOpt.getStringArrayValue() != null) {
                for (String opt : m_sMiscOpt.getStringArrayValue()) {
                    String internalOpt = rxConfig.GetInternalNameOfMiscOption(opt);
                    // a selected option that is on by default is turned off
                    if (structureOptions.contains(internalOpt)) {
                        // An option the user picks that is already on by default is switched off,
                        // and any other picked option is switched on. remove takes out only the
                        // first match, and an option listed twice is toggled twice, which leaves
                        // it as it started.
                        structureOptions.remove(internalOpt);
                    }
                    // otherwise the selected option is turned on
                    else {
                        structureOptions.add(internalOpt);
                    }
                }
            }
            // A bound of -1 means the range is unset, and the restriction is sent only when both
            // bounds are set. Doubles are cut to ints, so 5.0 and 12.0 give "atoms=5-12".
            if (m_sAtomCount.getMinRange() != -1 && m_sAtomCount.getMaxRange() != -1) {
                structureOptions.add("atoms="+(int) m_sAtomCount.getMinRange()+"-"+(int) m_sAtomCount.getMaxRange());
            }
            if (m_sFragCount.getMinRange() != -1 && m_sFragCount.getMaxRange() != -1) {
                structureOptions.add("fragments="+(int) m_sFragCount.getMinRange()+"-"+(int) m_sFragCount.getMaxRange());
            }
            if (m_sRingCount.getMinRange() != -1 && m_sRingCount.getMaxRange() != -1) {
                structureOptions.add("rings="+(int) m_sRingCount.getMinRange()+"-"+(int) m_sRingCount.getMaxRange());
            }
        }
        
        int processedChunkCount = 0;
        int chunksCount = inputDataChunks.size();
        // The row counter runs across all chunks, so keys stay unique for the whole table: "Row
        // 1", "Row 2", and so on, continuing after each chunk.
        int rowCount = 0;
        // the pipe Reaxys lookup tool, created with the first chunk's parameters and again after each session close
        PipeReaxys pipeRx = null;
        // for each coming chunk, retrieve all the RowKeys and associated columns
        for (List<String> oneChunk : inputDataChunks) {
            // The counter is raised before querying, so the first chunk reports 1/n, not 0.
            processedChunkCount++;
            // initialize the reaxys API query parameters with gathered data
            ReaxysParameters rxParams = new ReaxysParameters(
                    m_url.getStringValue(), m_apikey.getStringValue(), m_username.getStringValue(),
                    m_password.getStringValue(), m_maxresults.getIntValue(), m_idt.getStringArrayValue()[0], 
                    displayFactName, rxConfig, oneChunk,
                    context, m_order.getStringArrayValue()[0], m_orderdir.getStringValue(), m_qcsCom.getStringValue(), structureOptions,
                    ReaxysApiAbstractNodeModel.API_CONNECTION_TIMEOUT_MS, ReaxysApiAbstractNodeModel.API_COMMS_DEBUG);
            if (pipeRx == null || pipeRx.isPipeClosed()) {
                pipeRx = new PipeReaxys(NoOpProxyDefinition.getInstance(), rxParams);
            }
            // the key of the query value in each result map
            String queryInternalName = rxParams.GetInternalInputDataType() + "_";
            // time the pipe Reaxys lookup
            Date startOneChunk = new Date();
            // offer the chunk's values to pipe Reaxys and look them up until no query is left, gathering the results
            // and the events (ERROR and/or WARNING messages among them); a failed or closed pipe is looked up once for its events
            List<Map<String, String>> serverResponse = new ArrayList<Map<String, String>>();
            List<LookupEvent> errors = new ArrayList<LookupEvent>();
            if (!pipeRx.isPipeClosed()) {
                pipeRx.offerQueries(oneChunk);
            }
            do {
                LookupResult lookup = pipeRx.pipeLookup();
                serverResponse.addAll(lookup.getDataRecords());
                errors.addAll(lookup.getEvents());
            } while (!pipeRx.isPipeClosed() && pipeRx.hasMoreQueries());
            // The end time is taken after the last lookup, so the chunk timing includes all of them.
            Date endedOneChunk = new Date();
            // Whole seconds are summed per chunk, and each chunk's fraction is dropped. Two chunks
            // of 1999 ms each add 2 s, not 3.
            pipeReaxysOnlyGlobalTime += (endedOneChunk.getTime() - startOneChunk.getTime()) / 1000;
            // depending on the output, write log messages
            if (errors.size() > 0) {
                // Each event is logged by its level, and its debug text on its own. ERROR events are
                // only logged at warn level, so they never abort execution.
                for (LookupEvent oneError : errors) {
                    if (oneError.getErrorLevel() == EventLevel.ERROR)
                        logger.warn("Pipe Reaxys internal error message: " + oneError.getMessage());
                    if (oneError.getErrorLevel() == EventLevel.WARNING)
                        logger.warn("Pipe Reaxys internal warning message: " + oneError.getMessage());
                    if (oneError.getErrorLevel() == EventLevel.DEBUG)
                        logger.debug("Pipe Reaxys internal debug message: " + oneError.getMessage());
                    if (oneError.getDebug() != null)
                        logger.debug("Pipe Reaxys internal debug message containing the XML server response: " + oneError.getDebug());
                }
                // there are errors and the result map is empty
                if (serverResponse.size() == 0) {
                    // Progress is the share of chunks done. Chunk 3 of 4 reports 0.75.
                    exec.setProgress(processedChunkCount / (double)chunksCount, 
                            "Processed the chunk " + processedChunkCount);
                    // Check if execution is canceled; the session is closed before the cancellation
                    // is rethrown, so a cancelled run never leaves it open
                    try {
                        exec.checkCanceled();
                    } catch (CanceledExecutionException e) {
                        pipeRx.sessionClose();
                        throw e;
                    }
                    // A chunk that has errors and no results builds no rows, but it still reports
                    // progress and checks for cancellation. The continue also skips the per-chunk
                    // session close below.
                    continue;
                }
            }
            // if the map returned by pipe Reaxys contains results, then process them accordingly
            // so for each LinkedHashMap<String, String; in List<LinkedHashMap<String, String>> assemble a DataRow that will be added to the DataContainer
            for (Map<String, String> oneResult : serverResponse) {
                // assign the next Key available
                RowKey key = new RowKey("Row " + ++rowCount);
                // initialize array of DataCells
                DataCell[] cells = new DataCell[columnsCount];
                // first cell is the column containing the query value
                cells[0] = oneResult.containsKey(queryInternalName)
                        ? new StringCell(oneResult.get(queryInternalName))
                                : new StringCell("");
                // second cell is the column containing the Reaxys fact instance identifier
                cells[1] = oneResult.containsKey(idInternalName)
                        ? new StringCell(oneResult.get(idInternalName))
                                : new StringCell("");
                // now fill the remaining cells given the the query and the output data to display
                int valueIndex = 1;
                // This walks the same map as the header loop, keeping cells aligned with the
                // columns. A property absent from a result gives an empty string cell, not a
                // missing cell.
                for (Map.Entry<String, String> entry : propertiesDisplayToInternalEquiv.entrySet()) {
                    valueIndex++;
                    cells[valueIndex] = oneResult.containsKey(entry.getValue())
                            ? new StringCell(oneResult.get(entry.getValue()))
                                    : new StringCell("");
                }
                // so create the Row that will be added to the DataContainer
                DataRow row = new DefaultRow(key, cells);
                // and add the row to the DataContainer
                container.addRowToTable(row);
                // Check if execution is canceled, closing the session first as above
                try {
                    exec.checkCanceled();
                } catch (CanceledExecutionException e) {
                    pipeRx.sessionClose();
                    throw e;
                }
            }
            exec.setProgress(processedChunkCount / (double)chunksCount, 
                    "Processed the chunk " + processedChunkCount);
            // close the current session if expected not to keep it longer than a single chunk
            if (!rxConfig.GetLongSessions()) {
                // With short sessions the session is closed after each chunk. With long sessions
                // it stays open across chunks and is closed once after the loop.
                pipeRx.sessionClose();
            }
        }
        // close long session if any
        if (pipeRx != null)
            pipeRx.sessionClose();
        // The container must be closed before getTable is called.
        container.close();
        BufferedDataTable out = container.getTable();

        // count the final date (system)
        Date endGlobal = new Date();
        // Elapsed milliseconds divided by 1000 are cut to whole seconds.
        logger.info("The Reaxys API KNIME node total execution time in seconds is: " 
                + (endGlobal.getTime() - startGlobal.getTime()) / 1000);
        logger.info("The pipe Reaxys only execution time in seconds is: " 
                + pipeReaxysOnlyGlobalTime);

        // Assemble the output
        return new BufferedDataTable[]{out};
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // A null spec tells KNIME the output columns are unknown until execution, because they
        // depend on the selected fact's properties read from the configuration.
        return new DataTableSpec[]{null};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // iterate in all available fields and save their associated settings in memory to the Workflow
        for (SettingsModel m: allSettingsModelFields) {
            // Only models in allSettingsModelFields are saved, loaded and validated. A new
            // settings field must be added to that list or it will not persist.
            m.saveSettingsTo(settings);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // iterate in all available fields and load their associated settings from the Workflow memory
        for (SettingsModel m: allSettingsModelFields) {
            // This must cover the same list as validateSettings, so every key checked there is
            // then loaded here.
            m.loadSettingsFrom(settings);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // iterate in all available fields and validate their associated settings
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
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // not used
    }

    /**
     * Create the model for the order direction.
     * @return a {@link SettingsModelString} instance with key "order"
     *  and default value "desc".
     */
    static SettingsModelString createOrderDirectionModel() {
        // the default value is "desc" and the settings key is "order"
        return new SettingsModelString("order", "desc");
    }

    /**
     * Create the model for the query constraint type.
     * @return a {@link SettingsModelString} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_QueryConstraintTypeSelection }
     *  and the first query constraint display type as default value.
     */
    static SettingsModelString createQueryConstraintTypeModel() {
        // the default value is the first option in the query type selection and the settings key is CFGKEY_QueryConstraintTypeSelection
        return new SettingsModelString(CFGKEY_QueryConstraintTypeSelection, rxConfig.GetQueryConstraintDisplayTypes().get(0));
    }

    /**
     * Create the model for the query constraint operation.
     * @return a {@link SettingsModelString} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_QueryConstraintOperationSelection }
     *  and default value "=".
     */
    static SettingsModelString createQueryConstraintOperationModel() {
        // the default value is "=" and the settings key is CFGKEY_QueryConstraintOperationSelection
        return new SettingsModelString(CFGKEY_QueryConstraintOperationSelection, "=");
    }

    /**
     * Create the model for the query constraint value.
     * @return a {@link SettingsModelString} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_QueryConstraintValueSelection }
     *  and default value null.
     */
    static SettingsModelString createQueryConstraintValueModel() {
        // no default value; the settings key is CFGKEY_QueryConstraintValueSelection
        return new SettingsModelString(CFGKEY_QueryConstraintValueSelection, null);
    }

    /**
     * Create the model for the query constraint command.
     * @return a {@link SettingsModelString} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_QueryConstraintCommand }
     *  and default value null.
     */
    static SettingsModelString createQueryConstraintCommandModel() {
        // no default value; the settings key is CFGKEY_QueryConstraintCommand
        return new SettingsModelString(CFGKEY_QueryConstraintCommand, null);
    }

    /**
     * Create the model for the structure search type.
     * @return a {@link SettingsModelString} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_StructureSearchType }
     *  and default value "exact".
     */
    static SettingsModelString createStructureSearchTypeModel() {
        // the default value is "exact" and the settings key is CFGKEY_StructureSearchType
        return new SettingsModelString(CFGKEY_StructureSearchType, "exact");
    }


    /**
     * Create the model for the stereo options when searching with structure.
     * @return a {@link SettingsModelString} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_StructureStereoOptions }
     *  and default value "stereo_absolute".
     */
    static SettingsModelString createStructureStereoOptionsModel() {
        // the default value is "stereo_absolute" and the settings key is CFGKEY_StructureStereoOptions
        return new SettingsModelString(CFGKEY_StructureStereoOptions, "stereo_absolute");
    }

    /**
     * Create the model for the miscellaneous options when searching with structure.
     * @return a {@link SettingsModelStringArray} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_StructureMiscellaneousOptions }
     *  and no default selection.
     */
    static SettingsModelStringArray createStructureMiscellaneousOptionsModel() {
        // no options are selected by default
        return new SettingsModelStringArray(CFGKEY_StructureMiscellaneousOptions, null);
    }

    /**
     * Create the model for the substructure atoms count.
     * @return a {@link SettingsModelDoubleRange} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_AtomCounts }.
     */
    static final SettingsModelDoubleRange createAtomCountsModel() {
        // -1 for both bounds marks the range as unset, which is the value execute checks before
        // adding a restriction.
        return new SettingsModelDoubleRange(CFGKEY_AtomCounts, -1, -1);
    }    

    /**
     * Create the model for the substructure fragments count.
     * @return a {@link SettingsModelDoubleRange} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_FragmentCounts }.
     */
    static final SettingsModelDoubleRange createFragmentCountsModel() {
        // Same -1 unset marker as the atom range.
        return new SettingsModelDoubleRange(CFGKEY_FragmentCounts, -1, -1);
    }    

    /**
     * Create the model for the substructure ring closures count.
     * @return a {@link SettingsModelDoubleRange} instance with key
     *  {@value ReaxysApiSubstancesNodeModel#CFGKEY_RingCounts }.
     */
    static final SettingsModelDoubleRange createRingCountsModel() {
        // Same -1 unset marker as the atom range.
        return new SettingsModelDoubleRange(CFGKEY_RingCounts, -1, -1);
    }    
}
