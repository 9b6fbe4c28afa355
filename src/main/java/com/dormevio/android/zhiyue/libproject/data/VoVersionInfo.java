/*
 * Holds update information: a version string, a download URL for the new APK and the change notes.
 */
package com.dormevio.android.zhiyue.libproject.data;

public class VoVersionInfo {
	private String version;// 版本号
	private String APKUrl;// 新版APK下载地址
	private String changes; // 版本更新中更新的内容

	/**
	 * Starts every field as an empty string so the getters return non-null values until a setter
	 * stores null.
	 */
	public VoVersionInfo() {
		version = "";
		APKUrl = "";
		changes = "";
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAPKUrl() {
		return APKUrl;
	}

	public void setAPKUrl(String aPKUrl) {
		APKUrl = aPKUrl;
	}

	public String getChanges() {
		return changes;
	}

	public void setChanges(String changes) {
		this.changes = changes;
	}
}
