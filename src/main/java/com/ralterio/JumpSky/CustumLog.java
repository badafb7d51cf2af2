package com.ralterio.JumpSky;

import android.util.Log;

/**
 * The plug-in's log wrapper over android.util.Log.
 */
public class CustumLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
