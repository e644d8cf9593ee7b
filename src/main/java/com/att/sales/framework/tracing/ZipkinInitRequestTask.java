/*
 * Records one request, response or Kafka event as a Zipkin span, run as a Runnable with everything
 * it needs already set through one of four constructors or the setters. run rebuilds the caller's
 * parent span from the stored trace id, span id and parent name, and opens a named child span
 * under it through the Tracer. It then tags that span either with Kafka event metadata or with
 * HTTP request data, response status and timings read from ServiceMetaData. In every case it
 * closes the span in a finally block, and it logs rather than rethrows any failure.
 */
package com.att.sales.framework.tracing;

import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.model.ServiceResponse;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;

public class ZipkinInitRequestTask implements Runnable
{
	Logger log = LoggerFactory.getLogger(ZipkinInitRequestTask.class);

	private Tracer tracer;

	private ZipkinWrapper dme;

	/**
	 * run never writes these two fields. It keeps its parent and child spans in local variables
	 * with the same names, so getNewSpan and getOldSpan only return what the setters stored.
	 */
	private Span newSpan;

	private Span oldSpan;

	private Span currentSpan;

	private Object payload;

	/**
	 * The ids of the parent span that run rebuilds. The span it creates becomes a child in this
	 * trace.
	 */
	private long traceId;

	private long spanId;

	private String spanName;

	private  String parentSpanName;

	private ServiceResponse response;
	private Throwable exception;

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

	private String kafkaConversationId="";
	private Long sentTime;
	private Long receivedTime;
	private String hostName;
	public String getKafkaConversationId() {
		return kafkaConversationId;
	}

