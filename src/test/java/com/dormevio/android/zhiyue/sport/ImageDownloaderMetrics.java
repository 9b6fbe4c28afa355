package com.dormevio.android.zhiyue.sport;

import org.robolectric.RuntimeEnvironment;

import com.dormevio.android.util.ImageDownloader;

/** Sets the screen metrics that Main sets at start, for screens a test opens without Main. */
final class ImageDownloaderMetrics {
	static void set() {
		// Uses the test application's own display metrics, so image sizes follow the test's screen
		// qualifiers.
		ImageDownloader.metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
	}
}
