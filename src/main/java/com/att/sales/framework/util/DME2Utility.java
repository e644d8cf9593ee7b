/*
 * Prepares outbound calls for DME2Wrapper: each entry point strips an optional timeout suffix from
 * uri and subContext, then creates a new DME2Wrapper and hands it the request together with the
 * tracer and the two zipkin flags. The first processRequest reads the conversation id and parent
 * trace data from ServiceMetaData request metadata and delegates to the overload that takes them
 * explicitly. processRequestCamunda takes that trace data from its caller as longs. The two
 * fallback methods only log and throw.
 */
package com.att.sales.framework.util;

import com.att.sales.framework.dme2.DME2Wrapper;
import com.att.sales.framework.exception.SalesBusinessException;
import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.model.constants.FrameworkConstants;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.stereotype.Component;

@Component
public class DME2Utility {
	
	private static Logger log = LoggerFactory.getLogger(DME2Utility.class);
	
	/**
	 * Passed on by processRequest(…boolean async) and processRequestCamunda; the explicit-tracer
	 * overload uses its own parameter instead.
	 */
	@Autowired
    private Tracer tracer;
	
	/**
	 * Defaults to "N" when the property is absent; it is forwarded as a string and not interpreted
	 * here.
	 */
	@Value("${zipkin.enabled:N}")
	private String zipkinTraceEnabled;
	
	@Value("${zipkin.response.display.enabled:N}")
	private String zipkinResponseEnabled;
	
	
	/**
	 * A missing span name, trace id or span id key becomes an empty string, but a missing
	 * conversation id stays null.
	 */
	public String processRequest(String env, String latitude, String longitude, String uri, String subContext,
			String method, Map<String, String> queryParameters, Map<String, String> requestHeaders, String requestPayload,
			String userId, String password, boolean async) throws Exception {
		// Each value is cast to String, so a non-String value stored under these keys raises
		// ClassCastException.
		String conversationId= (String) ServiceMetaData.getRequestMetaData().get("X-ATTConversationId");
		String parentSpanName="";
		String parentTraceId="";
		String parentSpanId="";
		
		if(ServiceMetaData.getRequestMetaData().get("x-spanname")!=null){
			parentSpanName=(String) ServiceMetaData.getRequestMetaData().get("x-spanname");	
		}
		if(ServiceMetaData.getRequestMetaData().get("x-traceid")!=null){
			parentTraceId=(String) ServiceMetaData.getRequestMetaData().get("x-traceid");	
		}
		if(ServiceMetaData.getRequestMetaData().get("x-spanid")!=null){
			parentSpanId=(String) ServiceMetaData.getRequestMetaData().get("x-spanid");	
		}
		log.info("Parent Span Name in processrequest is"+parentSpanName);
		log.info("Parent Trace Id in processrequest is"+parentTraceId);
		log.info("Parent parentSpanId  in processrequest is"+parentSpanId);
		return processRequest(env, latitude, longitude, uri, subContext, method, queryParameters, requestHeaders, requestPayload, userId, password, conversationId, parentSpanName, parentTraceId, parentSpanId, tracer);
	}
	
	/**
	 * The conversation id and the parent trace and span ids come from the caller, so request
	 * metadata is not read; the wrapper is always called with false in place of the async
	 * argument.
	 */
	public String processRequestCamunda(String env, String latitude, String longitude, String uri, String subContext,
			String method, Map<String, String> queryParameters, Map<String, String> requestHeaders, String requestPayload,
			String userId, String password, boolean async, String parentSpanName, long parentTraceId, long parentSpanId, String conversationId) throws Exception {
		log.info("Entered in processRequestCamunda");
		String timeout = "";
		// A timeout may be appended as "@...=<millis>"; it is stripped from the uri/subContext
		try{
			if(uri!=null && uri.contains("@")){
				String timeoutStr= uri.substring(uri.indexOf("@")+1, uri.length());
				if(timeoutStr!=null && timeoutStr.contains("=")){
					timeout=timeoutStr.substring(timeoutStr.indexOf("=")+1, timeoutStr.length());
				}else{
					timeout="60000";
				}
				uri=uri.substring(0, uri.indexOf("@"));
			}else{
				timeout="60000";
			}
			log.info("Setting Timeout as in url as "+timeout);
		}catch(Exception e){
			// Any exception while parsing resets the timeout to "60000" and is not rethrown.
			log.warn("Timeout conf has issues");
			timeout = "60000";
		}
		
		try{
			// The subContext is parsed after the uri, so a suffix here overrides the uri's
			// timeout. A suffix without "=" resets the timeout to "60000" even when the uri set
			// one, and no suffix leaves the uri's value in place.
			if(subContext!=null && subContext.contains("@")){
				String timeoutStr= subContext.substring(subContext.indexOf("@")+1, subContext.length());
				if(timeoutStr!=null && timeoutStr.contains("=")){
					timeout=timeoutStr.substring(timeoutStr.indexOf("=")+1, timeoutStr.length());
				}else{
					timeout="60000";
				}
				log.info("Setting Timeout as in subcontext as "+timeout);
				// The suffix is cut so that only the path before the first "@" reaches the
				// wrapper.
				subContext=subContext.substring(0, subContext.indexOf("@"));
			}
		}catch(Exception e){
			log.warn("Timeout conf has issues");
			timeout = "60000";
		}
		
		
		log.info("Set time out ...");
		
		// A new DME2Wrapper is created on each call and not kept after it returns.
		DME2Wrapper dme2Wrapper = new DME2Wrapper();
		return  dme2Wrapper.processRequestCamunda(env, latitude, longitude, uri, subContext, method, queryParameters, requestHeaders, requestPayload, userId, password, false, tracer, zipkinTraceEnabled, zipkinResponseEnabled, timeout, parentSpanName, parentTraceId, parentSpanId,conversationId);
	}

	
	
