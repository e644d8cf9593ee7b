/*
 * Stand-in for the DME2 client library, which no registry serves. It does no service discovery: a
 * uri that holds DME2RESOLVE is sent to the base URL in the system property dme2.standin.url, any
 * other uri is its own base, and the call is a plain HTTP exchange.
 */
package com.att.aft.dme2.api;

import com.att.aft.dme2.request.DME2Payload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.springframework.util.StreamUtils;

public final class DME2RestfulHandler {

	private DME2RestfulHandler() {
	}

	/** The answer of a call. */
	public static class ResponseInfo {
		private final String body;

		ResponseInfo(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}

	public static ResponseInfo callService(String uri, Integer timeout, String method, String subContext,
			Map queryParameters, Map headers, DME2Payload payload, String userId, String password)
			throws DME2Exception {
		StringBuilder url = new StringBuilder(uri.contains("DME2RESOLVE") ? System.getProperty("dme2.standin.url") : uri);
		if (subContext != null) {
			url.append(subContext);
		}
		if (queryParameters != null && !queryParameters.isEmpty()) {
			char separator = url.indexOf("?") == -1 ? '?' : '&';
			for (Object entry : queryParameters.entrySet()) {
				url.append(separator).append(((Map.Entry) entry).getKey()).append('=').append(((Map.Entry) entry).getValue());
				separator = '&';
			}
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (headers != null) {
				for (Object entry : headers.entrySet()) {
					Object value = ((Map.Entry) entry).getValue();
					if (value != null) {
						connection.setRequestProperty(String.valueOf(((Map.Entry) entry).getKey()), value.toString());
					}
				}
			}
			if (userId != null) {
				String credentials = userId + ":" + password;
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			String text = payload == null ? null : payload.getText();
			if (text != null && !text.isEmpty()) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(text.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String body = "";
			if (in != null) {
				try (InputStream stream = in) {
					body = StreamUtils.copyToString(stream, StandardCharsets.UTF_8);
				}
			}
			return new ResponseInfo(body);
		} catch (IOException e) {
			throw new DME2Exception("DME2 call to " + url + " failed", e);
		}
	}
}
