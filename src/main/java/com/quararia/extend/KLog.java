/*
 * Writes info-level messages to the Android log, always under the one fixed tag KLog.
 */
package com.quararia.extend;

import android.util.Log;

/**
 * 日志输出
 */
public class KLog {
	private static final String TAG = "KLog";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
