/*
 * Runs the Substances, Reactions, Citations and Bioactivities nodes end to end through
 * NodeTestSupport, which builds a one-column input table named "query" from the given values and
 * executes the node against the local API server. Each job test compares the full column list and
 * every cell as text. A parameterized test drives each node's dialog and checks the settings it
 * saves. A last test searches by molfile instead of by identifier.
 */
package com.valronor.reaxysapi;

import static com.valronor.reaxysapi.NodeTestSupport.columns;
import static com.valronor.reaxysapi.NodeTestSupport.execute;
import static com.valronor.reaxysapi.NodeTestSupport.factory;
import static com.valronor.reaxysapi.NodeTestSupport.molfile;
import static com.valronor.reaxysapi.NodeTestSupport.rows;
import static com.valronor.reaxysapi.NodeTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.HostRunner;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;

/** One test per job, through the factories the bundle's plugin.xml names. */
class NodeJobsTest {

	@Test
	void substancesNodeOutputsTheIdentificationOfEachQueriedSubstance() throws Exception {
		// Each query value is one input row, and output rows come back in query order. Cell 0
		// echoes the query value and cell 1 holds the instance identifier, which here equal each
		// other.
		BufferedDataTable out = execute(factory("Substances"), settings(factory("Substances")), "1001", "1002");
		assertEquals(List.of("Query: Reaxys Registry Number", "Instance identifier: Reaxys Registry Number", "Chemical Name",
				"Molecular Formula", "Molecular Weight", "Number of References"), columns(out));
		assertEquals(List.of(List.of("1001", "1001", "benzene", "C6H6", "78.11", "250"),
				List.of("1002", "1002", "ethanol", "C2H6O", "46.07", "500")), rows(out));
	}

	@Test
	void reactionsNodeOutputsReactantsAndProductsOfEachReaction() throws Exception {
		BufferedDataTable out = execute(factory("Reactions"), settings(factory("Reactions")), "2001", "2003");
		assertEquals(List.of("Query: Reaxys Reaction ID", "Instance identifier: Reaxys Reaction ID", "Reactants",
				"Reactant Registry Numbers", "Products", "Product Registry Numbers"), columns(out));
		// A reaction with several reactants puts them in one cell joined by ';', with the registry
		// numbers in the same order, e.g. benzene;bromine beside 1001;1005.
		assertEquals(List.of(List.of("2001", "2001", "benzene;bromine", "1001;1005", "bromobenzene", "1006"),
				List.of("2003", "2003", "phenol", "1003", "4-nitrophenol", "1008")), rows(out));
	}

	@Test
	void citationsNodeOutputsTheBibliographicDataOfEachCitation() throws Exception {
		BufferedDataTable out = execute(factory("Citations"), settings(factory("Citations")), "5001", "5003");
		assertEquals(List.of("Query: Reaxys Citation Number", "Instance identifier: Reaxys Citation Number", "Journal Title",
				"Publication Year", "Volume", "Pages", "DOI"), columns(out));
		assertEquals(List.of(List.of("5001", "5001", "Journal of Stand-in Chemistry", "1999", "12", "101-105", "10.1000/stand-in.5001"),
				List.of("5003", "5003", "Journal of Stand-in Chemistry", "2012", "31", "220-231", "10.1000/stand-in.5003")), rows(out));
	}

	@Test
	void bioactivitiesNodeOutputsEachDatapoint() throws Exception {
		// Measurement cells come back as text through toString, e.g. "6.2" for datapoint 7001.
		BufferedDataTable out = execute(factory("Bioactivities"), settings(factory("Bioactivities")), "7001", "7002");
		assertEquals(List.of("Query: Bioactivity Datapoint ID", "Instance identifier: Bioactivity Datapoint ID", "Measurement pX",
				"Measurement Type", "Target Name", "Target Species", "Substance Name"), columns(out));
		assertEquals(List.of(List.of("7001", "7001", "6.2", "IC50", "cyclooxygenase 1", "human", "phenol"),
				List.of("7002", "7002", "4.8", "Ki", "carbonic anhydrase 2", "bovine", "ethanol")), rows(out));
	}

	/**
	 * Each row pairs a node with the field its restriction is composed on, e.g. Reactions with
	 * RXD.NYD.
	 */
	@ParameterizedTest
	@CsvSource({ "Substances, IDE.MW", "Reactions, RXD.NYD", "Citations, CIT.PY", "Bioactivities, DAT.PX" })
	void dialogComposesTheQueryRestrictionAndSavesSettingsTheModelAccepts(final String node, final String restrictionField) throws Exception {
		NodeFactory<?> factory = factory(node);
		NodeSettings settings = settings(factory);
		// Operator and value are preset before the dialog opens. The padded value " 5 " comes back
		// trimmed and single-quoted in the saved restriction.
		settings.addString("Query Restriction Operator", ">");
		settings.addString("Query Restriction Value", " 5 ");
		NodeDialogPane dialog = HostRunner.openDialog(factory, settings, NodeTestSupport.table().getDataTableSpec());

		JButton add = (JButton) find(dialog.getPanel(), JButton.class).stream().filter(b -> "Add".equals(((JButton) b).getText())).findFirst().get();
		// Two clicks add the same condition twice, so the saved restriction holds it twice joined
		// by AND.
		add.doClick();
		add.doClick();
		// Only password fields whose parent holds a label reading "Password" once stripped get the
		// typed text.
		for (Component field : find(dialog.getPanel(), JPasswordField.class)) {
			if (find(field.getParent(), JLabel.class).stream().anyMatch(l -> "Password".equals(((JLabel) l).getText().strip()))) {
				((JPasswordField) field).setText("secret");
			}
		}

		assertTrue(find(dialog.getPanel(), JLabel.class).stream().anyMatch(l -> "Version: 1.0.0".equals(((JLabel) l).getText())));
		// Returns the settings the dialog writes on apply, which are then read back as the model
		// would read them.
		NodeSettings saved = HostRunner.applyDialog(factory, dialog);
		assertEquals(restrictionField + " > '5' AND " + restrictionField + " > '5'", saved.getString("Query Restriction"));
		assertEquals("query", saved.getString("Input Data Column"));
		// The stored string differs from the typed text, yet it decrypts back to that text with
		// the model's key.
		assertNotEquals("secret", saved.getString("Password"));
		assertEquals("secret", saved.getPassword("Password", ReaxysApiAbstractNodeModel.PASSWORD_ENCRYPTION_KEY));
	}

	@Test
	void structureSearchFindsTheSubstancesOfTheGivenMolfiles() throws Exception {
		NodeSettings settings = settings(factory("Substances"));
		// Switches the input type so the query cells are read as molfiles.
		settings.addStringArray("Input Data Type", "Structure");
		String phenol = molfile("phenol");
		// The ethanol molfile is given with CRLF line endings, so the search must match it despite
		// the changed line breaks.
		BufferedDataTable out = execute(factory("Substances"), settings, phenol, molfile("ethanol").replace("\n", "\r\n"));
		assertEquals("Query: Structure", columns(out).get(0));
		// Row 0 is checked from the query cell on. Row 1 skips cell 0, because that cell holds the
		// CRLF text rather than the file's original text.
		assertEquals(List.of(List.of(phenol, "1003", "phenol"), List.of("1002", "ethanol")),
				List.of(rows(out).get(0).subList(0, 3), rows(out).get(1).subList(1, 3)));
	}

	/**
	 * Depth-first search that checks each child before descending into it, so the matches come in
	 * pre-order. A matching container is both added and searched.
	 */
	private static List<Component> find(final Container container, final Class<?> type) {
		List<Component> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(child);
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
