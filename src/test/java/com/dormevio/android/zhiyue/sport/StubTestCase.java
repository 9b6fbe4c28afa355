package com.dormevio.android.zhiyue.sport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;
import com.dormevio.android.zhiyue.sport.data.ZhiYueOfflineService;
import com.dormevio.stub.ZhiYueStubServer;

/**
 * Runs each test against the in-process stub server, fresh, with ZhiYueAPI's folders laid anew in
 * this test's external storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestCase {
	protected ZhiYueStubServer server;
	private NetworkInfo network;

	@Before
	public void startServer() throws Exception {
		// One server serves the whole JVM, so reset() drops the devices, logs and comments that
		// earlier tests left.
		server = ZhiYueStubServer.start();
		server.reset();
		for (String name : new String[] { "root", "article_root", "offline_root", "cached_css" }) {
			// These names must match static fields of ZhiYueAPI. A rename fails here with
			// NoSuchFieldException, and set(null, ...) works only on non-final statics.
			Field f = ZhiYueAPI.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Taken before any test can turn the network off, so setNetwork(true) restores this value.
		network = connectivity().getActiveNetworkInfo();
		// Cleared so that channels and articles loaded by one test are not seen by the next.
		Main.channels = null;
		Main.curChannelId = "";
		Main.currentArticles = null;
		Main.vendors = null;
		Main.hotTopics = Main.discoverMoreTopics = Main.recentTopics = Main.refreshHotTopics = Main.refreshRecentTopics = null;
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	protected void setNetwork(boolean on) {
		shadowOf(connectivity()).setActiveNetworkInfo(on ? network : null);
	}

	protected ZhiYueStubServer.Device device() {
		// Built only so that ZhiYueAPI.did holds this install's id, which the server uses to key
		// each device's state.
		new ZhiYueAPI(RuntimeEnvironment.getApplication());
		return server.device(ZhiYueAPI.did);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Pulls a list's header down far past its height from the top and lets go. */
	protected static void pull(ListView list) {
		// All three events carry one timestamp. The finger drags 295 pixels down from y 5.
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 5, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/**
	 * Taps the view and runs what the tap posts while the server holds every answer back: a tap
	 * that waits on the network on the main thread fails here.
	 */
	protected void tapWhileServerWaits(View view) {
		long start = System.currentTimeMillis();
		// handle() takes the server's lock for every API answer and sign-in redirect, so holding
		// it here stalls them. Image requests under /i/ take no lock and still go through.
		synchronized (server) {
			view.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A request made on the main thread can only return after this block ends or the client
		// gives up, and the 5-second bound catches that.
		assertTrue("the main thread waited for the server", System.currentTimeMillis() - start < 5000);
	}

	protected static String toast() {
		// With no latest toast text this gives the string "null" rather than throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Plays the system's part in binding: a bind to the offline service reaches this instance of it. */
	protected static ZhiYueOfflineService offlineService() {
		ZhiYueOfflineService service = Robolectric.buildService(ZhiYueOfflineService.class).create().get();
		// This must run before the app binds, so that the bind reaches this service instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ZhiYueOfflineService.class), service.onBind(null));
		return service;
	}

	protected static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	/** Runs the main looper until the condition holds, while background work goes on for real. */
	public static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Each round moves the looper's clock 50 ms but sleeps only 10 ms, so posted delays
			// run ahead of wall time while background threads get real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
