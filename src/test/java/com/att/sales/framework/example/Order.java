/*
 * Request body for POST /orders whose annotations hold the rules the request validator reads:
 * APIFieldProperty gives required fields, allowed values and a pattern, APIFieldExpression makes
 * address required when delivery is EXPRESS, and APIFieldMultiExpression makes contractId required
 * when either a body field or a request header matches. The getters and setters are there for JSON
 * binding.
 */
package com.att.sales.framework.example;

import com.att.sales.framework.validation.APIFieldExpression;
import com.att.sales.framework.validation.APIFieldMultiExpression;
import com.att.sales.framework.validation.APIFieldProperty;

/**
 * The request body of POST /orders, with its validation rules.
 */
public class Order {

	@APIFieldProperty(required = true)
	private String customer;

	/**
	 * Allowed values are a comma-separated list: AVPN, MIS or ADI.
	 */
	@APIFieldProperty(required = true, allowableValues = "AVPN,MIS,ADI")
	private String product;

	/**
	 * The pattern describes one or two digits with no leading zero, that is 1 to 99: 2 fits, 0 and
	 * 100 do not.
	 */
	@APIFieldProperty(required = true, expression = "[1-9][0-9]?")
	private Integer quantity;

	@APIFieldProperty(allowableValues = "STANDARD,EXPRESS")
	private String delivery;

	/** Required for an express delivery. */
	@APIFieldExpression(validateNull = "{'filterType': 'com.att.sales.framework.example.Order.delivery','filterValue': 'EXPRESS','required': true}")
	private String address;

	/** Required for the product ADI or for a partner client (header X-ATT-ClientId). */
	@APIFieldMultiExpression(validateNull = "{'filterType1': 'com.att.sales.framework.example.Order.product','filterValue1': 'ADI',"
			+ "'filterType2': 'X-ATT-ClientId','filterValue2': 'PARTNER','condition': 'OR','required': true}")
	private String contractId;

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public String getDelivery() {
		return delivery;
	}

	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContractId() {
		return contractId;
	}

	public void setContractId(String contractId) {
		this.contractId = contractId;
	}
}