	/**
	 * The tracer parameter shadows the injected field, so the caller chooses which tracer reaches
	 * the wrapper; the zipkin flags still come from the fields.
	 */
	public String processRequest(String env, String latitude, String longitude, String uri, String subContext, String method,
			Map<String, String> queryParameters, Map<String, String> requestHeaders, String requestPayload, String userId,
			String password, String conversationId, 
			String parentSpanName, String parentTraceId, String parentSpanId, Tracer tracer) throws Exception {
		
		// Same suffix rules as processRequestCamunda: a uri without "@" gets "60000", and a
		// subContext suffix overrides the uri's value.
		String timeout = "";
		// A timeout may be appended as "@...=<millis>"; it is stripped from the uri/subContext
		try{
			if(uri!=null && uri.contains("@")){
				String timeoutStr= uri.substring(uri.indexOf("@")+1, uri.length());
				if(timeoutStr!=null && timeoutStr.contains("=")){
					timeout=timeoutStr.substring(timeoutStr.indexOf("=")+1, timeoutStr.length());
				}else{
					timeout="60000";
				}
				uri=uri.substring(0, uri.indexOf("@"));
			}else{
				timeout="60000";
			}
			log.info("Setting Timeout as in url as  "+timeout);
		}catch(Exception e){
			log.warn("Timeout conf has issues");
			timeout = "60000";
		}
		
		
		try{
			if(subContext!=null && subContext.contains("@")){
				String timeoutStr= subContext.substring(subContext.indexOf("@")+1, subContext.length());
				if(timeoutStr!=null && timeoutStr.contains("=")){
					timeout=timeoutStr.substring(timeoutStr.indexOf("=")+1, timeoutStr.length());
				}else{
					timeout="60000";
				}
				log.info("Setting Timeout as in subcontext as  "+timeout);
				subContext=subContext.substring(0, subContext.indexOf("@"));
			}
		}catch(Exception e){
			log.warn("Timeout conf has issues");
			timeout = "60000";
		}
		
		// The argument order differs from processRequestCamunda: here conversationId comes before
		// the parent span data.
		DME2Wrapper dme2Wrapper = new DME2Wrapper();
		return  dme2Wrapper.processRequest(env, latitude, longitude, uri, subContext, method, queryParameters, requestHeaders, requestPayload, userId, password, tracer, zipkinTraceEnabled, zipkinResponseEnabled, timeout, conversationId, parentSpanName, parentTraceId, parentSpanId);
	}
	
	
	/**
	 * Takes the same parameters as processRequest(…boolean async) and never returns normally: it
	 * logs, then throws SalesBusinessException with PROCESS_ERROR_CODE.
	 */
	public String fallback(String env, String latitude, String longitude, String uri, String subContext, String method,
			Map<String, String> queryParameters, Map<String, String> requestHeaders, String requestPayload, String userId,
			String password, boolean async) throws Exception {
		log.error("DME2 Exception happened. Going to fallback ...");
		throw new SalesBusinessException(FrameworkConstants.PROCESS_ERROR_CODE);
	}
	
	/**
	 * Behaves the same, with the parameter list of processRequestCamunda.
	 */
	public String fallback(String env, String latitude, String longitude, String uri, String subContext, String method,
			Map<String, String> queryParameters, Map<String, String> requestHeaders, String requestPayload, String userId,
			String password, boolean async, String parentSpanName, long parentTraceId, long parentSpanId, String conversationId) throws Exception {
		log.error("DME2 Exception happened. Going to fallback ...");
		throw new SalesBusinessException(FrameworkConstants.PROCESS_ERROR_CODE);
	}


	
	
}
