package com.dormevio.android.zhiyue.sport.data;

/**
 * Result of a share call: 0 done, 1 failed (message is the error), 2 the account must be bound (message is the address to open).
 */
public class VoActionResult {
	/**
	 * One of 0, 1 or 2 as in the class note. Left unset, it reads as 0, done.
	 */
	int result;

	/**
	 * Empty rather than null until it is set.
	 */
	String message = "";

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
