/*
 * Mutable pair of VoCount lists, one named topics and one sources; both start empty, so the
 * getters return non-null lists until a setter stores null.
 */
package com.dormevio.android.zhiyue.sport.data;

import java.util.ArrayList;

public class VoCountResult {
	ArrayList<VoCount> topics = new ArrayList<VoCount>();
	
	ArrayList<VoCount> sources = new ArrayList<VoCount>();

	public ArrayList<VoCount> getTopics() {
		return topics;
	}

	public void setTopics(ArrayList<VoCount> topics) {
		this.topics = topics;
	}

	public ArrayList<VoCount> getSources() {
		return sources;
	}

	public void setSources(ArrayList<VoCount> sources) {
		this.sources = sources;
	}
}
