/*
 * Exercises HttpsUtility and DME2Utility against a JDK HttpServer started once for the class. Its
 * handler stores the URI, headers and body of each request in static fields, and the tests read
 * them right after their calls. Before each test, a conversation id is put into the thread-local
 * ServiceMetaData and a parent Sleuth span is opened; after the test, both are removed.
 * assertTraced checks the trace headers on the recorded request, and assertCallSpan checks the
 * span reported for the call. The server's port goes into dme2.standin.url, so DME2RestfulHandler
 * sends DME2RESOLVE URIs here.
 */
package com.att.sales.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.att.sales.framework.dme2.DME2Wrapper;
import com.att.sales.framework.example.ExampleTestBase;
import com.att.sales.framework.exception.SalesBusinessException;
import com.att.sales.framework.model.ServiceMetaData;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * HttpsUtility and DME2Utility against a server on 127.0.0.1 that records the last request. Its
 * paths: /empty answers nothing, /error answers 500, /slow answers after a second, any other
 * answers {"ok":true}.
 */
public class OutboundCallsTest extends ExampleTestBase {

	/**
	 * Shared by all tests. Only the last request is kept, so each check must follow the call it is
	 * about.
	 */
	private static HttpServer server;
	private static String base;
	/**
	 * These fields are volatile because the server's handler thread writes them and the test
	 * thread reads them.
	 */
	private static volatile String lastUri;
	private static volatile Headers lastHeaders;
	private static volatile String lastBody;

	@Autowired
	private HttpsUtility httpsUtility;

	@Autowired
	private DME2Utility dme2Utility;

	@Autowired
	private Tracer tracer;

