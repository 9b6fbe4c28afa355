/*
 * Holds one account: its id, name, icon id, two auth URLs, the name it is bound under and a bound
 * flag. All Strings start empty and bound starts false.
 */
package com.dormevio.android.zhiyue.sport.data;

/**
 * A share and bind account: id "11" is Sina weibo, "12" Tencent weibo.
 */
public class VoVendor {
	String id = "";

	String name = "";

	String iconId = "";

	String authUrl = "";

	String authBindedUrl = "";

	/**
	 * bindName and bound are set separately, and nothing here keeps the two in step.
	 */
	String bindName = "";

	boolean bound;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getAuthBindedUrl() {
		return authBindedUrl;
	}

	public void setAuthBindedUrl(String authBindedUrl) {
		this.authBindedUrl = authBindedUrl;
	}

	public String getBindName() {
		return bindName;
	}

	public void setBindName(String bindName) {
		this.bindName = bindName;
	}

	public boolean isBound() {
		return bound;
	}

	public void setBound(boolean bound) {
		this.bound = bound;
	}
}
