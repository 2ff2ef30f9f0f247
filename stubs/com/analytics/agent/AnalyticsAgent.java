package com.analytics.agent;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's agent, which can't be had here. It sends nothing: while
 * logging is enabled, sessions and events go to the device log.
 */
public class AnalyticsAgent {

	private static boolean logEnabled;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void startSession(Context context, String apiKey) {
		log("session started");
	}

	public static void logEvent(String event) {
		log(event);
	}

	public static void endSession(Context context) {
		log("session ended");
	}

	private static void log(String message) {
		if (logEnabled)
			Log.i("AnalyticsAgent", message);
	}
}
