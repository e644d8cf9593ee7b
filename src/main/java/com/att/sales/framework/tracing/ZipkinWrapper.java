/*
 * Traces an inbound request, its result or a Kafka message to Zipkin via Sleuth. The three
 * sendToZipkin overloads take the current span (or open one named after the RESTURI
 * request-metadata entry), pick a parent span name, and store the span's id, trace id and name in
 * ServiceMetaData. sendZipkinForKafka takes all its ids and names from its arguments instead. Each
 * private create*Task method then works out the trace and span ids and wraps a
 * ZipkinInitRequestTask in MyRunnable. It runs that on a new single-thread executor, so the caller
 * does not wait for the export.
 */
package com.att.sales.framework.tracing;

import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.model.ServiceResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.sleuth.DefaultSpanNamer;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.SpanNamer;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.stereotype.Component;

/**
 * Sends request, response and Kafka payloads to Zipkin through Sleuth. When zipkin.enabled is "Y",
 * each call hands the work to a background task and returns without waiting for it.
 */
@Component
public class ZipkinWrapper {
	
	private static Logger log = LoggerFactory.getLogger(ZipkinWrapper.class);
	
	@Autowired
	private Tracer tracer;
	
	/**
	 * Compared with "Y" ignoring case. Any other value skips only the submit; spans are still
	 * created and ServiceMetaData is still updated.
	 */
	@Value("${zipkin.enabled:N}")
	private String zipkinTraceEnabled;
	
	
	/**
	 * Not read here; it is passed unchanged into every ZipkinInitRequestTask.
	 */
	@Value("${zipkin.response.display.enabled:N}")
	private String zipkinResponseEnabled;
	
	
	/**
	 * Traces a failure: the Throwable goes to the task in place of a response body, and
	 * requestFlag is passed through untouched.
	 */
	public void sendToZipkin(Object payload,Throwable e, boolean requestFlag) {
		String parentSpanName ="";
		Span currentSpan = tracer.getCurrentSpan();
		// A span named after RESTURI is created when none is current. An x-spanname header in the
		// request metadata wins as the parent name.
		if(currentSpan==null){
			log.error("Current span is null.. Creating new span..");
			currentSpan=tracer.createSpan((String) ServiceMetaData.getRequestMetaData().get("RESTURI"));
		}
		if(ServiceMetaData.getRequestMetaData().get("x-spanname")!=null){
			parentSpanName =(String) ServiceMetaData.getRequestMetaData().get("x-spanname");
		}else{
			parentSpanName=currentSpan.getName();
		}
		// These are the span's own ids. An x-traceid or x-spanid header changes only the ids given
		// to the task, not what is stored here.
		Map<String,Object> currentSpanMap = new HashMap<String,Object>();
		currentSpanMap.put("CURRENT_SPAN", currentSpan.getSpanId());
		currentSpanMap.put("CURRENT_TRACE", currentSpan.getTraceId());
		currentSpanMap.put("CURRENT_SPAN_NAME", currentSpan.getName());
		ServiceMetaData.add(currentSpanMap);
		createExceptionResponseTask(tracer,payload,zipkinTraceEnabled,parentSpanName,e,zipkinResponseEnabled,requestFlag,currentSpan);
	}

	/**
	 * Never consults the tracer: span, ids, topic, timestamps and host all come from the caller.
	 * StringUtils.isEmpty is true for null and "", so a parentSpanName of "" with spanName
	 * "orders" makes the parent name "orders".
	 */
	public void sendZipkinForKafka(Object payload,String traceIdFromHeader,String spanIdFromHeader,String kafkaConversationId,String spanName,String parentSpanName,Span currentSpan,String topic,Long sentTime,Long receivedTime,String host, Long traceId,
			Long spanId) {
					String prntSpanName ="";
					if(StringUtils.isEmpty(parentSpanName)){
						prntSpanName=spanName;
					}
					else{
						prntSpanName=parentSpanName;
					}
							
					// Nothing is written to ServiceMetaData on this path, unlike the sendToZipkin
					// overloads.
					createKafkaTask(tracer,payload,zipkinTraceEnabled,spanName,prntSpanName,zipkinResponseEnabled,currentSpan,traceIdFromHeader,spanIdFromHeader,kafkaConversationId,topic,sentTime,receivedTime,host,traceId,spanId);
					
				}
	 
	
	