	private Span parent;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port. Backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastUri = exchange.getRequestURI().toString();
			lastHeaders = exchange.getRequestHeaders();
			try (InputStream in = exchange.getRequestBody()) {
				lastBody = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			}
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/slow")) {
				try {
					// One second is longer than the 200 ms timeouts the tests use, so calls to
					// /slow time out.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Traced: /empty gives no bytes, /error gives "boom", and every other path gives
			// {"ok":true}, which is 11 bytes.
			byte[] answer = path.startsWith("/empty") ? new byte[0] : (path.startsWith("/error") ? "boom" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body. Passing 0 would mean a chunked
			// body of unknown length.
			exchange.sendResponseHeaders(path.startsWith("/error") ? 500 : 200, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Read by DME2RestfulHandler as the base URL for any URI that holds DME2RESOLVE.
		System.setProperty("dme2.standin.url", base);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void startRequest() {
		// The calls are expected to forward conversation-1 as X-ATTConversationId.
		ServiceMetaData.add(Collections.<String, Object>singletonMap("X-ATTConversationId", "conversation-1"));
		// Outgoing trace headers must carry this span's trace id unless a call supplies its own.
		parent = tracer.createSpan("outbound-test");
	}

	@After
	public void endRequest() {
		tracer.close(parent);
		// Clears the metadata so the next test on this thread starts without it.
		ServiceMetaData.getThreadLocal().remove();
	}

	/**
	 * Takes key, value pairs. An odd count throws on the last key, and a repeated key keeps its
	 * last value. The map is mutable, which matters because DME2Utility writes Content-Length into
	 * the map it is given.
	 */
	private static Map<String, String> headers(String... keysAndValues) {
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			headers.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return headers;
	}

	private void assertTraced(String conversationId, long traceId, String spanName) {
		assertEquals(conversationId, lastHeaders.getFirst("X-ATTConversationId"));
		assertEquals(Span.idToHex(traceId), lastHeaders.getFirst("x-traceid"));
		assertFalse(lastHeaders.getFirst("x-spanid").isEmpty());
		// Sleuth cuts span names to 50 characters
		assertTrue(spanName.startsWith(lastHeaders.getFirst("x-spanname")));
	}

	private void assertCallSpan(String name, String url, String method, String request) throws Exception {
		// The name test is reversed because recorded span names may be cut short. The Request tag
		// picks the span of this call's body.
		Span span = spansWhere(s -> name.startsWith(s.getName()) && request.equals(s.tags().get("Request")), 1).get(0);
		assertEquals(url, span.tags().get("URL"));
		assertEquals(method, span.tags().get("Method"));
		assertEquals("success", span.tags().get("Status"));
	}

	/**
	 * Any RuntimeException passes, and a null message skips the message check. fail() throws an
	 * AssertionError, which this catch does not swallow.
	 */
	private static void assertFails(String expectedMessage, Call call) throws Exception {
		try {
			call.run();
			fail("no exception");
		} catch (RuntimeException e) {
			if (expectedMessage != null) {
				assertEquals(expectedMessage, e.getMessage());
			}
		}
	}

	/**
	 * Like Runnable, but lets the lambdas call methods that throw checked exceptions.
	 */
	private interface Call {
		void run() throws Exception;
	}

	@Test
	public void httpsProcessRequestSendsQueryHeadersAndTraceAndReportsItsSpan() throws Exception {
		String answer = httpsUtility.processRequest(base + "/orders@timeout=5000", HttpMethod.POST, headers("status", "open"),
				headers("X-Custom", "custom"), "{\"id\":1}", null);
		assertEquals("{\"ok\":true}", answer);
		// The "@timeout=5000" suffix is removed from the path, and the query map is appended as
		// "?status=open".
		assertEquals("/orders?status=open", lastUri);
		assertEquals("custom", lastHeaders.getFirst("X-Custom"));
		assertEquals("{\"id\":1}", lastBody);
		assertTraced("conversation-1", parent.getTraceId(), "==>> Outgoing Request to " + base + "/orders");
		assertCallSpan("<= Incoming response from " + base + "/orders", base + "/orders", "POST", "{\"id\":1}");

		// The explicit trace id "1f" replaces the parent's trace id in the headers, and
		// conversation-2 replaces the metadata's id.
		httpsUtility.processRequestCamunda(base + "/camunda", HttpMethod.GET, null, headers(), null, "camunda-parent",
				"1f", "2e", "conversation-2", null);
		assertTraced("conversation-2", 0x1f, "==>> Outgoing Request to " + base + "/camunda");
		// A 200 ms timeout against the 1 s delay of /slow makes the call throw.
		assertFails(null, () -> httpsUtility.processRequestCamunda(base + "/slow@timeout=200", HttpMethod.GET, null, headers(), null, "",
				"", "", "conversation-2", null));
	}

	@Test
	public void httpsFailuresAndProxy() throws Exception {
		// The expected message starts with a space.
		assertFails(" Response is empty", () -> httpsUtility.processRequest(base + "/empty", HttpMethod.GET, null, headers(), null, null));
		try {
			httpsUtility.processRequest(base + "/error", HttpMethod.GET, null, headers(), null, null);
			fail("no exception");
		} catch (RuntimeException e) {
			// The 500 answer's body is reachable through the cause, an HttpStatusCodeException.
			assertEquals("boom", ((HttpStatusCodeException) e.getCause()).getResponseBodyAsString());
		}

		// The proxy is this server. The .invalid host never resolves, so the request can arrive
		// only through the proxy, and it arrives with the absolute URL as its URI.
		String port = base.substring(base.lastIndexOf(':') + 1);
		httpsUtility.processRequest("http://orders.invalid/proxied", HttpMethod.GET, null, headers(), null, "127.0.0.1:" + port);
		assertEquals("http://orders.invalid/proxied", lastUri);
	}

	/**
	 * DME2RESOLVE sends the call to the local server. The service name com.example.Orders shows up
	 * in the span names.
	 */
	private static final String RESOLVE = "http://DME2RESOLVE/service=com.example.Orders/version=1.0/envContext=DEV/routeOffer=D1";

	@Test
	public void dme2ProcessRequestGoesThroughTheStandInWithCredentialsAndTrace() throws Exception {
		Map<String, String> sent = headers("Authorization", "Bearer secret", "X-Custom", "custom");
		// The body is 10 characters, but é takes 2 bytes in UTF-8, so Content-Length is 11. It is
		// written into the sent map.
		String answer = dme2Utility.processRequest("DEV", "1.0", "2.0", RESOLVE, "/orders@timeout=5000", "POST", headers("status", "open"),
				sent, "{\"id\":\"\u00e9\"}", "user", "password", false);
		assertEquals("{\"ok\":true}", answer);
		assertEquals("11", sent.get("Content-Length"));
		assertEquals("/orders?status=open", lastUri);
		// The Bearer value in the sent headers is replaced by Basic credentials built from
		// user:password.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:password".getBytes(StandardCharsets.UTF_8)),
				lastHeaders.getFirst("Authorization"));
		assertEquals("custom", lastHeaders.getFirst("X-Custom"));
		assertEquals("{\"id\":\"\u00e9\"}", lastBody);
		assertTraced("conversation-1", parent.getTraceId(), "==>> Outgoing Request to com.example.Orders");
		// For DME2 calls, the span's URL tag is the resolve URI, not the final address.
		assertCallSpan("<= Incoming response from com.example.Orders", RESOLVE, "POST", "{\"id\":\"\u00e9\"}");

		dme2Utility.processRequestCamunda("DEV", "1.0", "2.0", RESOLVE, "/camunda", "POST", null, sent, "{\"name\":\"Zo\u00eb\"}", null, null, true,
				"camunda-parent", 0x1f, 0x2e, "conversation-2");
		assertTraced("conversation-2", 0x1f, "==>> Outgoing Request to com.example.Orders");
		// The map still holds "Bearer secret", yet with no user given, no Authorization header
		// reaches the server.
		assertNull(lastHeaders.getFirst("Authorization"));
		assertEquals("{\"name\":\"Zo\u00eb\"}", lastBody);
		// {"name":"Zoë"} is 14 characters, and ë takes 2 bytes, so the length is 15 bytes.
		assertEquals("15", sent.get("Content-Length"));
	}

	@Test
	public void dme2FailuresFallbackAndAsync() throws Exception {
		assertFails("DME2 Response is empty", () -> dme2Utility.processRequest("DEV", "1.0", "2.0", RESOLVE, "/empty", "GET", null,
				headers(), null, null, null, false));
		// Here the timeout is set on the resolve URI, not on the path.
		assertFails(null, () -> dme2Utility.processRequestCamunda("DEV", "1.0", "2.0", RESOLVE + "@timeout=200", "/slow", "GET", null,
				headers(), null, null, null, false, "", 0, 0, "conversation-2"));
		// Both fallback overloads must throw SalesBusinessException with code M00003.
		for (Call fallback : new Call[] {
				() -> dme2Utility.fallback("DEV", "1.0", "2.0", RESOLVE, "/", "GET", null, headers(), null, null, null, false),
				() -> dme2Utility.fallback("DEV", "1.0", "2.0", RESOLVE, "/", "GET", null, headers(), null, null, null, false, "", 0, 0, "") }) {
			try {
				fallback.run();
				fail("no fallback exception");
			} catch (SalesBusinessException e) {
				assertEquals("M00003", e.getMsgCode());
			}
		}

		// Called straight on DME2Wrapper, the request reaches /async but carries no conversation
		// id and no trace headers.
		new DME2Wrapper().processRequestCamunda("DEV", "1.0", "2.0", RESOLVE, "/async", "GET", null, headers(), null, null, null, true,
				tracer, "Y", "N", "5000", "", 0, 0, "conversation-3");
		assertEquals("/async", lastUri);
		assertNull(lastHeaders.getFirst("X-ATTConversationId"));
		assertNull(lastHeaders.getFirst("x-traceid"));
	}
}
