/*
 * Checks how WhereClauseComposingUtils.createXmlWhereClause builds query text from
 * ReaxysParameters, and how settings loaded into the bioactivities and reactions models become
 * structure search options. Search values are split on ";", and empty parts are dropped. Each
 * remaining value is quoted once, with inner quotes and backslashes doubled. The restriction and
 * an "exists" condition for the fact are then joined on with AND.
 */
package com.valronor.reaxysapi;

import static com.valronor.reaxysapi.NodeTestSupport.factory;
import static com.valronor.reaxysapi.NodeTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.core.node.NodeSettings;

import com.valronor.reaxysapi.interactions.utils.WhereClauseComposingUtils;

/** How the node settings become the where clause of a search. */
class QueryRulesTest {

	@Test
	void whereClauseQuotesEachValueOnceAndAddsTheRestrictionAndTheFactCondition() throws Exception {
		factory("Substances"); // sets up the home with the configuration files before the models load
		// Here the field is "Chemical Name", the fact is "Melting Point" and the restriction is
		// "IDE.MW > '50'"; these three give the IDE.CN, AND IDE.MW and AND MP exists parts of the
		// expected text.
		ReaxysParameters substances = new ReaxysParameters("url", "key", null, null, -1, "Chemical Name", "Melting Point",
				ReaxysApiSubstancesNodeModel.rxConfig, List.of(), "substances", "Number of References", "desc", "IDE.MW > '50'", List.of(), 1000, false);
		// The input traces as follows: O'Brien gets quotes and a doubled inner quote; the already
		// quoted 'x' and 'it''s' are kept as they are; the empty part between ";;" disappears; and
		// a\b becomes 'a\\b'.
		assertEquals("IDE.CN='O''Brien';'x';'it''s';'a\\\\b' AND IDE.MW > '50' AND MP exists",
				WhereClauseComposingUtils.createXmlWhereClause(substances, "O'Brien;'x';;'it''s';a\\b", "MP"));

		ReaxysParameters citations = new ReaxysParameters("url", "key", null, null, -1, "Reaxys Citation Number", "Citation",
				ReaxysApiCitationsNodeModel.rxConfig, List.of(), "citations", "Relevance", "desc", null, List.of(), 1000, false);
		// With a null restriction and the fact CIT, the clause is only the quoted number, with no
		// AND parts.
		assertEquals("CNR.CNR='5001'", WhereClauseComposingUtils.createXmlWhereClause(citations, "5001", "CIT"));
	}

	@Test
	void structureOptionsToggleTheDefaultsAndCarryTheCountRanges() throws Exception {
		ReaxysApiBioactivitiesNodeModel bioactivities = (ReaxysApiBioactivitiesNodeModel) factory("Bioactivities").createNodeModel();
		NodeSettings settings = settings(factory("Bioactivities"));
		settings.addStringArray("Input Data Type", "Structure");
		// Choosing Salts turns that default off instead of adding it, so the expected options hold
		// tautomers but not salts.
		settings.addStringArray("Miscellaneous Options", "Salts", "Tautomers");
		// The bounds are cut to whole numbers, not rounded: 5.7 gives 5 and 20.2 gives 20, hence
		// atoms=5-20.
		settings.addStringArray("Number of atoms", "5.7", "20.2");
		settings.addString("Stereo Options", "");
		bioactivities.validateSettings(settings);
		bioactivities.loadValidatedSettingsFrom(settings);
		ReaxysParameters params = bioactivities.createPipeInput(List.of("mol'file"));
		assertEquals("structure('mol''file','exact,tautomers,atoms=5-20')",
				WhereClauseComposingUtils.createXmlWhereClause(params, "mol'file", "DAT"));

		ReaxysApiReactionsNodeModel reactions = (ReaxysApiReactionsNodeModel) factory("Reactions").createNodeModel();
		settings = settings(factory("Reactions"));
		settings.addStringArray("Input Data Type", "Structure");
		settings.addString("Role", "product");
		reactions.loadValidatedSettingsFrom(settings);
		// The role comes first, followed by the defaults exact, stereo_absolute and salts.
		assertEquals(List.of("product", "exact", "stereo_absolute", "salts"), reactions.createPipeInput(List.of()).GetStructureSearchOptions());

		// The new value replaces the earlier "Structure" under the same key, and with any other
		// input type the option list is empty.
		settings.addStringArray("Input Data Type", "Reaxys Reaction ID");
		reactions.loadValidatedSettingsFrom(settings);
		assertEquals(List.of(), reactions.createPipeInput(List.of()).GetStructureSearchOptions());
	}
}
