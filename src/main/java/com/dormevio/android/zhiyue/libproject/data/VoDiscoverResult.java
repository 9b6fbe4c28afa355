/*
 * Holds discover data as a list of VoTopic banners and a list of VoDiscoverGroup groups, both
 * starting empty; each setter replaces the whole list rather than merging into it.
 */
package com.dormevio.android.zhiyue.libproject.data;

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
