/*
 * Spring aspect that, after a method marked with KafkaTracer returns, opens a fresh Sleuth span
 * and gathers the Kafka record value and selected message headers from that method's arguments.
 * tracekafka runs the target first and only then calls trace, which detaches the current span,
 * creates the new one, scans the arguments and passes the results, with the local host, to
 * ZipkinWrapper.sendZipkinForKafka. The injected Tracer and ZipkinWrapper are shared by every
 * call.
 */
package com.att.sales.framework.tracing;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.kafka.support.converter.KafkaMessageHeaders;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ZipkinAspect {
    private static Logger log = LoggerFactory.getLogger(ZipkinAspect.class);
    
    @Autowired
    private ZipkinWrapper zipkinWrapper;

    @Autowired
    private Tracer tracer;

    @Around("@annotation(KafkaTracer)")
    public Object tracekafka(final ProceedingJoinPoint joinPoint) throws Throwable {
        // The target runs before tracing, so an exception from it propagates with no span created,
        // while a failure inside trace reaches the caller after the target has already done its
        // work.
        Object result = joinPoint.proceed();
        trace(joinPoint.getArgs());
        return result;
    }

    private void trace(Object[] objects) {
        // Detaching first makes createSpan start a new trace instead of a child of the span this
        // thread was carrying.
        if (tracer.getCurrentSpan() != null) {
            tracer.detach(tracer.getCurrentSpan());
        }
        Span newSpan = tracer.createSpan("==>Incoming Kafka Event");
        long traceId = newSpan.getTraceId();
        long spanId = tracer.getCurrentSpan().getSpanId();
        String spanName = tracer.getCurrentSpan().getName();
        String traceIdStr = "";
        String spanIdStr = "";
        if (tracer.getCurrentSpan() != null) {
            traceIdStr = Span.idToHex(traceId);
            spanIdStr = Span.idToHex(spanId);
        }
        Object payload = null;
        String kafkaConversationId = "";
        String traceIdFromHeader = "";
        String spanIdFromHeader = "";
        String parentSpanName = "";
        String topic = "";
        Long receivedTime = 0L;
        // Each argument is checked by type; if several ConsumerRecord or KafkaMessageHeaders
        // arguments arrive, later values overwrite earlier ones, and unmatched header keys are
        // ignored.
        for (Object obj : objects) {
            if (obj instanceof ConsumerRecord) {
                ConsumerRecord consumerRecord = (ConsumerRecord) obj;
                payload = consumerRecord.value();
            } else if (obj instanceof KafkaMessageHeaders) {
                KafkaMessageHeaders headers = (KafkaMessageHeaders) obj;
                for (Map.Entry<String, Object> e : headers.entrySet()) {
                    if ("X-ATTConversationId".equals(e.getKey())) {
                        kafkaConversationId = (String) e.getValue();
                    } else if ("x-traceid".equals(e.getKey())) {
                        // The trace and span id headers must hold Long values; any other type
                        // makes the cast throw, and the exception escapes the advice.
                        traceIdFromHeader = Span.idToHex((Long) e.getValue());
                    } else if ("x-spanid".equals(e.getKey())) {
                        spanIdFromHeader = Span.idToHex((Long) e.getValue());
                    } else if ("x-spanname".equals(e.getKey())) {
                        parentSpanName = (String)e.getValue();
                    } else if ("kafka_receivedTopic".equals(e.getKey())) {
                        topic = (String)e.getValue();
                    } else if ("kafka_receivedTimestamp".equals(e.getKey())) {
                        receivedTime = (Long)e.getValue();
                    }
                }
            }
        }

        spanName = "<==Incoming Kafka Event";
        InetAddress ip = null;
        String hostname = "";
        try {
            // On UnknownHostException the host name stays empty and the event is still sent.
            ip = InetAddress.getLocalHost();
            hostname = ip.toString();
        } catch (UnknownHostException e) {
            log.error("Exception is"+e.getCause());
        }
        zipkinWrapper.sendZipkinForKafka(payload, traceIdFromHeader, spanIdFromHeader, kafkaConversationId, spanName, parentSpanName,
                newSpan, topic, null, receivedTime, hostname, traceId, spanId);
    }
}
