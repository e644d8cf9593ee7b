/*
 * Publishes a payload to a Kafka topic on a background thread, tagging the message with the
 * request's conversation id and the trace and span ids received with the request, then reports the
 * send to Zipkin through ZipkinWrapper. All request context is read from
 * ServiceMetaData.getRequestMetaData() on the calling thread before the background task starts.
 */
package com.att.sales.framework.kafka;

import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.tracing.ZipkinWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;

/**
 * 
 * This class is used for Kafka Event Propagation.
 *
 *
 */
@Component
public class KafkaTemplateWrapper {
	private static Logger log = LoggerFactory.getLogger(KafkaTemplateWrapper.class);

	@Autowired
	private KafkaTemplate<Integer, String> template;

	@Autowired
	private Tracer tracer;
	
	@Autowired
	private ZipkinWrapper zipkinWrapper;

	/**
	 * 
	 * @param topicName
	 * @param object
	 */
	public <T> void send(String topicName, T object) {
		Span currentSpan = null;
		Long traceId = 0L;
		Long spanId = 0L;
		String spanName = "";
		String parentSpanName = "";
		/**
		 * Request trace headers, if any, are sent in the Kafka headers
		 */
		Long oldTraceId = 0L;
		Long oldSpanId = 0L;
		String oldSpanName = "";
		String traceIdFromHeader = "";
		String spanIdFromHeader = "";
		
		/**
		 * Check Async case for the correlation of spanId and traceId or create new one.
		 */
		if(ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN") !=null &&
				ServiceMetaData.getRequestMetaData().get("CURRENT_TRACE")!=null &&
				ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN_NAME") !=null){

			// Ids stored as CURRENT_SPAN, CURRENT_TRACE and CURRENT_SPAN_NAME win when all three
			// are present, and currentSpan then stays null; the casts expect Long and String
			// values.
			spanId = (Long) ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN");
			traceId = (Long) ServiceMetaData.getRequestMetaData().get("CURRENT_TRACE");
			spanName = (String) ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN_NAME");
		}else {
			// Otherwise the tracer's active span is used, or a new span named after the request's
			// RESTURI is started when none is active.
			if(tracer.getCurrentSpan() == null ) {
				currentSpan = tracer.createSpan((String) ServiceMetaData.getRequestMetaData().get("RESTURI"));
				traceId = currentSpan.getTraceId();
				spanId = currentSpan.getSpanId();
				spanName = currentSpan.getName();
			}else {
				currentSpan = tracer.getCurrentSpan();
				traceId = currentSpan.getTraceId();
				spanId = currentSpan.getSpanId();
				spanName = currentSpan.getName();
			}
		}
	
		// The Kafka headers carry the ids received with the request, converted from hex to long; a
		// missing header leaves 0.
		if(ServiceMetaData.getRequestMetaData().get("x-traceid")!=null) {
			traceIdFromHeader = (String) ServiceMetaData.getRequestMetaData().get("x-traceid");
			oldTraceId = Span.hexToId(traceIdFromHeader);
		}
		
		if(ServiceMetaData.getRequestMetaData().get("x-spanid")!=null) {
			spanIdFromHeader = (String) ServiceMetaData.getRequestMetaData().get("x-spanid");
			oldSpanId = Span.hexToId(spanIdFromHeader);
		}
		
		if(ServiceMetaData.getRequestMetaData().get("x-spanname")!=null) {
			parentSpanName = (String) ServiceMetaData.getRequestMetaData().get("x-spanname");
		}
		
		/***
		 * Creating Kafka event
		 */
		Message<T> msg = MessageBuilder.withPayload(object)
				.setHeader("X-ATTConversationId",
						ServiceMetaData.getRequestMetaData().get("X-ATTConversationId"))
				.setHeader("kafka_topic", topicName)
				.setHeader("x-traceid", oldTraceId)
				.setHeader("x-spanname", parentSpanName)
				.setHeader("x-spanid", oldSpanId).build();

		log.info("Sending Kafka Event");

		// A new single-thread executor is made per call; shutdown right after submit still lets
		// the queued send run and then ends the thread, so send returns without waiting for Kafka
		// and failures are only logged.
		ExecutorService executeService = Executors.newSingleThreadExecutor();
		Runnable runnable = () -> {
			try {
				long startTime = System.currentTimeMillis();
				log.info("Start Time for Kafka is" + startTime);
				template.send(msg);
			} catch (Exception e) {
				log.error("Kafka sent failed.", e);
			}
		};

		executeService.submit(runnable);
		executeService.shutdown();
		// The Zipkin record is always named ==>Outgoing Kafka Event and gets the header ids as hex
		// strings, the trace and span ids chosen above, and a timestamp taken after the send was
		// submitted.
		spanName = "==>Outgoing Kafka Event";
		zipkinWrapper.sendZipkinForKafka(object, traceIdFromHeader, spanIdFromHeader,
				(String) ServiceMetaData.getRequestMetaData().get("X-ATTConversationId"),
				spanName, parentSpanName, currentSpan, topicName,System.currentTimeMillis(), null,(String) ServiceMetaData.getRequestMetaData().get("SPAN_HOST_NAME"),traceId, spanId);
	}

}
