/*
 * Callback reporting that an item moved from one index to another.
 */
package com.dormevio.android.util;

public interface DropListener {  
    void onDrop(int from, int to);
}
