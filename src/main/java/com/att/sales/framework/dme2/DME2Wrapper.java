/*
 * Makes one outbound DME2 REST call and records Zipkin tracing and timing data around it.
 * processRequest and processRequestCamunda follow the same path. Each sets Content-Length and the
 * conversation header, folds query parameters into the subContext path, and sets process-wide AFT
 * system properties. Each then opens an outgoing span through sendRequesttoZipkin, which adds its
 * ids to the headers, drops Authorization and calls DME2RestfulHandler.callService. After the call
 * it stores timing and status on the instance and passes a ZipkinTask built from this instance to
 * createTask, which runs it on a one-thread executor. The instance fields are the state these
 * steps share, so they are set before sendRequesttoZipkin and createTask read them, and they hold
 * whatever the latest call wrote.
 */
package com.att.sales.framework.dme2;

import com.att.aft.dme2.api.DME2Exception;
import com.att.aft.dme2.api.DME2RestfulHandler;
import com.att.aft.dme2.request.DME2Payload;
import com.att.aft.dme2.request.DME2TextPayload;
import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.tracing.MyRunnable;
import com.att.sales.framework.tracing.ZipkinTask;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.sleuth.DefaultSpanNamer;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.SpanNamer;
import org.springframework.cloud.sleuth.Tracer;

/**
 * This class contain methods for making DME2 calls
 */
public class DME2Wrapper {

	/**
	 * One static logger is shared by every instance.
	 */
	private static Logger log = LoggerFactory.getLogger(DME2Wrapper.class);
	
	/**
	 * Set by both request methods and read by sendRequesttoZipkin for the URL tag and by
	 * createTask to derive the span name.
	 */
	private String uri;
	private String method;
	private String subContext;
	private Map<String, String> requestHeaders;
	private String userId;
	private String env;
	private String latitude;
	private String longitude;
	/**
	 * End time, elapsed text, status tag and status are filled only after the DME2 call returns or
	 * fails, before createTask hands this instance to ZipkinTask.
	 */
	private Date requestEndTime;
	private String elapsedTime;
	private String status;
	private String statusTag;
	private String conversationId;
	/**
	 * Ids of the outgoing span from sendRequesttoZipkin; createTask passes them to ZipkinTask, and
	 * they keep earlier values when tracing is skipped or fails.
	 */
	private long traceId;
	private long spanId;
	/**
	 * After a traced call this holds the name of the new outgoing span, not the caller's span.
	 */
	private String parentSpanName;
	/**
	 * Zero means no explicit parent was given; a nonzero value overrides the tracer's current span
	 * ids in the request methods.
	 */
	private long parentTraceId = 0L;
	private long parentSpanId = 0L;
	/**
	 * Not written by the request methods; only setResponse changes it.
	 */
	private StringBuffer response;
	
	public long getParentTraceId() {
		return parentTraceId;
	}

	public void setParentTraceId(long parentTraceId) {
		this.parentTraceId = parentTraceId;
	}

	public long getParentSpanId() {
		return parentSpanId;
	}

