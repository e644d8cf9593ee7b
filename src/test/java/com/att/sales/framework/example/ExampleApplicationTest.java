package com.att.sales.framework.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.springframework.http.HttpHeaders;

/**
 * End-to-end tests over HTTP against the running example: each request goes through the inherited
 * helpers, which assert the http status and parse the body, and the test then checks the JSON
 * envelope's status code, message codes and added fields. Paths under /test/ reach the test
 * resource and service, which provoke the failure cases.
 */
public class ExampleApplicationTest extends ExampleTestBase {

	/**
	 * Builds an order that passes the field rules: product in the allowed list and quantity 2
	 * within the 1-to-99 pattern, with only the customer varying per test.
	 */
	private Order order(String customer) {
		Order order = new Order();
		order.setCustomer(customer);
		order.setProduct("AVPN");
		order.setQuantity(2);
		return order;
	}

	@Test
	public void postDispatchesToTheServiceAndFillsTheEnvelope() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-ATT-MessageId", "message-1");
		// The message id header is expected to come back in the envelope as transactionId.
		JsonNode response = post("/orders", headers, order("ACME"), 200);
		assertEquals("200", response.path("status").path("code").asText());
		assertEquals("M00000", response.path("status").path("messages").get(0).path("code").asText());
		assertEquals("message-1", response.path("transactionId").asText());
		assertNotNull(response.get("timestamp"));
		assertNotNull(response.get("responseTime"));
	}

	@Test
	public void undefinedServiceAnswersM00001() throws Exception {
		// The name "unknown" has no service definition, so the expected answer is http 400 with
		// M00001 and its mapped description.
		JsonNode response = post("/test/unknown", new HttpHeaders(), order("ACME"), 400);
		assertEquals("400", response.path("status").path("code").asText());
		assertEquals("M00001", response.path("status").path("messages").get(0).path("code").asText());
		assertEquals("Service not defined", response.path("status").path("messages").get(0).path("description").asText());
	}

	@Test
	public void serviceFailuresKeepTheirMessagesOrBecomeM00003() throws Exception {
		JsonNode business = post("/test/business", new HttpHeaders(), order("ACME"), 400);
		// The business failure arrives as http 400 while the body keeps the exception's own code
		// 500 and message, whose detailed text is the product that TestService copied from the
		// order.
		assertEquals("500", business.path("status").path("code").asText());
		assertEquals("E1", business.path("status").path("messages").get(0).path("code").asText());
		assertEquals("AVPN", business.path("status").path("messages").get(0).path("detailedDescription").asText());

		JsonNode runtime = post("/test/runtime", new HttpHeaders(), order("ACME"), 400);
		// An unchecked exception has no messages of its own and is expected to be reported as
		// M00003.
		assertEquals("M00003", runtime.path("status").path("messages").get(0).path("code").asText());
	}

	@Test
	public void getAnswersTheServiceJsonTextAndEmptyTextIsM00003() throws Exception {
		// The post stores the order in OrderService's in-memory list; a customer name used by no
		// other test makes exactly one match.
		post("/orders", new HttpHeaders(), order("Listed Customer"), 200);
		JsonNode orders = answer(rest.getForEntity("/orders?customer=Listed Customer", String.class), 200);
		assertEquals(1, orders.size());
		assertEquals("Listed Customer", orders.get(0).path("customer").asText());

		// TestService returns an empty string here, which is expected to become a 400 answer with
		// M00003.
		JsonNode empty = answer(rest.getForEntity("/test/empty", String.class), 400);
		assertEquals("M00003", empty.path("status").path("messages").get(0).path("code").asText());
	}

	@Test
	public void invalidOrderAnswersM9999NamingTheFields() throws Exception {
		// Empty customer, product ADI with no contract id, and express delivery with no address
		// break three rules; the expected detailed text names all three fields.
		Order order = order("");
		order.setProduct("ADI");
		order.setDelivery("EXPRESS");
		JsonNode response = post("/orders", new HttpHeaders(), order, 400);
		JsonNode message = response.path("status").path("messages").get(0);
		assertEquals("M9999", message.path("code").asText());
		String detail = message.path("detailedDescription").asText();
		for (String field : new String[] { "Customer", "Address", "ContractId", "are missing in the request." }) {
			assertTrue(detail, detail.contains(field));
		}
	}
}
