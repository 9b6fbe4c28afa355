package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the outside analytics service's agent: it takes the calls the app makes and sends
 * nothing anywhere.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
