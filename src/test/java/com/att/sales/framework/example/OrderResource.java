/*
 * JAX-RS resource for /orders that hands each request to the inherited dispatch: POST passes the
 * bound Order to execute and answers its ServiceResponse with 200, GET passes the customer query
 * to jsonExecute and answers its JSON text; a SalesBusinessException from either becomes the
 * Response that handleException builds.
 */
package com.att.sales.framework.example;

import com.att.sales.framework.controller.BaseController;
import com.att.sales.framework.exception.SalesBusinessException;
import com.att.sales.framework.model.ServiceResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * The orders resource: each request is dispatched to the service that the service definitions
 * name for it.
 */
@Component
@Path("/orders")
@Produces(MediaType.APPLICATION_JSON)
public class OrderResource extends BaseController {

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createOrder(Order order) {
		try {
			return Response.ok(execute(order)).build();
		} catch (SalesBusinessException e) {
			return handleException(new ServiceResponse(), e);
		}
	}

	@GET
	public Response listOrders(@QueryParam("customer") @DefaultValue("") String customer) {
		try {
			return Response.ok(jsonExecute(customer)).build();
		} catch (SalesBusinessException e) {
			return handleException("", e);
		}
	}
}
