/*
 * Wraps one SharedPreferences file with a getter and a setter for each setting. Each pair shares a
 * literal key, and the getter supplies the default returned while the key has never been written.
 * Flags are kept as the strings "0" and "1". The three first-time markers have setters that take
 * no argument and write a fixed value.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, every value a String kept in the preferences named by R.string.prefs_name.
 * Nothing is cached here: each call reads or writes the preferences, so separate instances stay in step.
 */
public class GlobalSettings {
	/**
	 * Opened with MODE_PRIVATE, so the file belongs to this app alone.
	 */
	private SharedPreferences prefs;

	public GlobalSettings(Context context) {
		prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
	}

	private String get(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	private void set(String key, String value) {
		// commit() writes synchronously before it returns, so a read right after, from any
		// instance, sees the new value.
		prefs.edit().putString(key, value).commit();
	}

	public String getUUID() {
		// An empty string means no UUID has been stored yet.
		return get("UUID", "");
	}

	public void setUUID(String value) {
		set("UUID", value);
	}

	public String getCachedCss() {
		return get("CachedCss", "");
	}

	public void setCachedCss(String value) {
		set("CachedCss", value);
	}

	public String getListMode() {
		return get("ListMode", "0");
	}

	public void setListMode(String value) {
		set("ListMode", value);
	}

	public String getOfflineArticlesCount() {
		// "100" until the user picks another count.
		return get("OfflineArticlesCount", "100");
	}

	public void setOfflineArticlesCount(String value) {
		set("OfflineArticlesCount", value);
	}

	public String getOfflineModeMaxItem() {
		return get("OfflineModeMaxItem", "0");
	}

	public void setOfflineModeMaxItem(String value) {
		set("OfflineModeMaxItem", value);
	}

	public String getOfflineWifiOnly() {
		return get("OfflineWifiOnly", "1");
	}

	public void setOfflineWifiOnly(String value) {
		set("OfflineWifiOnly", value);
	}

	public String getOfflineImage() {
		return get("OfflineImage", "1");
	}

	public void setOfflineImage(String value) {
		set("OfflineImage", value);
	}

	public String getOfflineContainPic() {
		return get("OfflineContainPic", "1");
	}

	public void setOfflineContainPic(String value) {
		set("OfflineContainPic", value);
	}

	public String getLikeSync() {
		return get("LikeSync", "0");
	}

	public void setLikeSync(String value) {
		set("LikeSync", value);
	}

	public String getShareWithComment() {
		return get("ShareWithComment", "0");
	}

	public void setShareWithComment(String value) {
		set("ShareWithComment", value);
	}

	public String getSinaSelected() {
		return get("SinaSelected", "0");
	}

	/**
	 * The setter is named setSinaTSelected but writes the "SinaSelected" key that getSinaSelected
	 * reads.
	 */
	public void setSinaTSelected(String value) {
		set("SinaSelected", value);
	}

	public String getQQTSelected() {
		// ArticleTest expects this to read "1" once the account has been chosen on the share
		// screen.
		return get("QQTSelected", "0");
	}

	public void setQQTSelected(String value) {
		set("QQTSelected", value);
	}

	public String getDiscoveryTabLastSelected() {
		return get("DiscoveryTabLastSelected", "0");
	}

	public void setDiscoveryTabLastSelected(String value) {
		set("DiscoveryTabLastSelected", value);
	}

	public String getFavoriteTabLastSelected() {
		return get("FavoriteTabLastSelected", "0");
	}

	public void setFavoriteTabLastSelected(String value) {
		set("FavoriteTabLastSelected", value);
	}

	public String getFavoriteTopicIsNewest() {
		return get("FavoriteTopicIsNewest", "0");
	}

	public void setFavoriteTopicIsNewest(String value) {
		set("FavoriteTopicIsNewest", value);
	}

	public String getMyLikedIsNewest() {
		return get("MyLikedIsNewest", "0");
	}

	public void setMyLikedIsNewest(String value) {
		set("MyLikedIsNewest", value);
	}

	public String getOfflineClicks() {
		// Holds article ids, each followed by a comma. For example, one offline read of article
		// 1022 gives "1022,".
		return get("OfflineClicks", "");
	}

	public void setOfflineClicks(String value) {
		set("OfflineClicks", value);
	}

	public String getFirstTimeActive() {
		// Starts at "0", and setFirstTimeActive writes "1".
		return get("FirstTimeActive", "0");
	}

	public void setFirstTimeActive() {
		set("FirstTimeActive", "1");
	}

	public String getTopnewsFirstTimeActive() {
		// Inverted from FirstTimeActive: the default is "1" and the setter writes "0", so "1"
		// means the setter has not been called yet.
		return get("TopnewsFirstTimeActive", "1");
	}

	public void setTopnewsFirstTimeActive() {
		set("TopnewsFirstTimeActive", "0");
	}

	public String getArticleFirstTimeActive() {
		// Same scheme as the topnews marker. ArticleTest finds the article help shown on the first
		// read and hidden on later reads.
		return get("ArticleFirstTimeActive", "1");
	}

	public void setArticleFirstTimeActive() {
		set("ArticleFirstTimeActive", "0");
	}
}
