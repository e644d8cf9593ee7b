/*
 * Sends one live request through DME2Utility: the test builds a POST call with JSON headers, an
 * empty query map and a template-list JSON body, passes them to processRequest and logs the
 * returned string. The Parameterized runner supplies one empty parameter set, so the test method
 * runs exactly once and the no-arg constructor is used.
 */
package com.att.sales.framework.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(Parameterized.class)
public class DME2TestClient2 {


	Logger log = LoggerFactory.getLogger(DME2TestClient2.class);

	 /**
	  * A single row of length zero gives one test instance and no constructor arguments.
	  */
	 @Parameterized.Parameters     
	 public static List<Object[]> data() {
		 final Object[][] parameters = new Object[1][0];
		 return Arrays.asList(parameters);
	 }  


	@Test
	public void testForGetforvpn() throws Exception {
		String env = "AFTUAT";
		String latitude = "1.0";
		String longitude = "1.0";

		// This uri has no "@", so DME2Utility keeps it whole and uses the timeout "60000";
		// appending "@timeout=5000" would instead set the timeout to "5000", and that suffix would
		// be stripped before the call.
		String uri="http://DME2RESOLVE/service=com.att.salesmarketing.soma.sode.CxfTest/version=1.0.3/envContext=DEV/routeOffer=D2A";
		
		// These should be changed for each service and environment...
		String subContext="/restservices/dtm/v1/dtm/designTemplateList";
		// The subContext above also has no "@", so it reaches the wrapper unchanged.
		String method = "POST";


		String userId = "test.user@mail.example";
		String password = "<password>";
		Map requestHeaders = new HashMap<String, String>();
		requestHeaders.put("offer", "AVPN");
		requestHeaders.put("Content-Type", "application/json");
		requestHeaders.put("X-ATT-ClientId", "ADOPT");
		// Left empty and passed to processRequest as is.
		Map queryParameters = new HashMap<String, String>();

		String requestPayLoad = "{\r\n" + 
				"  \"isMasterTemplateReq\": \"Y\",\r\n" + 
				"  \"userId\": \"user01\",\r\n" + 
				"  \"solutionType\": \"NS\",\r\n" + 
				"  \"systemDefinedYn\": \"Y\",\r\n" + 
				"  \"activeYn\": \"Y\",\r\n" + 
				"  \"billerId\": \"UB\",\r\n" + 
				"  \"productList\": [\r\n" + 
				"    {\r\n" + 
				"      \"bundleCode\": \"AVPN\",\r\n" + 
				"      \"country\": [\r\n" + 
				"        {\r\n" + 
				"          \"countryCode\": \"DE\",\r\n" + 
				"          \"siteList\": [\r\n" + 
				"            {\r\n" + 
				"              \"erateInd\": \"\",\r\n" + 
				"              \"ethernetAvailabilityYn\": \"N\",\r\n" + 
				"              \"oc3AvailabilityYn\": \"N\",\r\n" + 
				"              \"siteId\": 7606818,\r\n" + 
				"              \"t1SSA\": \"N\"\r\n" + 
				"            }\r\n" + 
				"          ]\r\n" + 
				"        }\r\n" + 
				"      ],\r\n" + 
				"      \"offerId\": 4,\r\n" + 
				"      \"productCode\": \"AVPN\",\r\n" + 
				"      \"promotionCode\": \"\",\r\n" + 
				"      \"strata\": \"BNS\"\r\n" + 
				"    }\r\n" + 
				"  ]\r\n" + 
				"}";

		// Created with new rather than obtained from Spring, so its @Autowired tracer and @Value
		// zipkin flags are not injected and stay null during this call.
		DME2Utility util = new DME2Utility();
		String response = util.processRequest(env, latitude, longitude, uri, subContext, method, queryParameters,
				requestHeaders, requestPayLoad, userId, password, false);
		// If processRequest returned null, response.toString() would throw NullPointerException
		// here.
		log.info("The response is %s" + response.toString());


	}

}
