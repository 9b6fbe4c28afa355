/*
 * Plain holder for one app entry, filled through its setters. Every String starts empty rather
 * than null, so readers need no null check. id and pkgname can be set but have no getters here.
 */
package com.dormevio.android.zhiyue.sport.data;

/**
 * An entry of the more apps list; icon is an image id.
 */
public class VoAppInfo {
	String id = "";

	String name = "";

	String icon = "";

	String url = "";

	String pkgname = "";

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}
}
