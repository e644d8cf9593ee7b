package com.att.sales.framework.exception;

import com.att.sales.framework.model.Message;
import com.att.sales.framework.model.constants.HttpErrorCodes;
import com.att.sales.framework.util.MessageResourcesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Checked business failure carrying an http code and the messages to answer with.
 */
public class SalesBusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	private String msgCode;

	private Integer httpErrorCode;

	private List<Message> messageCodes;

	/**
	 * The message list holds the Message that message_resources.xml maps the code to.
	 */
	public SalesBusinessException(String msgCode) {
		super(msgCode);
		this.msgCode = msgCode;
		this.httpErrorCode = HttpErrorCodes.ERROR;
		this.messageCodes = new ArrayList<Message>();
		this.messageCodes.add(MessageResourcesUtil.getMessageMapping().get(msgCode));
	}

	public SalesBusinessException(Integer httpErrorCode, List<Message> messages, boolean flag) {
		this.httpErrorCode = httpErrorCode;
		this.messageCodes = messages;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public Integer getHttpErrorCode() {
		return httpErrorCode;
	}

	public List<Message> getMessageCodes() {
		return messageCodes;
	}
}
