package com.dormevio.android.zhiyue.sport.data;

/**
 * The article count of one topic or source.
 */
public class VoCount {
	String id = "";

	/**
	 * 0 until set.
	 */
	int count;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
