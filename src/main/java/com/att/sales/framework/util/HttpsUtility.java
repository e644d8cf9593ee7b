/*
 * Prepares HTTP calls for HttpsWrapper much as DME2Utility does for DME2Wrapper, but it takes a
 * Spring HttpMethod and a proxy string and looks for a timeout suffix only on the uri. The short
 * processRequest reads the conversation id and parent span data from ServiceMetaData request
 * metadata and forwards them, with the injected tracer, to the overload that strips the timeout
 * and creates a new HttpsWrapper. processRequestCamunda takes that trace data from its caller,
 * strips the timeout the same way and builds the wrapper itself.
 */
package com.att.sales.framework.util;

import com.att.sales.framework.model.ServiceMetaData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Class for DME2 HTTPS Rest Calls util.
 * 
 *
 */

@Component
public class HttpsUtility {
	
	private static Logger log = LoggerFactory.getLogger(HttpsUtility.class);
	
	/**
	 * Defaults to "N" when the property is absent and is passed on as a string.
	 */
	@Value("${zipkin.enabled:N}")
	private String zipkinTraceEnabled;
	
	@Value("${zipkin.response.display.enabled:N}")
	private String zipkinResponseEnabled;
	
	 /**
	  * Used by the short processRequest and by processRequestCamunda; the full processRequest
	  * overload uses its own parameter instead.
	  */
	 @Autowired
	 private Tracer tracer;
	
	/**
	 * The tracer parameter shadows the injected field, and the proxy is passed to the wrapper
	 * unchanged.
	 */
	public String processRequest(String uri, HttpMethod method, Map<String, String> queryParameters, Map<String, String> requestHeaders, String requestPayload, String conversationId, 
			String parentSpanName, String parentTraceId, String parentSpanId, Tracer tracer, String proxy) throws Exception { 
		
		String timeout = "";
		// A timeout may be appended to the uri as "@...=<millis>"; it is stripped from the uri
		try{
			if(uri!=null && uri.contains("@")){
				String timeoutStr= uri.substring(uri.indexOf("@")+1, uri.length());
				if(timeoutStr!=null && timeoutStr.contains("=")){
					timeout=timeoutStr.substring(timeoutStr.indexOf("=")+1, timeoutStr.length());
				}else{
					timeout="60000";
				}
				// Everything from the first "@" on is dropped, so any "@" in the uri's own text
				// also ends the uri at that point.
				uri=uri.substring(0, uri.indexOf("@"));
			}else{
				timeout="60000";
			}
			log.info("Setting Timeout as in url as  "+timeout);
		}catch(Exception e){
			// Any exception while parsing resets the timeout to "60000" and is not rethrown.
			log.warn("Timeout conf has issues");
			timeout = "60000";
		}
		
		HttpsWrapper httpsWrapper = new HttpsWrapper(); 
		return  httpsWrapper.processRequest(uri, method, queryParameters, requestHeaders, requestPayload, tracer,
				zipkinTraceEnabled, zipkinResponseEnabled, timeout, conversationId, parentSpanName, parentTraceId, parentSpanId, proxy);
		
	}
	
	/**
	 * Missing span keys become empty strings, while a missing conversation id stays null.
	 */
	public String processRequest(String uri, HttpMethod method, Map<String, String> queryParameters, Map<String, String> requestHeaders, 
			String requestPayload, String proxy) throws Exception { 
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
		// The injected tracer field is what the delegate receives here.
		return processRequest(uri, method, queryParameters, requestHeaders, requestPayload, conversationId, parentSpanName, parentTraceId, parentSpanId, tracer, proxy);
	
	}	
	
	/**
	 * Takes parent trace data from the caller rather than request metadata, strips the timeout
	 * suffix as processRequest does, and hands the rest to a new HttpsWrapper.
	 */
	public String processRequestCamunda(String uri, HttpMethod method, Map<String, String> queryParameters, Map<String, String> requestHeaders, 
			String requestPayload, String parentSpanName, String parentTraceId, String parentSpanId, String conversationId, String proxy) throws Exception {
		
		log.info("Entered in processRequestCamunda");
		// Trace and span ids are strings here, unlike the long ids taken by
		// DME2Utility.processRequestCamunda.
		String timeout = "";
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
			log.warn("Timeout conf has issues");
			timeout = "60000";
		}
		
		log.info("Set time out ...");
		// The wrapper receives the same argument order as in processRequest, with the injected
		// tracer.
		HttpsWrapper httpsWrapper = new HttpsWrapper();
		return  httpsWrapper.processRequest(uri, method, queryParameters, requestHeaders, requestPayload, tracer,
				zipkinTraceEnabled, zipkinResponseEnabled, timeout, conversationId, parentSpanName, parentTraceId, parentSpanId, proxy);
	}
}
