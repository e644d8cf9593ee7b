/*
 * Unit tests for the request prefilter with mock servlet objects: the chain lambda copies the
 * thread metadata and MDC while the filter is mid-request, and the assertions after doFilter check
 * those copies and that the filter cleared both afterwards, including when the chain throws.
 */
package com.att.sales.framework.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.att.sales.framework.model.ServiceMetaData;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class MSPreFilterTest {

	@After
	public void clearMetaData() {
		ServiceMetaData.getThreadLocal().remove();
	}

	@Test
	public void doFilterFillsTheMetaDataForTheChainAndClearsItAfter() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");
		// A blank conversation id header is expected to be replaced by a generated non-blank id
		// that the MDC shows too.
		request.addHeader("X-ATTConversationId", " ");
		request.addHeader("X-ATT-MessageId", "message-1");
		request.addParameter("customer", "ACME");
		Map<String, Object> seen = new HashMap<String, Object>();
		Map<String, String> mdc = new HashMap<String, String>();

		new MSPreFilter().doFilter(request, new MockHttpServletResponse(), (req, resp) -> {
			// Copied inside the chain because the filter empties the map once the chain returns.
			seen.putAll(ServiceMetaData.getRequestMetaData());
			mdc.put("id", MDC.get("X-ATTConversationId"));
		});

		String conversationId = (String) seen.get("X-ATTConversationId");
		assertFalse(StringUtils.isBlank(conversationId));
		assertEquals(conversationId, mdc.get("id"));
		// Both the transaction and the correlation id are expected to fall back to the message id
		// header.
		assertEquals("message-1", seen.get("X-ATT-TransactionId"));
		assertEquals("message-1", seen.get("X-ATT-CorrelationId"));
		// The expected service key joins method, URI and "v1" with colons.
		assertEquals("GET:/orders:v1", seen.get("SERVICE_FILTER"));
		assertEquals("/orders", seen.get("RESTURI"));
		// Query parameters are expected under their own names as the request's String arrays.
		assertArrayEquals(new String[] { "ACME" }, (String[]) seen.get("customer"));
		assertTrue(ServiceMetaData.getRequestMetaData().isEmpty());
		assertEquals(null, MDC.get("X-ATTConversationId"));
	}

	@Test
	public void doFilterClearsTheMetaDataWhenTheChainThrows() throws Exception {
		try {
			new MSPreFilter().doFilter(new MockHttpServletRequest("GET", "/orders"), new MockHttpServletResponse(), (req, resp) -> {
				throw new ServletException("broken");
			});
			fail("no exception");
		} catch (ServletException e) {
			assertEquals("broken", e.getMessage());
		}
		// The map must be empty even though the chain threw, and the exception is expected to
		// reach the caller unchanged.
		assertTrue(ServiceMetaData.getRequestMetaData().isEmpty());
		assertEquals(null, MDC.get("threadId"));
	}
}
