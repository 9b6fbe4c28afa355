/*
 * Holds one part of a search result: a count plus lists of matching topics and article details.
 * The count is stored on its own, so it need not equal either list's size.
 */
package com.dormevio.android.zhiyue.libproject.data;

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
