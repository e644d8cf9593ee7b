package com.att.sales.framework.tracing;

/**
 * Marker for methods whose calls ZipkinAspect wraps with a Kafka tracing span.
 */
public @interface KafkaTracer {

}
