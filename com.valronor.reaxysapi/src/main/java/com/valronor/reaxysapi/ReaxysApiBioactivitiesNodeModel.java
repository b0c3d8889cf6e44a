/*
 * Configures the abstract lookup node for bioactivity queries. It declares every setting the node
 * stores, with keys and defaults, and turns their current values into the ReaxysParameters used
 * for each chunk. The configuration is read once from configuration_bioactivities.xml in a
 * knime_reaxys folder under the user's home directory and is shared by all instances. When the
 * input data type is "Structure", the structure search settings are gathered into a list of option
 * strings sent with the request; for every other type that list is empty. The parent's execute
 * reaches the models through the getters here.
 */
package com.valronor.reaxysapi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleRange;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelPassword;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

/**
 * This is the model implementation of ReaxysApi. Elsevier Reaxys API KNIME
 * Extension
 * 
 */
public class ReaxysApiBioactivitiesNodeModel extends ReaxysApiAbstractNodeModel {

	// user defined configuration file
	final static ReaxysConfiguration rxConfig = new ReaxysConfiguration(new StringBuilder(String.valueOf(System.getProperty("user.home"))).append(File.separator).append("knime_reaxys").append(File.separator)
			.append("configuration_bioactivities.xml").toString(), "dpitems");
	// Values for the dialog settings

	static String DEFAULT_USERNAME = null;
	/**
	 * Credential and key defaults are null, so a new node starts with no username, password or API
	 * key.
	 */
	static String DEFAULT_PASSWORD = null;
	static String DEFAULT_APIKEY = null;
	static final String CFGKEY_USERNAME = "Username";
	static final String CFGKEY_PASSWORD = "Password";
	static final String CFGKEY_APIKEY = "API Key";
	static final String CFGKEY_URL = "Reaxys API URL";
	/**
	 * Read from the configuration when the class initialises; static fields initialise in
	 * declaration order, so rxConfig must stay declared above this line.
	 */
	static final String DEFAULT_URL = rxConfig.GetReaxysApiUrl();
	static final String CFGKEY_DATA = "Input Data Type";
	static final String DEFAULT_DATA = "Bioactivity Datapoint ID";
	static final String CFGKEY_InputColumnLabel = "Input Data Column";
	static final String DEFAULT_InputColumnLabel = "";
	static final String CFGKEY_ORDER = "Order by";
	static final String DEFAULT_ORDER = "Measurement pX";// important: has to be
															// included in the
															// display list of
															// properties to
															// order by
	static final String CFGKEY_OutputFact = "Output Data";
	static final String DEFAULT_OutputFact = "Bioactivity";
	static final String CFGKEY_MAXRESULTS = "Maximum Number of Results per Query Value";
	static final Integer CFGKEY_DEFAULT_MAXRESULTS = -1;

	// query filters configuration
	static final String CFGKEY_QueryConstraintTypeSelection = "Query Restriction Type";
	static final String CFGKEY_QueryConstraintOperationSelection = "Query Restriction Operator";
	static final String CFGKEY_QueryConstraintValueSelection = "Query Restriction Value";
	static final String CFGKEY_QueryConstraintCommand = "Query Restriction";

	// structure search configuration
	static final String CFGKEY_StructureSearchType = "Search Type";
	static final String CFGKEY_StructureStereoOptions = "Stereo Options";
	static final String CFGKEY_StructureMiscellaneousOptions = "Miscellaneous Options";
	static final String CFGKEY_AtomCounts = "Number of atoms";
	static final String CFGKEY_FragmentCounts = "Number of fragments";
	static final String CFGKEY_RingCounts = "Number of ring closures";

