/*
 * A servlet filter that, before each request goes down the chain, gathers the tracking headers,
 * fills in missing conversation, message, transaction and correlation ids, and hands per-request
 * metadata maps to ServiceMetaData, from which later code reads them through its thread-local.
 * doFilter builds a RequestHeaders object and calls persistInThreadLocal for the id and host
 * entries. It then builds a second map from the query parameters plus method and URI keys. The
 * conversation id and thread id also go into the logging MDC, and a finally block clears the
 * thread-local and both MDC keys after the chain returns or throws.
 */
package com.att.sales.framework.filters;

import com.att.sales.framework.model.ServiceMetaData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpHeaders;

public class MSPreFilter implements Filter {
	private static final Logger LOGGER = LoggerFactory.getLogger(MSPreFilter.class);

	/**
	 * doFilter is the filter entry function. Stores the request headers and
	 * request metadata in the thread local before passing the request on.
	 *
	 * @param req   given by servlet container
	 * @param resp  given by servlet container
	 * @param chain given by servlet container
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		LOGGER.info("MSPreFilter entered....");
		
		// The cast assumes an HTTP container; a request that is not an HttpServletRequest fails
		// here with ClassCastException.
		HttpServletRequest request = (HttpServletRequest) req;
		
		// Any of these headers may be absent, giving null; persistInThreadLocal supplies fallbacks
		// only for the conversation, message, transaction and correlation ids, and the other
		// values are stored as null.
		String conversationId = request.getHeader("X-ATTConversationId");
		String clientId = request.getHeader("X-ATT-ClientId");
		String returnUrl = request.getHeader("X-ATT-ReturnURL");
		String messageId = request.getHeader("X-ATT-MessageId");
		String correlationId =  request.getHeader("X-ATT-CorrelationId");
		String traceId =  request.getHeader("x-traceid");
		String spanId =  request.getHeader("x-spanid");
		String host = request.getHeader("host");
		// The threadId MDC key lets the log lines of one request be grouped; it is removed again
		// in the finally block below.
		MDC.put("threadId", String.valueOf(Thread.currentThread().getId()));
		
		RequestHeaders headers = new RequestHeaders();
		headers.setConversationId(conversationId);
		headers.setClientId(clientId);
		headers.setReturnUrl(returnUrl);
		headers.setMessageId(messageId);
		headers.setCorrelationId(correlationId);
		headers.setTraceId(traceId);
		headers.setSpanId(spanId);
		headers.setHost(host);
		
		// Runs before the chain so the ids and the MDC conversation id are in place for downstream
		// code and logs of this request.
		persistInThreadLocal(headers, request);

		
		Map<String, Object> requestMetaDataHash = new HashMap<String, Object>();

		//Get actual method and URI pattern
		String method = request.getMethod();
		// The raw request URI is used, not a matched route template, so path variables stay in it.
		String uriPattern = request.getRequestURI();
		String version = "v1";
		//copy request params into the request metadata
		Map<String, String[]> requestMap = request.getParameterMap();
		// Parameter values stay String arrays. A parameter named RESTURI, SERVICE_FILTER, METHOD,
		// URI or VERSION is overwritten by the fixed keys put after this loop.
		requestMap.forEach((k, v) -> {
			requestMetaDataHash.put(k, v);			
		});
		requestMetaDataHash.put("RESTURI", uriPattern);
		// For GET /orders/12 this gives GET:/orders/12:v1, since the version is fixed to v1 for
		// every request.
		requestMetaDataHash.put("SERVICE_FILTER", method.concat(":").concat(uriPattern).concat(":").concat(version));
		requestMetaDataHash.put("METHOD", method);
		requestMetaDataHash.put("URI", uriPattern);
		requestMetaDataHash.put("VERSION", version);
		
		ServiceMetaData.add(requestMetaDataHash);		
		
		// Null only when building the URL threw, in which case no FULLURL entry is put.
		String targetUrl = getFullURL(request);
		if(targetUrl!=null){
			requestMetaDataHash.put("FULLURL", targetUrl);
		}
		LOGGER.info("###########INCOMING REQUEST URL######## {}" ,targetUrl);
		try {
			chain.doFilter(req, resp);
		} finally {
			// Clears per-request state so a pooled thread does not carry it into its next request,
			// also when the chain throws.
			ServiceMetaData.getThreadLocal().remove();
			MDC.remove("threadId");
			MDC.remove("X-ATTConversationId");
		}
		LOGGER.info("MSPreFilter Ended...");
	}
	
	private static String getFullURL(HttpServletRequest request) {
		try {
			StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
			String queryString = request.getQueryString();
		
			if (queryString == null) {
				return requestURL.toString();
			} else {
				return requestURL.append('?').append(queryString).toString();
			}
		}catch(Exception e){
			return null;
		}
	}
	
	 /**
	  * Copies every header into a Spring HttpHeaders, adding each value of a repeated header
	  * separately so none is lost. An exception while reading stops the copy, and the headers
	  * gathered up to that point are returned.
	  */
	 private static HttpHeaders getHeaders(HttpServletRequest request) {
		    HttpHeaders headers = new HttpHeaders();
		    try {
		    	Enumeration<?> names = request.getHeaderNames();
			    while (names.hasMoreElements()) {
			      String name = (String) names.nextElement();
			      Enumeration<?> values = request.getHeaders(name);
			      while (values.hasMoreElements()) {
			        headers.add(name, (String) values.nextElement());
			      }
			    }
		    }catch(Exception e){
		    	
		    }
		    

		    LOGGER.info("######## HEADERS PASSED #######");
		    // only header names are logged, values may hold credentials
		    LOGGER.info(headers.keySet().toString());
		    return headers;
     }
   
