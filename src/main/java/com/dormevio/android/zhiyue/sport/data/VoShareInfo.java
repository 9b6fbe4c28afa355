package com.dormevio.android.zhiyue.sport.data;

/**
 * A share target the user is authorised on.
 */
public class VoShareInfo {
	/**
	 * This class has setters only. The values are written here and not read back.
	 */
	int target;

	String name = "";

	String userId = "";

	public void setTarget(int target) {
		this.target = target;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
