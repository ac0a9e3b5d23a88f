/*
 * Shows a notification as a non-cancelable alert that lets the user send a gotcha reply or close
 * the screen. initialize overrides the ReplyActivity hook. It reads the message ID, title, contact
 * name and response from the intent extras into inherited and local fields, then builds the alert.
 * The positive button sets mGotcha and calls replayUser. replayUser sends that value through the
 * inherited replyUser when a connection exists and otherwise shows a retry dialog.
 */
package com.calvitro.ok;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calvitro.ok.dialog.ErrorInternetDialogFragmentNoV4;
import com.calvitro.ok.utils.Utils;

public class GotchaActivity extends ReplyActivity {

	String mGotcha, mContact,mResponse;
	AlertDialog alert;

	@Override
	protected void initialize() {
		setContentView(R.layout.activity_gotcha);
		mDialogLoading = new ProgressDialog(this, R.style.MyThemeDialog);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mNotificationMsgId = extras.getString("notificationMsgId");
			mNotification = extras.getString("notificationMsg");
			mContact = extras.getString("contact_name");
			mResponse = extras.getString("response");
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
		        	case DialogInterface.BUTTON_POSITIVE:
		        		// mGotcha must be set before replayUser, because that is the value sent as
		        		// the reply.
		        		mGotcha = "reply_gotcha";
		        		alert.dismiss();
		        		replayUser();
		        		break;
		           case DialogInterface.BUTTON_NEGATIVE:
		        	   GotchaActivity.this.finish();
		               break;
		        }

			}
		};

		// setCancelable(false) means the back key does not close the alert; only its two buttons
		// do.
		alert = new AlertDialog.Builder(this).setCancelable(false).setTitle(mNotification)
				.setMessage(String.format(getString(R.string.gotcha_msg),mContact,Utils.getLocalized(getApplicationContext(), mResponse)))
				.setPositiveButton(String.format(getString(R.string.send_gotcha), getString(R.string.app_name)), dialogClickListener)
				.setNegativeButton(getString(R.string.close), dialogClickListener)
				.create();
		
		alert.show();


	}
	
	@Override
	public void replayUser() {
		
		// A progress dialog is shown only when a request is actually sent.
		if (Utils.isInternetAvailable(this)) {
			showProgress();

				replyUser(mNotificationMsgId, mGotcha);
			
		
		} else {

			ErrorInternetDialogFragmentNoV4 errorNoConnection = ErrorInternetDialogFragmentNoV4.newInstance(
							getString(R.string.err_no_connection),getString(R.string.retry),0);
					errorNoConnection.show(getFragmentManager(), "");
		}

		
	}

}
