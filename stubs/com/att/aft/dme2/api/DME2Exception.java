/*
 * Stand-in for the DME2 client library, which no registry serves: the failure of a DME2 call.
 */
package com.att.aft.dme2.api;

public class DME2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public DME2Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
