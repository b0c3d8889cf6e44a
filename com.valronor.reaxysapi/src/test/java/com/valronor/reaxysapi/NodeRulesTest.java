/*
 * Checks the rules the node jobs rest on, each for two node kinds through the same settings and
 * execute helpers. The rules are that a rejected API key or a blank input column ends in an empty
 * table with a logged message, that the per-query maximum caps repeated fact occurrences, that a
 * query restriction filters records, and that nested fact values come back joined into cells.
 */
package com.valronor.reaxysapi;

import static com.valronor.reaxysapi.NodeTestSupport.execute;
import static com.valronor.reaxysapi.NodeTestSupport.factory;
import static com.valronor.reaxysapi.NodeTestSupport.executeLogged;
import static com.valronor.reaxysapi.NodeTestSupport.rows;
import static com.valronor.reaxysapi.NodeTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.knime.core.node.NodeSettings;

/**
 * Rules the node jobs rest on, through the Substances model's own execute and the shared one of the
 * other three nodes.
 */
class NodeRulesTest {

	@ParameterizedTest
	@ValueSource(strings = { "Substances", "Citations" })
	void wrongApiKeyEndsInAnEmptyTableAndALoggedSessionError(final String node) throws Exception {
		NodeSettings settings = settings(factory(node));
		settings.addString("API Key", "wrong-key");
		// Standard error is captured for this run, so the session message can be checked. The run
		// gives an empty table, not an exception.
		NodeTestSupport.Logged run = executeLogged(factory(node), settings, "1001", "5001");
		assertEquals(List.of(), rows(run.table()));
		assertTrue(run.log().contains("Cannot create session on Reaxys API server: The API key is not valid"), run.log());
	}

	@ParameterizedTest
	@ValueSource(strings = { "Substances", "Reactions" })
	void missingInputColumnSettingGivesTheEmptyTable(final String node) throws Exception {
		NodeSettings settings = settings(factory(node));
		// A blank column name gives a table with no columns at all, not just no rows.
		settings.addString("Input Data Column", "");
		NodeTestSupport.Logged run = executeLogged(factory(node), settings, "1001");
		assertEquals(0, run.table().getDataTableSpec().getNumColumns());
		assertEquals(List.of(), rows(run.table()));
		assertTrue(run.log().contains("Was unable to determine the Input Data Column"), run.log());
	}

	/**
	 * Each row gives a node, a fact that occurs twice for one query value, and that fact's first
	 * and second values as found in cell 2.
	 */
	@ParameterizedTest
	@CsvSource({ "Substances, Melting Point, 1001, 5.5, 5.4", "Reactions, Reaction Details, 2001, 85, 70" })
	void factOccurringSeveralTimesGivesARowEachUpToTheMaximumPerQueryValue(final String node, final String fact, final String query,
			final String firstValue, final String secondValue) throws Exception {
		NodeSettings settings = settings(factory(node));
		settings.addStringArray("Output Data", fact);
		List<List<String>> all = rows(execute(factory(node), settings, query));
		assertEquals(List.of(firstValue, secondValue), List.of(all.get(0).get(2), all.get(1).get(2)));

		// With the maximum at 1 and the same query given twice, each input row keeps only its
		// first occurrence. That gives two rows, both with the first value, so the cap counts per
		// query value and not per run.
		settings.addInt("Maximum Number of Results per Query Value", 1);
		List<List<String>> trimmed = rows(execute(factory(node), settings, query, query));
		assertEquals(List.of(firstValue, firstValue), List.of(trimmed.get(0).get(2), trimmed.get(1).get(2)));
		assertEquals(2, trimmed.size());
	}

	@ParameterizedTest
	@ValueSource(strings = { "Substances", "Bioactivities" })
	void queryRestrictionExcludesTheRecordsThatFailIt(final String node) throws Exception {
		NodeSettings settings = settings(factory(node));
		// The Substances restriction combines two conditions with AND. The input mixes substance
		// and datapoint identifiers, and only records that meet the restriction are expected in
		// cell 1.
		settings.addString("Query Restriction", node.equals("Substances") ? "MP.MP > '0' AND IDE.MW <= '100'" : "DAT.PX > '5'");
		List<List<String>> out = rows(execute(factory(node), settings, "1001", "1002", "1003", "7001", "7002"));
		assertEquals(node.equals("Substances") ? List.of("1001", "1003") : List.of("7001"), out.stream().map(row -> row.get(1)).toList());
	}

	/**
	 * The '/' delimiter keeps commas inside the last field. That field is the expected cells from
	 * index 2 on, joined with ", ", and it shows ';' and '|' both used inside a cell, e.g.
	 * "ethanol;water, 1 g;null" for substance 1001.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '/', value = { "Reactions/Reaction Details/2001/0/85, 25|40, iron(III) bromide|null, tetrachloromethane;water|diethyl ether",
			"Substances/Melting Point/1001/0/5.5, ethanol;water, 1 g;null", "Substances/Melting Point/1003/1/41, ethanol;water, 2 g;null" })
	void nestedFactValuesAreJoinedWithTheTwoDelimiters(final String node, final String fact, final String query, final int row, final String values)
			throws Exception {
		NodeSettings settings = settings(factory(node));
		settings.addStringArray("Output Data", fact);
		List<String> occurrence = rows(execute(factory(node), settings, query)).get(row);
		assertEquals(values, String.join(", ", occurrence.subList(2, occurrence.size())));
	}
}
