/*
 * Builds the KNIME settings dialog for the substances query node. The main tab has three groups:
 * API access (URL, key, optional username and password), query setup (input column, data type,
 * ordering, direction and a restriction builder) and output (fact choice and result limit). A
 * second tab holds the structure search options. Each component is bound to a settings model
 * identified by its string key, several of which come from factory methods on the node model, and
 * list contents come from the configuration object shared with the node model. Components appear
 * in the order they are added, so group, tab and placement calls must come before the components
 * they affect.
 */
package com.valronor.reaxysapi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.ListSelectionModel;

import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentDoubleRange;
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
 * Node dialog of the Reaxys API substances node.
 *
 */
public class ReaxysApiSubstancesNodeDialog extends DefaultNodeSettingsPane {
	
	/**
	 * The dialog reads its display lists from the static configuration held by the node model
	 * rather than building its own, so the lists reflect that object's contents when the dialog is
	 * constructed.
	 */
	private ReaxysConfiguration rxConfig = ReaxysApiSubstancesNodeModel.rxConfig;

	/**
	 * New dialog pane for configuring the node. The dialog created here
	 * will show up when double clicking on a node in KNIME Analytics Platform.
	 */
	protected ReaxysApiSubstancesNodeDialog() {
		super();
		

		// The first string is the settings key and the formatted one is the label; "%15s"
		// right-justifies the label in 15 characters, so "API Key" (7 characters) gets 8 leading
		// spaces and the labels line up.
		DialogComponentString url = new DialogComponentString(new SettingsModelString(
				"Reaxys API URL",
				ReaxysApiSubstancesNodeModel.DEFAULT_URL),
				String.format("%15s", "Reaxys API URL"), false, 60);

		DialogComponentPasswordField apikey = new DialogComponentPasswordField(new SettingsModelString(
				"API Key",
				ReaxysApiSubstancesNodeModel.DEFAULT_APIKEY),
				String.format("%15s", "API Key"), 60);
		
		DialogComponentString username = new DialogComponentString(new SettingsModelString(
				"Username",
				ReaxysApiSubstancesNodeModel.DEFAULT_USERNAME),
				String.format("%15s", "Username"), false, 60);

		// The password model is built with the abstract model's PASSWORD_ENCRYPTION_KEY, so the
		// value is kept encrypted in the saved settings.
		DialogComponentPasswordField password = new DialogComponentPasswordField(new SettingsModelPassword(
				"Password", ReaxysApiAbstractNodeModel.PASSWORD_ENCRYPTION_KEY,
				ReaxysApiSubstancesNodeModel.DEFAULT_PASSWORD),
				String.format("%15s", "Password"), 60);
			
		
		createNewGroup("Reaxys API URL and API Key");

		addDialogComponent(url);			

		addDialogComponent(apikey);			

		createNewGroup("User Credentials (optional)");

		addDialogComponent(username);			

		addDialogComponent(password);					
		
		createNewGroup("Query");
		
		// Offers only string or integer columns of input port 0, and choosing a column is not
		// optional.
		DialogComponentColumnNameSelection inputColumnChooser = new DialogComponentColumnNameSelection(new SettingsModelString(
				"Input Data Column",""),
                "Input Data Column",
                0, false, StringValue.class, IntValue.class);
		
		addDialogComponent(inputColumnChooser);			

		// While horizontal placement is on, the following components are laid out side by side in
		// one row.
		setHorizontalPlacement(true);
		
		// The selection is single and required, and the visible row count equals the list size so
		// every entry shows without scrolling; the null default leaves nothing preselected.
		DialogComponentStringListSelection queryFactsSelection = new DialogComponentStringListSelection(
				new SettingsModelStringArray("Input Data Type", null),
				"Input Data Type", rxConfig.GetInputDataTypesToDisplay(), ListSelectionModel.SINGLE_SELECTION, true, rxConfig.GetInputDataTypesToDisplay().size());

		addDialogComponent(queryFactsSelection);
		
		DialogComponentStringListSelection queryOrderTypesSelection = new DialogComponentStringListSelection(
				new SettingsModelStringArray("Order by", null), "Order by", rxConfig.GetOrderByDisplayTypes(), ListSelectionModel.SINGLE_SELECTION, true,
				rxConfig.GetOrderByDisplayTypes().size());

		addDialogComponent(queryOrderTypesSelection);

		// The labels are shown, but the stored values are the action commands "asc" or "desc".
		DialogComponentButtonGroup orderDirection = new DialogComponentButtonGroup(
				ReaxysApiSubstancesNodeModel.createOrderDirectionModel(), "Order Direction", false,
				new String[]{"Ascending", "Descending"}, new String[]{"asc", "desc"});
		
		addDialogComponent(orderDirection);
		

		// Switching horizontal placement off and then on again ends the ordering row and starts a
		// new row for the restriction controls.
		setHorizontalPlacement(false);
		
		setHorizontalPlacement(true);

		// These four models are shared: the Add listener reads type, operator and value and writes
		// into the same command model that the "Query Restriction" text field shows, so each click
		// updates that field at once.
		SettingsModelString m_qcsType = ReaxysApiSubstancesNodeModel.createQueryConstraintTypeModel();

		SettingsModelString m_qcsOper = ReaxysApiSubstancesNodeModel.createQueryConstraintOperationModel();

		SettingsModelString m_qcsVal = ReaxysApiSubstancesNodeModel.createQueryConstraintValueModel();
		
		SettingsModelString m_qcsCom = ReaxysApiSubstancesNodeModel.createQueryConstraintCommandModel();

		DialogComponentStringSelection queryConstraintTypeSel = new DialogComponentStringSelection(
				m_qcsType, "Query Restriction Type", rxConfig.GetQueryConstraintDisplayTypes());

		addDialogComponent(queryConstraintTypeSel);

		List<String> opers = Arrays.asList("<", ">", "=", ">=", "<=");

		DialogComponentStringSelection queryConstraintOperSel = new DialogComponentStringSelection(
				m_qcsOper, "Query Restriction Operator", opers);

		addDialogComponent(queryConstraintOperSel);
		
		DialogComponentString queryConstraintValueText = new DialogComponentString(
				m_qcsVal,"Query Restriction Value");
		
		addDialogComponent(queryConstraintValueText);
		
		DialogComponentButton addQueryConstraint = new DialogComponentButton("Add");
		
		// appends "<type> <operator> '<value>'" to the restriction, joined with AND
		addQueryConstraint.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// All three inputs must be non-empty, or the click does nothing.
				if(!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsType.getStringValue()) && 
						!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsOper.getStringValue()) &&
						!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsVal.getStringValue())) {
					
					StringBuilder sb = new StringBuilder();
					
					// An existing restriction is kept and the new clause is ANDed onto it; for
					// example, with "A = 'b'" already present, internal type name "T", operator
					// ">=" and value " 10 ", the result is "A = 'b' AND T >= '10'".
					if(!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsCom.getStringValue())) {
						sb.append(m_qcsCom.getStringValue());
						sb.append(" AND ");
					}
							
					// Converts the displayed type name to the internal name that goes into the
					// restriction text.
					sb.append(rxConfig.GetInternalNameOfQueryConstraintType(m_qcsType.getStringValue()));
					sb.append(" ");
					sb.append(m_qcsOper.getStringValue());
					sb.append(" ");
					sb.append("'");
					sb.append(m_qcsVal.getStringValue().trim());
					sb.append("'");
					m_qcsCom.setStringValue(sb.toString().trim());
				}				
			}
		});
		
		addDialogComponent(addQueryConstraint);		


		// Ends the restriction row so the full restriction text field gets its own line.
		setHorizontalPlacement(false);
		
		DialogComponentString queryConstraintCommand = new DialogComponentString(
				m_qcsCom,"Query Restriction", false, 60);
		
		
		addDialogComponent(queryConstraintCommand);			
		
		createNewGroup("Output");
		

		int outputFactsSize = rxConfig.GetFactsToDisplay().size();
		
		// At most 10 rows are visible: a list of 25 facts shows 10 rows and scrolls, while 4 facts
		// show 4 rows.
		DialogComponentStringListSelection outputSelection = new DialogComponentStringListSelection(
				new SettingsModelStringArray("Output Data", null),
				"Output Data", rxConfig.GetFactsToDisplay(), ListSelectionModel.SINGLE_SELECTION, true,
				outputFactsSize > 10 ? 10 : outputFactsSize);

		addDialogComponent(outputSelection);
		
		//maxResults
		
		DialogComponentNumber maxResults = new DialogComponentNumber(
				new SettingsModelIntegerBounded("Maximum Number of Results per Query Value", 
						ReaxysApiSubstancesNodeModel.CFGKEY_DEFAULT_MAXRESULTS, -1, Integer.MAX_VALUE),
				"Maximum Number of Results per Query Value", 1, 5);

		// The maximum-results spinner accepts -1 up to Integer.MAX_VALUE in steps of 1, starts
		// from CFGKEY_DEFAULT_MAXRESULTS and is 5 columns wide.
		addDialogComponent(maxResults);
		
		// Closing the group keeps the version label below it outside the Output border.
		closeCurrentGroup();		

		// The version is read from the plugin bundle each time the dialog is constructed.
		DialogComponentLabel version = new DialogComponentLabel("Version: "+ReaxysApiSubstancesNodePlugin.getDefault().getBundle().getVersion().toString());
		
		addDialogComponent(version);

		// Called last because it opens a new tab, and every component added after that lands on
		// the new tab.
		createStructureSearchOptions();
		
	}
	
	/**
	 * Adds the "Structure Search Options" tab; the search type, stereo setting, miscellaneous
	 * options and the three count ranges all bind to models created by the node model's factory
	 * methods.
	 */
	void createStructureSearchOptions() {
		
		createNewTab("Structure Search Options");
		
		// Stored values differ from the labels; the similarity levels carry their threshold in the
		// value, so "Similarity medium" stores "similarity=60".
		DialogComponentButtonGroup searchtype = new DialogComponentButtonGroup(
				ReaxysApiSubstancesNodeModel.createStructureSearchTypeModel(), "Search Type", false,
				new String [] {"Exact", "Substructure", "Substructure on heteroatoms",
						"Similarity near", "Similarity medium", "Similarity wide", "Similarity widest"},
				new String [] {"exact", "substructure", "sub_hetero", "similarity=80", 
						"similarity=60", "similarity=40", "similarity=20"});  
	
		addDialogComponent(searchtype);

		// "Ignore stereo" stores an empty string rather than a named option.
		DialogComponentButtonGroup stereo = new DialogComponentButtonGroup(
				ReaxysApiSubstancesNodeModel.createStructureStereoOptionsModel(), "Stereo Options", false,
				new String [] {"Ignore stereo", "Stereo absolute", "Stereo relative"},
				new String[]{"", "stereo_absolute", "stereo_relative"});  
	
		addDialogComponent(stereo);
		
		// This list is not required, so it may be left empty, and all of its entries are visible
		// at once.
		DialogComponentStringListSelection miscOptions = new  DialogComponentStringListSelection(
				ReaxysApiSubstancesNodeModel.createStructureMiscellaneousOptionsModel(),
				"Miscellaneous Options", rxConfig.GetMiscOptionsToDisplay(), false, 
				rxConfig.GetMiscOptionsToDisplay().size());
	
		addDialogComponent(miscOptions);
		
		// Each count range accepts -1 up to Double.MAX_VALUE in steps of 1.
		DialogComponentDoubleRange atomCountsRange = new DialogComponentDoubleRange(
				ReaxysApiSubstancesNodeModel.createAtomCountsModel(), -1, Double.MAX_VALUE, 1,
				"Number of atoms");
		
		addDialogComponent(atomCountsRange);

		DialogComponentDoubleRange fragmentCountsRange = new DialogComponentDoubleRange(
				ReaxysApiSubstancesNodeModel.createFragmentCountsModel(), -1, Double.MAX_VALUE, 1,
				"Number of fragments"); 
	
		addDialogComponent(fragmentCountsRange);

		DialogComponentDoubleRange ringCountsRange = new DialogComponentDoubleRange(
				ReaxysApiSubstancesNodeModel.createRingCountsModel(), -1, Double.MAX_VALUE, 1,
				"Number of ring closures"); 
	
		addDialogComponent(ringCountsRange);
		
	}
}
