package com.att.sales.framework.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.att.sales.framework.example.ExampleTestBase;
import com.att.sales.framework.example.Order;
import com.att.sales.framework.example.OrderListener;
import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.model.ServiceResponse;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.http.HttpHeaders;
import org.springframework.messaging.MessageHeaders;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Tracing tests against the running example: requests carry a conversation id and trace headers,
 * and each test waits for spans tagged with its own conversation id, so tests sharing the context
 * and collector do not see each other's spans. Other tests call the tracing wrapper directly with
 * hand-built metadata, or wrap a plain object with the aspect through a proxy factory. After each
 * test the thread metadata is removed and any current span detached, so nothing carries into the
 * next test on the same thread.
 */
public class TracingTest extends ExampleTestBase {

	@Autowired
	private OrderListener listener;

	@Autowired
	private ZipkinAspect aspect;

	@Autowired
	private ZipkinWrapper zipkinWrapper;

	@Autowired
	private Tracer tracer;

	/**
	 * A plain class with the KafkaTracer annotation, so the advice can be exercised through a
	 * proxy without Kafka.
	 */
	public static class Pricer {
		@KafkaTracer
		public String price(String product) {
			return product + ":10";
		}
	}

	@After
	public void endRequest() {
		ServiceMetaData.getThreadLocal().remove();
		if (tracer.getCurrentSpan() != null) {
			tracer.detach(tracer.getCurrentSpan());
		}
	}

	private Order postOrder(String path, String customer, String conversationId) throws Exception {
		Order order = new Order();
		order.setCustomer(customer);
		order.setProduct("AVPN");
		order.setQuantity(3);
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-ATTConversationId", conversationId);
		// The trace headers are expected to set the ids: "abc" becomes trace id 0xabc, and "def"
		// the span id passed on to Kafka.
		headers.set("x-traceid", "abc");
		headers.set("x-spanid", "def");
		rest.postForEntity(path, new org.springframework.http.HttpEntity<Order>(order, headers), String.class);
		return order;
	}

	private Span span(String name, String conversationId) throws Exception {
		// Matching both the name and the conversation tag picks this test's span out of everything
		// reported so far.
		return spansWhere(s -> name.equals(s.getName()) && conversationId.equals(s.tags().get("X-ATTConversationId")), 1).get(0);
	}

	@Test
	public void requestAndResponseSpansCarryTheRequestMetaData() throws Exception {
		postOrder("/orders", "Traced Customer", "conversation-request");
		Span request = span(" <== Incoming Request to /orders", "conversation-request");
		assertTrue(request.tags().get("Request").contains("Traced Customer"));
		assertFalse(request.tags().get("HostName").isEmpty());
		// The incoming request span is expected to join the trace named by the header.
		assertEquals(0xabc, request.getTraceId());
		Span response = span(" => Outgoing response from  /orders", "conversation-request");
		assertTrue(response.tags().get("Response").contains("M00000"));
		// A successful response carries no error tag.
		assertFalse(response.tags().containsKey("error"));
	}

	@Test
	public void badStatusAndThrowingServicesAreTaggedError() throws Exception {
		postOrder("/test/badrequest", "Bad Status", "conversation-400");
		// A "400" status in the body tags the response span with the word "error"; a thrown
		// exception tags it with the exception's message instead.
		assertEquals("error", span(" => Outgoing response from  /test/badrequest", "conversation-400").tags().get("error"));
		postOrder("/test/runtime", "Thrower", "conversation-throw");
		assertTrue(span(" => Outgoing response from  /test/runtime", "conversation-throw").tags().get("error").contains("broken"));
	}

	@Test
	public void publishedOrderCarriesTraceHeadersAndBothKafkaSpansAreReported() throws Exception {
		postOrder("/orders", "Kafka Customer", "conversation-kafka");
		Span outgoing = span("==>Outgoing Kafka Event", "conversation-kafka");
		assertEquals("orders", outgoing.tags().get("Topic"));
		assertTrue(outgoing.tags().get("Kafka Event").contains("Kafka Customer"));

		Span incoming = span("<==Incoming Kafka Event", "conversation-kafka");
		assertEquals("orders", incoming.tags().get("Topic"));
		assertTrue(incoming.tags().get("Kafka Event").contains("Kafka Customer"));
		// The consumer span is expected to continue the request's trace through the headers on the
		// record.
		assertEquals(0xabc, incoming.getTraceId());

		MessageHeaders headers = listener.getReceived().stream()
				.filter(h -> "conversation-kafka".equals(h.get("X-ATTConversationId"))).findFirst().get();
		// The ids are expected to reach the consumer as Long header values, with a span name
		// header beside them.
		assertEquals(0xabcL, headers.get("x-traceid"));
		assertEquals(0xdefL, headers.get("x-spanid"));
		assertTrue(headers.containsKey("x-spanname"));
	}

	@Test
	public void kafkaTracerKeepsTheResultOfTheTracedMethod() {
		AspectJProxyFactory factory = new AspectJProxyFactory(new Pricer());
		// The Spring-managed aspect is added to a proxy around a plain object, showing the advice
		// returns the method's result unchanged.
		factory.addAspect(aspect);
		assertEquals("AVPN:10", factory.<Pricer>getProxy().price("AVPN"));
	}

	private void request(String uri, String spanName) {
		// Removing first gives a fresh map, so keys from earlier calls on this thread do not carry
		// over; the keys set stand in for what the prefilter would add.
		ServiceMetaData.getThreadLocal().remove();
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("RESTURI", uri);
		metaData.put("X-ATTConversationId", "conversation-wrapper");
		metaData.put("x-spanname", spanName);
		ServiceMetaData.add(metaData);
	}

	@Test
	public void responsesWithoutACurrentSpanAreStillReported() throws Exception {
		request("/orphan-error", "upstream");
		zipkinWrapper.sendToZipkin("order", new IllegalStateException("lost"), false);
		// Detaching the span the first send left current makes the second send also start without
		// a current span.
		tracer.detach(tracer.getCurrentSpan());
		request("/orphan-response", "upstream");
		zipkinWrapper.sendToZipkin("order", new ServiceResponse(), false);
		assertEquals("lost", span(" => Outgoing response from  /orphan-error", "conversation-wrapper").tags().get("error"));
		span(" => Outgoing response from  /orphan-response", "conversation-wrapper");
	}

	@Test
	public void nothingIsReportedWhenZipkinIsDisabled() throws Exception {
		// The flag is set by reflection and restored in finally, so later tests keep tracing on
		// even if the send throws.
		ReflectionTestUtils.setField(zipkinWrapper, "zipkinTraceEnabled", "N");
		try {
			request("/disabled", null);
			zipkinWrapper.sendToZipkin("order", "", true);
		} finally {
			ReflectionTestUtils.setField(zipkinWrapper, "zipkinTraceEnabled", "Y");
		}
		request("/enabled", null);
		zipkinWrapper.sendToZipkin("order", "", true);
		// Seeing the /enabled span shows the reporter has caught up, and the extra half second
		// gives any /disabled span time to arrive before checking that none did.
		span(" <== Incoming Request to /enabled", "conversation-wrapper");
		Thread.sleep(500);
		assertTrue(reportedSpans().stream().noneMatch(s -> s.getName().endsWith("/disabled")));
	}
}
