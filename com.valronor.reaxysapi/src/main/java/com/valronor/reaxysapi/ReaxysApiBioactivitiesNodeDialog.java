/*
 * Builds the configuration dialog for the bioactivities request node from standard KNIME dialog
 * components, each bound to a settings model whose key string names the stored value. The main tab
 * has the connection, credential, query, restriction and output groups, and a second tab holds the
 * structure search options. Display lists come from the ReaxysConfiguration instance that is
 * shared statically with the node model. Only the Add button has its own logic: it joins the
 * restriction type, operator and value into the restriction text, and the text field shows that
 * text because both use the same model.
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

/**	ReaxysApiBioactivitiesNodeDialog
 *
 * <code>NodeDialog</code> for the "BioActivitiesRequest" Node.
 * 
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class ReaxysApiBioactivitiesNodeDialog extends DefaultNodeSettingsPane {

	
	/*
		The dialog uses the same configuration as the node model.
	*/
  private ReaxysConfiguration rxConfig = ReaxysApiBioactivitiesNodeModel.rxConfig;	
		
	
    /**
     * New dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on a node in KNIME Analytics Platform.
     */
    protected ReaxysApiBioactivitiesNodeDialog() {
        super();

        //connection settings
        DialogComponentString url=new DialogComponentString(
        		new SettingsModelString("Reaxys API URL",ReaxysApiBioactivitiesNodeModel.DEFAULT_URL), 
        		String.format("%15s", "Reaxys API URL"), false, 60);

        DialogComponentPasswordField apikey=new DialogComponentPasswordField(
        		new SettingsModelString("API Key", ReaxysApiBioactivitiesNodeModel.DEFAULT_APIKEY),  
        		String.format("%15s", "API Key"), 60);

        //user settings
        DialogComponentString username=new DialogComponentString(
        		new SettingsModelString("Username",ReaxysApiBioactivitiesNodeModel.DEFAULT_USERNAME), 
        		String.format("%15s", "Username"), false, 60);
        
        // The password model is stored encrypted with the node model's shared encryption key, so
        // the dialog and the model must use the same key.
        DialogComponentPasswordField password=new DialogComponentPasswordField(
        		new SettingsModelPassword("Password", ReaxysApiAbstractNodeModel.PASSWORD_ENCRYPTION_KEY, ReaxysApiBioactivitiesNodeModel.DEFAULT_PASSWORD), 
        		String.format("%15s", "Password"), 60);


        // Each component added after createNewGroup goes into that group until the next
        // createNewGroup or closeCurrentGroup call, so the order of these calls sets the layout.
        createNewGroup("Reaxys API URL and API Key");
        addDialogComponent(url);
        addDialogComponent(apikey);
        
        createNewGroup("User Credentials (optional)");
        addDialogComponent(username);
        addDialogComponent(password);

        createNewGroup("Query");        
        // Lists the columns of input port 0, offering only columns whose values are strings or
        // integers.
        DialogComponentColumnNameSelection inputColumnChooser=new DialogComponentColumnNameSelection(new SettingsModelString(
                "Input Data Column", ""),"Input Data Column", 0, false, 
                new Class[]{StringValue.class, IntValue.class});
        addDialogComponent(inputColumnChooser);

        setHorizontalPlacement(true);
        
        // Allows a single selection and marks it as required; the visible row count equals the
        // number of entries, so the whole list shows without scrolling.
        DialogComponentStringListSelection queryFactsSelection=new DialogComponentStringListSelection(
        		new SettingsModelStringArray("Input Data Type",null), 
        		"Input Data Type", rxConfig.GetInputDataTypesToDisplay(), 
				ListSelectionModel.SINGLE_SELECTION, true, rxConfig.GetInputDataTypesToDisplay().size());
        
        addDialogComponent(queryFactsSelection);


        DialogComponentStringListSelection queryOrderTypesSelection=new DialogComponentStringListSelection(
        		new SettingsModelStringArray("Order by",null), 
        		"Order by", rxConfig.GetOrderByDisplayTypes(), 
				ListSelectionModel.SINGLE_SELECTION, true, rxConfig.GetOrderByDisplayTypes().size());
        
        addDialogComponent(queryOrderTypesSelection);

        DialogComponentButtonGroup orderDirection=new DialogComponentButtonGroup(
        		ReaxysApiBioactivitiesNodeModel.createOrderDirectionModel(), 
        		"Order Direction", false, new String[]{"Ascending", "Descending"},
        		new String[]{"asc", "desc"});
        addDialogComponent(orderDirection);
        
        // Switching back to vertical and then to horizontal again ends the row of ordering
        // controls and starts a new row for the restriction editor.
        setHorizontalPlacement(false);

        setHorizontalPlacement(true);
        
        /*
         models for the edit controls for the Query Restriction
        */
        final SettingsModelString m_qcsType=ReaxysApiBioactivitiesNodeModel.createQueryConstraintTypeModel();
    	final SettingsModelString m_qcsOper=ReaxysApiBioactivitiesNodeModel.createQueryConstraintOperationModel();
    	final SettingsModelString m_qcsVal=ReaxysApiBioactivitiesNodeModel.createQueryConstraintValueModel();

    	final SettingsModelString m_qcsCom=ReaxysApiBioactivitiesNodeModel.createQueryConstraintCommandModel();
        
    	
        DialogComponentStringSelection queryConstraintTypeSel = 
        		new DialogComponentStringSelection(m_qcsType, "Query Restriction Type", 
        				rxConfig.GetQueryConstraintDisplayTypes() );
        addDialogComponent(queryConstraintTypeSel);
        
        DialogComponentStringSelection queryConstraintOperSel = 
        		new DialogComponentStringSelection(m_qcsOper, "Query Restriction Operator", 
        				Arrays.asList(new String[] { "<", ">", "=", ">=", "<="}));
        addDialogComponent(queryConstraintOperSel);
        
        DialogComponentString queryConstraintValueText = 
        		new DialogComponentString(m_qcsVal, "Query Restriction Value");
        addDialogComponent(queryConstraintValueText);
        
        // Add runs only when the type, operator and value are all non-empty, so it never appends a
        // partial clause. The display type becomes its internal name and the trimmed value is put
        // in single quotes. Any existing text is joined with " AND ". For example, with "a > '1'"
        // already present, internal name b, operator < and value " 5 ", the text becomes "a > '1'
        // AND b < '5'".
        DialogComponentButton addQueryConstraint=new DialogComponentButton("Add");
        addQueryConstraint.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (
							!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsType.getStringValue()) &&
							!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsOper.getStringValue()) &&
							!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsVal.getStringValue())
					) {
						StringBuilder sb=new StringBuilder();
						if (!ReaxysConfiguration.IsStringNullOrEmpty(m_qcsCom.getStringValue())) {
							sb.append(m_qcsCom.getStringValue());
							sb.append(" AND ");
						}
						
						sb.append(rxConfig.GetInternalNameOfQueryConstraintType(m_qcsType.getStringValue()));
						sb.append(" ");
						sb.append(m_qcsOper.getStringValue());
						sb.append(" ");
						sb.append("'");
						sb.append(m_qcsVal.getStringValue().trim());
						sb.append("'");
						// Writing the model updates the visible restriction field at once, and the
						// user can still edit the text there by hand.
						m_qcsCom.setStringValue(sb.toString().trim());
					}
			}
		});

        addDialogComponent(addQueryConstraint);
        
        setHorizontalPlacement(false);

        DialogComponentString queryConstraintCommand = 
        		new DialogComponentString(m_qcsCom, "Query Restriction", false, 60);
        addDialogComponent(queryConstraintCommand);

        createNewGroup("Output");        
		// The visible row count is capped at 10: with 14 facts the list shows 10 rows and scrolls,
		// and with 6 facts it shows 6.
		int outputFactsSize=rxConfig.GetFactsToDisplay().size();

        DialogComponentStringListSelection outputSelection=new DialogComponentStringListSelection(
        		new SettingsModelStringArray("Output Data",null), 
        		"Output Data", rxConfig.GetFactsToDisplay(), 
				ListSelectionModel.SINGLE_SELECTION, true, outputFactsSize>10?10:outputFactsSize);
        addDialogComponent(outputSelection);
        
        // The bounded model accepts values from -1 to Integer.MAX_VALUE; the spinner steps by 1
        // and is 5 columns wide.
        DialogComponentNumber maxResults=new DialogComponentNumber(
				new SettingsModelIntegerBounded("Maximum Number of Results per Query Value",
						ReaxysApiBioactivitiesNodeModel.CFGKEY_DEFAULT_MAXRESULTS, -1, Integer.MAX_VALUE), 
						"Maximum Number of Results per Query Value", 1, 5);
        addDialogComponent(maxResults);
        
        // The group is closed here so the version label below sits outside the Output group.
        closeCurrentGroup();
		
		// The version text is read at runtime from the bundle of the plugin's default instance.
		DialogComponentLabel version = new DialogComponentLabel("Version: " + ReaxysApiSubstancesNodePlugin.getDefault().getBundle().getVersion().toString());
		addDialogComponent(version);

		// This is called last so the structure search tab is created after every component of the
		// main tab has been added.
		createStructureSearchOptions();
    }

    /**
     * Opens a new tab; each button group stores the action command of the chosen label, not the
     * label itself. For example, "Similarity wide" stores "similarity=40" and "Ignore stereo"
     * stores an empty string.
     */
    void createStructureSearchOptions() {
    	createNewTab("Structure Search Options");
        DialogComponentButtonGroup searchtype=new DialogComponentButtonGroup(
        		ReaxysApiBioactivitiesNodeModel.createStructureSearchTypeModel(), 
        		"Search Type", false, new String[]{"Exact", "Substructure", "Substructure on heteroatoms","Similarity near","Similarity medium","Similarity wide","Similarity widest"},
        		new String[]{"exact", "substructure", "sub_hetero", "similarity=80", "similarity=60", "similarity=40", "similarity=20"});
        addDialogComponent(searchtype);

        DialogComponentButtonGroup stereo=new DialogComponentButtonGroup(
        		ReaxysApiBioactivitiesNodeModel.createStructureStereoOptionsModel(),
        		"Stereo Options", false, new String[]{"Ignore stereo", "Stereo absolute", "Stereo relative"},		
        		new String[]{"", "stereo_absolute", "stereo_relative"});
        addDialogComponent(stereo);

        // This list uses the constructor without a selection mode, and the false flag means a
        // selection is not required.
        DialogComponentStringListSelection miscOptions=new DialogComponentStringListSelection(
        		ReaxysApiBioactivitiesNodeModel.createStructureMiscellaneousOptionsModel(),
        		"Miscellaneous Options", rxConfig.GetMiscOptionsToDisplay(), false, rxConfig.GetMiscOptionsToDisplay().size());
        addDialogComponent(miscOptions);

        // All three ranges allow values from -1 up to Double.MAX_VALUE and step by 1 in the
        // spinners.
        DialogComponentDoubleRange atomCountsRange=new DialogComponentDoubleRange(
        		ReaxysApiBioactivitiesNodeModel.createAtomCountsModel(),
        		-1,Double.MAX_VALUE,1,"Number of atoms");
        addDialogComponent(atomCountsRange);

        DialogComponentDoubleRange fragmentCountsRange=new DialogComponentDoubleRange(
        		ReaxysApiBioactivitiesNodeModel.createFragmentCountsModel(),
        		-1,Double.MAX_VALUE,1,"Number of fragments");
        addDialogComponent(fragmentCountsRange);

        DialogComponentDoubleRange ringCountsRange=new DialogComponentDoubleRange(
        		ReaxysApiBioactivitiesNodeModel.createRingCountsModel(),
        		-1,Double.MAX_VALUE,1,"Number of ring closures");
        addDialogComponent(ringCountsRange);
        
    }

}