	public void setKafkaConversationId(String kafkaConversationId) {
		this.kafkaConversationId = kafkaConversationId;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public String getZipkinResponseEnabled() {
		return zipkinResponseEnabled;
	}

	public void setZipkinResponseEnabled(String zipkinResponseEnabled) {
		this.zipkinResponseEnabled = zipkinResponseEnabled;
	}
	/**
	 * Only a value equal to Y, ignoring case, adds the serialized ServiceResponse as the Response
	 * tag. Null, empty or other values leave that tag out, and the setting has no effect on the
	 * jsonResponse path.
	 */
	private String zipkinResponseEnabled;

	/**
	 * When true, run prefixes the span name as an incoming request. The Kafka constructor never
	 * sets it, so it stays false there.
	 */
	private boolean requestFlag=false;
	
	/**
	 * Switches run between Kafka event tags and HTTP request tags. Only the first constructor and
	 * the setter can make it true.
	 */
	private boolean kafkaIndicator=false;
	public boolean isKafkaIndicator() {
		return kafkaIndicator;
	}

	public void setKafkaIndicator(boolean kafkaIndicator) {
		this.kafkaIndicator = kafkaIndicator;
	}
	public boolean isRequestFlag() {
		return requestFlag;
	}

	public void setRequestFlag(boolean requestFlag) {
		this.requestFlag = requestFlag;
	}
	
	public String getJsonResponse() {
		return jsonResponse;
	}

	public void setJsonResponse(String jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	/**
	 * Raw JSON response text. run uses it only when no ServiceResponse object is set.
	 */
	private String jsonResponse;
	private String topic;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public Long getSentTime() {
		return sentTime;
	}

	public void setSentTime(Long sentTime) {
		this.sentTime = sentTime;
	}

	public Long getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(Long receivedTime) {
		this.receivedTime = receivedTime;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}



	/**
	 * Kafka event constructor. response, jsonResponse and exception stay null and requestFlag
	 * stays false, so run takes only the Kafka branches and keeps the span name unprefixed.
	 */
	public ZipkinInitRequestTask(Tracer tracer, Object payload, long traceId,
			long spanId, Span currentSpan, String spanName, String parentSpanName,
			String zipkinResponseEnabled,boolean kafkaIndicator,String kafkaConversationId,String topic,Long sentTime,Long receivedTime,String host) {
		this.tracer = tracer;
		this.payload = payload;
		this.traceId = traceId;
		this.spanId = spanId;
		this.currentSpan = currentSpan;
		this.spanName = spanName;
		this.parentSpanName = parentSpanName;
		this.zipkinResponseEnabled = zipkinResponseEnabled;
		this.kafkaIndicator = kafkaIndicator;
		this.kafkaConversationId=kafkaConversationId;
		this.topic=topic;
		this.sentTime=sentTime;
		this.receivedTime=receivedTime;
		this.hostName=host;
	}
	/**
	 * Error constructor. response and jsonResponse stay null, so on the HTTP path run falls
	 * through to tagging this exception.
	 */
	public ZipkinInitRequestTask(Tracer tracer, Object payload, long traceId,
			long spanId, String spanName, Span currentSpan, String parentSpanName,
			Throwable exception, String zipkinResponseEnabled,boolean requestFlag) {
		this.tracer = tracer;
		this.payload = payload;
		this.traceId = traceId;
		this.spanId = spanId;
		this.spanName = spanName;
		this.currentSpan = currentSpan;
		this.parentSpanName = parentSpanName;
		this.zipkinResponseEnabled = zipkinResponseEnabled;
		this.exception = exception;
		this.requestFlag=requestFlag;
	}

	/**
	 * Raw-response constructor. run parses this text for the status code and tags it whole,
	 * whatever zipkinResponseEnabled says.
	 */
	public ZipkinInitRequestTask(Tracer tracer, Object payload, long traceId,
			long spanId, String spanName, Span currentSpan, String parentSpanName,
			String jsonResponse, String zipkinResponseEnabled,boolean requestFlag) {
		this.tracer = tracer;
		this.payload = payload;
		this.traceId = traceId;
		this.spanId = spanId;
		this.spanName = spanName;
		this.currentSpan = currentSpan;
		this.parentSpanName = parentSpanName;
		this.jsonResponse = jsonResponse;
		this.zipkinResponseEnabled = zipkinResponseEnabled;
		this.requestFlag=requestFlag;
	}
	/**
	 * Object-response constructor. run serializes the response to JSON, then checks its status
	 * code.
	 */
	public ZipkinInitRequestTask(Tracer tracer, Object payload, long traceId,
			long spanId, String spanName, Span currentSpan,
			String parentSpanName, ServiceResponse response,
			String zipkinResponseEnabled,boolean requestFlag)
	{
		this.tracer = tracer;
		this.payload = payload;
		this.traceId = traceId;
		this.spanId = spanId;
		this.spanName = spanName;
		this.currentSpan = currentSpan;
		this.parentSpanName = parentSpanName;
		this.response = response;
		this.zipkinResponseEnabled = zipkinResponseEnabled;
		this.requestFlag=requestFlag;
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

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public ServiceResponse getResponse() {
		return response;
	}

	public void setResponse(ServiceResponse response) {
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

	public ZipkinWrapper getDme() {
		return dme;
	}

	public void setDme(ZipkinWrapper dme) {
		this.dme = dme;
	}

	@Override
	public void run() {
		log.info("Execute method asynchronously");
		Span newSpan = null;
		try {

			// The parent is rebuilt from the stored ids instead of taken from currentSpan, which
			// run never reads. This makes the new span a child of that id pair.
			Span oldSpan = Span.builder().traceId(this.traceId).spanId(this.spanId).
					exportable(true).name(this.parentSpanName).build(); 

			if (!isKafkaIndicator()){
				// Drops everything up to and including restservices. For example,
				// /app/restservices/orders becomes /orders.
				if(spanName.contains("restservices")){

					spanName = spanName.substring(spanName.indexOf("restservices") +
							"restservices".length(), spanName.length());
				}
			}
			// A request gets the incoming prefix. A non-Kafka response gets the outgoing prefix,
			// for example " => Outgoing response from  /orders". A Kafka event without requestFlag
			// keeps its name as is.
			if(requestFlag){
				spanName=" <== Incoming Request to ".concat(spanName);
			}
			else if(!isKafkaIndicator()){
				spanName=" => Outgoing response from  ".concat(spanName);
			}
			// createSpan attaches the child to the rebuilt parent. The addTag calls that follow go
			// to the span the Tracer treats as current.
			newSpan = tracer.createSpan(spanName, oldSpan);

			log.info("Sending to Zipkin Started...");
			log.info("Trace   is" + newSpan.getTraceId());

			// A String payload is tagged as it is. Any other object is serialized to JSON first,
			// so a String is not wrapped in quotes.
			ObjectMapper mapper = new ObjectMapper();
			if(getPayload() != null){
				String requestJson = "";
				if(!(getPayload() instanceof String )){
					requestJson = mapper.writeValueAsString(getPayload());
				}
				else{
					requestJson = (String) getPayload();
				}
				if(kafkaIndicator){
					tracer.addTag("Kafka Event" , requestJson);
				}
				else{
					tracer.addTag("Request" , requestJson);
				}

			}

			if(kafkaIndicator){
				tracer.addTag("X-ATTConversationId" , kafkaConversationId);
				tracer.addTag("Topic" , topic);
				// Each time is tagged only when present, as the Date text followed by the raw
				// millisecond value in parentheses.
				if(sentTime!=null){
					Date startT= new Date(sentTime);
					tracer.addTag("Sent Time" , startT.toString()+"("+sentTime+")");
				}
				if(receivedTime!=null){
					Date receivedT= new Date(receivedTime);
					tracer.addTag("Received Time" , receivedT.toString()+"("+receivedTime+")");
				}
				tracer.addTag("HostName" , hostName);
			}

			// The HTTP path reads host, node, start time and conversation id from the request
			// metadata map instead of from fields.
			if(!kafkaIndicator){
				if(ServiceMetaData.getRequestMetaData().get("SPAN_HOST_NAME")!=null){
					String hostName=(String)ServiceMetaData.getRequestMetaData().get("SPAN_HOST_NAME");
					tracer.addTag("HostName", hostName);
				}

				if(ServiceMetaData.getRequestMetaData().get("host")!=null){
					String nodeName=(String)ServiceMetaData.getRequestMetaData().get("host");
					tracer.addTag("Node Name & Port:", nodeName);
				}
				// Exactly one response source is tagged: the ServiceResponse object first, then
				// non-empty jsonResponse text, then the exception.
				if (getResponse() != null) {
					String jsonResp = mapper.writeValueAsString(getResponse());

					//Tag the span as an error for 400/500 status codes
					try{
						// The response is serialized and then parsed again as a tree so that
						// status.code can be read. For example, {"status":{"code":"500"}} adds
						// error=error.
						JsonNode rootNode = mapper.readTree(jsonResp);
						if(rootNode!=null){
							JsonNode statusNode=rootNode.path("status");
							if(statusNode!=null){
								JsonNode codeNode = statusNode.path("code");
								if(codeNode.getTextValue().equals("400")|| codeNode.getTextValue().equals("500")){
									tracer.addTag("error" , "error");
								}
							}
						}
					}catch(Exception e){
						log.error("Exception in processing the status");
					}
					if (!StringUtils.isEmpty(zipkinResponseEnabled) && "Y".equalsIgnoreCase(zipkinResponseEnabled)) {
						tracer.addTag("Response" , jsonResp);

					}	
				}else if (!StringUtils.isEmpty(getJsonResponse())) {
					//Tag the span as an error for 400/500 status codes
					try{
						JsonNode rootNode = mapper.readTree(getJsonResponse()); 
						if(rootNode!=null){
							JsonNode statusNode=rootNode.path("status");
							if(statusNode!=null){
								JsonNode codeNode = statusNode.path("code");
								// Only the text values 400 and 500 match. Jackson's path returns a
								// missing node rather than null, so an absent status or code has a
								// null text value and adds nothing.
								if(codeNode.getTextValue()!=null&&((codeNode.getTextValue().equals("400")|| codeNode.getTextValue().equals("500")))){
									tracer.addTag("error" , "error");
								}
							}
						}
					}catch(Exception e){
						log.error("Exception in processing the status");
					}
					tracer.addTag("Response json" , getJsonResponse());

				}else{
					// Tags the full stack trace of the cause when there is one, and otherwise only
					// the exception's message. Any failure here is ignored.
					try {
						String stacktrace = null; 
						if (exception.getCause() != null){
							stacktrace = ExceptionUtils.getStackTrace(exception.getCause());
						}else{
							stacktrace = exception.getMessage();
						}
						tracer.addTag("error" , stacktrace);
					} catch (Exception e) {

					}
				}

				//Request start time
				if(ServiceMetaData.getRequestMetaData().get("MS_REQUEST_START_TIME")!=null){
					try{
						Long startTime = (Long) ServiceMetaData.getRequestMetaData().get("MS_REQUEST_START_TIME");
						Date startT= new Date(startTime);
						tracer.addTag("Request Start Time" , startT.toString());
					}
					catch(Exception e){ log.error("Exception in adding Request Start Time"); }
				}



				if(ServiceMetaData.getRequestMetaData().get("MS_REQUEST_START_TIME")!=null){
					// Measured when this task runs, not when the response was produced. For
					// example, a start time of 1000 and a current time of 1250 give "250
					// Milliseconds".
					Long elapsedTime = System.currentTimeMillis()-(Long) ServiceMetaData.getRequestMetaData().get("MS_REQUEST_START_TIME");
					tracer.addTag("Elapsed Time" , elapsedTime.toString()+" Milliseconds");
				}
				String conversationId=(String)ServiceMetaData.getRequestMetaData().get("X-ATTConversationId");

				tracer.addTag("X-ATTConversationId" , conversationId);

			}


		} catch (Exception e) {
			// A failure at any step stops further tagging, but the finally block still closes the
			// span.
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
