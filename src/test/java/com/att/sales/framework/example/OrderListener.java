/*
 * Kafka consumer for the "orders" topic: each record's value and conversation id header are logged
 * and its headers kept in a list that tests read to check what arrived with the event, while the
 * KafkaTracer annotation lets the tracing aspect wrap each call.
 */
package com.att.sales.framework.example;

import com.att.sales.framework.tracing.KafkaTracer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.handler.annotation.Headers;
import org.springframework.stereotype.Component;

/**
 * Receives the orders that OrderService publishes; ZipkinAspect traces each call.
 */
@Component
public class OrderListener {

	private static final Logger LOG = LoggerFactory.getLogger(OrderListener.class);

	/**
	 * Copy-on-write because the listener thread adds while test threads stream over the list.
	 */
	private final List<MessageHeaders> received = new CopyOnWriteArrayList<MessageHeaders>();

	@KafkaTracer
	@KafkaListener(topics = "orders")
	public void receive(ConsumerRecord<Integer, String> record, @Headers MessageHeaders headers) {
		LOG.info("Received order {} with conversation id {}", record.value(), headers.get("X-ATTConversationId"));
		received.add(headers);
	}

	public List<MessageHeaders> getReceived() {
		return received;
	}
}
