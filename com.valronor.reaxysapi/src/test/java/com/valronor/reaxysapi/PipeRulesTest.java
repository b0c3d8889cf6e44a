/*
 * Builds a PipeReaxys directly, outside any node, against either its own server or a port with no
 * listener. pipe fills in fixed parameters and calls NodeTestSupport first, so the shared home
 * exists before the models load. One test ends the server session between lookups and expects the
 * pipe to close. The other expects a connection failure to leave the pipe open with its queries
 * kept.
 */
package com.valronor.reaxysapi;

import static com.valronor.reaxysapi.NodeTestSupport.API_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.valronor.reaxysapi.interactions.PipeReaxys;
import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;
import com.valronor.reaxysapi.interactions.dto.LookupResult;

import stub.reaxysapi.ReaxysApiServer;

/** How the pipe reacts when the session or the network fails. */
class PipeRulesTest {

	private static PipeReaxys pipe(final int port) throws Exception {
		NodeTestSupport.factory("Substances"); // sets up the home with the configuration files before the models load
		return new PipeReaxys(NoOpProxyDefinition.getInstance(), new ReaxysParameters("http://127.0.0.1:" + port + "/", API_KEY, null, null, -1,
				"Reaxys Registry Number", "Substance Identification", ReaxysApiSubstancesNodeModel.rxConfig, List.of(), "substances",
				"Number of References", "desc", null, List.of(), 5000, false));
	}

	/**
	 * The messages of all events in the result, in event order.
	 */
	private static List<String> messages(final LookupResult result) {
		return result.getEvents().stream().map(LookupEvent::getMessage).toList();
	}

	@Test
	void lostSessionClosesThePipe() throws Exception {
		// A separate server, so ending its session does not touch the shared server other tests
		// use.
		ReaxysApiServer server = new ReaxysApiServer(0, API_KEY, Path.of("../stubs/reaxys-api/data"));
		server.start();
		try {
			PipeReaxys pipe = pipe(server.getPort());
			// The first lookup runs before any query is offered. The session it uses is then ended
			// by the disconnect request below.
			pipe.pipeLookup();
			// the session ends on the server: a new server's first session is 1001
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/"))
					.POST(BodyPublishers.ofString("<xf><request sessionid=\"1001\"><statement command=\"disconnect\"/></request></xf>")).build(),
					BodyHandlers.discarding());
			// Once the session is gone, the next lookup reports the loss and closes the pipe.
			pipe.offerQueries(List.of("1001"));
			LookupResult result = pipe.pipeLookup();
			assertTrue(messages(result).contains("Reaxys API session was lost. Aborting operations"), messages(result).toString());
			assertTrue(pipe.isPipeClosed());
		} finally {
			server.stop();
		}
	}

	@Test
	void networkErrorKeepsThePipeOpenAndDelaysTheResubmission() throws Exception {
		int closedPort;
		// Binds a free port and closes it straight away, so no one is listening there and the
		// connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		PipeReaxys pipe = pipe(closedPort);
		LookupResult failed = pipe.pipeLookup();
		// The first event names the network as its origin. The pipe stays open and keeps its
		// queries.
		assertEquals(EventComponent.NETWORK, failed.getEvents().get(0).getOrigin());
		assertTrue(messages(failed).contains("Resubmitting request."), messages(failed).toString());
		assertFalse(pipe.isPipeClosed());
		assertTrue(pipe.hasMoreQueries());
		// The lookup right after the failure sends nothing and reports only the flow-control
		// message, so the resubmission is put off.
		assertEquals(List.of("Flow control - ignore"), messages(pipe.pipeLookup()));
	}
}
