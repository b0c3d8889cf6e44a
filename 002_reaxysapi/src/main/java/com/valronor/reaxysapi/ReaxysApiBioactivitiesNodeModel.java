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
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleRange;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

public class ReaxysApiBioactivitiesNodeModel extends NodeModel {
  

    private static final NodeLogger logger = NodeLogger.getLogger(ReaxysApiBioactivitiesNodeModel.class);    
    /**
     * Loaded once when the class loads, from knime_reaxys/configuration_bioactivities.xml in the
     * user's home folder. It must stay above DEFAULT_URL, because static fields are set in text
     * order and DEFAULT_URL reads from this object.
     */
    static final ReaxysConfiguration rxConfig=new ReaxysConfiguration(System.getProperty("user.home")+File.separator+"knime_reaxys"+File.separator+"configuration_bioactivities.xml", "dpitems");    
    static String DEFAULT_USERNAME=null;
    static String DEFAULT_PASSWORD=null;
    static String DEFAULT_APIKEY=null;
    
	static final String CFGKEY_USERNAME="Username";
	static final String CFGKEY_PASSWORD="Password";
	static final String CFGKEY_APIKEY="API Key";
                    
    static final String CFGKEY_URL = "Reaxys API URL";
    static final String DEFAULT_URL = rxConfig.GetReaxysApiUrl();

    static final String CFGKEY_DATA="Input Data Type";
    static final String DEFAULT_DATA = "Bioactivity Datapoint ID";
    static final String CFGKEY_InputColumnLabel = "Input Data Column";
    static final String DEFAULT_InputColumnLabel = "";    
    static final String CFGKEY_ORDER="Order by";
    static final String DEFAULT_ORDER = "Measurement pX";     
    
    static final String CFGKEY_OutputFact="Output Data";
    static final String DEFAULT_OutputFact="Bioactivity";       
    
    static final String CFGKEY_MAXRESULTS="Maximum Number of Results per Query Value";
    /**
     * -1 is the default, and the model's lower bound of -1 lets that default pass validation.
     */
    static final Integer CFGKEY_DEFAULT_MAXRESULTS=-1;
    
    static final String CFGKEY_QueryConstraintTypeSelection = "Query Restriction Type";
    static final String CFGKEY_QueryConstraintOperationSelection = "Query Restriction Operator";
    static final String CFGKEY_QueryConstraintValueSelection = "Query Restriction Value";
    static final String CFGKEY_QueryConstraintCommand = "Query Restriction";

    // The structure options
    static final String CFGKEY_StructureSearchType="Search Type";
    static final String CFGKEY_StructureStereoOptions="Stereo Options";
    static final String CFGKEY_StructureMiscellaneousOptions="Miscellaneous Options";
    
    // The counts options    
    static final String CFGKEY_AtomCounts="Number of atoms";
    static final String CFGKEY_FragmentCounts="Number of fragments";
    static final String CFGKEY_RingCounts="Number of ring closures";   
    

    
    // settings
    private final SettingsModelString m_username=new SettingsModelString(CFGKEY_USERNAME, DEFAULT_USERNAME);
    private final SettingsModelString m_password=new SettingsModelString(CFGKEY_PASSWORD, DEFAULT_PASSWORD);
    private final SettingsModelString m_apikey=new SettingsModelString(CFGKEY_APIKEY, DEFAULT_APIKEY);
    
    private final SettingsModelString m_url = new SettingsModelString(CFGKEY_URL, DEFAULT_URL);   
    
    /**
     * Only the first selected entry of this array, and of m_ofact and m_order, is used during
     * execution.
     */
    private final SettingsModelStringArray m_idt = new SettingsModelStringArray(CFGKEY_DATA,new String[]{"Bioactivity Datapoint ID"});
    private final SettingsModelString m_cidt=new SettingsModelString(CFGKEY_InputColumnLabel , DEFAULT_InputColumnLabel);    
     private final SettingsModelStringArray m_order = new SettingsModelStringArray(CFGKEY_ORDER,new String[]{DEFAULT_ORDER});    
    private final SettingsModelString m_orderdir = createOrderDirectionModel();
    private final SettingsModelString m_qcsType=createQueryConstraintTypeModel(); 
    private final SettingsModelString m_qcsOper=createQueryConstraintOperationModel();
    private final SettingsModelString m_qcsVal=createQueryConstraintValueModel();
    private final SettingsModelString m_qcsCom=createQueryConstraintCommandModel();
        
