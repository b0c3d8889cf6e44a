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
 * <code>NodeDialog</code> for the Reaxys API citations node. This node is a KNIME extension on top of Pipe Reaxys to enable
 * users to interact with the Reaxys web service provided by Elsevier.
 * <br>
 * <br>
 * We do not rely on the auto-generated dialog. Instead, we defined a composite dialog box
 * made of grouped dialog components.
 */
public class ReaxysApiCitationsNodeDialog extends DefaultNodeSettingsPane {
	
	/**
	 * The dialog reads the same static configuration object as the node model, so the menu entries
	 * shown here and the names the model resolves at execution come from one configuration file.
	 */
	private ReaxysConfiguration rxConfig = ReaxysApiCitationsNodeModel.rxConfig;
	
    /**
    * New dialog pane for configuring the node: credentials, query, query restrictions and output.
    */
    protected ReaxysApiCitationsNodeDialog() {
    	
    	// # -  DEFINING DIALOG COMPONENTS (INCLUDING DialogComponentString and DialogComponentButton)
    	// At this stage, we are defining elementary dialog components and buttons
    	// We order those components below in various groups 
    	// New JDialog widgets can be added either in the various group relevant below, or into a new group (see for example the Output group
    	// User credentials are optional
    	
    	// Defining individual components
    	DialogComponentString url = new DialogComponentString(new SettingsModelString(ReaxysApiCitationsNodeModel.CFGKEY_URL,
    			ReaxysApiCitationsNodeModel.DEFAULT_URL),
    			String.format("%15s", ReaxysApiCitationsNodeModel.CFGKEY_URL), false, 60);

    	// The API key uses the same settings key and default as the model's m_apikey. Dialog and
    	// model exchange values only through these keys, so both sides must keep them identical.
    	DialogComponentPasswordField apikey = new DialogComponentPasswordField(new SettingsModelString(
    			ReaxysApiCitationsNodeModel.CFGKEY_APIKEY, ReaxysApiCitationsNodeModel.DEFAULT_APIKEY),
    			String.format("%15s", ReaxysApiCitationsNodeModel.CFGKEY_APIKEY), 60);
    	
    	DialogComponentString username = new DialogComponentString(new SettingsModelString(ReaxysApiCitationsNodeModel.CFGKEY_USERNAME,
    			ReaxysApiCitationsNodeModel.DEFAULT_USERNAME),
    			String.format("%15s", ReaxysApiCitationsNodeModel.CFGKEY_USERNAME), false, 60);

    	DialogComponentPasswordField password = new DialogComponentPasswordField(new SettingsModelPassword(
    			ReaxysApiCitationsNodeModel.CFGKEY_PASSWORD, ReaxysApiAbstractNodeModel.PASSWORD_ENCRYPTION_KEY, ReaxysApiCitationsNodeModel.DEFAULT_PASSWORD),
    			String.format("%15s", ReaxysApiCitationsNodeModel.CFGKEY_PASSWORD), 60);
    	
    	createNewGroup("Reaxys API URL and API Key");
    	addDialogComponent(url);
    	addDialogComponent(apikey);
    	
    	createNewGroup("User Credentials (optional)");
    	addDialogComponent(username);
    	addDialogComponent(password);
    	
    	createNewGroup("Query");
		
		// Spec index 0 lists the columns of the single input port, filtered to string and integer
		// columns.
		DialogComponentColumnNameSelection inputColumnChooser = new DialogComponentColumnNameSelection(new SettingsModelString(
				ReaxysApiCitationsNodeModel.CFGKEY_InputColumnLabel, ReaxysApiCitationsNodeModel.DEFAULT_InputColumnLabel),
				ReaxysApiCitationsNodeModel.CFGKEY_InputColumnLabel, 0, false,               
                StringValue.class, IntValue.class);
		
		addDialogComponent(inputColumnChooser);
		
    	// Components added while horizontal placement is on share one row, until it is switched
    	// off again.
    	setHorizontalPlacement(true);
    
		// The list is as tall as the number of input types, so every entry shows without
		// scrolling. The model only reads the first selected element, which is why single
		// selection is used.
		DialogComponentStringListSelection queryFactsSelection =  new DialogComponentStringListSelection(
				new SettingsModelStringArray(ReaxysApiCitationsNodeModel.CFGKEY_DATA, null), 
				ReaxysApiCitationsNodeModel.CFGKEY_DATA, rxConfig.GetInputDataTypesToDisplay(), 
				ListSelectionModel.SINGLE_SELECTION, true, rxConfig.GetInputDataTypesToDisplay().size());
		
		addDialogComponent(queryFactsSelection);
		
		// Selection of the order by criterion used in Pipe Reaxys
		
		DialogComponentStringListSelection queryOrderTypesSelection =  new DialogComponentStringListSelection(
				new SettingsModelStringArray(ReaxysApiCitationsNodeModel.CFGKEY_ORDER, null), 
				ReaxysApiCitationsNodeModel.CFGKEY_ORDER, rxConfig.GetOrderByDisplayTypes(), ListSelectionModel.SINGLE_SELECTION, true, rxConfig.GetOrderByDisplayTypes().size());
		
		addDialogComponent(queryOrderTypesSelection);		
		
		// The stored value is the action command ("asc" or "desc"), not the label. The model's
		// default, "desc", must stay one of these commands.
		DialogComponentButtonGroup orderDirection = new DialogComponentButtonGroup(ReaxysApiCitationsNodeModel.createOrderDirectionModel(), "Order Direction", 
				false, new String[] { "Ascending", "Descending" }, new String[] { "asc", "desc" });
		
		addDialogComponent(orderDirection);
		
		// Switching placement off and straight back on ends the current row, so the restriction
		// widgets start on a new row.
		setHorizontalPlacement(false);
		setHorizontalPlacement(true);
		
		// The QUERY RESTRICTIONS TOOLS
		
		final SettingsModelString m_qcsType = ReaxysApiCitationsNodeModel.createQueryConstraintTypeModel();
		final SettingsModelString m_qcsOper = ReaxysApiCitationsNodeModel.createQueryConstraintOperationModel();
		final SettingsModelString m_qcsVal = ReaxysApiCitationsNodeModel.createQueryConstraintValueModel();
		final SettingsModelString m_qcsCom = ReaxysApiCitationsNodeModel.createQueryConstraintCommandModel();
		
		// All four restriction models come from the node model's factory methods, so their keys
		// and defaults match what the model saves and loads.
		DialogComponentStringSelection queryConstraintTypeSel = new DialogComponentStringSelection(m_qcsType, 
				ReaxysApiCitationsNodeModel.CFGKEY_QueryConstraintTypeSelection, 
				rxConfig.GetQueryConstraintDisplayTypes());
    	addDialogComponent(queryConstraintTypeSel);
		
		// The operator list is fixed here. The model's default "=" has to stay in this list.
		DialogComponentStringSelection queryConstraintOperSel = new DialogComponentStringSelection(m_qcsOper, 
				ReaxysApiCitationsNodeModel.CFGKEY_QueryConstraintOperationSelection, 
				Arrays.asList(new String[]{"<", ">", "=", ">=", "<="}));
    	addDialogComponent(queryConstraintOperSel);
		
    	DialogComponentString queryConstraintValueText = new DialogComponentString(m_qcsVal,
    			ReaxysApiCitationsNodeModel.CFGKEY_QueryConstraintValueSelection);
    	addDialogComponent(queryConstraintValueText);

		// Appends the restriction "<type> <operator> '<value>'" to the restriction command, joined by AND
		DialogComponentButton addQueryConstraint = new DialogComponentButton("Add");
		addQueryConstraint.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent onClick) {
				// Add does nothing unless type, operator and value are all non-empty. Example:
				// with command "a > '2000'", type T, operator "=" and value " 5 ", the result is
				// "a > '2000' AND t = '5'", where t is T's internal name.
				if (!(ReaxysConfiguration.IsStringNullOrEmpty(m_qcsType.getStringValue()) || 
					  ReaxysConfiguration.IsStringNullOrEmpty(m_qcsOper.getStringValue()) || 
					  ReaxysConfiguration.IsStringNullOrEmpty(m_qcsVal.getStringValue()))) {
					StringBuilder sb = new StringBuilder(); 
					if (!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsCom.getStringValue())) {
						sb.append(m_qcsCom.getStringValue()).append(" AND ");}
					// The command uses the internal name of the restriction type, not its display
					// name.
					sb.append(rxConfig.GetInternalNameOfQueryConstraintType(m_qcsType.getStringValue())).append(" ");
					sb.append(m_qcsOper.getStringValue()).append(" ");
					sb.append("'").append(m_qcsVal.getStringValue().trim()).append("'");
					// Writing to the shared command model also updates the command text field
					// below, because both use m_qcsCom.
					m_qcsCom.setStringValue(sb.toString().trim());
				}
			}
		});
		
		addDialogComponent(addQueryConstraint);
    	
    	setHorizontalPlacement(false);
    	
    	// The command field stays editable, so restrictions built with Add can be edited by hand.
    	// Its text is passed to the query unchanged.
    	DialogComponentString queryConstraintCommand = new DialogComponentString(m_qcsCom, 
    			ReaxysApiCitationsNodeModel.CFGKEY_QueryConstraintCommand, false, 60);
    	
    	addDialogComponent(queryConstraintCommand);
    	
		// OUTPUT GROUP 
		
		createNewGroup("Output");

		int outputFactsSize = rxConfig.GetFactsToDisplay().size(); 
		
		// The list height is capped at 10 rows. With 25 facts, 10 rows show and the list scrolls;
		// with 4 facts, 4 rows show.
		DialogComponentStringListSelection outputSelection =  new DialogComponentStringListSelection(
				new SettingsModelStringArray(ReaxysApiCitationsNodeModel.CFGKEY_OutputFact, null),
				ReaxysApiCitationsNodeModel.CFGKEY_OutputFact, rxConfig.GetFactsToDisplay(), ListSelectionModel.SINGLE_SELECTION,
				true, (outputFactsSize > 10) ? 10 : outputFactsSize);  
		
		addDialogComponent(outputSelection);
		
		// We define a SettingsModelIntegerBounded to set Maximum Results parameter
		
        DialogComponentNumber maxResults = new DialogComponentNumber(new SettingsModelIntegerBounded(ReaxysApiCitationsNodeModel.CFGKEY_MAXRESULTS, 
			     ReaxysApiCitationsNodeModel.CFGKEY_DEFAULT_MAXRESULTS, -1, Integer.MAX_VALUE),
			     ReaxysApiCitationsNodeModel.CFGKEY_MAXRESULTS, 1, 5);

        // The bounds -1 to Integer.MAX_VALUE must match the model's m_maxresults, or validation
        // rejects values the dialog accepts. The step is 1 and the field width is 5.
        addDialogComponent(maxResults);
        
        // We add the node version in the dialog. To get it we need to get access to the Eclipse plugin
		// which manages this node.
        
        closeCurrentGroup();
        
		// The version is read from the bundle of the plug-in returned by
		// ReaxysApiSubstancesNodePlugin.getDefault(). It is read once, when the dialog is built.
		DialogComponentLabel version = new DialogComponentLabel("Version: " + ReaxysApiSubstancesNodePlugin.getDefault().
				getBundle().getVersion().toString());
		addDialogComponent(version);
		
    }
}