	/**
	 * Traces a request or response given as a string. On a request, a new span named after RESTURI
	 * is created. On a response, the current span is reused, or created when none exists.
	 */
	public void sendToZipkin(Object payload,String response,boolean requestFlag) {
		String parentSpanName ="";
		Span currentSpan=null;
		Map<String,Object> currentSpanMap = new HashMap<String,Object>();
		
		// On a request, any current span is detached first so that createSpan starts from no
		// current span instead of nesting under one left on this thread.
		if(requestFlag){
		if( tracer.getCurrentSpan() !=null){
		tracer.detach(tracer.getCurrentSpan());	
		}
		// This branch converts RESTURI with toString rather than the String cast used on the other
		// paths.
		currentSpan = tracer.createSpan(ServiceMetaData.getRequestMetaData().get("RESTURI").toString());
		
		}	
		else{
		// On a response, the span opened for the request on this thread is reused, so request and
		// response share ids.
		currentSpan = tracer.getCurrentSpan();
		if(currentSpan==null){
			currentSpan=tracer.createSpan((String) ServiceMetaData.getRequestMetaData().get("RESTURI"));
		}
		}	
		// A non-null x-spanname entry replaces the span's own name as the parent name; an empty
		// string still counts as present.
		if(ServiceMetaData.getRequestMetaData().get("x-spanname")!=null){
			parentSpanName =(String) ServiceMetaData.getRequestMetaData().get("x-spanname");
		}else{
			parentSpanName =currentSpan.getName();
		}
		
		currentSpanMap.put("CURRENT_SPAN", currentSpan.getSpanId());
		currentSpanMap.put("CURRENT_TRACE", currentSpan.getTraceId());
		currentSpanMap.put("CURRENT_SPAN_NAME", currentSpan.getName());
		
		ServiceMetaData.add(currentSpanMap);
		 
		
		createJsonResponseTask(tracer,payload,zipkinTraceEnabled,parentSpanName,response,zipkinResponseEnabled,requestFlag,currentSpan);
		
	}
	

	/**
	 * Unlike the string overload, this one never detaches or starts a fresh span for requests; it
	 * always reuses the current span when there is one.
	 */
	public void sendToZipkin(Object payload,ServiceResponse response,boolean requestFlag) {
		String parentSpanName ="";
		Span currentSpan = tracer.getCurrentSpan();
		if(currentSpan==null){
			log.error("Current Span is null");
			currentSpan=tracer.createSpan((String) ServiceMetaData.getRequestMetaData().get("RESTURI"));
		}
		if(ServiceMetaData.getRequestMetaData().get("x-spanname")!=null){
			parentSpanName =(String) ServiceMetaData.getRequestMetaData().get("x-spanname");
		}else{
			parentSpanName=currentSpan.getName();
		}
		Map<String,Object> currentSpanMap = new HashMap<String,Object>();
		
		currentSpanMap.put("CURRENT_SPAN", currentSpan.getSpanId());
		currentSpanMap.put("CURRENT_TRACE", currentSpan.getTraceId());
		currentSpanMap.put("CURRENT_SPAN_NAME", currentSpan.getName());
		ServiceMetaData.add(currentSpanMap);
		createTask(tracer,payload,zipkinTraceEnabled,parentSpanName,response,zipkinResponseEnabled,requestFlag,currentSpan);
	}
	
	
	/**
	 * Builds the task for the exception overload. Ids start as the current span's and are replaced
	 * by header values, which Span.hexToId parses as hex; for example an x-traceid of "1f" gives
	 * traceId 31.
	 */
	private void createExceptionResponseTask(Tracer tracer, Object payload, String zipkinTraceEnabled, String parentSpanName,Throwable exception,String zipkinResponseEnabled,boolean requestFlag,Span currentSpan) {
		try{
		// A new one-thread pool is made on every call and shut down before returning, so no
		// executor outlives the call.
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		
		String traceIdFromHeader ="";
		String spanIdFromHeader ="";
		long traceId=currentSpan.getTraceId();
		long spanId= currentSpan.getSpanId();
		
			// A header that is present but empty leaves the span's own id in place, because of the
			// isEmpty check that follows.
			if(ServiceMetaData.getRequestMetaData().get("x-traceid")!=null){
			traceIdFromHeader = (String) ServiceMetaData.getRequestMetaData().get("x-traceid");
			}
			
			if(!StringUtils.isEmpty(traceIdFromHeader)){
			traceId=Span.hexToId((String)ServiceMetaData.getRequestMetaData().get("x-traceid"));
			}
			
			if(ServiceMetaData.getRequestMetaData().get("x-spanid")!=null){
			spanIdFromHeader=(String) ServiceMetaData.getRequestMetaData().get("x-spanid");
			}
			
			if(!StringUtils.isEmpty(spanIdFromHeader)){
			spanId=Span.hexToId((String)ServiceMetaData.getRequestMetaData().get("x-spanid"));
			}
			
			log.info("Trace Id in ZipkinWrapper is"+Span.idToHex(traceId));
			log.info("Span Id in ZipkinWrapper is"+Span.idToHex(spanId));
			// The span name is always the RESTURI entry, separate from the parent name worked out
			// by the caller.
			String spanName=(String) ServiceMetaData.getRequestMetaData().get("RESTURI");
		SpanNamer spanNamer = new DefaultSpanNamer();
		
		Runnable runnable=new MyRunnable( tracer ,spanNamer,new ZipkinInitRequestTask(tracer,payload,traceId,spanId,spanName,currentSpan,parentSpanName,exception,zipkinResponseEnabled,requestFlag));
		// shutdown after submit still lets the submitted task finish; it only stops new
		// submissions and lets the thread end afterwards.
		if("Y".equalsIgnoreCase(zipkinTraceEnabled)){
		threadPool.submit(runnable);
		}
		threadPool.shutdown();
		
		 
		// Logged on every run that reaches here, including when tracing is disabled and nothing
		// was submitted, since submit does not wait for the task.
		log.error("Traces sent to zipkin successfully");
		}
		catch(Exception e){
			// Any exception from id parsing or task setup is logged and swallowed, so tracing
			// never fails the caller.
			log.error("Traces not sent to zipkin ");
		}
	}
	
