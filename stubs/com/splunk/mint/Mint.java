package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Splunk Mint crash reporting, which can't be had here: sessions are not reported
 * and exceptions are only logged.
 */
public class Mint {

	/**
	 * Empty here; Mint's own call starts a crash-reporting session.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void logException(Exception exception) {
		Log.w("Mint", exception);
	}
}
