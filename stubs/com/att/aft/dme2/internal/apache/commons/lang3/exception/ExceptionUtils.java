/*
 * Stand-in for the DME2 client library, which no registry serves: its copy of commons-lang3's
 * ExceptionUtils, handing on to commons-lang3.
 */
package com.att.aft.dme2.internal.apache.commons.lang3.exception;

public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	public static String getStackTrace(Throwable throwable) {
		return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(throwable);
	}
}
