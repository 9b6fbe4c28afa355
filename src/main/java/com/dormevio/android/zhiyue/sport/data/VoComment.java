/*
 * Holds one comment as filled through its setters. Every String field starts empty, so readers
 * need no null check. provider can be set but has no getter here.
 */
package com.dormevio.android.zhiyue.sport.data;

/**
 * A comment on an article; createTime is in epoch seconds.
 */
public class VoComment {
	String id = "";

	String name = "";

	String provider = "";

	String text = "";

	/**
	 * The value is in seconds, so it must be multiplied by 1000 before it is used as milliseconds,
	 * for example 1300000000 becomes 1300000000000.
	 */
	long createTime;

	String imageId = "";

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

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
}
