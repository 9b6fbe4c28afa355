/*
 * Holds the full data of one article as a mutable bean, and getReleaseTime is the only method that
 * computes anything. Strings start empty, lists start as new empty ArrayLists and topic as a new
 * VoTopic, but source starts null. The list getters hand back the stored lists, so edits through
 * them change this object. The read and like flags are ints, and comments and comment are two
 * separate counters, each with its own accessors.
 */
package com.dormevio.android.zhiyue.libproject.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VoArticleDetail {
	/**
	 * 错误信息描述
	 */
	String errorMsg = "";

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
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
	VoSource source;
	/**
	 * 文章来源个数
	 */
	int sourcesCount;
	/**
	 * 评论条数
	 */
	int comments;
	/*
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
	/**
	 * 文章封面图片比例
	 */
	String imgRatio = "";
	/**
	 * 文章内容
	 */
	String content = "";
	/**
	 * 是否已看
	 */
	int read = 0;
	/**
	 * 是否已点赞
	 */ 
	int like = 0;
	/**
	 * 点赞数
	 */
	int likeCounts = 0;
	/**
	 * 话题、标签
	 */
	ArrayList<VoTopic> topics = new ArrayList<VoTopic>();
	/**
	 * 关键字
	 */
	ArrayList<VoTopic> keywords = new ArrayList<VoTopic>();
	/**
	 * 订阅号
	 */
	VoTopic topic = new VoTopic();
	/**
	 * 文章url
	 */
	String url = "";
	/**
	 * 文章评论数，默认为0
	 */
	int comment = 0;
	/**
	 * 文章中的图片id数组
	 */
	ArrayList<String> imageIds = new ArrayList<String>();
	/**
	 * 文章分享分字段
	 */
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

	public void setImgRatio(String imageRatio) {
		this.imgRatio = imageRatio;
	}

	public String getContent() {
		return content;
	}

	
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
	
	public int getLikeCounts() {
		return likeCounts;
	}

	public void setLikeCounts(int likeCounts) {
		this.likeCounts = likeCounts;
	}

	/**
	 * Turns the age into a short label, with the gap counted in seconds since timestamp and both
	 * times taken as seconds since the epoch. Under one day it returns hours, up to three days it
	 * returns days, and beyond that it formats articleTime, not timestamp, as a yyyy-MM-dd date in
	 * the default time zone.
	 */
	public String getReleaseTime() {
		long gap = (System.currentTimeMillis() / 1000 - timestamp);
		// This counts whole hours within the current day. For example, a gap of 7,500 s gives
		// 7500 % 86400 / 3600 = 2.
		long hours = gap % (60 * 60 * 24) / 60 / 60;
		// An age under one hour is reported as 1 hour, so the label never shows 0 hours; a gap of
		// 1,200 s gives 1.
		hours = (hours == 0 ? 1 : hours);
		// Counts whole days: 200,000 s gives 2 and returns "2daysbefore_a_date", while 345,600 s
		// gives 4 and falls to the date branch.
		long days = gap / (60 * 60 * 24);
		// A negative gap, from a timestamp ahead of the clock, gives zero or negative counts and
		// still takes one of the first two branches.
		if (days == 0) {
			return hours + "hourbefore_a_date";
		} else if (days <= 3) {
			return days + "daysbefore_a_date";
		} else {
			// articleTime is in seconds, so it is multiplied by 1000 because Date takes
			// milliseconds.
			Date date = new Date(getArticleTime() * 1000);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			return formatter.format(date);
		}

	}
}
