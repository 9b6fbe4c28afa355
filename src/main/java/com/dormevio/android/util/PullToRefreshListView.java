/*
 * Follows a pull gesture in onTouchEvent through three states, PULL, RELEASE and REFRESHING, and
 * shows each one by changing the header's text and top padding. The touch handler only watches
 * events and always passes them on to ListView, so scrolling still works during a pull. Paging
 * runs on its own: onScroll notes whether the last row is on screen, and when scrolling stops
 * there onScrollStateChanged calls downloadMore. The downloading flag blocks further calls until
 * the caller calls onDownloadComplete, just as the caller ends a refresh with onRefreshComplete.
 */
package com.dormevio.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.zhiyue.sport.R;

/**
 * A ListView with a pull header at position 0 and, while a download-more listener is set, a footer
 * that asks for the next page. Pulling the header down past a threshold and letting go calls
 * onRefresh() where a refresh listener is set, and otherwise falls back like a short pull;
 * scrolling to the end of the list, or tapping the footer, calls onDownload() once until
 * onDownloadComplete().
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnDownloadMoreListener {
		void onDownload();
	}

	private static final int PULL = 0;
	private static final int RELEASE = 1;
	private static final int REFRESHING = 2;

	private OnRefreshListener onRefreshListener;
	private OnDownloadMoreListener onDownloadMoreListener;
	private TextView header;
	private TextView footer;
	private int headerPadding;
	/**
	 * Only the touch handler moves the state forward, and onRefreshComplete sets it back to PULL.
	 */
	private int state = PULL;
	private boolean downloading;
	private boolean atEnd;
	/**
	 * y of an ACTION_DOWN that may start a pull. It is -1 when the touch began with the header off
	 * screen, and after the touch has ended.
	 */
	private float downY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 16 dp in pixels, for example 24 at density 1.5. It is the resting padding of both header
		// and footer.
		headerPadding = (int) (16 * getResources().getDisplayMetrics().density);
		header = label(R.string.pull_to_refresh_pull_label);
		addHeaderView(header);
		footer = label(R.string.more);
		// A tap on the footer goes through the same guard as reaching the end by scrolling, so it
		// cannot start a second download while one is running.
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadMore();
			}
		});
		setOnScrollListener(this);
	}

	private TextView label(int text) {
		TextView label = new TextView(getContext());
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, headerPadding, 0, headerPadding);
		label.setText(text);
		return label;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setOnDownloadMore(OnDownloadMoreListener listener) {
		onDownloadMoreListener = listener;
		// The footer is added only when none is present, so calling this again just replaces the
		// listener.
		if (getFooterViewsCount() == 0) addFooterView(footer);
	}

	public void removeOnDownloadMore() {
		onDownloadMoreListener = null;
		removeFooterView(footer);
	}

	public void onRefreshComplete() {
		state = PULL;
		header.setText(R.string.pull_to_refresh_pull_label);
		header.setPadding(0, headerPadding, 0, headerPadding);
	}

	public void onDownloadComplete() {
		downloading = false;
		footer.setText(R.string.more);
	}

	private void downloadMore() {
		if (onDownloadMoreListener == null || downloading) return;
		downloading = true;
		footer.setText(R.string.downloading);
		onDownloadMoreListener.onDownload();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0 || state == REFRESHING || getFirstVisiblePosition() != 0) break;
			// Halving the drag distance makes the header grow at half the finger's speed: a
			// 200-pixel drag adds 100 pixels of padding. Math.max keeps an upward drag from
			// shrinking the padding below rest.
			int pulled = (int) (event.getY() - downY) / 2;
			header.setPadding(0, headerPadding + Math.max(0, pulled), 0, headerPadding);
			// The state becomes RELEASE once the pull is larger than the header's current height;
			// pulling back below that returns it to PULL.
			state = pulled > header.getHeight() ? RELEASE : PULL;
			header.setText(state == RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (state == RELEASE && onRefreshListener != null) {
				state = REFRESHING;
				header.setText(R.string.pull_to_refresh_refreshing_label);
				header.setPadding(0, headerPadding, 0, headerPadding);
				onRefreshListener.onRefresh();
			} else if (state != REFRESHING) {
				onRefreshComplete();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only real rows count here. A list holding nothing but header and footer, for example a
		// total of 2, is never at its end, so an empty list does not ask for more.
		atEnd = totalItemCount > getHeaderViewsCount() + getFooterViewsCount() && firstVisibleItem + visibleItemCount >= totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Waiting for SCROLL_STATE_IDLE asks at most once each time scrolling stops, not on every
		// onScroll callback.
		if (scrollState == SCROLL_STATE_IDLE && atEnd) downloadMore();
	}
}
