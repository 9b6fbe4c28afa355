/*
 * Holds two lists of VoCount, topics and sources, both starting empty; the getters return the
 * stored lists, so callers can fill them in place.
 */
package com.dormevio.android.zhiyue.libproject.data;

import java.util.ArrayList;

public class VoCountResult {

	ArrayList<VoCount> topics = new ArrayList<VoCount>();
	ArrayList<VoCount>  sources = new ArrayList<VoCount>();
	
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