    private final SettingsModelStringArray m_ofact = new SettingsModelStringArray(CFGKEY_OutputFact,new String[]{DEFAULT_OutputFact});
    private final SettingsModelIntegerBounded m_maxresults=new SettingsModelIntegerBounded(CFGKEY_MAXRESULTS, CFGKEY_DEFAULT_MAXRESULTS, -1, Integer.MAX_VALUE);
    
    private final SettingsModelString m_sSearchType=createStructureSearchTypeModel();      
    private final SettingsModelString m_sStereoOpt=createStructureStereoOptionsModel(); 
    private final SettingsModelStringArray m_sMiscOpt=createStructureMiscellaneousOptionsModel();  
    
    private final SettingsModelDoubleRange m_sAtomCount=createAtomCountsModel();
    private final SettingsModelDoubleRange m_sFragCount=createFragmentCountsModel();    
    private final SettingsModelDoubleRange m_sRingCount=createRingCountsModel();    
    
    // All settings that are saved, loaded and validated
    List<SettingsModel> allSettingsModelFields = Arrays.asList(
            m_username,m_password,m_apikey,
            m_url,m_idt,m_cidt,m_ofact, m_maxresults, m_order,m_orderdir,            
            m_qcsType,m_qcsOper,m_qcsVal,m_qcsCom,    
            m_sSearchType,m_sStereoOpt,m_sMiscOpt,
            m_sAtomCount,m_sFragCount,m_sRingCount
            );
    
    /**
     * Constructor for the node model.
     */
    protected ReaxysApiBioactivitiesNodeModel() {
        // One input table supplies the query values, and one output table receives the results.
        super(1, 1);
    }

