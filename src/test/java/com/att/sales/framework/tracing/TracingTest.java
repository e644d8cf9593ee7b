package com.att.sales.framework.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.att.sales.framework.example.ExampleTestBase;
import com.att.sales.framework.example.Order;
import com.att.sales.framework.example.OrderListener;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.Span;
import org.springframework.http.HttpHeaders;
import org.springframework.messaging.MessageHeaders;

public class TracingTest extends ExampleTestBase {

	@Autowired
	private OrderListener listener;

	private Order postOrder(String path, String customer, String conversationId) throws Exception {
		Order order = new Order();
		order.setCustomer(customer);
		order.setProduct("AVPN");
		order.setQuantity(3);
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-ATTConversationId", conversationId);
		headers.set("x-traceid", "abc");
		headers.set("x-spanid", "def");
		rest.postForEntity(path, new org.springframework.http.HttpEntity<Order>(order, headers), String.class);
		return order;
	}

	private Span span(String name, String conversationId) throws Exception {
		return spansWhere(s -> name.equals(s.getName()) && conversationId.equals(s.tags().get("X-ATTConversationId")), 1).get(0);
	}

	@Test
	public void requestAndResponseSpansCarryTheRequestMetaData() throws Exception {
		postOrder("/orders", "Traced Customer", "conversation-request");
		Span request = span(" <== Incoming Request to /orders", "conversation-request");
		assertTrue(request.tags().get("Request").contains("Traced Customer"));
		assertFalse(request.tags().get("HostName").isEmpty());
		assertEquals(0xabc, request.getTraceId());
		Span response = span(" => Outgoing response from  /orders", "conversation-request");
		assertTrue(response.tags().get("Response").contains("M00000"));
		assertFalse(response.tags().containsKey("error"));
	}

	@Test
	public void badStatusAndThrowingServicesAreTaggedError() throws Exception {
		postOrder("/test/badrequest", "Bad Status", "conversation-400");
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
		assertEquals(0xabc, incoming.getTraceId());

		MessageHeaders headers = listener.getReceived().stream()
				.filter(h -> "conversation-kafka".equals(h.get("X-ATTConversationId"))).findFirst().get();
		assertEquals(0xabcL, headers.get("x-traceid"));
		assertEquals(0xdefL, headers.get("x-spanid"));
		assertTrue(headers.containsKey("x-spanname"));
	}
}
