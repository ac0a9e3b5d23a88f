/*
 * Builds and shows a yes/no alert at once. Yes fires ACTION_VIEW on a market: URI built from this
 * package's name, while no only closes the dialog. The context must be able to show a dialog and
 * start an activity.
 */
package com.calvitro.ok.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calvitro.ok.R;

/**
 * Asks the user to rate the app; yes opens its store page.
 */
public class AppRater {

	public static void showRateDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.action_rate))
				.setMessage(context.getString(R.string.rate_message))
				.setPositiveButton(context.getString(R.string.reply_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNegativeButton(context.getString(R.string.reply_no), null)
				.show();
	}
}
