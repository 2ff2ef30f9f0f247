package com.a.a;

import android.util.Log;

/**
 * Stand-in for an outside logging helper that can't be had here: a(message) writes one line to
 * the device log.
 */
public class a {

	public static void a(String message) {
		Log.i("a", message);
	}
}
