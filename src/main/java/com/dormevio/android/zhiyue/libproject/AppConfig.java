/*
 * Holds one global, mutable static string, empty at start, that any code may read or reassign.
 */
package com.dormevio.android.zhiyue.libproject;

public class AppConfig {

	public static String imageFolder = "";

}
