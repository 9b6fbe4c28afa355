/*
 * Holds a topic. The String fields start empty, count starts at 0 and star starts false, while the
 * two lists have no starting value.
 */
package com.dormevio.android.zhiyue.sport.data;

import java.util.ArrayList;

/**
 * A topic; articles and images stay null until the topic call fills them, which Topic reads as "no article list".
 */
public class VoTopic {
	String id = "";

	String name = "";

	String desc = "";

	String imageId = "";

	int count;

	boolean star;

	/**
	 * A null list and an empty list are different values here: null means setArticles has not been
	 * called yet.
	 */
	ArrayList<VoArticleDetail> articles;

	/**
	 * images can be set but has no getter in this class.
	 */
	ArrayList<VoArticleDetail> images;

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

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isStar() {
		return star;
	}

	public void setStar(boolean star) {
		this.star = star;
	}

	/**
	 * Returns the list itself, which may be null, so a caller must check before iterating.
	 */
	public ArrayList<VoArticleDetail> getArticles() {
		return articles;
	}

	public void setArticles(ArrayList<VoArticleDetail> articles) {
		this.articles = articles;
	}

	public void setImages(ArrayList<VoArticleDetail> images) {
		this.images = images;
	}
}