	private final SettingsModelString m_username = new SettingsModelString(CFGKEY_USERNAME, DEFAULT_USERNAME);
	/**
	 * A password model, so the value is saved encrypted with PASSWORD_ENCRYPTION_KEY rather than
	 * as plain text.
	 */
	private final SettingsModelString m_password = new SettingsModelPassword(CFGKEY_PASSWORD, PASSWORD_ENCRYPTION_KEY, DEFAULT_PASSWORD);
	private final SettingsModelString m_apikey = new SettingsModelString(CFGKEY_APIKEY, DEFAULT_APIKEY);
	private final SettingsModelString m_url = new SettingsModelString(CFGKEY_URL, DEFAULT_URL);
	/**
	 * Only the first element of the array models is read, by createPipeInput and the parent; here
	 * that is "Bioactivity Datapoint ID" by default.
	 */
	private final SettingsModelStringArray m_idt = new SettingsModelStringArray(CFGKEY_DATA, new String[] { DEFAULT_DATA });
	/**
	 * The parent's execute reads this value as the input column name.
	 */
	private final SettingsModelString m_cidt = new SettingsModelString(CFGKEY_InputColumnLabel, DEFAULT_InputColumnLabel);
	private final SettingsModelStringArray m_order = new SettingsModelStringArray(CFGKEY_ORDER, new String[] { DEFAULT_ORDER });
	private final SettingsModelString m_orderdir = createOrderDirectionModel();
	private final SettingsModelString m_qcsType = createQueryConstraintTypeModel();
	private final SettingsModelString m_qcsOper = createQueryConstraintOperationModel();
	private final SettingsModelString m_qcsVal = createQueryConstraintValueModel();
	private final SettingsModelString m_qcsCom = createQueryConstraintCommandModel();
	private final SettingsModelStringArray m_ofact = new SettingsModelStringArray(CFGKEY_OutputFact, new String[] { DEFAULT_OutputFact });
	/**
	 * Bounded from -1 to Integer.MAX_VALUE; the value goes unchanged into ReaxysParameters.
	 */
	private final SettingsModelIntegerBounded m_maxresults = new SettingsModelIntegerBounded(CFGKEY_MAXRESULTS, CFGKEY_DEFAULT_MAXRESULTS, -1, Integer.MAX_VALUE);
	private final SettingsModelString m_sSearchType = createStructureSearchTypeModel();
	private final SettingsModelString m_sStereoOpt = createStructureStereoOptionsModel();
	private final SettingsModelStringArray m_sMiscOpt = createStructureMiscellaneousOptionsModel();
	private final SettingsModelDoubleRange m_sAtomCount = createAtomCountsModel();
	private final SettingsModelDoubleRange m_sFragCount = createFragmentCountsModel();
	private final SettingsModelDoubleRange m_sRingCount = createRingCountsModel();

	/**
	 * Each create call returns a new model with the same key and default, so every node instance
	 * owns its own object.
	 */
	static SettingsModelString createOrderDirectionModel() {
		return new SettingsModelString("order", "desc");
	}

	static SettingsModelString createQueryConstraintTypeModel() {
		// Defaults to the first display type in the configuration; get(0) throws if that list is
		// empty.
		return new SettingsModelString(CFGKEY_QueryConstraintTypeSelection, rxConfig.GetQueryConstraintDisplayTypes().get(0));
	}

	static SettingsModelString createQueryConstraintOperationModel() {
		return new SettingsModelString(CFGKEY_QueryConstraintOperationSelection, "=");
	}

	static SettingsModelString createQueryConstraintValueModel() {
		// Null defaults mean there is no restriction value or command until the user sets one.
		return new SettingsModelString(CFGKEY_QueryConstraintValueSelection, null);
	}

	static SettingsModelString createQueryConstraintCommandModel() {
		return new SettingsModelString(CFGKEY_QueryConstraintCommand, null);
	}

	static SettingsModelString createStructureSearchTypeModel() {
		// The defaults "exact" and "stereo_absolute" are added verbatim to the structure options
		// when the input type is "Structure".
		return new SettingsModelString(CFGKEY_StructureSearchType, "exact");
	}

	static SettingsModelString createStructureStereoOptionsModel() {
		return new SettingsModelString(CFGKEY_StructureStereoOptions, "stereo_absolute");
	}

	static SettingsModelStringArray createStructureMiscellaneousOptionsModel() {
		// Null default; getBioactivityRequestsStructureOptions checks for null before iterating.
		return new SettingsModelStringArray(CFGKEY_StructureMiscellaneousOptions, null);
	}

	static final SettingsModelDoubleRange createAtomCountsModel() {
		// Both ends start at -1, which keeps the range out of the request until the user sets both
		// ends.
		return new SettingsModelDoubleRange(CFGKEY_AtomCounts, -1, -1);
	}

	static final SettingsModelDoubleRange createFragmentCountsModel() {
		return new SettingsModelDoubleRange(CFGKEY_FragmentCounts, -1, -1);
	}

	static final SettingsModelDoubleRange createRingCountsModel() {
		return new SettingsModelDoubleRange(CFGKEY_RingCounts, -1, -1);
	}

