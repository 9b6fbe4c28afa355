/*
 * Mutable holder for one kind of search result: a count plus lists of VoTopic and VoArticleDetail
 * items, both starting empty. The count is stored as given, not taken from either list's size.
 */
package com.dormevio.android.zhiyue.sport.data;

import java.util.ArrayList;

public class VoSearchCount {
	int count;
	
	ArrayList<VoTopic> topics = new ArrayList<VoTopic>();
	
	ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<VoTopic> getTopics() {
		return topics;
	}

	public void setTopics(ArrayList<VoTopic> topics) {
		this.topics = topics;
	}

	public ArrayList<VoArticleDetail> getArticles() {
		return articles;
	}

	public void setArticles(ArrayList<VoArticleDetail> articles) {
		this.articles = articles;
	}
}
