/*
 * Holds the settings of a node that queries Reaxys API reactions, backed by one static
 * ReaxysConfiguration read from configuration_reactions.xml under the user's home directory with
 * the context "reactions". It has the same connection, query, ordering, restriction and output
 * models as the citations node, plus four structure-search models. The getter overrides hand these
 * models to the abstract base class. createPipeInput copies their current values and the received
 * query values into ReaxysParameters. Structure options are assembled only when the first selected
 * input data type is "Structure"; for every other type an empty list is sent.
 */
package com.valronor.reaxysapi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelPassword;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

public class ReaxysApiReactionsNodeModel extends ReaxysApiAbstractNodeModel {

	/**
	 * Shared by all instances. It must stay above DEFAULT_URL, which reads it during static
	 * initialization.
	 */
	static final ReaxysConfiguration rxConfig = new ReaxysConfiguration(
			System.getProperty("user.home") + File.separator + "knime_reaxys" + File.separator + "configuration_reactions.xml",
			"reactions");

	// configuration
	static String DEFAULT_USERNAME = null; // no default value is given
	static String DEFAULT_PASSWORD = null; // no default value is given
	static String DEFAULT_APIKEY = null; // no default value is given

	static final String CFGKEY_USERNAME = "Username";
	static final String CFGKEY_PASSWORD = "Password";
	static final String CFGKEY_APIKEY = "API Key";
	
	static final String CFGKEY_URL = "Reaxys API URL";
	/**
	 * Computed once at class load from the configuration file's URL.
	 */
	static final String DEFAULT_URL = rxConfig.GetReaxysApiUrl();
	static final String CFGKEY_DATA = "Input Data Type";
	static final String DEFAULT_DATA = "Reaxys Reaction ID";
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

	// Structure options
	static final String CFGKEY_StructureRole = "Role";
	static final String CFGKEY_StructureSearchType = "Search Type";
	static final String CFGKEY_StructureStereoOptions = "Stereo Options";
	static final String CFGKEY_StructureMiscellaneousOptions = "Miscellaneous Options";

	private final SettingsModelString m_username = new SettingsModelString(CFGKEY_USERNAME, DEFAULT_USERNAME);
	/**
	 * The password model is stored encrypted with the inherited PASSWORD_ENCRYPTION_KEY.
	 */
	private final SettingsModelString m_password = new SettingsModelPassword(CFGKEY_PASSWORD, PASSWORD_ENCRYPTION_KEY, DEFAULT_PASSWORD);
	private final SettingsModelString m_apikey = new SettingsModelString(CFGKEY_APIKEY, DEFAULT_APIKEY);

	private final SettingsModelString m_url = new SettingsModelString(CFGKEY_URL, DEFAULT_URL);
	private final SettingsModelStringArray m_idt = new SettingsModelStringArray(CFGKEY_DATA, new String[] { DEFAULT_DATA });
	private final SettingsModelString m_cidt = new SettingsModelString(CFGKEY_InputColumnLabel, DEFAULT_InputColumnLabel);
	private final SettingsModelStringArray m_order = new SettingsModelStringArray(CFGKEY_ORDER, new String[] { DEFAULT_ORDER });
	private final SettingsModelString m_orderdir = createOrderDirectionModel();
	private final SettingsModelString m_qcsType = createQueryConstraintTypeModel();
	private final SettingsModelString m_qcsOper = createQueryConstraintOperationModel();
	private final SettingsModelString m_qcsVal = createQueryConstraintValueModel();
	private final SettingsModelString m_qcsCom = createQueryConstraintCommandModel();

	private final SettingsModelStringArray m_ofact = new SettingsModelStringArray(CFGKEY_OutputFact,
			new String[] { DEFAULT_OutputFact });
	/**
	 * Accepts values from -1, which is also the default, up to Integer.MAX_VALUE.
	 */
	private final SettingsModelIntegerBounded m_maxresults = new SettingsModelIntegerBounded(CFGKEY_MAXRESULTS, CFGKEY_DEFAULT_MAXRESULTS, -1,
			Integer.MAX_VALUE);

	/**
	 * These four models feed getReactionsRequestsStructureOptions and are read only when the input
	 * data type is "Structure".
	 */
	private final SettingsModelString m_sRole = createStructureRoleModel();
	private final SettingsModelString m_sSearchType = createStructureSearchTypeModel();
	private final SettingsModelString m_sStereoOpt = createStructureStereoOptionsModel();
	private final SettingsModelStringArray m_sMiscOpt = createStructureMiscellaneousOptionsModel();

	/**
	 * Create model value for order direction
	 */
	static SettingsModelString createOrderDirectionModel() {
		// The key "order" keeps the direction separate from the sort field stored under "Order
		// by".
		return new SettingsModelString("order", "desc");
	}

	/**
	 * Create model value for query restriction type
	 */
	static SettingsModelString createQueryConstraintTypeModel() {
		// Needs at least one display type in the configuration, otherwise get(0) throws during
		// instance creation.
		return new SettingsModelString(CFGKEY_QueryConstraintTypeSelection, rxConfig.GetQueryConstraintDisplayTypes().get(0));
	}

	/**
	 * Create model value for query restriction operation
	 */
	static SettingsModelString createQueryConstraintOperationModel() {
		return new SettingsModelString(CFGKEY_QueryConstraintOperationSelection, "=");
	}

