package com.dormevio.android.zhiyue.sport;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