	/**
	 * Stores the request headers and generated ids in the thread local.
	 *
	 * @param headers
	 * @param request
	 */
	private void persistInThreadLocal(RequestHeaders headers, HttpServletRequest request) {
		
		getHeaders(request);
		Map<String, Object> requestMetaDataHash = new HashMap<String, Object>();
		// Start time in epoch milliseconds, taken before the chain runs.
		requestMetaDataHash.put("REQUEST_START_TIME", System.currentTimeMillis());
		String conversationId = headers.getConversationId();
		// A missing or blank header gets a generated id, so the conversation id stored below is
		// never null.
		if (conversationId == null || StringUtils.isBlank(conversationId)) {
			conversationId = generateBODID();
		}
		MDC.put("X-ATTConversationId", conversationId);
		requestMetaDataHash.put("X-ATTConversationId", conversationId);
		
		String messageId = headers.getMessageId();
		// Without a message id header, the message id falls back to the conversation id; the
		// transaction id always equals the message id.
		if (messageId == null) {
			if (requestMetaDataHash.get("X-ATTConversationId") != null) {
				requestMetaDataHash.put("X-ATT-MessageId", conversationId);
			} else {
				requestMetaDataHash.put("X-ATT-MessageId", generateBODID());
			}
			requestMetaDataHash.put("X-ATT-TransactionId", requestMetaDataHash.get("X-ATT-MessageId"));
		} else {
			requestMetaDataHash.put("X-ATT-MessageId", messageId);
			requestMetaDataHash.put("X-ATT-TransactionId", messageId);
		}

		String correlationId = headers.getCorrelationId();
		// Correlation id falls back to the message id, e.g. a request carrying only
		// X-ATTConversationId=abc stores abc as message, transaction and correlation id.
		if (correlationId != null) {
			requestMetaDataHash.put("X-ATT-CorrelationId", correlationId);
		} else {
			String threadLocalMessageId = (String) requestMetaDataHash.get("X-ATT-MessageId");
			if (threadLocalMessageId != null) {
				requestMetaDataHash.put("X-ATT-CorrelationId", threadLocalMessageId);
			}
		}

		requestMetaDataHash.put("X-ATT-ClientId", headers.getClientId());
		requestMetaDataHash.put("X-ATT-ReturnURL", headers.getReturnUrl());
		// FAILOVER_DONE starts as NO for each request.
		requestMetaDataHash.put("FAILOVER_DONE", "NO");
		requestMetaDataHash.put("x-traceid", headers.getTraceId());
		requestMetaDataHash.put("x-spanid", headers.getSpanId());
		// Holds the server's own host, not the client's.
		requestMetaDataHash.put("SPAN_HOST_NAME", getIpAddress());
		requestMetaDataHash.put("host", headers.getHost());
		ServiceMetaData.add(requestMetaDataHash);

	}

	/**
	 * Returns InetAddress.toString of the local host, which joins host name and address with '/';
	 * when the lookup fails it logs and returns an empty string.
	 */
	private String getIpAddress() {
		InetAddress ip = null;
		String hostname = "";
		try {
			ip = InetAddress.getLocalHost();
			hostname = ip.toString();
		} catch (UnknownHostException e) {
			LOGGER.error("Exception is" + e.getCause());
		}
		return hostname;
	}

	/**
	 * Generate BOD Id
	 * 
	 * @return bodId
	 */
	private String generateBODID() {
		// Builds an id from a random UUID, the current thread id and the local host name, with
		// hyphens removed; '/' is also removed when the host was resolved, otherwise no host name
		// is appended.
		InetAddress ip = null;
		String hostname = "";
		try {
			ip = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LOGGER.error("Exception is" + e.getCause());
		}
		if (ip != null) {
			hostname = ip.getHostName();
		}
		// The long thread id is narrowed to int, so very large ids wrap around.
		Integer threadId = (int) Thread.currentThread().getId();

		UUID randId = UUID.randomUUID();

		if (ip != null) {
			return randId.toString().concat(threadId.toString()).concat(hostname).replaceAll("-", "").replaceAll("/",
					"");
		} else {
			return randId.toString().concat(threadId.toString()).concat(hostname).replaceAll("-", "");
		}

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Startup only logs; the filter keeps no state of its own.
		LOGGER.info("creating {}", MSPreFilter.class.getName());

	}

	@Override
	public void destroy() {
		LOGGER.info("destroying {}", MSPreFilter.class.getName());
		// Clears only the thread-local of the container thread calling destroy; request threads
		// are cleared per request in doFilter.
		ServiceMetaData.getThreadLocal().remove();
	}

}
