/*
 * Serializable response status pairing a code string with a list of messages; both start null and
 * are set only through the setters, so callers must allow for either being absent.
 */
package com.att.sales.framework.model;

import java.io.Serializable;
import java.util.List;

/**
 * Status of a response: its code and messages.
 */
public class Status implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;

	private List<Message> messages;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}
}
