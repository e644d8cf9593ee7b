/*
 * Serializable value object for one message: a code with a short and a detailed text, filled
 * either through the three-argument constructor or through the no-argument constructor and
 * setters, which binding libraries such as JAXB and Jackson need to create an instance before
 * setting its fields.
 */
package com.att.sales.framework.model;

import java.io.Serializable;

/**
 * One message code with its texts, as listed in message_resources.xml.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;

	private String description;

	private String detailedDescription;

	public Message() {
	}

	public Message(String code, String description, String detailedDescription) {
		this.code = code;
		this.description = description;
		this.detailedDescription = detailedDescription;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetailedDescription() {
		return detailedDescription;
	}

	public void setDetailedDescription(String detailedDescription) {
		this.detailedDescription = detailedDescription;
	}
}
