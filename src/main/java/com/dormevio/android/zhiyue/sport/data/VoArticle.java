/*
 * Mutable holder for one article in a list: id, title, source, source count, two time values and
 * an image id, each read and written through a getter and setter pair.
 */
package com.dormevio.android.zhiyue.sport.data;

public class VoArticle {
	String id = "";

	String title = "";

	/**
	 * Starts as a fresh VoSource, so getSource does not return null unless setSource stores null.
	 */
	VoSource source = new VoSource();

	int sourcesCount;

	long timestamp;

	long articleTime;

	String imageId = "";
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public VoSource getSource() {
		return source;
	}

	public void setSource(VoSource source) {
		this.source = source;
	}

	public int getSourcesCount() {
		return sourcesCount;
	}

	public void setSourcesCount(int sourcesCount) {
		this.sourcesCount = sourcesCount;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getArticleTime() {
		return articleTime;
	}

	public void setArticleTime(long articleTime) {
		this.articleTime = articleTime;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
}
