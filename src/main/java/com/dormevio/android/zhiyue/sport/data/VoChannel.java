package com.dormevio.android.zhiyue.sport.data;

/**
 * A channel; two channels are equal when their ids are, read through getId() so that subclasses keeping their own fields compare too.
 */
public class VoChannel {
	String id = "";

	String name = "";

	/**
	 * A channel never given a custom order keeps 99999.
	 */
	int customOrder = 99999;

	boolean display;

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

	public int getCustomOrder() {
		return customOrder;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts. Name, order and display are ignored, so two channels with one id are
		// equal.
		return o instanceof VoChannel && getId().equals(((VoChannel) o).getId());
	}

	@Override
	public int hashCode() {
		// Uses the same getId() as equals, so equal channels always share a hash in sets and maps.
		return getId().hashCode();
	}
}
