/*
 * Plain holder for eight request header values, each with a getter and setter that do no checks
 * and set no defaults, so every field stays null until the filter or a caller sets it.
 */
package com.att.sales.framework.filters;

/**
 * The request header values that MSPreFilter reads.
 */
public class RequestHeaders {

	private String conversationId;
	private String clientId;
	private String returnUrl;
	private String messageId;
	private String correlationId;
	/**
	 * Trace and span ids are kept as the raw header text; nothing in this class parses, trims or
	 * validates them, so any conversion to numbers happens wherever they are read.
	 */
	private String traceId;
	private String spanId;
	private String host;

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getSpanId() {
		return spanId;
	}

	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
