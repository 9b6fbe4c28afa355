package com.dormevio.android.zhiyue.sport.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZhiYueAPIChannelsTest {
	private static VoChannel channel(String id, String name, boolean display) {
		VoChannel channel = new VoChannel();
		channel.setId(id);
		channel.setName(name);
		channel.setDisplay(display);
		return channel;
	}

	@Test
	public void storedChannelsComeBackInOrderWithoutTheHidden() {
		ZhiYueAPI api = new ZhiYueAPI(RuntimeEnvironment.getApplication());
		ArrayList<VoChannel> channels = new ArrayList<VoChannel>();
		channels.add(channel("3", "足球", true));
		channels.add(channel("1", "篮球", false));
		channels.add(channel("2", "网球", true));
		api.storeCustomChannels(channels);

		ArrayList<VoChannel> stored = new ZhiYueAPI(RuntimeEnvironment.getApplication()).getChannels();
		assertEquals(2, stored.size());
		assertEquals("3", stored.get(0).getId());
		assertEquals("足球", stored.get(0).getName());
		assertEquals("2", stored.get(1).getId());
		assertEquals(true, stored.get(1).isDisplay());
	}
}