	/**
	 * Header strings, when not empty, override the Long ids passed in. This task is always built
	 * with requestFlag true and also carries the conversation id, topic, sent and received times
	 * and host.
	 */
	private void createKafkaTask(Tracer tracer, Object payload, String zipkinTraceEnabled, String spanName,String parentSpanName,String zipkinResponseEnabled,Span currentSpan,String traceIdFromHeader,String spanIdFromHeader,String kafkaConversationId,String topic,Long sentTime, Long receivedTime,String host, Long traceId,
			Long spanId) {
		try{
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		
		
		// Uses the header arguments directly instead of request metadata, so it does not depend on
		// the thread's ServiceMetaData.
		if(!StringUtils.isEmpty(traceIdFromHeader)){
			traceId=Span.hexToId(traceIdFromHeader);
		}
		
		if(!StringUtils.isEmpty(spanIdFromHeader)){
			spanId=Span.hexToId(spanIdFromHeader);
		}
			
		SpanNamer spanNamer = new DefaultSpanNamer();
		
		// This ZipkinInitRequestTask constructor takes currentSpan before spanName, the reverse of
		// the order used by the other three task builders.
		Runnable runnable=new MyRunnable( tracer ,spanNamer,new ZipkinInitRequestTask(tracer,payload,traceId,spanId,currentSpan,spanName,parentSpanName,zipkinResponseEnabled,true,kafkaConversationId,topic,sentTime,receivedTime,host));
		if("Y".equalsIgnoreCase(zipkinTraceEnabled)){
		threadPool.submit(runnable);
		}
		threadPool.shutdown();
		
		 
		log.error("Traces sent to zipkin successfully");
		}
		catch(Exception e){
			log.error("Traces not sent to zipkin ");
		}
		
	}
	
