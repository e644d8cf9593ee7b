/*
 * Records one completed outbound HTTP call, described by a DME2Wrapper, as a Zipkin span when run
 * as a Runnable. run rebuilds the parent span from the stored trace id, span id and parent name,
 * and opens a child span named as an incoming response. It tags the child with the wrapper's
 * status, URL, method, subcontext, POST headers, timings and conversation id, plus the request
 * payload and the response. It then closes the span in finally and logs any failure.
 */
package com.att.sales.framework.tracing;

import com.att.sales.framework.dme2.DME2Wrapper;
import com.att.sales.framework.model.ServiceResponse;

import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;

public class ZipkinTask implements Runnable
{
	Logger log = LoggerFactory.getLogger(ZipkinTask.class);

	private Tracer tracer;

	/**
	 * Source of nearly every tag that run adds. Only the first constructor or setDme provides it.
	 */
	private DME2Wrapper dme;

	private Span newSpan;

	private Span oldSpan;

	/**
	 * run reads neither this flag nor serviceResponse. They are only reachable through their
	 * accessors.
	 */
	private boolean nondmeflag = false;

	private ServiceResponse serviceResponse;

	private Span currentSpan;

	public ServiceResponse getServiceResponse() {
		return serviceResponse;
	}

	public void setServiceResponse(ServiceResponse serviceResponse) {
		this.serviceResponse = serviceResponse;
	}

	public boolean isNondmeflag() {
		return nondmeflag;
	}

	public void setNondmeflag(boolean nondmeflag) {
		this.nondmeflag = nondmeflag;
	}

	public Span getOldSpan() {
		return oldSpan;
	}

	public void setOldSpan(Span oldSpan) {
		this.oldSpan = oldSpan;
	}

	
	public Span getCurrentSpan() {
		return currentSpan;
	}

	public void setCurrentSpan(Span currentSpan) {
		this.currentSpan = currentSpan;
	}

	public void setNewSpan(Span newSpan) {
		this.newSpan = newSpan;
	}

	/**
	 * Response body text, which run parses as JSON to find its status code.
	 */
	private StringBuilder response;

	private StringBuilder payload;

	private String zipkinResponseEnabled;

	private long traceId;

	private long spanId;

	private String spanName;

	private String parentSpanName;

	/**
	 * Sets every field that run reads.
	 */
	public ZipkinTask(DME2Wrapper dme, Tracer tracer,
			StringBuilder payload, StringBuilder response,
			String zipkinResponseEnabled,long traceId, long spanId,
			String spanName, Span currentSpan, String parentSpanName) {
		this.dme = dme;
		this.tracer = tracer;
		this.response = response;
		this.payload = payload;
		this.zipkinResponseEnabled = zipkinResponseEnabled;
		this.traceId = traceId;
		this.spanId = spanId;
		this.spanName = spanName;
		this.currentSpan = currentSpan;
		this.parentSpanName = parentSpanName;
	}
	/**
	 * Sets only the response object, the flag and the tracer, and leaves dme, the ids and the span
	 * names unset.
	 */
	public ZipkinTask(ServiceResponse serviceResponse, boolean nondmeflag,Tracer tracer) {
		this.serviceResponse = serviceResponse;
		this.nondmeflag = nondmeflag;
		this.tracer = tracer;
	}
	public String getParentSpanName() {
		return parentSpanName;
	}

	public void setParentSpanName(String parentSpanName) {
		this.parentSpanName = parentSpanName;
	}

	public long getTraceId() {
		return traceId;
	}

	public void setTraceId(long traceId) {
		this.traceId = traceId;
	}

	public long getSpanId() {
		return spanId;
	}

	public void setSpanId(long spanId) {
		this.spanId = spanId;
	}

	public String getSpanName() {
		return spanName;
	}

	public void setSpanName(String spanName) {
		this.spanName = spanName;
	}

	public StringBuilder getPayload() {
		return payload;
	}

	public void setPayload(StringBuilder payload) {
		this.payload = payload;
	}

