/*
 * Holds a single global, mutable static string for an image folder path.
 */
package com.dormevio.android.zhiyue.sport;

public class AppConfig {
	public static String imageFolder = "";
}
