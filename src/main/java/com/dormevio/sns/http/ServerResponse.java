package com.dormevio.sns.http;

/**
 * What the server answered: the body text, or null when there is none to read.
 */
public class ServerResponse {
	/**
	 * May be null. getBody() returns it unchanged.
	 */
	private String body;

	public ServerResponse(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
