/*
 * Holds the settings of a node that queries Reaxys API citations and turns them into request
 * parameters for the shared base model. Every instance takes its defaults from one static
 * ReaxysConfiguration, read from configuration_citations.xml in a knime_reaxys folder under the
 * user's home directory, with the context "citations". The getter overrides hand the settings
 * models to ReaxysApiAbstractNodeModel. createPipeInput copies the models' current values and the
 * query values it receives into a ReaxysParameters object, and it sends no structure options.
 */
package com.valronor.reaxysapi;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelPassword;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

public class ReaxysApiCitationsNodeModel extends ReaxysApiAbstractNodeModel {

	/**
	 * Shared by all instances and built once when the class is initialized. It must stay declared
	 * above DEFAULT_URL, because static fields are initialized in textual order and DEFAULT_URL
	 * reads it.
	 */
	static final ReaxysConfiguration rxConfig = new ReaxysConfiguration(
			System.getProperty("user.home") + File.separator + "knime_reaxys" + File.separator + "configuration_citations.xml",
			"citations");

	// configuration
	static String DEFAULT_USERNAME = null; // no default value is given
	static String DEFAULT_PASSWORD = null; // no default value is given
	static String DEFAULT_APIKEY = null; // no default value is given

	static final String CFGKEY_USERNAME = "Username";
	static final String CFGKEY_PASSWORD = "Password";
	static final String CFGKEY_APIKEY = "API Key";
	
	static final String CFGKEY_URL = "Reaxys API URL";
	/**
	 * Fixed once at class load from whatever GetReaxysApiUrl returns then. Later changes to the
	 * XML file do not alter this default while the class stays loaded.
	 */
	static final String DEFAULT_URL = rxConfig.GetReaxysApiUrl();
	static final String CFGKEY_DATA = "Input Data Type";
	static final String DEFAULT_DATA = "Reaxys Citation Number";
	static final String CFGKEY_InputColumnLabel = "Input Data Column";
	static final String DEFAULT_InputColumnLabel = "";
	static final String CFGKEY_ORDER = "Order by";
	static final String DEFAULT_ORDER = "Relevance";
	static final String CFGKEY_OutputFact = "Output Data";
	static final String DEFAULT_OutputFact = "Citation";
	static final String CFGKEY_MAXRESULTS = "Maximum Number of Results per Query Value";
	/**
	 * The default of -1 is also the lower bound of m_maxresults, which accepts values from -1 up
	 * to Integer.MAX_VALUE.
	 */
	static final Integer CFGKEY_DEFAULT_MAXRESULTS = -1;
	static final String CFGKEY_QueryConstraintTypeSelection = "Query Restriction Type";
	static final String CFGKEY_QueryConstraintOperationSelection = "Query Restriction Operator";
	static final String CFGKEY_QueryConstraintValueSelection = "Query Restriction Value";
	static final String CFGKEY_QueryConstraintCommand = "Query Restriction";

	private final SettingsModelString m_username = new SettingsModelString(CFGKEY_USERNAME, DEFAULT_USERNAME);
	/**
	 * SettingsModelPassword stores this value encrypted with the inherited PASSWORD_ENCRYPTION_KEY
	 * instead of as plain text.
	 */
	private final SettingsModelString m_password = new SettingsModelPassword(CFGKEY_PASSWORD, PASSWORD_ENCRYPTION_KEY, DEFAULT_PASSWORD);
	private final SettingsModelString m_apikey = new SettingsModelString(CFGKEY_APIKEY, DEFAULT_APIKEY);

	private final SettingsModelString m_url = new SettingsModelString(CFGKEY_URL, DEFAULT_URL);
	/**
	 * Each array model starts with a single-element default. createPipeInput reads only element 0
	 * of m_idt, m_order and m_ofact, so each of them needs at least one entry.
	 */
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
	private final SettingsModelIntegerBounded m_maxresults = new SettingsModelIntegerBounded(CFGKEY_MAXRESULTS, CFGKEY_DEFAULT_MAXRESULTS, -1,
			Integer.MAX_VALUE);

	/**
	 * Create model value for order direction
	 */
	static SettingsModelString createOrderDirectionModel() {
		// Uses the plain key "order", which differs from CFGKEY_ORDER ("Order by"). The sort field
		// and its direction are therefore saved as two separate entries.
		return new SettingsModelString("order", "desc");
	}

	/**
	 * Create model value for query restriction type
	 */
	static SettingsModelString createQueryConstraintTypeModel() {
		// Takes the first display type the configuration offers. That list must hold at least one
		// entry, or get(0) throws while a new instance initializes its fields.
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
		// Of the four restriction models, only this combined command reaches the request through
		// createPipeInput. The type, operator and value models are saved with the settings but are
		// not sent.
		return new SettingsModelString(CFGKEY_QueryConstraintCommand, null);
	}

	@Override
	protected ReaxysParameters createPipeInput(List<String> queryValues) {
		// Citation queries carry no structure options, so an empty immutable list fills that
		// parameter.
		List<String> structureOptions = Collections.<String>emptyList();
		// Reads every model's current value on each call, so settings changed between calls apply
		// to the next request. Both the configuration object and its context come from rxConfig.
		return new ReaxysParameters(this.m_url.getStringValue(), this.m_apikey.getStringValue(),
				this.m_username.getStringValue(), this.m_password.getStringValue(), m_maxresults.getIntValue(),
				this.m_idt.getStringArrayValue()[0], this.m_ofact.getStringArrayValue()[0], getReaxysNodeConfiguration(),
				queryValues, getReaxysNodeConfiguration().GetContext(), m_order.getStringArrayValue()[0],
				m_orderdir.getStringValue(), m_qcsCom.getStringValue(), structureOptions, API_CONNECTION_TIMEOUT_MS, API_COMMS_DEBUG);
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
		// Returns all 14 settings models of this node. A settings field left out of this list is
		// not among those returned to the base class.
		return Arrays.asList(this.m_username, this.m_password, this.m_apikey, this.m_url, this.m_idt, this.m_cidt,
				this.m_ofact, this.m_maxresults, this.m_order, this.m_orderdir, this.m_qcsType, this.m_qcsOper,
				this.m_qcsVal, this.m_qcsCom);
	}
}
