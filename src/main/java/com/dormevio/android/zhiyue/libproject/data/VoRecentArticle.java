package com.dormevio.android.zhiyue.libproject.data;

/**
 * Article entry used for recent lists. source and topic start as null, while the strings start
 * empty.
 */
public class VoRecentArticle {
	/**
	 * 文章id
	 */
	String id = "";
	/**
	 * 文章标题
	 */
	String title = "";
	/**
	 * 文章类型
	 */
	int type;
	/**
	 * 文章来源
	 */
	VoSource source;
	/**
	 * 文章对应的订阅号
	 */
	VoTopic topic;
	/**
	 * 文章来源个数
	 */
	int sourcesCount;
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
	int href;
	/**
	 * 是否已经被阅读过
	 */
	int read;
	/**
	 * 是否已被点赞
	 */
	int like;
	/**
	 * 评论数
	 */
	int commentsCount;
	
	/**
	 * 点赞数
	 */
	int likesCount;
	
	
	/**
	 * 得到发表时距离现在的时间，例如： 3分钟前
	 */
	public String getReleaseTime() {
		// Breaks the gap in seconds into seconds, then minutes, hours and days, and returns only
		// the largest non-zero unit. For example, 3,700 s gives 61 minutes, then 1 hour with
		// remainder 1, so it returns "1hourbefore_a_date". The gap is measured from articleTime,
		// the publish time; if it is in the future, the gap is negative and the result is negative.
		long gap = (System.currentTimeMillis() / 1000 - articleTime);
		long second = gap % 60L;
		long minutes = gap / 60L;
		if(minutes == 0)
			return second + "secondbefore_a_date";
		// From here on, "second" holds the remainder of the current unit, and "minutes" holds the
		// count of the next larger unit.
		second = minutes % 60L;
		minutes = minutes/ 60L;
		if(minutes == 0)
			return second + "minutebefore_a_date";
		// At this point, "minutes" holds whole hours. Dividing by 24 gives whole days, and the
		// remainder is hours.
		second = minutes % 24L;
		minutes = minutes / 24L;
		if(minutes == 0)
			return second + "hourbefore_a_date";
		else
			return minutes +"daysbefore_a_date";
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
