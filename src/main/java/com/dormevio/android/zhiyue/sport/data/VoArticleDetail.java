/*
 * Mutable holder for the full form of an article, adding content, topics, keywords, image ids,
 * share text, counters and an error message to the list fields. getReleaseTime turns the stored
 * times into a label: an age in hours or days measured from timestamp, or a calendar date taken
 * from articleTime once the age passes three days.
 */
package com.dormevio.android.zhiyue.sport.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VoArticleDetail {
	String errorMsg = "";
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	String id = "";

	String title = "";

	/**
	 * Unlike the other object fields, source has no initializer, so getSource returns null until
	 * setSource is called.
	 */
	VoSource source;

	int sourcesCount;

	int comments;

	long timestamp;

	long articleTime;

	String imageId = "";
	
	String imgRatio = "";

	String content = "";

	int read = 0;
	
	int like = 0;

	ArrayList<VoTopic> topics = new ArrayList<VoTopic>();

	ArrayList<VoTopic> keywords = new ArrayList<VoTopic>();

	VoTopic topic = new VoTopic();

	String url = "";

	int comment = 0;

	ArrayList<String> imageIds = new ArrayList<String>();

	String shareText = "";
	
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

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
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

	/**
	 * Returns the int flag as stored, not a boolean.
	 */
	public int isRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
	
	public int isLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public VoTopic getTopic() {
		return topic;
	}

	public void setTopic(VoTopic topic) {
		this.topic = topic;
	}

	public ArrayList<VoTopic> getTopics() {
		return topics;
	}

	public void setTopics(ArrayList<VoTopic> topics) {
		this.topics = topics;
	}

	public ArrayList<VoTopic> getKeywords() {
		return keywords;
	}

	public void setKeywords(ArrayList<VoTopic> keywords) {
		this.keywords = keywords;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ArrayList<String> getImageIds() {
		return imageIds;
	}

	public void setImageIds(ArrayList<String> imageIds) {
		this.imageIds = imageIds;
	}

	public String getShareText() {
		return shareText;
	}

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

	/**
	 * Both times are treated as seconds: timestamp is compared with the clock divided by 1000, and
	 * articleTime is multiplied by 1000 before building the Date.
	 */
	public String getReleaseTime() {
		String tp;
		long cur = System.currentTimeMillis() / 1000;
		long diff = cur - timestamp;
		// hh is the whole hours left after removing full days; under one hour it is 0 and h falls
		// back to 1, so a 30 minute old item (diff 1800) reads 1小时前 rather than 0.
		long temp = diff % (60 * 60 * 24);
		long hh = temp / 60 / 60;
		int h = 1;
		if (hh == 0) {
			h = 1;
		} else {
			h = (int) hh;
		}
		long d = diff / (60 * 60 * 24);
		String format = "yyyy-MM-dd";
		// Example: diff 200000 gives d 2 and the label 2天前; diff 300000 gives d 3, still in days;
		// from d 4 the articleTime date is shown as yyyy-MM-dd in the default time zone.
		if (d == 0) {
			tp = h + "小时前";
		} else if (d <= 3) {
			tp = d + "天前";
		} else {
			Date m = new Date(getArticleTime() * 1000);
			SimpleDateFormat dateformat = new SimpleDateFormat(format);
			tp = dateformat.format(m);
		}
		return tp;
	}

}
