/*
 * Backs the /orders requests: createOrder checks an Order with the request validator, stores it in
 * memory, publishes it as JSON to Kafka and answers an OK status with the success message, while
 * listOrders filters the stored orders by customer and returns them as JSON text.
 */
package com.att.sales.framework.example;

import com.att.sales.framework.exception.SalesBusinessException;
import com.att.sales.framework.kafka.KafkaTemplateWrapper;
import com.att.sales.framework.model.ServiceResponse;
import com.att.sales.framework.model.Status;
import com.att.sales.framework.model.constants.FrameworkConstants;
import com.att.sales.framework.model.constants.HttpErrorCodes;
import com.att.sales.framework.service.IBaseService;
import com.att.sales.framework.util.MessageResourcesUtil;
import com.att.sales.framework.validation.RequestValidator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The service that the service definitions name for /orders. Valid orders are kept in memory.
 */
@Service("orderService")
public class OrderService implements IBaseService {

	private final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private RequestValidator requestValidator;

	@Autowired
	private KafkaTemplateWrapper kafkaTemplateWrapper;

	/**
	 * Copy-on-write because request threads add orders while others stream over the list to answer
	 * a listing.
	 */
	private final List<Order> orders = new CopyOnWriteArrayList<Order>();

	/**
	 * Validates the order, keeps it and publishes it on the topic "orders".
	 */
	public ServiceResponse createOrder(Order order) throws SalesBusinessException, ReflectiveOperationException, JsonProcessingException {
		Status validation = requestValidator.validatePojo(order);
		// Any code other than the OK code, null included, counts as failure; the validator's
		// messages are thrown with the general error code so the resource answers them through
		// handleException.
		if (!HttpErrorCodes.STATUS_OK.toString().equals(validation.getCode())) {
			throw new SalesBusinessException(HttpErrorCodes.ERROR, validation.getMessages(), true);
		}
		// The order is stored before it is serialized and published, so it stays listed even if
		// either of those steps throws.
		orders.add(order);
		kafkaTemplateWrapper.send("orders", mapper.writeValueAsString(order));
		Status status = new Status();
		status.setCode(HttpErrorCodes.STATUS_OK.toString());
		status.setMessages(Collections.singletonList(
				MessageResourcesUtil.getMessageMapping().get(FrameworkConstants.REQUEST_COMPLETED_SUCCESSFULLY)));
		ServiceResponse response = new ServiceResponse();
		response.setStatus(status);
		return response;
	}

	/**
	 * The orders of one customer, or all of them for an empty name, as JSON text.
	 */
	public String listOrders(String customer) throws JsonProcessingException {
		// An empty customer matches every order; otherwise only exact, case-sensitive matches are
		// kept, so "acme" does not find "ACME".
		return mapper.writeValueAsString(orders.stream()
				.filter(order -> customer.isEmpty() || customer.equals(order.getCustomer()))
				.collect(Collectors.toList()));
	}
}
