package com.att.sales.framework.tracing;

import org.springframework.cloud.sleuth.SpanNamer;
import org.springframework.cloud.sleuth.TraceRunnable;
import org.springframework.cloud.sleuth.Tracer;

/**
 * Runs a task on another thread inside a trace span.
 */
public class MyRunnable extends TraceRunnable {

	public MyRunnable(Tracer tracer, SpanNamer spanNamer, Runnable delegate) {
		super(tracer, spanNamer, delegate);
	}
}
