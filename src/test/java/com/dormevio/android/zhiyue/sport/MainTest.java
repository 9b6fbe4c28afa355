package com.dormevio.android.zhiyue.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

public class MainTest extends StubTestCase {
	/** Starts the app as the launcher does and follows Splash into Main. */
	static Main startApp() {
		Splash splash = Robolectric.buildActivity(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class)).setup().get();
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		Main main = Robolectric.buildActivity(Main.class, next[0]).setup().get();
		Gallery gallery = (Gallery) main.findViewById(R.id.topnews_main_gallery);
		idleUntil(() -> gallery.getAdapter() != null);
		return main;
	}

	@Test
	public void splashLoadsTheFirstChannelAndMainShowsItsHeadlines() {
		Main main = startApp();
		assertEquals("1", Main.curChannelId);
		assertEquals("1022", Main.currentArticles.get(0).getId());
		assertEquals(Main.currentArticles.get(0).getTitle(), ((TextView) main.findViewById(R.id.tab_topnews_content_title)).getText().toString());
	}
}
