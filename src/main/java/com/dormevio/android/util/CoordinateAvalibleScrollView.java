/*
 * Extends ScrollView only to report scrolling: each offset change runs the normal ScrollView
 * handling first, then passes the new and old horizontal and vertical offsets to one optional
 * listener.
 */
package com.dormevio.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CoordinateAvalibleScrollView extends ScrollView {
	public CoordinateAvalibleScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CoordinateAvalibleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoordinateAvalibleScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (listener != null) {
			listener.onScrollCoordinateChanged(l, t, oldl, oldt);
		}
	}

	/**
	 * Holds at most one listener; each setter call replaces it, and null turns reporting off.
	 */
	OnScrollCoordinateChangedListener listener = null;

	public void setOnScrollCoordinateChangedListener(
			OnScrollCoordinateChangedListener l) {
		listener = l;
	}

	public interface OnScrollCoordinateChangedListener {
		void onScrollCoordinateChanged(int l, int t, int oldl, int oldt);
	}
}
