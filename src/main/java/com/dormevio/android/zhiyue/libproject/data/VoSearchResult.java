/*
 * Pairs two VoSearchCount results, one for topics and one for articles, each created empty so
 * neither getter returns null until set.
 */
package com.dormevio.android.zhiyue.libproject.data;

public class VoSearchResult {
	
	VoSearchCount topic = new VoSearchCount();
	VoSearchCount article= new VoSearchCount();
	
	public VoSearchCount getTopic() {
		return topic;
	}
	public void setTopic(VoSearchCount topic) {
		this.topic = topic;
	}
	public VoSearchCount getArticle() {
		return article;
	}
	public void setArticle(VoSearchCount article) {
		this.article = article;
	}
	
	

}
