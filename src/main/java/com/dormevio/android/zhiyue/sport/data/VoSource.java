/*
 * Holds one source as filled through its setters. id and desc can be set but have no getters here,
 * while name, imageId and count can be read back. The Strings start empty.
 */
package com.dormevio.android.zhiyue.sport.data;

/**
 * An article source.
 */
public class VoSource {
	String id = "";

	String name = "";

	String desc = "";

	String imageId = "";

	int count;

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
}
