/*
 * Mutable holder for a version string, an APK download URL and change notes, all empty strings by
 * default.
 */
package com.dormevio.android.zhiyue.sport.data;

public class VoVersionInfo {
	private String version = "";
	private String APKUrl = "";
	private String changes = "";
	
	/**
	 * Reassigns the same empty defaults the field initializers already set.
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