	public void setParentSpanId(long parentSpanId) {
		this.parentSpanId = parentSpanId;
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

	public String getParentSpanName() {
		return parentSpanName;
	}

	public void setParentSpanName(String parentSpanName) {
		this.parentSpanName = parentSpanName;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(Map<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public StringBuffer getResponse() {
		return response;
	}

	public void setResponse(StringBuffer response) {
		this.response = response;
	}

	public String getStatusTag() {
		return statusTag;
	}

	public void setStatusTag(String statusTag) {
		this.statusTag = statusTag;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getRequestStartTime() {
		return requestStartTime;
	}

	public void setRequestStartTime(Date requestStartTime) {
		this.requestStartTime = requestStartTime;
	}

	public Date getRequestEndTime() {
		return requestEndTime;
	}

	public void setRequestEndTime(Date requestEndTime) {
		this.requestEndTime = requestEndTime;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}
	/**
	 * Wall-clock time taken just before the DME2 call; elapsed time is measured from it.
	 */
	private Date requestStartTime;

	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @param uri the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the subContext
	 */
	public String getSubContext() {
		return subContext;
	}

	/**
	 * @param subContext the subContext to set
	 */
	public void setSubContext(String subContext) {
		this.subContext = subContext;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the env
	 */
	public String getEnv() {
		return env;
	}

	/**
	 * @param env the env to set
	 */
	public void setEnv(String env) {
		this.env = env;
	}

	/**
	 * @return the latitude
	 */
	public String getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public String getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * This method will be called by the microservice to make DME2 calls
	 */
	public String processRequest(String env, String latitude, String longitude, String uri, String subContext, String method,
			Map<String, String> queryParameters, Map<String, String> requestHeaders, String requestPayload,
			String userId, String password, Tracer tracer, String zipkinTraceEnabled, String zipkinResponseEnabled,String timeout,
			String conversationId, String parentSpanName, String parentTraceId, String parentSpanId) {

        // Content-Length is the payload's length in UTF-8 bytes. A null payload becomes "" with
        // no header. requestHeaders must not be null, because this method writes
        // into the caller's map.
        if (!StringUtils.isEmpty(requestPayload)) {
            requestHeaders.put("Content-Length", Integer.toString(requestPayload.getBytes(StandardCharsets.UTF_8).length));
        }
        else if (requestPayload==null){
        	// A null payload becomes "" so that DME2TextPayload and the StringBuilder copies
        	// passed to createTask get a non-null string; an empty payload stays "" and gets no
        	// Content-Length.
        	requestPayload="";
        }

        // Each query entry is appended to subContext, so "/orders" with {id=5} becomes
        // "/orders?id=5". The map sent to DME2 is then replaced by an empty one, so the parameters
        // are not sent twice.
        if (queryParameters == null) {
            queryParameters = new HashMap<String, String>();
        } else {
            UriBuilder builder = UriBuilder.fromPath(subContext);
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                builder.queryParam(entry.getKey(), entry.getValue());
            }
            subContext = builder.build().toString();
            queryParameters = new HashMap<String, String>();
        }
		// These are JVM-wide properties, so every DME2 call in the process sees the latest values;
		// System.setProperty throws NullPointerException on a null value, so env, latitude and
		// longitude must not be null.
		System.setProperty("AFT_ENVIRONMENT", env);
		System.setProperty("AFT_LATITUDE", latitude);
		System.setProperty("AFT_LONGITUDE", longitude);
		System.setProperty("AFT_DME2_PARSE_FAULT","false");
		System.setProperty("AFT_DME2_LEGACY_SEMANTIC_VERSION","true");

		this.setUri(uri);
		this.setSubContext(subContext);
		this.setRequestHeaders(requestHeaders);
		this.setMethod(method);
		DME2Payload payload = new DME2TextPayload(requestPayload);
		this.setConversationId(conversationId);
		log.info("ConversationId passed to ms" + uri + "is" + conversationId);
		requestHeaders.put("X-ATTConversationId", conversationId);
		
		// Check for Zipkin traces
		try{
		// The ids arrive as hex text. Invalid hex throws and is caught below, which skips all
		// tracing. An empty argument leaves the value from an earlier call on this instance in
		// place.
		if(!StringUtils.isEmpty(parentTraceId)){
		this.setParentTraceId(Span.hexToId(parentTraceId));
		}
		if(!StringUtils.isEmpty(parentSpanId)){
			this.setParentSpanId(Span.hexToId(parentSpanId));
		}
		String spanName = "";
		// For a resolve URI the span name is the text between the first '=' and the character
		// before "version": ".../service=com.x.Orders/version=1.0" gives "com.x.Orders". A URI
		// without "version" throws here, and the catch below skips tracing.
		if(uri!=null && uri.contains("DME2RESOLVE")){
	    spanName = uri.substring(uri.indexOf("=") + 1, uri.indexOf("version") - 1);
	    if(spanName.indexOf("soma")!= -1){
		// When "soma" occurs, the name keeps only what starts 10 characters after it.
		spanName=spanName.substring(spanName.indexOf("soma") + 10, spanName.length());
		}
		}else{
			spanName = uri;
		}
		
			long traceId = 0;
			long spanId = 0;
			String parentSpan = "";
			// Without a current span the ids come from request metadata; a missing entry unboxes
			// null and throws, which skips tracing. The parentSpanName argument is replaced in
			// both branches.
			Span currentSpan = tracer.getCurrentSpan();
			if(currentSpan ==null){
				spanId = (Long)ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN");
				traceId = (Long)ServiceMetaData.getRequestMetaData().get("CURRENT_TRACE");
				parentSpanName = (String)ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN_NAME");
			}else{
				spanId = currentSpan.getSpanId();
				traceId = currentSpan.getTraceId();
				parentSpanName = currentSpan.getName();
			}
			// Explicit parent ids from the caller win over the tracer's ids.
			if(getParentTraceId()!=0){
				traceId = getParentTraceId();
			}
			if(getParentSpanId()!=0){
				spanId = getParentSpanId();
			}
			if(!StringUtils.isEmpty(parentSpanName)){
				parentSpan = parentSpanName;
			}
        // The span comes back null only if the work before its creation failed. Otherwise its ids
        // go into the headers in hex so the callee can continue the same trace.
        Span span = sendRequesttoZipkin(tracer, spanName, requestPayload, traceId, spanId, parentSpan);
		if (span != null) {
                requestHeaders.put("x-traceid", Span.idToHex(span.getTraceId()));
                requestHeaders.put("x-spanid", Span.idToHex(span.getSpanId()));
                requestHeaders.put("x-spanname", span.getName());
                this.setTraceId(span.getTraceId());
                this.setSpanId(span.getSpanId());
                this.setParentSpanName(span.getName());
			}
		}
		catch(Exception e){
			log.error("Zipin Sent Failed");
		}
		// Removed after tracing and before the call, so credentials reach DME2 only as the userId
		// and password arguments.
		requestHeaders.remove("Authorization");
		Long requestStartTime = System.currentTimeMillis();
		String response="";
		// The fields are written again, together with userId and start time, so that ZipkinTask
		// sees the values of this call.
		this.setUri(uri);
		this.setMethod(method);
		this.setSubContext(subContext);
		this.setRequestHeaders(requestHeaders);
		this.setUserId(userId);
		this.setRequestStartTime(new Date(requestStartTime));
		this.setConversationId(conversationId);
		try {
				log.info("Sending Request to " + uri);
				// A non-numeric timeout throws NumberFormatException, and a null body throws
				// NullPointerException; the generic catch below handles both.
				response = DME2RestfulHandler.callService(uri,new Integer(timeout), method, subContext, queryParameters, requestHeaders, payload,
						userId, password).getBody().toString();
				log.info("Got Response from  " + uri);

		} catch (DME2Exception e) {
			// The status takes the cause's text when there is one. The trace is sent with an empty
			// response, and the inner try keeps a tracing failure from replacing the DME2
			// exception that is rethrown.
			log.error("Got DME2 Timeout exception from ",e);
			try {
				Long requestEndTime = System.currentTimeMillis();
				Long elapsedTime = requestEndTime - requestStartTime;
				this.setRequestEndTime(new Date(requestEndTime));
				this.setElapsedTime(elapsedTime.toString() + " Milliseconds");
				this.setStatusTag("error");
				String error = "";
				if (e.getCause() != null) {
					error = e.getCause().toString();
					this.setStatus(error);
				} else {
					this.setStatus("DME2 Timeout Exception");
				}

				createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response),
						zipkinResponseEnabled,parentSpanName);
			} catch (Exception e1) {
				log.error("Zipkin sent Failed in exception block");
			}
			log.error("DME2 Exception Happened. Throwing Exception");
			throw new RuntimeException(e);
		} catch (Exception e) {
			// Same bookkeeping as the DME2 branch, with a different fallback status; the original
			// exception is wrapped and rethrown.
			log.error("Got exception from ",e);
			try {
				Long requestEndTime = System.currentTimeMillis();
				Long elapsedTime = requestEndTime - requestStartTime;
				this.setRequestEndTime(new Date(requestEndTime));
				this.setElapsedTime(elapsedTime.toString() + " Milliseconds");
				this.setStatusTag("error");
				String error = "";
				if (e.getCause() != null) {
					error = e.getCause().toString();
					this.setStatus(error);
				} else {
					this.setStatus("Exception happened in the callee microservice");
				}
				createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response),
						zipkinResponseEnabled,parentSpanName);
			} catch (Exception e1) {
				log.error("Zipkin sent Failed in exception block");
			}
			log.error("DME2 Exception Happened. Throwing Exception");
			throw new RuntimeException(e);
		}

		// Elapsed time is end minus start in milliseconds: a start of 1000 and an end of 1250 give
		// "250 Milliseconds".
		Long requestEndTime = System.currentTimeMillis();
		Long elapsedTime = requestEndTime - requestStartTime;
		this.setRequestEndTime(new Date(requestEndTime));
		this.setElapsedTime(elapsedTime.toString() + " Milliseconds");
		this.setStatusTag("Status");
		this.setStatus("success");

		
		// An empty body counts as a failure. The status set above is overwritten with an error,
		// the trace is still sent, and then a RuntimeException is thrown. The else-if test is
		// always true when reached.
		if(!StringUtils.isEmpty(response)){
			try {
			createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response),
					zipkinResponseEnabled,parentSpanName);
		}
			catch(Exception e){
				log.error("Zipkin sent failed");
			}
		}else if (StringUtils.isEmpty(response)) {
			this.setStatusTag("error");
			this.setStatus("Response is empty from callee microservice");
			try{
			createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response),
					zipkinResponseEnabled,parentSpanName);
			}
			catch(Exception e){
				log.error("Zipkin sent failed");
			}
			log.error("DME2 Response is empty. Throwing Exception");
			throw new RuntimeException("DME2 Response is empty");
		}
		 return response;
	}

	/**
	 * Sends one ZipkinTask built from this instance's current fields, on a new one-thread pool.
	 * shutdown lets the submitted task finish while the caller returns without waiting. The span
	 * name is derived from the uri field by the same rule as in processRequest. Any exception is
	 * logged and not rethrown, so callers outside a try still never fail here.
	 */
	private void createTask(Tracer tracer, StringBuilder payload, StringBuilder response, 
			String zipkinResponseEnabled,String parentSpanName){
		try{
		 ExecutorService threadPool = Executors.newFixedThreadPool(1);
		 // Read on the caller's thread before submission, because the worker thread has its own
		 // tracing context.
		 Span currentSpan = tracer.getCurrentSpan();		
		 String spanName = "";
			if(this.getUri()!=null && this.getUri().contains("DME2RESOLVE")){
		       spanName = this.getUri().substring(uri.indexOf("=") + 1, uri.indexOf("version") - 1);
		       if(spanName.indexOf("soma")!= -1){
			    spanName=spanName.substring(spanName.indexOf("soma") + 10, spanName.length());
			   }
			}else{
				spanName = this.getUri();
			}
		 final SpanNamer spanNamer = new DefaultSpanNamer();	
		 Runnable runnable = new MyRunnable(tracer, spanNamer,
				 new ZipkinTask(this, tracer, payload, new StringBuilder(response), zipkinResponseEnabled, 
						 this.getTraceId(),this.getSpanId(), spanName,currentSpan,
						 this.getParentSpanName()));
		 threadPool.submit(runnable);
		 threadPool.shutdown();
		 // This is logged right after submission, so it does not confirm that the task ran.
		 log.error("Traces sent to zipkin successfully");
		}
		catch(Exception e){
			log.error("Traces not sent to zipkin ");
		}
	}
	
	/**
	 * Builds a span from the given trace id, span id and name to act as parent, and opens a child
	 * named "==>> Outgoing Request to " plus spanName. It tags the child with URL, method,
	 * subContext, the optional start time, POST headers, the payload and the conversation id, read
	 * from this instance's fields. The span is closed in finally even when tagging fails. The
	 * method returns null only if creation itself failed.
	 */
	public Span sendRequesttoZipkin(Tracer tracer, String spanName, String payload, long parentTraceId, long parentSpanId, String parentSpanName) {
		Span newSpan = null;
		try {
			Span oldSpan = Span.builder().traceId(parentTraceId).spanId(parentSpanId).exportable(true).name(parentSpanName)
					.build();
			spanName = "==>> Outgoing Request to ".concat(spanName);
			newSpan = tracer.createSpan(spanName, oldSpan);
			tracer.addTag("URL", this.getUri());
			tracer.addTag("Method", this.getMethod());
			tracer.addTag("SubContext", this.getSubContext());
			// MS_REQUEST_START_TIME must hold epoch milliseconds as a Long; a value of another
			// type throws ClassCastException, which is caught here so the remaining tags are still
			// added.
			if (ServiceMetaData.getRequestMetaData().get("MS_REQUEST_START_TIME") != null) {
				try{
				Long startTime = (Long) ServiceMetaData.getRequestMetaData().get("MS_REQUEST_START_TIME");
				Date startT = new Date(startTime);
				tracer.addTag("Request Start Time", startT.toString());
				}
				catch(Exception e){
					log.error("Exception in adding Request Start Time");
				}
			}
			// Headers are tagged only for POST, as "key=value" pairs joined by commas, such as
			// "Content-Length=12,x-spanid=1a", in the map's iteration order.
			if(this.getMethod() !=null && "POST".equals(this.getMethod())){
				if(this.getRequestHeaders()!=null){
					// the Authorization header is kept out of the traces
					String headers = this.getRequestHeaders().entrySet().stream()
		              .filter(e -> !"Authorization".equalsIgnoreCase(e.getKey()))
		              .map(e -> e.getKey() + "=" + e.getValue())
		              .collect(Collectors.joining(","));
					tracer.addTag("Request Headers", headers);
				}
			}
			// processRequest always passes a non-null payload, because it turns null into "".
			if (payload != null) {
				tracer.addTag("Request", payload.toString());
			}
			tracer.addTag("X-ATTConversationId", this.getConversationId());
		} catch (Exception e) {
			log.info("Sending to Zipkin Failed...");
		} finally {
			try {
				tracer.close(newSpan);
			} catch (Exception e) {
				log.info("Sending to Zipkin Failed...");
			}
		}
		return newSpan;
	}

	/**
	 * Same flow as processRequest, except that the parent ids arrive as longs, not hex. When async
	 * is true, the conversation header and all tracing are skipped, and createTask then uses
	 * whatever trace and span ids the instance already holds, 0 on a new instance.
	 */
	public String processRequestCamunda(String env, String latitude, String longitude, String uri, String subContext,
			String method, Map<String, String> queryParameters, Map<String, String> requestHeaders,
			String requestPayload, String userId, String password, boolean async, Tracer tracer,
			String zipkinTraceEnabled, String zipkinResponseEnabled,String timeout, String parentSpanName, long parentTraceId, long parentSpanId, String conversationId) {

		if (!StringUtils.isEmpty(requestPayload)) {
			requestHeaders.put("Content-Length", Integer.toString(requestPayload.getBytes(StandardCharsets.UTF_8).length));
		} else if (requestPayload == null) {
			requestPayload = "";
		}

		if (queryParameters == null) {
			queryParameters = new HashMap<String, String>();
		} else {
			UriBuilder builder = UriBuilder.fromPath(subContext);
			for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
				builder.queryParam(entry.getKey(), entry.getValue());
			}
			subContext = builder.build().toString();
			queryParameters = new HashMap<String, String>();
		}
		System.setProperty("AFT_ENVIRONMENT", env);
		System.setProperty("AFT_LATITUDE", latitude);
		System.setProperty("AFT_LONGITUDE", longitude);
		System.setProperty("AFT_DME2_PARSE_FAULT", "false");
		System.setProperty("AFT_DME2_LEGACY_SEMANTIC_VERSION","true");

		this.setUri(uri);
		this.setSubContext(subContext);
		this.setRequestHeaders(requestHeaders);
		this.setMethod(method);
		DME2Payload payload = new DME2TextPayload(requestPayload);
		// Check for Zipkin traces
		if(!async){
		this.setConversationId(conversationId);
		log.info("ConversationId passed to ms" + uri + "is" + conversationId);
		requestHeaders.put("X-ATTConversationId", conversationId);
		try {
			// Set unconditionally, so passing 0 clears an earlier parent, unlike the hex version.
			this.setParentTraceId(parentTraceId);
			this.setParentSpanId(parentSpanId);
			String spanName = "";
			if (uri != null && uri.contains("DME2RESOLVE")) {
				spanName = uri.substring(uri.indexOf("=") + 1, uri.indexOf("version") - 1);
				if (spanName.indexOf("soma") != -1) {
					spanName = spanName.substring(spanName.indexOf("soma") + 10, spanName.length());
				}
			} else {
				spanName = uri;
			}
			try {
				long traceId = 0;
				long spanId = 0;
				String parentSpan = "";
				Span currentSpan = tracer.getCurrentSpan();
				if (currentSpan == null) {
					spanId = (Long) ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN");
					traceId = (Long) ServiceMetaData.getRequestMetaData().get("CURRENT_TRACE");
					parentSpanName = (String) ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN_NAME");
				} else {
					spanId = currentSpan.getSpanId();
					traceId = currentSpan.getTraceId();
					parentSpanName = currentSpan.getName();
				}
				// The fields were just set from the arguments, so this compares the arguments with
				// zero.
				if (this.getParentTraceId() != 0) {
					traceId = parentTraceId;
				}
				if (this.getParentSpanId() != 0) {
					spanId = parentSpanId;
				}
				if(!StringUtils.isEmpty(parentSpanName)){
					parentSpan = parentSpanName;
				}
				
				Span span = sendRequesttoZipkin(tracer, spanName, requestPayload, traceId, spanId, parentSpan);
				// There is no null check: a null span throws here and is caught below, so no trace
				// headers are added.
				requestHeaders.put("x-traceid", Span.idToHex(span.getTraceId()));
				requestHeaders.put("x-spanid", Span.idToHex(span.getSpanId()));
				requestHeaders.put("x-spanname", span.getName());
				this.setTraceId(span.getTraceId());
				this.setSpanId(span.getSpanId());
				this.setParentSpanName(span.getName());
			} catch (Exception e) {
				log.error("Exception happened in dme2wrapper. Zipkin sent failed");
			}
		} catch (Exception e) {
			log.error("Exception happened.  Zipkin sent failed");
		}
		}
		// Removed in both async and sync mode, after any tracing and before the call.
		requestHeaders.remove("Authorization");
			Long requestStartTime = System.currentTimeMillis();
			String response="";
			this.setUri(uri);
			this.setMethod(method);
			this.setSubContext(subContext);
			this.setRequestHeaders(requestHeaders);
			this.setUserId(userId);
			this.setRequestStartTime(new Date(requestStartTime));
			// The conversation id is stored even in async mode, although the header was not added
			// then.
			this.setConversationId(conversationId);
			try{
				log.info("Sending Request to " + uri);
				// The timeout must parse as an integer; failures reach the generic catch below.
				response = DME2RestfulHandler.callService(uri,new Integer(timeout), method, subContext, queryParameters, requestHeaders,
						payload, userId, password).getBody().toString();
				log.info("Got Response from  " + uri);
	
			} catch (DME2Exception e) {
				// Unlike processRequest, the createTask call here has no try around it; createTask
				// catches its own exceptions, so the DME2 exception is still the one rethrown.
				log.error("Got DME2Timeout exception ",e);
				Long requestEndTime = System.currentTimeMillis();
				Long elapsedTime = requestEndTime - requestStartTime;
				this.setRequestEndTime(new Date(requestEndTime));
				this.setElapsedTime(elapsedTime.toString() + " Milliseconds");
				this.setStatusTag("error");
				String error = "";
				if (e.getCause() != null) {
					error = e.getCause().toString();
					this.setStatus(error);
				} else {
					this.setStatus("DME2 Timeout  Exception");
				}
				createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response),
						zipkinResponseEnabled,parentSpanName);
				log.error("DME2 Exception Happened. Throwing Exception");
				throw new RuntimeException(e);
			} catch (Exception e) {
				log.error("Got exception ",e);
				Long requestEndTime = System.currentTimeMillis();
				Long elapsedTime = requestEndTime - requestStartTime;
				this.setRequestEndTime(new Date(requestEndTime));
				this.setElapsedTime(elapsedTime.toString() + " Milliseconds");
				this.setStatusTag("error");
				String error = "";
				if (e.getCause() != null) {
					error = e.getCause().toString();
					this.setStatus(error);
				} else {
					this.setStatus("Exception happened in callee microservice");
				}
				createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response),
						zipkinResponseEnabled,parentSpanName);
				log.error("Exception Happened in callee microservice. Throwing Exception");					
				// The exception itself is wrapped, so a NumberFormatException from the timeout,
				// which has no cause, still reaches the caller.
				throw new RuntimeException(e);
			}
	
			// The timing and status rules match the success path of processRequest.
			Long requestEndTime = System.currentTimeMillis();
			Long elapsedTime = requestEndTime - requestStartTime;
			this.setRequestEndTime(new Date(requestEndTime));
			this.setElapsedTime(elapsedTime.toString() + " Milliseconds");
			this.setStatusTag("Status");
			this.setStatus("success");
			 // An empty body is traced as an error and then raised as a RuntimeException; the
			 // else-if test is always true when reached.
			 if(!StringUtils.isEmpty(response)){	 
				createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response),
						zipkinResponseEnabled,parentSpanName);
			}else if (StringUtils.isEmpty(response)) {
				this.setStatusTag("error");
				this.setStatus("Response is empty from callee microservice");
				createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response),
					zipkinResponseEnabled,parentSpanName);
				log.error("DME2 Response is empty. Throwing Exception");
				throw new RuntimeException("DME2 Response is empty");
			}
			 return response;
		}


}