	public StringBuilder getResponse() {
		return response;
	}

	public void setResponse(StringBuilder response) {
		this.response = response;
	}

	public Span getNewSpan() {
		return newSpan;
	}

	public Tracer getTracer() {
		return tracer;
	}

	public void setTracer(Tracer tracer) {
		this.tracer = tracer;
	}

	public DME2Wrapper getDme() {
		return dme;
	}

	public void setDme(DME2Wrapper dme) {
		this.dme = dme;
	}

	@Override
	public void run() {
		log.info("Execute method asynchronously");
		Span newSpan = null;
		try {

			Span oldSpan = Span.builder().traceId(this.traceId).spanId(this.spanId).
					exportable(true).name(this.parentSpanName).build(); 
			// Overwrites the spanName field. For example, /orders becomes "<= Incoming response
			// from /orders".
			spanName="<= Incoming response from ".concat(spanName);
			newSpan = tracer.createSpan(spanName, oldSpan);

			log.info("Sending to Zipkin Started...");
			log.info("Creating span of TraceId as "+newSpan.getTraceId()+" Span Id as "+newSpan.getSpanId());

			// The wrapper supplies both the key and the value of the status tag.
			tracer.addTag(getDme().getStatusTag(), getDme().getStatus());
			tracer.addTag("URL", getDme().getUri());
			tracer.addTag("Method", getDme().getMethod());
			tracer.addTag("SubContext", getDme().getSubContext());
			// Headers are added only for a POST with a non-null header map. For example, a=1 and
			// b=2 join as "a=1,b=2", in the map's iteration order.
			if (null!=getDme().getMethod() && 
					"POST".equals(getDme().getMethod()) &&
					getDme().getRequestHeaders() != null) {
				String headers = getDme().getRequestHeaders().entrySet()
						.stream()
						.map(e -> e.getKey() + "=" + e.getValue())
						.collect(Collectors.joining(","));
				tracer.addTag("Request Headers", headers);
			}
			// Each timing tag calls toString on the wrapper's value directly.
			tracer.addTag("Request Start Time", getDme().getRequestStartTime().toString());
			tracer.addTag("Request End Time", getDme().getRequestEndTime().toString());
			tracer.addTag("Elapsed Time", getDme().getElapsedTime().toString());
			if(getPayload() != null){
				tracer.addTag("Request", getPayload().toString());
			}
			ObjectMapper objectMapper = new ObjectMapper();
			if (getResponse() != null) {
				//Tag the span as an error for 400/500 status codes
				try{
					// Only a text status.code of 400 or 500 adds error=error. For example,
					// {"status":{"code":"400"}} matches. A body that is not JSON is only logged.
					JsonNode rootNode = objectMapper.readTree(getResponse().toString()); 
					if(rootNode!=null){
						JsonNode statusNode=rootNode.path("status");
						if(statusNode!=null){
							JsonNode codeNode = statusNode.path("code");
							if(codeNode.getTextValue()!=null&&((codeNode.getTextValue().equals("400")|| codeNode.getTextValue().equals("500")))){
								tracer.addTag("error" , "error");
							}
						}
					}
				}catch(Exception e){
					log.error("Exception in processing the status");
				}
				// The full response body is added only when the setting equals Y, ignoring case.
				if (!StringUtils.isEmpty(zipkinResponseEnabled) && "Y".equalsIgnoreCase(zipkinResponseEnabled)) {
					tracer.addTag("Response" , getResponse().toString());
				}
			}
			tracer.addTag("X-ATTConversationId" , this.dme.getConversationId());
		} catch (Exception e) {
			// A failure at any step stops the remaining tags, but the finally block still closes
			// the span.
			log.info("Sending to Zipkin Failed...");
		}
		finally
		{
			try {
				// The nested try stops an exception from close, including when createSpan was
				// never reached, from leaving run.
				tracer.close(newSpan);

			} catch (Exception e) {
				log.info("Sending to Zipkin Failed...");
			}
		}   
	}
}
