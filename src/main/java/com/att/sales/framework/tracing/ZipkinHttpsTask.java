/*
 * Runnable that reports one finished HTTPS call to Zipkin as a child span. The long constructor
 * captures the call's HttpsWrapper, request payload, response body, parent ids and name, and the
 * response flag. run rebuilds the parent span from those ids, opens a child named after the call
 * and tags it with the wrapper's status, URL, method, timings, payload and, optionally, the
 * response. It then closes the span in finally, even when tagging fails. The short constructor
 * sets no wrapper or span name, so running such a task throws inside the outer try and only logs.
 */
package com.att.sales.framework.tracing;

import com.att.sales.framework.model.ServiceResponse;
import com.att.sales.framework.util.HttpsWrapper;

import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;

public class ZipkinHttpsTask implements Runnable {
    Logger log = LoggerFactory.getLogger(ZipkinHttpsTask.class);

    private Tracer tracer;
    private HttpsWrapper dme;
    private Span newSpan;
    private Span oldSpan;
    private boolean nondmeflag = false;
    private ServiceResponse serviceResponse;
    private Span currentSpan;
    private StringBuilder response;
    private StringBuilder payload;
    /**
     * Only the value Y, in any case, adds the full response body as a tag.
     */
    private String zipkinResponseEnabled;

    /**
     * Ids and name of the caller's span; run turns them into the parent of the reported span.
     */
    private long traceId;
    private long spanId;
    private String spanName;
    private String parentSpanName;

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
     * Creates a task that reports a completed HTTPS call to Zipkin.
     *
     * @param dme
     * @param tracer
     * @param payload
     * @param response
     * @param zipkinResponseEnabled
     * @param traceId
     * @param spanId
     * @param spanName
     * @param currentSpan
     * @param parentSpanName
     */
    public ZipkinHttpsTask(HttpsWrapper dme, Tracer tracer, StringBuilder payload, StringBuilder response,
                          String zipkinResponseEnabled, long traceId, long spanId, String spanName, Span currentSpan,
                          String parentSpanName) {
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

    public ZipkinHttpsTask(ServiceResponse serviceResponse, boolean nondmeflag, Tracer tracer) {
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

    public HttpsWrapper getDme() {
        return dme;
    }

    public void setDme(HttpsWrapper dme) {
        this.dme = dme;
    }

	@Override
	public void run() {
		log.info("Execute method asynchronously");

		Span newSpan = null;

		try {
			
			 // The parent is built from the stored ids, not from the tracer's current span, so the
			 // child joins the caller's trace whichever thread runs the task.
			 Span oldSpan = Span.builder().traceId(traceId).spanId(spanId).exportable(true).name(parentSpanName).build();
			 
			  if (spanName != null && (spanName.contains("tariffs.example") || spanName.matches("https://ratecard.*.example.*"))){  spanName = spanName.substring(Math.max(0, StringUtils.ordinalIndexOf(spanName, "/", 6)) );
						spanName = "<<= ".concat(spanName);
					} else { 
						spanName = "<= Incoming response from ".concat(spanName); 
					}
			 
			 // Tags added through the tracer go on its current span, so they must follow
			 // createSpan and precede close.
			 newSpan = tracer.createSpan(spanName, oldSpan);

			log.info("Sending to Zipkin Started...");
			log.info("Creating span of TraceId as " + newSpan.getTraceId() + " Span Id as "
					+ newSpan.getSpanId());
				// A null wrapper or a null time below throws and skips the remaining tags; the
				// outer catch logs it, and finally still closes the span.
				tracer.addTag(getDme().getStatusTag(), getDme().getStatus());
				tracer.addTag("URL", getDme().getUri());
				tracer.addTag("Method", getDme().getMethod());
				tracer.addTag("SubContext", getDme().getSubContext());
				// Headers are tagged only for POST, joined as key=value pairs with commas, e.g.
				// a=1,b=2.
				if (getDme().getMethod() != null && "POST".equals(getDme().getMethod()) && getDme().getRequestHeaders() != null) {
					String headers = getDme().getRequestHeaders().entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
					.collect(Collectors.joining(","));
					tracer.addTag("Request Headers", headers);
				}
				tracer.addTag("Request Start Time", getDme().getRequestStartTime().toString());
				tracer.addTag("Request End Time", getDme().getRequestEndTime().toString());
				tracer.addTag("Elapsed Time", getDme().getElapsedTime().toString());
				if (getPayload() != null) {	
					tracer.addTag("Request", getPayload().toString());
				}
					ObjectMapper objectMapper = new ObjectMapper();
					if (getResponse() != null) {						
					try {
							// The error tag is set only when status.code is the text 400 or 500.
							// path never returns null, and a numeric code has no text value, so
							// {"status":{"code":500}} is not flagged.
							JsonNode rootNode = objectMapper.readTree(getResponse().toString());
							if (rootNode != null) {
								JsonNode statusNode = rootNode.path("status");
								if (statusNode != null) {
									JsonNode codeNode = statusNode.path("code");
									if ((codeNode.getTextValue() != null) && (codeNode.getTextValue().equals("400") || codeNode.getTextValue().equals("500"))) {									
										tracer.addTag("error", "error");
									}
								}
							}
						} catch (Exception e) {
							// A body that is not JSON is only logged; the Response tag below is
							// still added when enabled.
							log.error("Exception in processing the status");
						}
				
					if(!StringUtils.isEmpty(zipkinResponseEnabled) && ("Y".equalsIgnoreCase(zipkinResponseEnabled))){
						tracer.addTag("Response", getResponse().toString());
					}
				}
				tracer.addTag("X-ATTConversationId", dme.getConversationId());

		} catch (Exception e) {
			log.info("Sending to Zipkin Failed...");
		} finally {
					try {
						// newSpan is still null if the failure came before createSpan; any error
						// from close is only logged.
						tracer.close(newSpan);
			
					} catch (Exception e) {
						log.info("Sending to Zipkin Failed...");
					}
		}
	}

}
