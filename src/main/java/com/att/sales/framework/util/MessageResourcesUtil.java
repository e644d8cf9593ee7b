/*
 * Loads the message XML into a static code-to-message map: initializeMessages unmarshals the
 * stream through the nested root type, indexes its messages by code and swaps the new map in, and
 * getMessageMapping gives that map to callers that look messages up by code. Until a load succeeds
 * the map is empty, so every lookup returns null.
 */
package com.att.sales.framework.util;

import com.att.sales.framework.model.Message;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the message codes loaded from message_resources.xml.
 */
public final class MessageResourcesUtil {

	private static final Logger LOG = LoggerFactory.getLogger(MessageResourcesUtil.class);

	private static Map<String, Message> messageMapping = new HashMap<String, Message>();

	private MessageResourcesUtil() {
	}

	/**
	 * The root element of message_resources.xml.
	 */
	@XmlRootElement(name = "messages")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class MessageResources {
		@XmlElement(name = "message")
		private List<Message> messages = new ArrayList<Message>();
	}

	public static void initializeMessages(InputStream inputStream) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(MessageResources.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			MessageResources resources = (MessageResources) jaxbUnmarshaller.unmarshal(inputStream);
			// The mapping is built in a fresh map and assigned only at the end, so a parse failure
			// leaves the previous mapping in place; with duplicate codes the last message listed
			// wins.
			Map<String, Message> mapping = new HashMap<String, Message>();
			for (Message message : resources.messages) {
				mapping.put(message.getCode(), message);
			}
			messageMapping = mapping;
		} catch (JAXBException jaxbExp) {
			// The parse error is logged and not rethrown, so the method returns normally either
			// way.
			LOG.error("Exception while converting XML to java", jaxbExp);
		}
	}

	public static Map<String, Message> getMessageMapping() {
		return messageMapping;
	}
}
