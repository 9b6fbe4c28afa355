/*
 * Holds offline reading state: a count of articles, a set of article ids and a list of
 * VoOfflineItem entries, all starting at zero or empty.
 */
package com.dormevio.android.zhiyue.libproject.data;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 离线阅读的详细信息
 */
public class VoOfflineInfo {
	
	/* 总共下载的文章数 */
	private int articleUniqueCount = 0;
	/**
	 * 保存 已下载文章 的id
	 */
	private HashSet<String> articleIds = new HashSet<String>();
	private ArrayList<VoOfflineItem> offlineItems = new ArrayList<VoOfflineItem>();
	
	/**
	 * The count is its own field and is never derived from the id set here, so whoever adds ids
	 * must also set it.
	 */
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
