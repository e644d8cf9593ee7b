/*
 * Service bean behind /test/{name} whose methods each produce one outcome the tests check: a
 * business exception with code 500 and a message carrying the order's product as detail, an
 * unchecked exception, a response whose status code is "400" with no messages, and an empty string
 * from the listing-style method.
 */
package com.att.sales.framework.example;

import com.att.sales.framework.exception.SalesBusinessException;
import com.att.sales.framework.model.Message;
import com.att.sales.framework.model.ServiceResponse;
import com.att.sales.framework.model.Status;
import com.att.sales.framework.service.IBaseService;

import java.util.Collections;

import org.springframework.stereotype.Service;

/**
 * Test-only service methods that fail, answer a 400 status or answer nothing.
 */
@Service("testService")
public class TestService implements IBaseService {

	public ServiceResponse failWithMessages(Order order) throws SalesBusinessException {
		throw new SalesBusinessException(500, Collections.singletonList(new Message("E1", "Out of stock", order.getProduct())), true);
	}

	public ServiceResponse failWithRuntimeException(Order order) {
		throw new IllegalStateException("broken");
	}

	public ServiceResponse answerBadRequest(Order order) {
		Status status = new Status();
		status.setCode("400");
		ServiceResponse response = new ServiceResponse();
		response.setStatus(status);
		return response;
	}

	public String answerEmpty(String customer) {
		return "";
	}
}