	/**
	 * Create model value for query restriction value
	 */
	static SettingsModelString createQueryConstraintValueModel() {
		return new SettingsModelString(CFGKEY_QueryConstraintValueSelection, null);
	}

	/**
	 * Create model value for query restriction command
	 */
	static SettingsModelString createQueryConstraintCommandModel() {
		return new SettingsModelString(CFGKEY_QueryConstraintCommand, null);
	}

	/**
	 * Create model value for structure role
	 */
	static SettingsModelString createStructureRoleModel() {
		// The role starts empty. getReactionsRequestsStructureOptions adds it only when
		// IsStringNullOrEmpty does not flag it.
		return new SettingsModelString(CFGKEY_StructureRole, "");
	}

	/**
	 * Create model value for structure search type
	 */
	static SettingsModelString createStructureSearchTypeModel() {
		return new SettingsModelString(CFGKEY_StructureSearchType, "exact");
	}

	/**
	 * Create model value for structure stereo options
	 */
	static SettingsModelString createStructureStereoOptionsModel() {
		return new SettingsModelString(CFGKEY_StructureStereoOptions, "stereo_absolute");
	}

	/**
	 * Create model value for structure miscellaneous options
	 */
	static SettingsModelStringArray createStructureMiscellaneousOptionsModel() {
		// A null array means no miscellaneous option has been picked. In that case only the
		// configuration's default-selected options are sent.
		return new SettingsModelStringArray(CFGKEY_StructureMiscellaneousOptions, null);
	}

	/**
	 * Gets the Structure option as sent together with the request.
	 * @return The Structure options as to be sent to the server.
	 */
	private final List<String> getReactionsRequestsStructureOptions() {
		// Builds the list in a fixed order: role, search type, stereo option, the configuration's
		// default-selected internal options, and finally the user's toggles.
		List<String> structureOptions = new ArrayList<String>();
		// Only the first selected input data type is compared. For any other type the list stays
		// empty.
		if (this.m_idt.getStringArrayValue()[0].equals("Structure")) {
			if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sRole.getStringValue())) {
				structureOptions.add(this.m_sRole.getStringValue());
			}
			if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sSearchType.getStringValue())) {
				structureOptions.add(this.m_sSearchType.getStringValue());
			}
			if (!ReaxysConfiguration.IsStringNullOrEmpty(this.m_sStereoOpt.getStringValue())) {
				structureOptions.add(this.m_sStereoOpt.getStringValue());
			}

			// Default-selected options go in before the user's choices, so that a user selection
			// below can switch them off.
			if (rxConfig.GetSelectedByDefaultInternalMiscOptions().size() > 0) {
				structureOptions.addAll(rxConfig.GetSelectedByDefaultInternalMiscOptions());
			}

			if (m_sMiscOpt.getStringArrayValue() != null) {
				// Each selected display name is mapped to its internal name and toggled: removed
				// if already present, added otherwise. Example: with defaults [x] and user picks
				// whose internal names are x and y, x is removed and y added, giving [exact,
				// stereo_absolute, y] under the default search type and stereo option with an
				// empty role. Picking the same option twice cancels out. A mapped name equal to
				// the role, search type or stereo value removes that entry too.
				for (String opt : this.m_sMiscOpt.getStringArrayValue()) {
					String internalOpt = rxConfig.GetInternalNameOfMiscOption(opt);
					if (structureOptions.contains(internalOpt)) {
						structureOptions.remove(internalOpt);
					} else {
						structureOptions.add(internalOpt);
					}
				}
				// Returns the same list object as the final return below; the loop has already
				// completed it.
				return structureOptions;
			}
		}
		return structureOptions;
	}

	@Override
	protected ReaxysParameters createPipeInput(List<String> queryValues) {
		// The structure options are rebuilt from the current settings on every call, whereas the
		// citations node always passes an empty list.
		return new ReaxysParameters(this.m_url.getStringValue(), this.m_apikey.getStringValue(),
				this.m_username.getStringValue(), this.m_password.getStringValue(), m_maxresults.getIntValue(),
				this.m_idt.getStringArrayValue()[0], this.m_ofact.getStringArrayValue()[0], getReaxysNodeConfiguration(),
				queryValues, getReaxysNodeConfiguration().GetContext(), m_order.getStringArrayValue()[0],
				m_orderdir.getStringValue(), m_qcsCom.getStringValue(), getReactionsRequestsStructureOptions(), API_CONNECTION_TIMEOUT_MS,
				API_COMMS_DEBUG);
	}

	@Override
	protected ReaxysConfiguration getReaxysNodeConfiguration() {
		return rxConfig;
	}

	@Override
	protected SettingsModelStringArray getInputDataModel() {
		return this.m_idt;
	}

	@Override
	protected SettingsModelString getInputDataTypeModel() {
		return this.m_cidt;
	}

	@Override
	protected SettingsModelStringArray getOutputDataModel() {
		return this.m_ofact;
	}

	@Override
	protected List<SettingsModel> getAllSettingsModelFields() {
		// Returns all 18 settings models, the 14 shared with the citations node plus the four
		// structure models.
		return Arrays.asList(this.m_username, this.m_password, this.m_apikey, this.m_url, this.m_idt, this.m_cidt,
				this.m_ofact, this.m_maxresults, this.m_order, this.m_orderdir, this.m_qcsType, this.m_qcsOper,
				this.m_qcsVal, this.m_qcsCom, this.m_sSearchType, this.m_sStereoOpt, this.m_sMiscOpt, this.m_sRole);
	}
}
