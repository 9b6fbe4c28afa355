/*
 * Holds one favorite together with its unread count. The two booleans say which kind of favorite
 * it is; both start false, and nothing here keeps them from both being true.
 */
package com.dormevio.android.zhiyue.sport.data;

/**
 * A favorited topic or source, with the count of its unread articles.
 */
public class VoFavorite {
	String id = "";

	String name = "";

	/**
	 * desc can be set but has no getter here.
	 */
	String desc = "";

	String imageId = "";

	/**
	 * Unread article count; it is 0 until set.
	 */
	int unread;

	boolean topicFavorite;

	boolean sourceFavorite;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public boolean isTopicFavorite() {
		return topicFavorite;
	}

	public void setTopicFavorite(boolean topicFavorite) {
		this.topicFavorite = topicFavorite;
	}

	public boolean isSourceFavorite() {
		return sourceFavorite;
	}

	public void setSourceFavorite(boolean sourceFavorite) {
		this.sourceFavorite = sourceFavorite;
	}
}
