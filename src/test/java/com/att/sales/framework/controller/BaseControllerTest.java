/*
 * Unit test of the controller's error helpers: the message file is loaded once for the class, then
 * the test checks how message codes and http codes become Status and ServiceResponse objects and
 * how handleException turns a SalesBusinessException into a JAX-RS Response.
 */
package com.att.sales.framework.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.att.sales.framework.exception.SalesBusinessException;
import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.model.ServiceResponse;
import com.att.sales.framework.model.Status;
import com.att.sales.framework.util.MessageResourcesUtil;

import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaseControllerTest {

	private final BaseController controller = new BaseController();

	@BeforeClass
	public static void loadMessages() {
		// Must run before any test, since the exception constructor and the error helpers look
		// codes up in the static message map.
		MessageResourcesUtil.initializeMessages(BaseControllerTest.class.getResourceAsStream("/message_resources.xml"));
	}

	@After
	public void clearMetaData() {
		ServiceMetaData.getThreadLocal().remove();
	}

	@Test
	public void errorAnswersCarryTheMappedMessagesAndStatus() {
		ServiceResponse response = controller.getErrorServiceResponse("M00003", 500);
		assertEquals("500", response.getStatus().getCode());
		assertEquals("Processing error", response.getStatus().getMessages().get(0).getDescription());

		// The test expects an http code of 200 to leave the status code null while still attaching
		// the mapped message.
		Status uncategorised = controller.getErrorStatus("M00002", 200);
		assertNull(uncategorised.getCode());
		assertEquals("M00002", uncategorised.getMessages().get(0).getCode());

		// The one-argument exception takes the default error code, and the answer is expected to
		// carry 400 both as the Response status and in the entity's status.
		SalesBusinessException exception = new SalesBusinessException("M00001");
		Response answer = controller.handleException(new ServiceResponse(), exception);
		assertEquals(400, answer.getStatus());
		assertEquals("400", ((ServiceResponse) answer.getEntity()).getStatus().getCode());

		Status ok = controller.getErrorStatusForMessages(exception.getMessageCodes(), 200);
		// Given a String entity and an exception coded 200, the answer is expected to be 200 with
		// a ServiceResponse entity holding the exception's messages.
		Response okAnswer = controller.handleException("", new SalesBusinessException(200, ok.getMessages(), true));
		assertEquals(200, okAnswer.getStatus());
		assertEquals("M00001", ((ServiceResponse) okAnswer.getEntity()).getStatus().getMessages().get(0).getCode());
	}
}
