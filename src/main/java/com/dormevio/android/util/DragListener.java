/*
 * Callbacks for a dragged list item: drag start, each move with coordinates and list, and drag
 * stop.
 */
package com.dormevio.android.util;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onStartDrag(View itemView);
    void onDrag(final int x, final int y, final ListView listView);
    void onStopDrag(View itemView);
}
