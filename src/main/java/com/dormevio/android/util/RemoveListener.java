/*
 * Callback interface with one method that receives an int position.
 */
package com.dormevio.android.util;

public interface RemoveListener {
	public void onRemove(int position);
}
