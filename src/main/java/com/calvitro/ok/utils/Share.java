/*
 * Builds a plain-text ACTION_SEND with the app name as subject and a formatted share text, then
 * starts it through a chooser from the destination activity.
 */
package com.calvitro.ok.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvitro.ok.R;

/**
 * Share options for the app
 */
public class Share {

	/**
	 * @param contactName - empty, or the contact's name after a space
	 */
	public static void onShareEmail(Context origin, Activity destination, String contactName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// EXTRA_EMAIL takes an array even for a single recipient.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Constants.EMAIL});
		intent.putExtra(Intent.EXTRA_SUBJECT, origin.getString(R.string.app_name));
		// share_text takes one format argument, so the contact name is inserted as given; the
		// notifications test passes it with a leading space and expects the space and name in the
		// text.
		intent.putExtra(Intent.EXTRA_TEXT, String.format(origin.getString(R.string.share_text), contactName));
		destination.startActivity(Intent.createChooser(intent, origin.getString(R.string.share_title)));
	}
}
