/*
 * Sends outbound HTTP calls either through Spring's RestTemplate (processRequest, which calls
 * trigger) or through the DME2 restful handler (processRequestCamunda), and records each call as a
 * Zipkin span via Spring Cloud Sleuth. The flow adds a Content-Length and conversation header,
 * resolves the parent trace and span ids, and opens a child span in sendRequesttoZipkin. It then
 * copies that span's ids into the outgoing headers, sends the request, records elapsed time and
 * status, and hands the trace off to createTask on every outcome. Call failures are rethrown as
 * RuntimeException, while tracing failures are only logged. An instance keeps each call's uri,
 * headers, ids, times and status in its fields, so concurrent calls on one instance overwrite each
 * other's values.
 */
package com.att.sales.framework.util;

import com.att.aft.dme2.api.DME2Exception;
import com.att.aft.dme2.api.DME2RestfulHandler;
import com.att.aft.dme2.request.DME2Payload;
import com.att.aft.dme2.request.DME2TextPayload;
import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.tracing.MyRunnable;
import com.att.sales.framework.tracing.ZipkinHttpsTask;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class HttpsWrapper {
	
		private static Logger log = LoggerFactory.getLogger(HttpsWrapper.class);
		private String uri;
		private String method;
		private String subContext;
		private Map<String,String> requestHeaders;
		private String userId;
		private String env;
		private String latitude;
		private String longitude;
		private Date requestStartTime;
		private Date requestEndTime;
		private String elapsedTime;
		private String status;
		private String statusTag;
		private String conversationId;
		/**
		 * Ids of the child span created for the outgoing call; they are set after
		 * sendRequesttoZipkin returns and are read again by createTask.
		 */
		private long traceId;
		private long spanId;
		private String parentSpanName;
		/**
		 * Zero means no explicit parent was supplied; the process methods then keep the ids taken
		 * from the current span or the request metadata.
		 */
		private  long parentTraceId=0;
		private  long parentSpanId=0;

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
		private StringBuffer response;
		
		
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
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
		public String getMethod() {
			return method;
		}
		public void setMethod(String method) {
			this.method = method;
		}
		public String getSubContext() {
			return subContext;
		}
		public void setSubContext(String subContext) {
			this.subContext = subContext;
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
		public String getEnv() {
			return env;
		}
		public void setEnv(String env) {
			this.env = env;
		}
		public String getLatitude() {
			return latitude;
		}
		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}
		public String getLongitude() {
			return longitude;
		}
		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}
		
		/**
		 * Builds the final URL, headers and timeouts for a single RestTemplate exchange and
		 * returns the response body; non-2xx responses surface as HttpStatusCodeException from
		 * exchange.
		 */
		public String trigger(String requestPayload, String url,HttpMethod method,
				Map<String,String> requestHeaders,Map<String,String> queryParameters, String proxyAddress, String timeout) {
			if(queryParameters!=null && queryParameters.size()>0) 
			{
				StringBuilder queryParametersString = new StringBuilder();
				queryParametersString.append('?');
				queryParameters.entrySet().forEach(entry->
				{
					queryParametersString.append(entry.getKey());
					queryParametersString.append('=');
					queryParametersString.append(entry.getValue());
					queryParametersString.append('&');
				});
				//Removing the last & which is appended in the above foreach block
				queryParametersString.delete(queryParametersString.length() - 1, queryParametersString.length());
				
				//Add the query parameters to the final url
				url = url.concat(queryParametersString.toString());
				log.info("final ingressUrl {}",url);
			}
			// JSON accept and content types are set first, so a caller header with the same name
			// replaces them through headers.set.
			HttpHeaders headers = new HttpHeaders();
			headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
			headers.setContentType(MediaType.APPLICATION_JSON);
			if(null!=requestHeaders) {
				requestHeaders.forEach((k,v)->headers.set(k, v));

			}
			SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
			if(proxyAddress != null) {
				
				// The proxy must be "host:port", split at the first colon; for "proxy:8080" the
				// port is 8080. Without a colon, substring(0, -1) throws
				// StringIndexOutOfBoundsException, and a non-numeric port throws
				// NumberFormatException.
				String port = proxyAddress.substring(proxyAddress.indexOf(":")+1,proxyAddress.length());
				proxyAddress = proxyAddress.substring(0,proxyAddress.indexOf(":"));

				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, Integer.valueOf(port)));
				requestFactory.setProxy(proxy);
			}
			// The same value is used for the connect and read timeouts, which this factory reads
			// as milliseconds; a null or non-numeric timeout throws NumberFormatException before
			// any request is made.
			requestFactory.setConnectTimeout(Integer.parseInt(timeout)); 
			requestFactory.setReadTimeout(Integer.parseInt(timeout));
			HttpEntity<Object> entity = null;
			// An empty or null payload sends a headers-only entity, so GET requests carry no body.
			if(requestPayload != null && !"".equals(requestPayload)) {
				entity = new HttpEntity(requestPayload.toString(), headers);
			}
			else {
				entity = new HttpEntity(headers);
			}
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			// Inserting a UTF-8 string converter at index 0 makes it win over the default string
			// converter for both the request body and the String response.
			restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
			ResponseEntity<String> response = restTemplate.exchange(url,method, entity, String.class);
			return response.getBody();
		}
		
		/**
		 * Wraps trigger with tracing, timing and status bookkeeping. requestHeaders must be
		 * non-null and mutable, because it is written to unconditionally below.
		 */
		public String processRequest(String uri,HttpMethod method,Map<String,String> queryParameters,Map<String,String> requestHeaders,String requestPayload,	
				Tracer tracer,String zipkinTraceEnabled, String zipkinResponseEnabled, String timeout, String conversationId, String parentSpanName, String parentTraceId, String parentSpanId, String proxy) {
			// Content-Length counts UTF-8 bytes, not characters, so "é" counts as 2. A null
			// payload becomes "" so that the StringBuilder calls later never receive null.
			if(!StringUtils.isEmpty(requestPayload)) {
				requestHeaders.put("Content-Length", Integer.toString(requestPayload.getBytes(StandardCharsets.UTF_8).length));
			}
			else if(requestPayload == null) {
				requestPayload="";
			}
			

			if(queryParameters==null) {
				queryParameters = new HashMap<String,String>();
			}

			setUri(uri);
			setRequestHeaders(requestHeaders);
			setMethod(method.name());
			
				setConversationId(conversationId);
				log.info("ConversationId passed to ms"+uri+"is"+conversationId);
				// The conversation id header is added before the tracing block, so it is sent even
				// if tracing fails.
				requestHeaders.put("X-ATTConversationId", conversationId);
			try {

				// Parent ids arrive as hex strings and are converted with Span.hexToId; empty
				// strings leave the fields at 0.
				if(!StringUtils.isEmpty(parentTraceId)) {
				setParentTraceId(Span.hexToId(parentTraceId));
				}

				if(!StringUtils.isEmpty(parentSpanId)) {
				setParentSpanId(Span.hexToId(parentSpanId));
				}
				String  spanName = uri;
			
				
				long traceId = 0;
				long spanId = 0;
				String parentSpan="";
				
					// Without an active Sleuth span, the ids come from the request metadata. If
					// those entries are missing, unboxing null to long throws, and the catch below
					// skips span creation, leaving traceId and spanId as they were.
					Span currentSpan = tracer.getCurrentSpan();
					if(currentSpan == null) {
						spanId = (long) ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN");
						traceId = (long) ServiceMetaData.getRequestMetaData().get("CURRENT_TRACE");
						parentSpanName = (String) ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN_NAME");
					}
					else {
						spanId = currentSpan.getSpanId();
						traceId = currentSpan.getTraceId();
						parentSpanName = currentSpan.getName();
					}


					// Explicitly passed parent ids take precedence over the current span's ids.
					if(getParentTraceId() != 0) {
						traceId = getParentTraceId();
					}

					if(getParentSpanId() != 0) {
						spanId = getParentSpanId();
					}

					if(!StringUtils.isEmpty(parentSpanName)) {
						parentSpan = parentSpanName;
					}
					// The new span's ids are sent downstream as hex in x-traceid and x-spanid so
					// the callee can continue the same trace.
					Span span = sendRequesttoZipkin(tracer, spanName , requestPayload, traceId , spanId ,parentSpan);
					if(span != null) {
					requestHeaders.put("x-traceid", Span.idToHex(span.getTraceId()));
					requestHeaders.put("x-spanid", Span.idToHex(span.getSpanId()));
					requestHeaders.put("x-spanname", span.getName());
					
					setTraceId(span.getTraceId());
					setSpanId(span.getSpanId());
					setParentSpanName(span.getName());
					}
	
			}
			catch(Exception e){
				log.error("Zipin Sent Failed");
			}

			// Timing starts only after tracing, so elapsedTime covers the HTTP exchange and not
			// the span creation.
			Long requestStartTime = System.currentTimeMillis();
			String response = "";
			setUri(uri);
			setMethod(method.name());
			setRequestHeaders(requestHeaders);
			setUserId(userId);
			setRequestStartTime(new Date(requestStartTime));
			setConversationId(conversationId);
			try {
				log.info("Sending Request to "+uri);
				
				response = trigger(requestPayload, uri, method, requestHeaders, queryParameters, proxy, timeout);
				log.info("Got Response from  "+uri);

			} catch (HttpStatusCodeException e) {
				log.error("Got exception from ",e);
				try {
					Long requestEndTime = System.currentTimeMillis();
					Long elapsedTime = requestEndTime - requestStartTime;
					setRequestEndTime(new Date(requestEndTime));
					setElapsedTime(elapsedTime.toString()+ " Milliseconds");
					setStatusTag("error");
					String error = "";
					if(e.getCause() != null) {
					error = e.getCause().toString();
					setStatus(error);
					}
					else {
						setStatus("Exception happened in the callee microservice "+e.getMessage());
					}
					
					if(StringUtils.isEmpty(response)) {
						response =e.getResponseBodyAsString();
					}
					else {
						response += " "+e.getResponseBodyAsString(); 
					}
					
					// Trace submission is wrapped in its own try block so that a tracing failure
					// cannot replace the original HTTP error, which is then rethrown wrapped.
					createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response), zipkinResponseEnabled,parentSpanName);
				}
				catch(Exception e1) {
					log.error("Zipkin sent Failed in exception block");
				}
				log.error("Exception Happened. Throwing Exception");
				throw new RuntimeException(e);
			}
			catch(Exception e) {
				log.error("Got exception from ",e);
				try {
				Long requestEndTime = System.currentTimeMillis();
				Long elapsedTime = requestEndTime - requestStartTime;
				setRequestEndTime(new Date(requestEndTime));
				setElapsedTime(elapsedTime.toString()+ " Milliseconds");
				setStatusTag("error");
				String error = "";
				if(e.getCause() != null) {
				error = e.getCause().toString();
				setStatus(error);
				}
				else {
					setStatus("Exception happened in the callee microservice "+e.getMessage());
				}
				createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response), zipkinResponseEnabled,parentSpanName);
				}
				catch(Exception e1) {
					log.error("Zipkin sent Failed in exception block");			
				}
				log.error("Exception Happened. Throwing Exception");
				throw new RuntimeException(e);
			}

			// Reached only when trigger returned normally; the status is first set to success and
			// then downgraded below if the body is empty.
			Long requestEndTime = System.currentTimeMillis();
			Long elapsedTime = requestEndTime - requestStartTime;
			setRequestEndTime(new Date(requestEndTime));
			setElapsedTime(elapsedTime.toString()+ " Milliseconds");
			setStatusTag("Status");
			setStatus("success");
			if(!StringUtils.isEmpty(response)) {
				try {
					createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response), zipkinResponseEnabled,parentSpanName);
				}
				catch(Exception e) {
					log.error("Zipkin sent failed");
				}
			}
			else if(StringUtils.isEmpty(response)){
				setStatusTag("error");
				setStatus("Response is empty from callee microservice");
				try {
				createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response), zipkinResponseEnabled,parentSpanName);
				}
				catch(Exception e) {
					log.error("Zipkin sent failed");
				}
				log.error("Response is empty. Throwing Exception");
				throw new RuntimeException(" Response is empty");
			}

			return response;
		}
		
		
		/**
		 * Hands the span data to a ZipkinHttpsTask running on its own single-thread pool, so the
		 * caller does not wait for trace export. The task gets this wrapper plus the trace id,
		 * span id and parent span name read at submit time.
		 */
		private void createTask(Tracer tracer,StringBuilder payload,StringBuilder response, String zipkinResponseEnabled, String parentSpanName){
			try {
				ExecutorService threadPool = Executors.newFixedThreadPool(1);
				Span currentSpan = tracer.getCurrentSpan(); 
				String spanName = getUri();

				SpanNamer spanNamer = new DefaultSpanNamer();
				Runnable runnable = new MyRunnable(tracer, spanNamer,
						new ZipkinHttpsTask(this, tracer, payload, new StringBuilder(response),zipkinResponseEnabled,getTraceId(),getSpanId(),spanName,currentSpan,getParentSpanName()));
				threadPool.submit(runnable);
				// shutdown lets the already-submitted task run to completion and stops the pool
				// from accepting more work, so the thread ends after the task.
				threadPool.shutdown();
				log.error("Traces sent to zipkin successfully");
			}
			catch(Exception e) {
				log.error("Traces not sent to zipkin ");
			}
		}
		
		
		/**
		 * Builds a synthetic parent span from the given ids and name, creates a child span under
		 * it, and tags that span with the URL, method, request start time, POST headers, payload
		 * and conversation id. Any exception is logged, so the result may be null if a failure
		 * happens before createSpan.
		 */
		public Span sendRequesttoZipkin(Tracer tracer, String spanName,String payload, long parentTraceId, long parentSpanId,String parentSpanName) {
			Span newSpan =null;

			try {
				Span oldSpan =  Span.builder().traceId(parentTraceId).spanId(parentSpanId).exportable(true).name(parentSpanName).build();

				if(spanName != null && (spanName.contains("pricing-portal.example")||(spanName.matches("https://custom-portal.*.example.*")))){
					spanName = spanName.substring(Math.max(0, StringUtils.ordinalIndexOf(spanName, "/", 6)));
					spanName = "=>> ".concat(spanName);
				}
				else {
					spanName = "==>> Outgoing Request to ".concat(spanName);
				}
				newSpan = tracer.createSpan(spanName,oldSpan);

				// The tags go to the tracer's current span, which createSpan has just made the new
				// child span.
				tracer.addTag("URL", getUri());
				tracer.addTag("Method", getMethod());
				if(ServiceMetaData.getRequestMetaData().get("MS_REQUEST_START_TIME") != null) {
					try {
					Long startTime = (Long)ServiceMetaData.getRequestMetaData().get("MS_REQUEST_START_TIME");
					Date startT = new Date(startTime);
					tracer.addTag("Request Start Time", startT.toString());
					}
					catch(Exception e) {
						log.error("Exception in adding Request Start Time");
					}
				}
				// Request headers are added as a "k=v,k2=v2" tag only for POST calls.
				if(getMethod() != null) {
					if("POST".equals(getMethod())) {
						if(getRequestHeaders() != null) {
							String headers = getRequestHeaders().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
							tracer.addTag("Request Headers",headers);
						}
					}
				}
				
				if(payload!=null) {
				tracer.addTag("Request",payload.toString());
				}
				tracer.addTag("X-ATTConversationId",getConversationId());

			} catch (Exception e) {
				log.info("Sending to Zipkin Failed...");
			}
			finally {
				try {
				// The span is closed in the finally block even after a failure, so the returned
				// span is already finished; callers only read its ids and name.
				tracer.close(newSpan);
				}catch(Exception e) {
					log.info("Sending to Zipkin Failed...");
				}
			}
			return newSpan;
		}
		
		

	
	
	/**
	 * DME2 variant of processRequest: query parameters are folded into subContext, the DME2
	 * settings are applied as JVM-wide system properties, and tracing runs only for synchronous
	 * calls.
	 */
	public String processRequestCamunda(String env, String latitude, String longitude,String uri,String subContext,String method,
			Map<String,String> queryParameters,Map<String,String> requestHeaders,String requestPayload, 
			String userId, String password, boolean async,	Tracer tracer,String zipkinTraceEnabled, String zipkinResponseEnabled, String timeout,String parentSpanName,long parentTraceId,long parentSpanId,String conversationId) {
		if(!StringUtils.isEmpty(requestPayload)) {
			requestHeaders.put("Content-Length", Integer.toString(requestPayload.getBytes(StandardCharsets.UTF_8).length));
		}
		else if(requestPayload == null) {
			requestPayload="";
		}

		if(queryParameters==null) {
			queryParameters = new HashMap<String, String>();
		} else {
			UriBuilder builder = UriBuilder.fromPath(subContext);
			for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
				builder.queryParam(entry.getKey(), entry.getValue());
			}
			subContext = builder.build().toString();
			queryParameters = new HashMap<String, String>();
		}

		// These are global system properties, so they affect every DME2 call in the JVM;
		// System.setProperty throws NullPointerException if env, latitude or longitude is null.
		System.setProperty("AFT_ENVIRONMENT", env);
		System.setProperty("AFT_LATITUDE", latitude);
		System.setProperty("AFT_LONGITUDE", longitude);
		System.setProperty("AFT_DME2_PARSE_FAULT","false");
		System.setProperty("AFT_DME2_LEGACY_SEMANTIC_VERSION", "true");

		setUri(uri);
		setSubContext(subContext);
		setRequestHeaders(requestHeaders);
		setMethod(method);

		DME2Payload payload = new DME2TextPayload(requestPayload);

		// Async calls skip the conversation header and span creation, but they still get status
		// tracking and createTask below.
		if(async == false) {
			
				setConversationId(conversationId);
				log.info("ConversationId passed to ms"+uri+"is"+conversationId);
				requestHeaders.put("X-ATTConversationId", conversationId);
			try {
				setParentTraceId(parentTraceId);
				setParentSpanId(parentSpanId);
				String spanName = "";
				// For resolve URIs, the span name is the text after the first '=' up to the
				// character before "version". For example, "…?service=orders/version=1" gives
				// "orders". If that text contains "soma", the name is cut to start 10 characters
				// after where "soma" begins.
				if(uri != null && uri.contains("DME2RESOLVE")) {
					spanName =uri.substring(uri.indexOf("=")+1, uri.indexOf("version")-1);
					if(spanName.indexOf("soma")!=-1) {
						spanName =  spanName.substring(spanName.indexOf("soma")+10, spanName.length() );
					}	
				}
				else {
					spanName = uri;
				}
				try {
					
					long traceId = 0;
					long spanId = 0;
					String parentSpan="";
					Span currentSpan = tracer.getCurrentSpan();
					if(currentSpan == null) {
						spanId = (long) ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN");
						traceId = (long) ServiceMetaData.getRequestMetaData().get("CURRENT_TRACE");
						parentSpanName = (String) ServiceMetaData.getRequestMetaData().get("CURRENT_SPAN_NAME");
					}
					else {
						spanId = currentSpan.getSpanId();
						traceId = currentSpan.getTraceId();
						parentSpanName = currentSpan.getName();
					}
		

					// A nonzero parent id (already stored from the parameter) overrides the id
					// taken from the current span.
					if(getParentTraceId() != 0) {
						traceId = parentTraceId;
					}

					if(getParentSpanId() != 0) {
						spanId = parentSpanId;
					}

					if(!StringUtils.isEmpty(parentSpanName)) {
						parentSpan = parentSpanName;
					}
					
					Span span = sendRequesttoZipkin(tracer, spanName , requestPayload, traceId , spanId ,parentSpan);

					// If sendRequesttoZipkin returned null, reading its ids throws here, and the
					// catch logs it without adding the trace headers.
					requestHeaders.put("x-traceid", Span.idToHex(span.getTraceId()));
					requestHeaders.put("x-spanid", Span.idToHex(span.getSpanId()));
					requestHeaders.put("x-spanname", span.getName());

					setTraceId(span.getTraceId());
					setSpanId(span.getSpanId());
					setParentSpanName(span.getName());
				}			
				catch(Exception e) {
					log.error("Exception happened in dme2wrapper. Zipkin sent failed");
				}
			}catch(Exception e) {
				log.error("Exception happened.  Zipkin sent failed");
			}	
		}
		// Authorization is removed from the header map before sending; credentials go to
		// callService separately as userId and password.
		requestHeaders.remove("Authorization");
		Long requestStartTime = System.currentTimeMillis();
		String response = "";
		setUri(uri);
		setMethod(method);
		setSubContext(subContext);
		setRequestHeaders(requestHeaders);
		setUserId(userId);
		setRequestStartTime(new Date(requestStartTime));
		setConversationId(conversationId);
		try {
			log.info("Sending Request to "+uri);
			// callService receives the timeout as an Integer, and the reply body is converted with
			// toString. A null body throws NullPointerException, which lands in the generic catch
			// below.
			response = DME2RestfulHandler.callService(uri, new Integer(timeout), method, subContext,
					queryParameters, requestHeaders, payload, userId, password).getBody().toString();

			log.info("Got Response from  "+uri);
		} catch (DME2Exception e) {
			log.error("Got DME2Timeout exception ",e);

			Long requestEndTime = System.currentTimeMillis();
			Long elapsedTime = requestEndTime - requestStartTime;
			setRequestEndTime(new Date(requestEndTime));
			setElapsedTime(elapsedTime.toString()+ " Milliseconds");
			setStatusTag("error");
			String error = "";
			if(e.getCause() != null) {
				error = e.getCause().toString();
				setStatus(error);
			}
			else {
				setStatus("DME2 Timeout  Exception");
			}

			createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response), zipkinResponseEnabled,parentSpanName);
			log.error("DME2 Exception Happened. Throwing Exception");
			throw new RuntimeException(e);
		}
		catch(Exception e) {
			log.error("Got exception ",e);

			Long requestEndTime = System.currentTimeMillis();
			Long elapsedTime = requestEndTime - requestStartTime;
			setRequestEndTime(new Date(requestEndTime));
			setElapsedTime(elapsedTime.toString()+ " Milliseconds");
			setStatusTag("error");
			String error = "";
			if(e.getCause() != null) {
				error = e.getCause().toString();
				setStatus(error);
			}
			else {
				setStatus("Exception happened in callee microservice");
			}
			createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response), zipkinResponseEnabled, parentSpanName);
			log.error("Exception Happened in callee microservice. Throwing Exception");
			throw new RuntimeException(e);
		}

		Long requestEndTime = System.currentTimeMillis();
		Long elapsedTime = requestEndTime - requestStartTime;
		setRequestEndTime(new Date(requestEndTime));
		setElapsedTime(elapsedTime.toString()+ " Milliseconds");
		setStatusTag("Status");
		setStatus("success");
		// As in processRequest, an empty body is traced as an error and then thrown, so only
		// non-empty responses are returned.
		if(!StringUtils.isEmpty(response)) {
			createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response), zipkinResponseEnabled,parentSpanName);
		}
		else if(StringUtils.isEmpty(response)){
			setStatusTag("error");
			setStatus("Response is empty from callee microservice");
			createTask(tracer, new StringBuilder(requestPayload), new StringBuilder(response), zipkinResponseEnabled,parentSpanName);
			log.error("DME2 Response is empty. Throwing Exception");
			throw new RuntimeException("DME2 Response is empty");
		}

		return response;
	}
}
