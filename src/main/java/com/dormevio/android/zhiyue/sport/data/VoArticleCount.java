/*
 * Holds the two counts of the article named by articleId. Both counts start at 0 and articleId
 * starts empty. articleId can be set but has no getter here.
 */
package com.dormevio.android.zhiyue.sport.data;

/**
 * Comment and like counts of one article.
 */
public class VoArticleCount {
	String articleId = "";

	int commentsCount;

	int likesCount;

	public void setArticleId(String articleId) {
		this.articleId = articleId;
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
