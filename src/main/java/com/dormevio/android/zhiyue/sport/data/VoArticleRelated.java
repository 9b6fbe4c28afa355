/*
 * Holder with setters only: count, offset and the article list are written but never read back
 * here. The list starts empty, not null.
 */
package com.dormevio.android.zhiyue.sport.data;

import java.util.ArrayList;

/**
 * A page of related articles.
 */
public class VoArticleRelated {
	int count;

	int offset;

	ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();

	public void setCount(int count) {
		this.count = count;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setArticles(ArrayList<VoArticleDetail> articles) {
		this.articles = articles;
	}
}
