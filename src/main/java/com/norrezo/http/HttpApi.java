/*
 * Wraps one Apache DefaultHttpClient that all requests of an instance share. Every request gets
 * the stored user agent and asks for gzip. The reply body comes back as a string whatever the
 * status, unless an error status arrives with no body.
 */
package com.norrezo.http;

import com.norrezo.exceptions.HttpApiError;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends RestClientV1's requests with the app's user agent and hands back the reply body.
 */
public class HttpApi {

	/**
	 * One client per instance, so its connection handling is reused across calls.
	 */
	private final DefaultHttpClient mHttpClient;
	private final String mUserAgent;

	public HttpApi(String userAgent) {
		mUserAgent = userAgent;
		mHttpClient = new DefaultHttpClient();
	}

	/**
	 * Executes the request and returns the reply body as text (UTF-8 unless the reply names its
	 * charset; gzip replies are unpacked). Error replies that carry a body, such as the server's
	 * {"error_code", "message"} or {"message": "Invalid token"}, are returned too, since the callers
	 * read them; an error reply without a body throws HttpApiError, and a failed connection throws
	 * IOException.
	 */
	public String executeHttpRequest(HttpRequestBase request) throws HttpApiError, IOException {
		request.setHeader("User-Agent", mUserAgent);
		// Asks for gzip, but the reply is unpacked below only when its Content-Encoding says gzip,
		// so a plain reply passes through unchanged.
		request.setHeader("Accept-Encoding", "gzip");
		HttpResponse response;
		// Stays empty when the reply has no entity; together with an error status, this leads to
		// the HttpApiError below.
		String body = "";
		try {
			response = mHttpClient.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				Header encoding = entity.getContentEncoding();
				if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
					entity = new GzipDecompressingEntity(entity);
				}
				body = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			// Aborting releases the connection so the shared client can run the next request.
			request.abort();
			throw e;
		}
		// Examples: a 404 with body {"message": ...} returns that body; a 204 with no body returns
		// "" because 204 is inside 200–299; a 500 with no body throws.
		int status = response.getStatusLine().getStatusCode();
		if ((status < 200 || status >= 300) && body.length() == 0) {
			throw new HttpApiError("HTTP " + status + " " + response.getStatusLine().getReasonPhrase() + ": "
					+ request.getURI());
		}
		return body;
	}
}