	/**
	 * Builds the option list in a fixed order: search type, stereo option, default miscellaneous
	 * options, user toggles, then the atom, fragment and ring ranges. Any input type other than
	 * "Structure" gives an empty list.
	 */
	private final List<String> getBioactivityRequestsStructureOptions() {
		List<String> structureOptions = new ArrayList<String>();
		if (m_idt.getStringArrayValue()[0].equals("Structure")) {
			if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sSearchType.getStringValue())) {
				structureOptions.add(m_sSearchType.getStringValue());
			}
			if (!ReaxysConfiguration.IsStringNullOrEmpty(m_sStereoOpt.getStringValue())) {
				structureOptions.add(m_sStereoOpt.getStringValue());
			}
			// Internal names of the options the configuration marks as selected by default are
			// added before the user's choices, so those choices can toggle them.
			if (rxConfig.GetSelectedByDefaultInternalMiscOptions().size() > 0) {
				structureOptions.addAll(rxConfig.GetSelectedByDefaultInternalMiscOptions());
			}
			if (m_sMiscOpt.getStringArrayValue() != null) {
				for (final String opt : m_sMiscOpt.getStringArrayValue()) {
					// a selected option that is already in the list
					// (selected by default) is toggled off
					final String internalOpt = rxConfig.GetInternalNameOfMiscOption(opt);
					if (structureOptions.contains(internalOpt)) {
						structureOptions.remove(internalOpt);
					} else {
						structureOptions.add(internalOpt);
					}
				}
			}
			// A range is sent only when neither end is -1. Fractions are truncated by the int cast, so
			// 5.7 to 20.2 becomes "atoms=5-20".
			if (m_sAtomCount.getMinRange() != -1 && m_sAtomCount.getMaxRange() != -1) {
				structureOptions.add(new StringBuilder().append("atoms=").append((int) m_sAtomCount.getMinRange()).append("-").append((int) m_sAtomCount.getMaxRange())
						.toString());
			}
			// Same rule and truncation as the atom range; for example, 1.0 to 3.0 gives
			// "fragments=1-3".
			if (m_sFragCount.getMinRange() != -1 && m_sFragCount.getMaxRange() != -1) {
				structureOptions.add(new StringBuilder().append("fragments=").append((int) m_sFragCount.getMinRange()).append("-").append((int) m_sFragCount.getMaxRange())
						.toString());
			}
			if (m_sRingCount.getMinRange() != -1 && m_sRingCount.getMaxRange() != -1) {
				structureOptions.add(new StringBuilder().append("rings=").append((int) m_sRingCount.getMinRange()).append("-").append((int) m_sRingCount.getMaxRange())
						.toString());
			}
		}
		return structureOptions;
	}

	@Override
	protected ReaxysParameters createPipeInput(final List<String> queryValues) {
		// The arguments are positional, so their order must match the ReaxysParameters
		// constructor. Only the first element of the input type, output fact and order arrays is
		// sent, queryValues is the current chunk, and the structure options are rebuilt on every
		// call.
		return new ReaxysParameters(m_url.getStringValue(), m_apikey.getStringValue(), m_username.getStringValue(), m_password.getStringValue(), m_maxresults.getIntValue(),
				m_idt.getStringArrayValue()[0], m_ofact.getStringArrayValue()[0], getReaxysNodeConfiguration(), queryValues, getReaxysNodeConfiguration().GetContext(), m_order.getStringArrayValue()[0],
				m_orderdir.getStringValue(), m_qcsCom.getStringValue(), getBioactivityRequestsStructureOptions(), API_CONNECTION_TIMEOUT_MS, API_COMMS_DEBUG);
	}

	@Override
	protected ReaxysConfiguration getReaxysNodeConfiguration() {
		// Every instance gets the same static configuration.
		return rxConfig;
	}

	@Override
	protected SettingsModelStringArray getInputDataModel() {
		return m_idt;
	}

	@Override
	protected SettingsModelString getInputDataTypeModel() {
		return m_cidt;
	}

	@Override
	protected SettingsModelStringArray getOutputDataModel() {
		return m_ofact;
	}

	@Override
	protected List<SettingsModel> getAllSettingsModelFields() {
		// Every model must be listed here to be saved, validated and loaded; the list is built
		// anew on each call.
		return Arrays.asList(new SettingsModel[] { m_username, m_password, m_apikey, m_url, m_idt, m_cidt, m_ofact, m_maxresults, m_order, m_orderdir, m_qcsType, m_qcsOper, m_qcsVal, m_qcsCom,
				m_sSearchType, m_sStereoOpt, m_sMiscOpt, m_sAtomCount, m_sFragCount, m_sRingCount });
	}
}
