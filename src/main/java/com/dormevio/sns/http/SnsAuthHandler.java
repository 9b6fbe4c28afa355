/*
 * Stamps each handled request with app and device headers holding the constructor's strings.
 */
package com.dormevio.sns.http;

import org.apache.http.client.methods.HttpUriRequest;

public class SnsAuthHandler implements AuthHandler {
	private String app;
	private String device;

	public SnsAuthHandler(String app, String device) {
		this.app = app;
		this.device = device;
	}

	@Override
	public void handle(HttpUriRequest request) {
		// addHeader appends, so handling one request twice duplicates both headers.
		request.addHeader("app", app);
		request.addHeader("device", device);
	}

}
