/*
 * Serves a small schema from a local HTTP server and captures what printCorrelationTablePathes
 * writes to standard output. It then checks the error report for a path that fails and the final
 * path printed for a type that refers back to itself.
 */
package com.valronor.reaxysapi.interactions.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Printing the correlation table paths of a database schema fetched from a URL. */
class CorrelationTableUtilsTest {

	/**
	 * AType holds B and C, and BType holds A, so following B leads back to A.
	 */
	private static final String RECURSIVE_SCHEMA = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xsd:complexType name=\"AType\"><xsd:sequence><xsd:element name=\"B\"/><xsd:element name=\"C\"/></xsd:sequence></xsd:complexType>"
			+ "<xsd:complexType name=\"BType\"><xsd:sequence><xsd:element name=\"A\"/></xsd:sequence></xsd:complexType></xsd:schema>";

	private static String print(final String path) throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = RECURSIVE_SCHEMA.getBytes(StandardCharsets.UTF_8);
			// Any path other than /schema.xsd gets status 404, but the same body is still sent, so
			// only the status tells the two cases apart.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/schema.xsd") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		PrintStream standardOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured with autoflush in UTF-8, so everything printed is in the buffer
		// before it is read.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			CorrelationTableUtils.printCorrelationTablePathes("http://127.0.0.1:" + server.getAddress().getPort() + path);
			return out.toString(StandardCharsets.UTF_8);
		} finally {
			// Restoring System.out and stopping the server here happens even when the call throws,
			// so later tests print normally.
			System.setOut(standardOut);
			server.stop(0);
		}
	}

	@Test
	void schemaThatCannotBeFetchedIsReportedAndNothingIsPrinted() throws Exception {
		String out = print("/missing.xsd");
		// A failed fetch prints the error line and never reaches the dashed separator that comes
		// before the paths.
		assertTrue(out.startsWith("Error online fetching Database scheme.") && !out.contains("---"), out);
	}

	@Test
	void recursiveTypeEndsThePathWhereItWouldRepeat() throws Exception {
		assertTrue(print("/schema.xsd").endsWith("-----------------------------------\nB/A/C\n"));
	}
}