	/**
	 * Same id resolution and submission as the exception builder, with the response given as a
	 * string.
	 */
	private void createJsonResponseTask(Tracer tracer,Object payload, String zipkinTraceEnabled, String parentSpanName,String response,String zipkinResponseEnabled,boolean requestFlag,Span currentSpan) {
		
		try{
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		
		
		String traceIdFromHeader ="";
		String spanIdFromHeader ="";
		long traceId=currentSpan.getTraceId();
		long spanId= currentSpan.getSpanId();
		
			if(ServiceMetaData.getRequestMetaData().get("x-traceid")!=null){
			traceIdFromHeader = (String) ServiceMetaData.getRequestMetaData().get("x-traceid");
			}
			
			if(!StringUtils.isEmpty(traceIdFromHeader)){
			traceId=Span.hexToId((String)ServiceMetaData.getRequestMetaData().get("x-traceid"));
			}
			
			if(ServiceMetaData.getRequestMetaData().get("x-spanid")!=null){
			spanIdFromHeader=(String) ServiceMetaData.getRequestMetaData().get("x-spanid");
			}
			
			if(!StringUtils.isEmpty(spanIdFromHeader)){
			spanId=Span.hexToId((String)ServiceMetaData.getRequestMetaData().get("x-spanid"));
			}
			
			log.info("Trace Id in ZipkinWrapper is"+Span.idToHex(traceId));
			log.info("Span Id in ZipkinWrapper is"+Span.idToHex(spanId));
			String spanName=(String) ServiceMetaData.getRequestMetaData().get("RESTURI");
			
		SpanNamer spanNamer = new DefaultSpanNamer();
		
		// The string response goes to the task as is; whether it is shown depends on
		// zipkinResponseEnabled inside the task.
		Runnable runnable=new MyRunnable( tracer ,spanNamer,new ZipkinInitRequestTask(tracer,payload,traceId,spanId,spanName,currentSpan,parentSpanName,response,zipkinResponseEnabled,requestFlag));
		if("Y".equalsIgnoreCase(zipkinTraceEnabled)){
		threadPool.submit(runnable);
		}
		threadPool.shutdown();
		
		log.error("Traces sent to zipkin successfully");
		}
		catch(Exception e){
			log.error("Traces not sent to zipkin ");
		}
	}
	
	/**
	 * Same id resolution and submission as the other builders, carrying a ServiceResponse object
	 * as the result.
	 */
	private void createTask(Tracer tracer,Object payload, String zipkinTraceEnabled, String parentSpanName,ServiceResponse response,String zipkinResponseEnabled,boolean requestFlag, Span currentSpan) {
		
		try{
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		
		String traceIdFromHeader ="";
		String spanIdFromHeader ="";
		long traceId=currentSpan.getTraceId();
		long spanId= currentSpan.getSpanId();
		
			if(ServiceMetaData.getRequestMetaData().get("x-traceid")!=null){
			traceIdFromHeader = (String) ServiceMetaData.getRequestMetaData().get("x-traceid");
			}
			
			if(!StringUtils.isEmpty(traceIdFromHeader)){
			traceId=Span.hexToId((String)ServiceMetaData.getRequestMetaData().get("x-traceid"));
			}
			
			if(ServiceMetaData.getRequestMetaData().get("x-spanid")!=null){
			spanIdFromHeader=(String) ServiceMetaData.getRequestMetaData().get("x-spanid");
			}
			
			// An x-spanid header overrides only the span id; the trace id can still come from the
			// current span, so the two may mix sources.
			if(!StringUtils.isEmpty(spanIdFromHeader)){
			spanId=Span.hexToId((String)ServiceMetaData.getRequestMetaData().get("x-spanid"));
			}
			
			log.info("Trace Id in ZipkinWrapper is"+Span.idToHex(traceId));
			log.info("Span Id in ZipkinWrapper is"+Span.idToHex(spanId));
			String spanName=(String) ServiceMetaData.getRequestMetaData().get("RESTURI");
			
		SpanNamer spanNamer = new DefaultSpanNamer();
		
		Runnable runnable=new MyRunnable( tracer ,spanNamer,new ZipkinInitRequestTask(tracer,payload,traceId,spanId,spanName,currentSpan,parentSpanName,response,zipkinResponseEnabled,requestFlag));
		if("Y".equalsIgnoreCase(zipkinTraceEnabled)){
		threadPool.submit(runnable);
		}
		// The pool is shut down whether or not anything was submitted; when nothing was, no task
		// runs and the pool simply ends.
		threadPool.shutdown();
		log.error("Traces sent to zipkin successfully");
		}
		catch(Exception e){
			log.error("Traces not sent to zipkin ");
		}
	}
	
	
	
	

}
