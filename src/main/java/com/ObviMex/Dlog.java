package com.ObviMex;

import android.util.Log;

/**
 * Debug log used across the shared code; a thin wrapper over Log.d.
 */
public class Dlog {
	/**
	 * Passes tag and msg straight through to Log.d, at debug priority.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
