package com.dormevio.android.zhiyue.sport.data;

/**
 * One entry of the offline package; the package is read straight from its JSON, so nothing is held here.
 */
public class VoOfflineItem {
}
