/*
 * Runtime-retained method marker; ZipkinAspect wraps each annotated method to report its Kafka
 * record to Zipkin.
 */
package com.att.sales.framework.tracing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KafkaTracer {

}
