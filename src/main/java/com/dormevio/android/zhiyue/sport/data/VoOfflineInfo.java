/*
 * Mutable holder for offline data: a list of VoOfflineItem entries, a set of article ids and a
 * separate unique-article count.
 */
package com.dormevio.android.zhiyue.sport.data;

import java.util.ArrayList;
import java.util.HashSet;

public class VoOfflineInfo {
	/**
	 * Not derived from articleIds; nothing here updates it when the set changes, so it keeps
	 * whatever was set.
	 */
	private int articleUniqueCount = 0;

	private ArrayList<VoOfflineItem> offlineItems = new ArrayList<VoOfflineItem>();

	/**
	 * A HashSet, so adding an id already present leaves it unchanged.
	 */
	private HashSet<String> articleIds = new HashSet<String>();
	
	public int getArticleUniqueCount() {
		return articleUniqueCount;
	}

	public void setArticleUniqueCount(int articleUniqueCount) {
		this.articleUniqueCount = articleUniqueCount;
	}

	public ArrayList<VoOfflineItem> getOfflineItems() {
		return offlineItems;
	}

	public void setOfflineItems(ArrayList<VoOfflineItem> offlineItems) {
		this.offlineItems = offlineItems;
	}
	
	public HashSet<String> getArticleIds() {
		return articleIds;
	}

	public void setArticleIds(HashSet<String> articleIds) {
		this.articleIds = articleIds;
	}
}
