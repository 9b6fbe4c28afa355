/*
 * fetch builds a GET or a POST from a parameter list, lets an optional AuthHandler change the
 * request, runs it on a new DefaultHttpClient with the user agent and timeouts set, and wraps the
 * body in a ServerResponse. Each call creates its own client and shuts down its connection manager
 * afterwards, so no connection is shared between calls. An IOException, including a timeout, is
 * thrown again as an HttpException that keeps the cause.
 */
package com.dormevio.sns.http;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends the API's requests: GET with the parameters in the query, POST with them as a form, both in
 * UTF-8. A body comes back only for a 2xx answer; any other answer gives a null body.
 */
public class HttpUtils {
	/**
	 * Public and mutable; each request sends the value this field holds when fetch is called.
	 */
	public static String userAgentString = "Zhiyue";

	public static ServerResponse fetch(String url, List<NameValuePair> params, boolean isPost, AuthHandler authHandler) throws HttpException {
		HttpRequestBase request;
		try {
			if (isPost) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = post;
			} else {
				String query = URLEncodedUtils.format(params, "UTF-8");
				// A URL that already has a query gets "&" instead of "?". For example, "a?x=1"
				// with b=2 gives "a?x=1&b=2", and an empty parameter list leaves the URL
				// unchanged.
				request = new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
			}
			// The handler runs after the form body or the query has been set, so it sees the
			// finished request.
			if (authHandler != null) authHandler.handle(request);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgentString);
			// Fifteen seconds are allowed to connect and thirty seconds of silence while reading.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			try {
				HttpResponse response = client.execute(request);
				int status = response.getStatusLine().getStatusCode();
				// The body is read before the status check, so the entity is consumed even when a
				// non-2xx status then discards it.
				String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
				return new ServerResponse(status >= HttpStatus.SC_OK && status < 300 ? body : null);
			} finally {
				// Shutting down in finally releases the connection whether reading succeeded or
				// threw.
				client.getConnectionManager().shutdown();
			}
		} catch (IOException e) {
			throw new HttpException(e.getMessage(), e);
		}
	}
}
