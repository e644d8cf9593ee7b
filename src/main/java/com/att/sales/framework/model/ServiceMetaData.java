/*
 * Static holder for per-request key/value metadata kept in an inheritable thread-local: each
 * thread first gets a synchronized map, and a thread started during a request receives the
 * parent's same map object, because the default childValue passes the reference through.
 */
package com.att.sales.framework.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-request metadata. Threads started during a request inherit the request's map, so trace tasks
 * read the same metadata.
 */
public final class ServiceMetaData {

	private static final InheritableThreadLocal<Map<String, Object>> THREAD_LOCAL = new InheritableThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return Collections.synchronizedMap(new HashMap<String, Object>());
		}
	};

	private ServiceMetaData() {
	}

	public static InheritableThreadLocal<Map<String, Object>> getThreadLocal() {
		return THREAD_LOCAL;
	}

	/**
	 * After getThreadLocal().remove(), the next call creates a fresh empty map for this thread,
	 * which is how tests reset state between cases.
	 */
	public static Map<String, Object> getRequestMetaData() {
		return THREAD_LOCAL.get();
	}

	public static void add(Map<String, Object> values) {
		getRequestMetaData().putAll(values);
	}

	public static Long getRequestStartTime() {
		return (Long) getRequestMetaData().get("REQUEST_START_TIME");
	}

	/**
	 * Returns null when no start time was stored; otherwise the milliseconds since it, and the
	 * cast expects a Long under that key.
	 */
	public static Long getElapsedTime() {
		Long start = getRequestStartTime();
		return start == null ? null : System.currentTimeMillis() - start;
	}
}
