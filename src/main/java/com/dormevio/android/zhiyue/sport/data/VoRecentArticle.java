/*
 * Mutable holder for an article in a recent list with type, topic, link, read and like flags and
 * comment and like counts. getReleaseTime labels its age from timestamp in the largest nonzero
 * unit among seconds, minutes, hours and days, with no calendar date fallback.
 */
package com.dormevio.android.zhiyue.sport.data;

public class VoRecentArticle {
	String id = "";

	String title = "";
	
	int type;

	/**
	 * source and topic have no initializer, so their getters return null until set.
	 */
	VoSource source;

	VoTopic topic;

	int sourcesCount;

	long timestamp;

	long articleTime;

	String imageId = "";

	String imgRatio = "";

	String content = "";
	
	int href;
	
	int read;
	
	int like;
	
	int commentsCount;
	
	int likesCount;
	
	public String getReleaseTime() {
		String tp;
		long cur = System.currentTimeMillis() / 1000;
		// timestamp is read as seconds, since the clock is divided by 1000 first.
		long diff = cur - timestamp;
		// temp keeps the remainder within the current unit while the quotient moves up one unit;
		// the label uses the largest unit whose count is nonzero.
		long temp = diff % 60;
		long mm = diff / 60;
		if (mm == 0) {
			tp = temp + "秒前";
		} else {
			temp = mm % 60;
			long hh = mm / 60;
			if (hh == 0) {
				tp = temp + "分钟前";
			} else {
				// Example: diff 3725 gives mm 62 and hh 1, so dd is 0 and the label is 1小时前; diff
				// 90000 gives hh 25, dd 1 and 1天前.
				temp = hh % 24;
				long dd = hh / 24;
				if (dd == 0) {
					tp = temp + "小时前";
				} else {
					tp = dd + "天前";
				}
			}
		}
		return tp;
	}
	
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
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public VoSource getSource() {
		return source;
	}

	public void setSource(VoSource source) {
		this.source = source;
	}

	public VoTopic getTopic() {
		return topic;
	}

	public void setTopic(VoTopic topic) {
		this.topic = topic;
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

	public String getImgRatio() {
		return imgRatio;
	}

	public void setImgRatio(String imgRatio) {
		this.imgRatio = imgRatio;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getHref() {
		return href;
	}

	public void setHref(int href) {
		this.href = href;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}
}
