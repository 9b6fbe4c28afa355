/*
 * Holds the summary data of one article: id, title, source, source count, two times and a cover
 * image id, each behind a plain getter and setter. The string fields start as empty strings and
 * the source as a new VoSource, so none of them reads as null until a setter stores null.
 */
package com.dormevio.android.zhiyue.libproject.data;

public class VoArticle {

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

	/**
	 * Returns the stored instance itself, not a copy.
	 */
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

	/**
	 * 文章id
	 */
	String id = "";
	/**
	 * 文章标题
	 */
	String title = "";
	/**
	 * 文章来源
	 */
	VoSource source = new VoSource();
	/**
	 * 文章来源个数
	 */
	int sourcesCount;
	/**
	 * 缓存文章的时间
	 */
	long timestamp;
	/**
	 * 文章发布时间
	 */
	long articleTime;
	/**
	 * 文章封面图片id
	 */
	String imageId = "";
}
