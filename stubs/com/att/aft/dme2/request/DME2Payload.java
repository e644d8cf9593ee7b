/*
 * Stand-in for the DME2 client library, which no registry serves: the body of a DME2 request.
 */
package com.att.aft.dme2.request;

public interface DME2Payload {

	String getText();
}
