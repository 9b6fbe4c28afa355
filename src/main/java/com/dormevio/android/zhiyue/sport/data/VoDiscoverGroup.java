/*
 * Holds a discover group and the topics it contains. The String fields start empty, count starts
 * at 0 and star starts false.
 */
package com.dormevio.android.zhiyue.sport.data;

import java.util.ArrayList;

/**
 * A group on the discover page, with the topics it holds.
 */
public class VoDiscoverGroup {
	String id = "";

	String name = "";

	String desc = "";

	String imageId = "";

	/**
	 * count can be set but has no getter here.
	 */
	int count;

	boolean star;

	/**
	 * getTopics returns this list itself and there is no setter, so a group is filled by adding to
	 * the list that getTopics returns.
	 */
	ArrayList<VoTopic> topics = new ArrayList<VoTopic>();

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

	public String getDesc() {
		return desc;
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

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isStar() {
		return star;
	}

	public void setStar(boolean star) {
		this.star = star;
	}

	public ArrayList<VoTopic> getTopics() {
		return topics;
	}
}
