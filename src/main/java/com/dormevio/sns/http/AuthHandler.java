/*
 * One hook that changes a given HttpClient request in place, returning nothing.
 */
package com.dormevio.sns.http;

import org.apache.http.client.methods.HttpUriRequest;

public interface AuthHandler {
	void handle(HttpUriRequest request);

}
