/*
 * Stand-in for the DME2 client library, which no registry serves: a text request body.
 */
package com.att.aft.dme2.request;

public class DME2TextPayload implements DME2Payload {

	private final String text;

	public DME2TextPayload(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}
}
