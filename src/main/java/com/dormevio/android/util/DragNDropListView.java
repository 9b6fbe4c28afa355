/*
 * Moves a list row by dragging it: onTouchEvent starts a drag on ACTION_DOWN, follows the finger
 * on ACTION_MOVE and ends it on ACTION_UP or ACTION_CANCEL. Starting a drag draws the touched row
 * into a bitmap and adds it through the WindowManager as a floating view that takes no touches.
 * moveDrag places that view again for each move and stopDrag removes it. The fields below carry
 * the drag from one event to the next, and a non-null dragItem is what marks a drag as running.
 */
package com.dormevio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged to a new place: a touch that starts on the left quarter of a
 * row (where its grabber sits) picks the row up, a copy of it follows the finger, and letting go
 * over another row calls the drop listener with both positions.
 */
public class DragNDropListView extends ListView {
	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragListener dragListener;

	/**
	 * Adapter position the drag began at; it is reset to INVALID_POSITION once the drop has been
	 * reported.
	 */
	private int startPosition = INVALID_POSITION;
	/**
	 * Distance from the top of the grabbed row down to the finger, subtracted in dragParams so the
	 * same point of the copy stays under the finger.
	 */
	private int grabOffset;
	/**
	 * Screen y of the list's top, taken as getRawY() minus getY() when the drag starts; dragParams
	 * adds it to turn list coordinates into screen coordinates.
	 */
	private int windowTop;
	private View dragItem;
	private ImageView dragView;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int position = pointToPosition(x, y);
			// A touch right of the first quarter, or one that hits no row, goes to normal ListView
			// handling. For example, on a 480-pixel-wide list only x up to 120 can start a drag.
			if (x > getWidth() / 4 || position == INVALID_POSITION) return super.onTouchEvent(ev);
			startPosition = position;
			// getChildAt counts only the rows on screen, so the adapter position is shifted down
			// by the first visible position.
			dragItem = getChildAt(position - getFirstVisiblePosition());
			grabOffset = y - dragItem.getTop();
			startDrag((int) ev.getRawY() - y);
			// startDrag placed the copy with y 0; this call moves it at once under the finger.
			moveDrag(y);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragItem == null) return super.onTouchEvent(ev);
			moveDrag(y);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragItem == null) return super.onTouchEvent(ev);
			// The drop position is read before stopDrag clears dragItem. A release that hits no
			// row gives INVALID_POSITION, and then onDrop is not called.
			int endPosition = pointToPosition(x, y);
			stopDrag();
			if (dropListener != null && endPosition != INVALID_POSITION) dropListener.onDrop(startPosition, endPosition);
			startPosition = INVALID_POSITION;
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	private void startDrag(int listTopOnScreen) {
		windowTop = listTopOnScreen;
		// Math.max(1, ...) keeps createBitmap from being given a zero width or height, which it
		// does not accept.
		Bitmap copy = Bitmap.createBitmap(Math.max(1, dragItem.getWidth()), Math.max(1, dragItem.getHeight()), Bitmap.Config.ARGB_8888);
		dragItem.draw(new Canvas(copy));
		dragView = new ImageView(getContext());
		dragView.setImageBitmap(copy);
		getWindowManager().addView(dragView, dragParams(0));
		if (dragListener != null) dragListener.onStartDrag(dragItem);
	}

	private void moveDrag(int y) {
		if (dragView != null) getWindowManager().updateViewLayout(dragView, dragParams(y));
		if (dragListener != null) dragListener.onDrag(0, y, this);
	}

	private void stopDrag() {
		if (dragListener != null) dragListener.onStopDrag(dragItem);
		if (dragView != null) getWindowManager().removeView(dragView);
		dragView = null;
		dragItem = null;
	}

	private WindowManager.LayoutParams dragParams(int y) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// Example: with the list top at screen y 100, a grab 20 pixels below the row top and the
		// finger at list y 250, the copy's top goes to 100 + 250 - 20 = 330.
		params.y = windowTop + y - grabOffset;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The copy takes neither focus nor touches, so the gesture's events keep coming to this
		// list while the copy floats above it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		params.format = PixelFormat.TRANSLUCENT;
		return params;
	}

	private WindowManager getWindowManager() {
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}
}
