package com.dormevio.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard shows or hides, judged from how
 * much of the screen the layout is measured to leave out. The listener hears only of changes.
 */
public class LinearLayoutDetectsSoftKeyboard extends LinearLayout {
	public interface Listener {
		void onSoftKeyboardShown(boolean isShowing, int layoutHeight, int keyboardHeight, int statusBarHeight);
	}

	private Listener listener;
	private boolean showing;
	private int lastHeight = -1;

	public LinearLayoutDetectsSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Only a measure with a new height is checked. An Activity context is needed to reach the
		// window and the display.
		if (listener != null && getContext() instanceof Activity && height != lastHeight) {
			Activity activity = (Activity) getContext();
			Rect rect = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBar = rect.top;
			// The part of the display the layout leaves out. For example, 800 - 25 status bar -
			// 400 layout = 375, which counts as the keyboard showing.
			int keyboard = activity.getWindowManager().getDefaultDisplay().getHeight() - statusBar - height;
			// The threshold is 128 pixels, not scaled by density.
			boolean nowShowing = keyboard > 128;
			// The first check reports only when the keyboard is already up. After that, every
			// height change is reported, whether or not it shows or hides.
			if (nowShowing != showing || lastHeight >= 0) listener.onSoftKeyboardShown(nowShowing, height, keyboard, statusBar);
			showing = nowShowing;
			lastHeight = height;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
