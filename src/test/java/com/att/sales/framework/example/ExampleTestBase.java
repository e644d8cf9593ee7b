/*
 * Shared base for integration tests: the context runs on a random port with the example
 * application plus Config, which supplies a span collector that keeps every reported span in a
 * list and adds the test resource to Jersey. post and answer send requests through
 * TestRestTemplate and parse the body as JSON after checking the status, and spansWhere polls the
 * collector because spans are reported from other threads.
 */
package com.att.sales.framework.example;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.glassfish.jersey.server.ResourceConfig;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jersey.ResourceConfigCustomizer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.util.ArrayListSpanAccumulator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Runs the example application on a random port, with the test resource and a span collector.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = { ExampleApplication.class, ExampleTestBase.Config.class }, webEnvironment = WebEnvironment.RANDOM_PORT,
		properties = "zipkin.response.display.enabled=Y")
public abstract class ExampleTestBase {

	/** Listed in classes, not annotated, so the example's component scan never picks it up. */
	public static class Config {
		@Bean
		@Primary
		public ArrayListSpanAccumulator spanAccumulator() {
			return new ArrayListSpanAccumulator();
		}

		@Bean
		public ResourceConfigCustomizer testResource() {
			// The customizer adds TestResource to the ResourceConfig the example builds, so the
			// /test/{name} paths exist only in this test context.
			return (ResourceConfig config) -> config.register(TestResource.class);
		}
	}

	@Autowired
	protected TestRestTemplate rest;

	@Autowired
	protected ArrayListSpanAccumulator spans;

	protected JsonNode post(String path, HttpHeaders headers, Object body, int expectedStatus) throws Exception {
		headers.setContentType(MediaType.APPLICATION_JSON);
		return answer(rest.exchange(path, HttpMethod.POST, new HttpEntity<Object>(body, headers), String.class), expectedStatus);
	}

	protected JsonNode answer(ResponseEntity<String> response, int expectedStatus) throws Exception {
		// The body is the assertion message, so a wrong status shows what the server answered.
		assertEquals(response.getBody(), expectedStatus, response.getStatusCodeValue());
		return new ObjectMapper().readTree(response.getBody());
	}

	// Runs before the Spring context is loaded for the class, so the broker address is already a
	// system property when Kafka beans are created.
	@BeforeClass
	public static void startBroker() throws Exception {
		ExampleApplication.startBroker();
	}

	/**
	 * Waits up to twenty seconds for the trace threads to report count spans that match.
	 */
	protected List<Span> spansWhere(Predicate<Span> match, int count) throws InterruptedException {
		// Two hundred tries 100 ms apart make the twenty seconds; it returns as soon as at least
		// count spans match, so more than count may come back, and on timeout the error lists
		// every span seen.
		for (int i = 0; i < 200; i++) {
			List<Span> found = reportedSpans().stream().filter(match).collect(Collectors.toList());
			if (found.size() >= count) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no such span in " + reportedSpans());
	}

	/**
	 * A copy of the spans reported so far, taken under the lock that the collector reports under.
	 */
	protected List<Span> reportedSpans() {
		// Returning a copy lets callers stream over it while trace threads keep adding to the
		// collector's list.
		List<Span> reported = spans.getSpans();
		synchronized (reported) {
			return new ArrayList<Span>(reported);
		}
	}
}
