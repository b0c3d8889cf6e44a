/*
 * Builds the KNIME settings dialog for the Reaxys reactions node, with connection, query and
 * output groups on the first tab and structure search options on a second tab. Each component is
 * bound to a settings model under a string key, and DefaultNodeSettingsPane saves and loads those
 * values with the node settings. The option lists are read from the configuration object held
 * statically by ReaxysApiReactionsNodeModel, so that object must already exist when the dialog is
 * built. The query-restriction type, operator and value fields do not hold the final filter
 * themselves. The Add button appends them as one clause to the editable restriction command
 * string.
 */
package com.valronor.reaxysapi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ListSelectionModel;

import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentPasswordField;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringListSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelPassword;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

/**
 * <code>NodeDialog</code> for the "ReaxysApiReactionsNode" Node.
 * Reaxys API Reactions
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 * 
 * @see ReaxysApiReactionsNodeModel
 */
public class ReaxysApiReactionsNodeDialog extends DefaultNodeSettingsPane {

	/**
	 * Points at the same configuration instance as the node model, so the dialog's list contents
	 * match the names the model works with.
	 */
	private ReaxysConfiguration rxConfig;
	
    /**
     * Constructor
     */
    protected ReaxysApiReactionsNodeDialog() {
        // Must run before any addDialogComponent call, because the pane sets up its default tab
        // and layout here.
        super();
        // set reference to the shared configuration
        this.rxConfig = ReaxysApiReactionsNodeModel.rxConfig;
        
        // first couple of dialog components have the connection settings
        DialogComponentString url;
        DialogComponentPasswordField apikey;
        DialogComponentString username;
        DialogComponentPasswordField password;
        
        // The %15s format right-aligns each label in a 15-character field, so the connection
        // labels line up in one column.
        url = new DialogComponentString(
        		new SettingsModelString("Reaxys API URL",ReaxysApiReactionsNodeModel.DEFAULT_URL), 
        		String.format("%15s","Reaxys API URL"), false, 60);
        apikey = new DialogComponentPasswordField(new SettingsModelString("API Key",ReaxysApiReactionsNodeModel.DEFAULT_APIKEY), 
        		String.format("%15s","API Key"), 60);
        
        username = new DialogComponentString(
        		new SettingsModelString("Username",ReaxysApiReactionsNodeModel.DEFAULT_USERNAME), 
        		String.format("%15s","Username"), false, 60);
        // SettingsModelPassword stores the password encrypted with the model's key. The dialog and
        // the model must use the same key for the stored value to be read back.
        password = new DialogComponentPasswordField(new SettingsModelPassword("Password",ReaxysApiAbstractNodeModel.PASSWORD_ENCRYPTION_KEY,ReaxysApiReactionsNodeModel.DEFAULT_PASSWORD), 
        		String.format("%15s","Password"), 60);
        
        createNewGroup("Reaxys API URL and API Key");
        addDialogComponent(url);
        addDialogComponent(apikey);
        // The separate group signals that username and password may be left empty, unlike the URL
        // and API key.
        createNewGroup("User Credentials (optional)");
        addDialogComponent(username);
        addDialogComponent(password);
        
        createNewGroup("Query");
        // get the input column(s), entered as string in a column
        DialogComponentColumnNameSelection inputColumnChooser = 
        	new DialogComponentColumnNameSelection(new SettingsModelString("Input Data Column",""), "Input Data Column"
        			,0,false,StringValue.class, IntValue.class);
        addDialogComponent(inputColumnChooser);
        
        // Horizontal placement puts the next three selectors side by side instead of stacking
        // them.
        setHorizontalPlacement(true);
        
        DialogComponentStringListSelection queryFactsSelection = 
        	new DialogComponentStringListSelection(new SettingsModelStringArray("Input Data Type",null), "Input Data Type"
        			,rxConfig.GetInputDataTypesToDisplay(),ListSelectionModel.SINGLE_SELECTION,true,rxConfig.GetInputDataTypesToDisplay().size());
        addDialogComponent(queryFactsSelection);
        
        DialogComponentStringListSelection queryOrderTypesSelection = 
        	new DialogComponentStringListSelection(new SettingsModelStringArray("Order by",null), "Order by",
        			rxConfig.GetOrderByDisplayTypes(), ListSelectionModel.SINGLE_SELECTION,true,rxConfig.GetOrderByDisplayTypes().size());
        addDialogComponent(queryOrderTypesSelection);

        // The labels are shown to the user, but "asc" or "desc" is what gets stored in the
        // settings model.
        DialogComponentButtonGroup orderDirection = new DialogComponentButtonGroup(ReaxysApiReactionsNodeModel.createOrderDirectionModel(), "Order Direction",
                false, new String[] {"Ascending","Descending"}, new String[] {"asc","desc"} );
        addDialogComponent(orderDirection);
        setHorizontalPlacement(false);
        
        setHorizontalPlacement(true);
        
        // create an "Add" button
        final SettingsModelString m_qcsType = ReaxysApiReactionsNodeModel.createQueryConstraintTypeModel();
        final SettingsModelString m_qcsOper = ReaxysApiReactionsNodeModel.createQueryConstraintOperationModel();
        final SettingsModelString m_qcsVal = ReaxysApiReactionsNodeModel.createQueryConstraintValueModel();
        final SettingsModelString m_qcsCom = ReaxysApiReactionsNodeModel.createQueryConstraintCommandModel();
        
        DialogComponentStringSelection queryConstraintTypeSel = new DialogComponentStringSelection(m_qcsType, "Query Restriction Type", 
        		rxConfig.GetQueryConstraintDisplayTypes());
        addDialogComponent(queryConstraintTypeSel);
        
        DialogComponentStringSelection queryConstraintOperSel = new DialogComponentStringSelection(m_qcsOper, "Query Restriction Operator",
        		Arrays.asList("<",">","=",">=","<="));
        addDialogComponent(queryConstraintOperSel);
        
        DialogComponentString queryConstraintValueText = new DialogComponentString(m_qcsVal, "Query Restriction Value");
        addDialogComponent(queryConstraintValueText);
            
        DialogComponentButton addQueryConstraint = new DialogComponentButton("Add");
        addQueryConstraint.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		// A clause is built only when type, operator and value are all non-empty.
        		// Otherwise the click does nothing and the command stays unchanged.
        		if (!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsType.getStringValue()) && !ReaxysConfiguration.IsStringNullOrEmpty(m_qcsOper.getStringValue())
        			&& !ReaxysConfiguration.IsStringNullOrEmpty(m_qcsVal.getStringValue())) {
        			StringBuilder sb = new StringBuilder();
        			// get the local query restriction command
        			if(!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsCom.getStringValue())) {
        				sb.append(m_qcsCom.getStringValue());
        				sb.append(" AND ");
        			}
        			// add to end: type, operator, value
        			sb.append(rxConfig.GetInternalNameOfQueryConstraintType(m_qcsType.getStringValue()));
        			sb.append(" ");
        			sb.append(m_qcsOper.getStringValue());
        			sb.append(" ");
        			sb.append("'");
        			sb.append(m_qcsVal.getStringValue().trim());
        			sb.append("'");
        			// The result goes back into the shared model, which updates the editable Query
        			// Restriction box below.
        			m_qcsCom.setStringValue(sb.toString().trim());
        		}
        	}
        });
        addDialogComponent(addQueryConstraint);
        
        setHorizontalPlacement(false);
        
        // add query restriction box
        DialogComponentString queryConstraintCommand = new DialogComponentString(m_qcsCom, "Query Restriction", false, 60);
        addDialogComponent(queryConstraintCommand);
        
        createNewGroup("Output");
        // display the possible output values
        int outputFactsSize = rxConfig.GetFactsToDisplay().size();
        // This limits the visible list height to 10 rows. For example, 14 facts show 10 rows and
        // scroll, while 6 facts show all 6 rows.
        DialogComponentStringListSelection outputSelection = 
        	new DialogComponentStringListSelection(new SettingsModelStringArray("Output Data",null), "Output Data", rxConfig.GetFactsToDisplay(),
        			ListSelectionModel.SINGLE_SELECTION, true, outputFactsSize > 10 ? 10 : outputFactsSize /* show at most 10 rows */);
        addDialogComponent(outputSelection);
        
        // The bound allows values from -1 up to Integer.MAX_VALUE. The spinner steps by 1 and the
        // field is 5 columns wide.
        DialogComponentNumber maxResults = 
        		new DialogComponentNumber(new SettingsModelIntegerBounded("Maximum Number of Results per Query Value",ReaxysApiReactionsNodeModel.CFGKEY_DEFAULT_MAXRESULTS,-1,Integer.MAX_VALUE),"Maximum Number of Results per Query Value",1,5);
        addDialogComponent(maxResults);
        
        // close the current group
        closeCurrentGroup();
        
        // The label shows the version of the plugin bundle as read at runtime.
        DialogComponentLabel version = new DialogComponentLabel("Version: " + ReaxysApiSubstancesNodePlugin.getDefault().getBundle().getVersion().toString());
        addDialogComponent(version);
        
        createStructureSearchOptions();
    }
    
    /**
     * Adds a second tab for structure searches. All its models come from the node model's factory
     * methods, so the keys match on both sides.
     */
    void createStructureSearchOptions() {
    	createNewTab("Structure Search Options");
    	
    	// Each label maps by position to the value that is stored. For example, "Similarity near"
    	// stores "similarity=80" and "Exact" stores "exact".
    	DialogComponentButtonGroup searchtype = new DialogComponentButtonGroup(ReaxysApiReactionsNodeModel.createStructureSearchTypeModel(), "Search Type",
                false, new String[] {"Exact","Substructure","Substructure on heteroatoms","Similarity near","Similarity medium","Similarity wide","Similarity widest"}, 
                new String[] { "exact","substructure","sub_hetero", "similarity=80", "similarity=60", "similarity=40", "similarity=20" } );
    	addDialogComponent(searchtype);

    	// "Any role" stores an empty string, so no role value is set.
    	DialogComponentButtonGroup structurerole = new DialogComponentButtonGroup(ReaxysApiReactionsNodeModel.createStructureRoleModel(), "Role",
                false, new String[] {"Any role","Product","Starting material","Reagent/Catalyst"}, 
                new String[] { "", "product","starting_material","reagent_or_catalyst" } );
    	addDialogComponent(structurerole);
    	
    	// "Ignore stereo" also stores an empty string, as "Any role" does.
    	DialogComponentButtonGroup stereo = new DialogComponentButtonGroup(ReaxysApiReactionsNodeModel.createStructureStereoOptionsModel(), "Stereo Options", false, 
    			new String[] { "Ignore stereo", "Stereo absolute", "Stereo relative" }, new String[] { "", "stereo_absolute", "stereo_relative" } );
    	addDialogComponent(stereo);
    	
    	// Every miscellaneous option from the configuration is shown as a row, and none has to be
    	// chosen.
    	DialogComponentStringListSelection miscOptions = 
        	new DialogComponentStringListSelection(ReaxysApiReactionsNodeModel.createStructureMiscellaneousOptionsModel(), "Miscellaneous Options",
        			rxConfig.GetMiscOptionsToDisplay(),false,rxConfig.GetMiscOptionsToDisplay().size());
        	addDialogComponent(miscOptions);
    }
}
