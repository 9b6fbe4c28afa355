/*
 * Mutable holder pairing a list of VoTopic banners with a list of VoDiscoverGroup groups; both
 * start empty and each getter returns the stored list itself, so edits by a caller change this
 * object.
 */
package com.dormevio.android.zhiyue.sport.data;

import java.util.ArrayList;

public class VoDiscoverResult {
	private ArrayList<VoTopic> banners = new ArrayList<VoTopic>();

	private ArrayList<VoDiscoverGroup> groups = new ArrayList<VoDiscoverGroup>();
	
	public ArrayList<VoTopic> getBanners() {
		return banners;
	}

	public void setBanners(ArrayList<VoTopic> banners) {
		this.banners = banners;
	}

	public ArrayList<VoDiscoverGroup> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<VoDiscoverGroup> groups) {
		this.groups = groups;
	}
}
