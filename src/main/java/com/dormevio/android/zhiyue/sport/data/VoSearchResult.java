/*
 * Mutable pair of VoSearchCount results, one named topic and one article, each created empty so
 * the getters start non-null.
 */
package com.dormevio.android.zhiyue.sport.data;

public class VoSearchResult {
	VoSearchCount topic = new VoSearchCount();
	
	VoSearchCount article = new VoSearchCount();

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
