/*
 * Sets up the shared test host once, in the static block, and gives helpers to build settings,
 * feed query values, run a node and read its output as strings. Setup copies the files under
 * config into a temporary home's knime_reaxys folder, points user.home there, starts the API
 * server on a free port with API_KEY, and only then starts the bundle. Every later helper uses
 * those static fields, so the first use of this class fixes them for the whole run.
 */
package com.valronor.reaxysapi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.HostRunner;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.osgi.framework.Bundle;

import stub.reaxysapi.ReaxysApiServer;

/**
 * Joins the nodes as the host does: a temporary home with the shipped configuration files, the
 * bundle started in Equinox, and the Reaxys API stand-in server on a free loopback port.
 */
public final class NodeTestSupport {

	/**
	 * The key the server accepts and that settings writes. Tests that set any other key get a
	 * failed session.
	 */
	public static final String API_KEY = "test-key";
	public static final Path HOME;
	public static final ReaxysApiServer SERVER;
	private static final Bundle BUNDLE;

	static {
		try {
			HOME = Files.createTempDirectory("reaxys-home");
			Files.createDirectories(HOME.resolve("knime_reaxys"));
			// Copies every file directly under config. If that folder is absent, Files.list throws
			// and setup fails.
			try (var files = Files.list(Path.of("config"))) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, HOME.resolve("knime_reaxys").resolve(file.getFileName()));
				}
			}
			// Set before the bundle starts, so anything that reads user.home while the bundle
			// starts finds the temporary home.
			System.setProperty("user.home", HOME.toString());
			// Port 0 lets the system choose a free port. url reads the bound port back through
			// getPort.
			SERVER = new ReaxysApiServer(0, API_KEY, Path.of("../stubs/reaxys-api/data"));
			SERVER.start();
			BUNDLE = HostRunner.startBundle(".");
		} catch (Exception e) {
			// Any setup failure is wrapped, so initializing the class fails and every test that
			// touches it errors.
			throw new IllegalStateException(e);
		}
	}

	private NodeTestSupport() {
	}

	public static String url() {
		return "http://127.0.0.1:" + SERVER.getPort() + "/";
	}

	public static NodeFactory<?> factory(final String node) throws Exception {
		return HostRunner.factory(BUNDLE, node);
	}

	/** The node's defaults pointed at the stand-in server, reading the input column "query". */
	public static NodeSettings settings(final NodeFactory<?> factory) {
		NodeSettings settings = HostRunner.defaults(factory);
		settings.addString("Reaxys API URL", url());
		settings.addString("API Key", API_KEY);
		settings.addString("Input Data Column", "query");
		return settings;
	}

	public static BufferedDataTable table(final String... queryValues) throws Exception {
		// Each value is quoted and its inner quotes doubled, e.g. a"b becomes "a""b". Under CSV
		// quoting this keeps a multi-line molfile as one field.
		StringBuilder csv = new StringBuilder("query\n");
		for (String value : queryValues) {
			csv.append('"').append(value.replace("\"", "\"\"")).append("\"\n");
		}
		return HostRunner.readCsv(new StringReader(csv.toString()));
	}

	public static BufferedDataTable execute(final NodeFactory<?> factory, final NodeSettings settings, final String... queryValues) throws Exception {
		return HostRunner.execute(factory, settings, table(queryValues));
	}

	public static List<String> columns(final BufferedDataTable table) {
		return List.of(table.getDataTableSpec().getColumnNames());
	}

	/**
	 * Cells are compared through toString, so numbers are checked as the text the table shows.
	 */
	public static List<List<String>> rows(final BufferedDataTable table) {
		List<List<String>> rows = new ArrayList<>();
		for (DataRow row : table) {
			List<String> cells = new ArrayList<>();
			for (int i = 0; i < row.getNumCells(); i++) {
				cells.add(row.getCell(i).toString());
			}
			rows.add(cells);
		}
		return rows;
	}

	/** The output table of a run, and what the run logged to standard error. */
	public record Logged(BufferedDataTable table, String log) {
	}

	/**
	 * Swaps standard error for an in-memory stream. The log is read before the finally block
	 * restores the stream, which happens even when the run throws.
	 */
	public static Logged executeLogged(final NodeFactory<?> factory, final NodeSettings settings, final String... queryValues) throws Exception {
		PrintStream standardError = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			BufferedDataTable table = execute(factory, settings, queryValues);
			return new Logged(table, log.toString(StandardCharsets.UTF_8));
		} finally {
			System.setErr(standardError);
		}
	}

	/** The molfile of a record in the stand-in's data set, found by its name line. */
	public static String molfile(final String name) throws Exception {
		String data = Files.readString(Path.of("../stubs/reaxys-api/data/substances.xml"));
		// Looks for the "<YY.STR>" tag followed by the name and a newline. The start lands just
		// after the tag, so the result begins with the name line and runs to the closing tag.
		int start = data.indexOf("<YY.STR>" + name + "\n") + "<YY.STR>".length();
		return data.substring(start, data.indexOf("</YY.STR>", start));
	}
}