    /**
     * Each chunk of input values becomes one lookup call. Each result map becomes one output row,
     * with columns in the order of the display-to-internal property map.
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
      
        // Total wall time is logged at the end alongside the time spent only in the lookups.
        Date startGlobal = new Date();
        long pipeReaxysOnlyGlobalTime=0;//in seconds

        
        List<String> inputData=new ArrayList<String>();
        
        // Get the original input data
        BufferedDataTable bfdIn=inData[0];
        String columnName=m_cidt.getStringValue();        
        int inputColNumber=0;
        String[] candidateData=bfdIn.getDataTableSpec().getColumnNames();
        
        // With no input column chosen, the node returns an empty table with no columns and makes
        // no lookup.
        if(ReaxysConfiguration.IsStringNullOrEmpty(columnName) || candidateData==null){
            logger.warn("Was unable to determine the Input Data Column. Please specify it in the Query menu.");
            BufferedDataContainer container2 = exec.createDataContainer(new DataTableSpec());
            container2.close();
            BufferedDataTable[] out2 = new BufferedDataTable[]{container2.getTable()};           
    		return out2;    
        }

        // The column is matched by exact name, and the first match is used.
        for(int col=0;col<candidateData.length;col++){
        	if(columnName.equals(candidateData[col]))
        	{
        		inputColNumber=col;
        		break;
        	}
        }

        // A missing cell prints as "?", so it is skipped along with empty values.
        for (DataRow dtr : bfdIn){
        	String val=dtr.getCell(inputColNumber).toString();
        	if(ReaxysConfiguration.IsStringNullOrEmpty(val)|| val.equals("?")){
        		continue;
        	}else{
        		inputData.add(val);
        		// Only keep non-empty values that are not missing ("?")
        	}
        }
     
        // Write the output spec taking into account the type of data we query (input data)
        // and the type(s) of data output requested
        String context=rxConfig.GetContext();
 
        // Only one data output can be selected    
        String displayFactName=m_ofact.getStringArrayValue()[0];           
            
        // The LinkedHashMap keeps insertion order. The header loop and the row loop both walk this
        // map, so a property's header and its cell land at the same index.
        LinkedHashMap<String,String> propertiesDisplayToInternalEquiv =rxConfig.GetDisplayPropertyNamesToInternalNameEquivalenceOfOneFact(displayFactName,rxConfig.GetPropertiesOfAFactToDisplay(displayFactName));
                                                        
        // Builds the results column specification (Column NAME)
        
        int columnsCount=2 +  propertiesDisplayToInternalEquiv.size();
        // Two fixed columns come first, then one per property. With 3 properties there are 5
        // columns: 0 is the query, 1 is the identifier, and 2 to 4 are the properties.
        DataColumnSpec[] allColSpecs = new DataColumnSpec[columnsCount];
        
        String queryDisplayColumnName=m_idt.getStringArrayValue()[0];
        String idDisplayColumnName=rxConfig.GetContextIdentificationDisplayColumnName(context);
        String idInternalName=rxConfig.GetContextIdentificationInternalName(context);
        
        allColSpecs[0] = new DataColumnSpecCreator("Query"+": "+queryDisplayColumnName, StringCell.TYPE).createSpec();
        allColSpecs[1] = new DataColumnSpecCreator("Instance identifier"+": "+idDisplayColumnName, StringCell.TYPE).createSpec();
        
        // Starts at 1 and increments before use, so the first property goes to index 2.
        int specIndex=1;
        for(Map.Entry<String,String> entry:propertiesDisplayToInternalEquiv.entrySet()){
            specIndex++;
            
            allColSpecs[specIndex]=new DataColumnSpecCreator(entry.getKey(), StringCell.TYPE). createSpec();           
                    
        }           

        DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
        

        // the execution context will provide us with storage capacity, in this
        // case a data container to which we will add rows sequentially
        // Note, this container can also handle arbitrary big data tables, it
        // will buffer to disk if necessary.
        BufferedDataContainer container = exec.createDataContainer(outputSpec);
        // let's add data to the table
        // since it is possible that the execution of this node
        // requires minutes, we want to allow the user to cancel the
        // execution. This is done by calling "checkCanceled" on the 
        // execution context
        
        // create the requested data
        List<List<String>> inputDataChunks=ReaxysConfiguration.chopped(inputData, rxConfig.GetChunkSize());
         
        // Structure search information
        List<String> structureOptions=new ArrayList<String>();
        // Structure options are built once and shared by every chunk's parameters.
        if(m_idt.getStringArrayValue()[0].equals("Structure")){                    
            if(!ReaxysConfiguration.IsStringNullOrEmpty(m_sSearchType.getStringValue()))                    
                structureOptions.add(m_sSearchType.getStringValue());
            
            if(!ReaxysConfiguration.IsStringNullOrEmpty(m_sStereoOpt.getStringValue()))   
               structureOptions.add(m_sStereoOpt.getStringValue());                   
            
            // Add here the default values
            if(rxConfig.GetSelectedByDefaultInternalMiscOptions().size()>0)
                structureOptions.addAll(rxConfig.GetSelectedByDefaultInternalMiscOptions());
            
            // Defaults from the configuration are added before the user's selections. A selected
            // option that is already present is removed instead of added. For example, defaults
            // [a] and a selection of a and b leave [b].
            if(m_sMiscOpt.getStringArrayValue()!=null){
                for(String opt:m_sMiscOpt.getStringArrayValue()){                    
                    // Convert from displayed name to internal name
                  String internalOpt=rxConfig.GetInternalNameOfMiscOption(opt);
                  
                  // Selecting an option toggles it
                  if(structureOptions.contains(internalOpt)){
                      //Remove 
                      structureOptions.remove(internalOpt);
                  }
                  
                  else
                    structureOptions.add(internalOpt);
            }
          }

            // A range of -1 means no count restriction
            if((m_sAtomCount.getMinRange()!=-1)&&(m_sAtomCount.getMaxRange()!=-1))            
                structureOptions.add("atoms="+(new Double(m_sAtomCount.getMinRange()).intValue())+"-"+(new Double(m_sAtomCount.getMaxRange()).intValue()));
            
            // A bound is added only when both ends differ from -1. The doubles are cut to ints, so
            // 2.0 to 10.0 becomes "fragments=2-10".
            if((m_sFragCount.getMinRange()!=-1)&&(m_sFragCount.getMaxRange()!=-1))            
                structureOptions.add("fragments="+new Double(m_sFragCount.getMinRange()).intValue()+"-"+new Double(m_sFragCount.getMaxRange()).intValue());
                        
            if((m_sRingCount.getMinRange()!=-1)&&(m_sRingCount.getMaxRange()!=-1))            
                structureOptions.add("rings="+new Double(m_sRingCount.getMinRange()).intValue()+"-"+new Double(m_sRingCount.getMaxRange()).intValue());
        }
            
        // Loop through the chunked data
        int processedChunkCount=0;
        // Used to report progress as a fraction. Chunk 3 of 4 gives 0.75.
        int chunksCount=inputDataChunks.size();
        // Never reset between chunks, so the row keys "Row 1", "Row 2" and so on stay unique
        // across the whole table.
        int rowCount=0;
        
        // One instance serves all chunks, so a session can stay open across them when long
        // sessions are enabled.
        pipeReaxys pipeRx=new pipeReaxys();
        for (List<String> oneChunk:inputDataChunks){
            processedChunkCount++;
            // A fresh parameter set per chunk. Only the list of values differs between chunks.
            ReaxysParameters rxParams=new ReaxysParameters(m_url.getStringValue(),m_apikey.getStringValue(),m_username.getStringValue(), 
                    m_password.getStringValue(),
                    m_maxresults.getIntValue(),
                    m_idt.getStringArrayValue()[0],displayFactName,
                    rxConfig,oneChunk,context,m_order.getStringArrayValue()[0],
                    m_orderdir.getStringValue(),m_qcsCom.getStringValue(),structureOptions);
            
            // Result maps store the query value under the internal input type name followed by
            // "_".
            String queryInternalName=rxParams.GetInternalInputDataType()+"_";
            
            // Call the job
            // get the fact data            
           Date startOneChunk = new Date();            
           List<LinkedHashMap<String,String>> serverResponse = pipeRx.pipeLookup(rxParams);
           // Read right after each lookup, so the messages logged below belong to this chunk.
           List<HashMap<String,String>> errors=pipeRx.getAPIErrors();
           Date endedOneChunk = new Date();
           // Each chunk's duration is added in whole seconds.
           pipeReaxysOnlyGlobalTime=pipeReaxysOnlyGlobalTime+(endedOneChunk.getTime() - startOneChunk.getTime())/1000;
           // ERROR and WARNING entries go to the warn log. DEBUG and RETRIEVAL entries hold the
           // raw XML response and go to the debug log.
           if(errors.size()>0){
               for(HashMap<String,String> oneError:errors){
                   if(oneError.containsKey("ERROR"))
                        logger.warn("Pipe Reaxys internal error message: "+oneError.get("ERROR"));
                   if(oneError.containsKey("WARNING"))
                        logger.warn("Pipe Reaxys internal warning message: "+oneError.get("WARNING"));
                   if(oneError.containsKey("DEBUG"))
                        logger.debug("Pipe Reaxys internal debug message containing the XML server response: "+oneError.get("DEBUG"));
                   if(oneError.containsKey("RETRIEVAL"))
                	   logger.debug("Pipe Reaxys internal debug message containing the XML server response during hit(s) retrieval: "+oneError.get("RETRIEVAL"));
               }           	   

    		   // A chunk that returns messages and no results still advances progress and checks
    		   // for cancellation before moving on.
    		   if(serverResponse.size()==0)
    		   {
                // No results for this chunk: only report progress
                exec.setProgress(((double)processedChunkCount)/(double)chunksCount, "Processed the chunk "+processedChunkCount);
                exec.checkCanceled();
                continue;                    		   
    		   }
           }           	 
    		   
            // Process the answer
            for(LinkedHashMap<String,String> oneResult:serverResponse){
                // Any key missing from a result gives an empty string cell rather than a missing
                // cell.
                rowCount++;
                RowKey key = new RowKey("Row " + rowCount);
                DataCell[] cells = new DataCell[columnsCount];
                
                // The key for the query identification
                cells[0]=oneResult.containsKey(queryInternalName)?new StringCell(oneResult.get(queryInternalName)):new StringCell("");
                // The instance identifier (only one)
                cells[1]=oneResult.containsKey(idInternalName)?new StringCell(oneResult.get(idInternalName)):new StringCell("");
                
                // Same start and increment as the header loop, so each cell matches its column.
                int cellIndex=1;
                for(Map.Entry<String,String> entry:propertiesDisplayToInternalEquiv.entrySet()){
                    cellIndex++;
                    cells[cellIndex]=oneResult.containsKey(entry.getValue())?new StringCell(oneResult.get(entry.getValue())):new StringCell("");		
                }                        
                DataRow row = new DefaultRow(key, cells);                
                container.addRowToTable(row);

                // check if the execution monitor was canceled
                exec.checkCanceled();
                
            }
            // Progress is set once per chunk. checkCanceled inside the row loop throws if the user
            // cancels.
            exec.setProgress(((double)processedChunkCount)/(double)chunksCount, "Processed the chunk "+processedChunkCount);
            // Without long sessions, each chunk closes its own session. The close after the loop
            // runs in both cases.
            if(rxConfig.GetLongSessions()==false){
                   pipeRx.session_close();
           }
        }

        // once we are done, we close the container and return its table
        pipeRx.session_close();
        // The container must be closed before getTable.
        container.close();        
        BufferedDataTable out = container.getTable();

        Date endGlobal = new Date();
        logger.info("The Reaxys API KNIME node total execution time in seconds is: " + (endGlobal.getTime() - startGlobal.getTime())/1000);
        logger.info("The pipe Reaxys only execution time in seconds is: " + pipeReaxysOnlyGlobalTime);
        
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
         
        // A null spec tells KNIME the output columns are only known after execution, since they
        // depend on the configuration file and the chosen output fact.
        return new DataTableSpec[1];
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
            
        // The same list drives saving, loading and validation. A settings field left out of
        // allSettingsModelFields is never stored or restored.
        for( SettingsModel m : allSettingsModelFields )            
        	m.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
         
            // Runs only after validateSettings has accepted the same settings.
            for( SettingsModel m : allSettingsModelFields ){                                
        		m.loadSettingsFrom( settings );
            }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
        for( SettingsModel m : allSettingsModelFields  )
                m.validateSettings( settings );        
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
    

    


    
  static SettingsModelString createOrderDirectionModel() {
      
        // The key "order" differs from the "Order by" key, so the direction and the order field
        // are stored separately.
        return new SettingsModelString("order", "desc");
    
    }
  
    static SettingsModelString createQueryConstraintTypeModel() {
        // The configuration must list at least one constraint type, because the first one is taken
        // as the default.
        return new SettingsModelString(CFGKEY_QueryConstraintTypeSelection, (String) rxConfig.GetQueryConstraintDisplayTypes().get(0));    
    }    
    
    static SettingsModelString createQueryConstraintOperationModel() {
        return new SettingsModelString(CFGKEY_QueryConstraintOperationSelection, "=");
    }
    
    static SettingsModelString createQueryConstraintValueModel() {
        // Both the value and the assembled restriction command default to null until the dialog
        // sets them.
        return new SettingsModelString(CFGKEY_QueryConstraintValueSelection,null);
    }
    
    static SettingsModelString createQueryConstraintCommandModel() {
        return new SettingsModelString(CFGKEY_QueryConstraintCommand,null);
    }  
 
    static SettingsModelString createStructureSearchTypeModel() {
        return new SettingsModelString(CFGKEY_StructureSearchType, "exact");
    }  
    
     static SettingsModelString createStructureStereoOptionsModel() {
         return new SettingsModelString(CFGKEY_StructureStereoOptions,"stereo_absolute");
     }
     
     static SettingsModelStringArray createStructureMiscellaneousOptionsModel() {
         // Null means no extra selections. Execution checks for null before toggling options.
         return new SettingsModelStringArray(CFGKEY_StructureMiscellaneousOptions, null);
     }
 
    
    // A range of -1 to -1 means no count restriction
    static final SettingsModelDoubleRange createAtomCountsModel() {
        // The same -1 to -1 default applies to fragments and rings. execute skips any count whose
        // bounds include -1.
        return new SettingsModelDoubleRange(CFGKEY_AtomCounts, -1,-1);
    }
    
    static final SettingsModelDoubleRange createFragmentCountsModel() {
        return new SettingsModelDoubleRange(CFGKEY_FragmentCounts, -1,-1);
    }
    
    static final SettingsModelDoubleRange createRingCountsModel() {
        return new SettingsModelDoubleRange(CFGKEY_RingCounts, -1,-1);
    }


}
