/*
 * Shows a message received from a contact, plus the reply already sent when there is one, and
 * posts the user's answer to the server by message id. The answer is either a view's tag or typed
 * text. initialize fills the views from the intent extras and runs again from onNewIntent, so an
 * open screen switches to the newest message. Sending runs replayUser and then replyUser; the
 * offline dialog's retry re-enters replayUser, Client.retry uses a static counter for automatic
 * retries, and success closes the activity.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.dialog.ErrorInternetDialogFragment;
import com.calvitro.ok.dialog.ErrorInternetDialogFragmentNoV4;
import com.calvitro.ok.models.NotificationReply;
import com.calvitro.ok.models.ServerResponse;
import com.calvitro.ok.utils.Utils;
import com.calvitro.ok.webservice.Client;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReplyActivity extends Activity implements ErrorInternetDialogFragment.ErrorInternetDialogCloseListener {
	
	protected static final String LOG_TAG = "ReplyActivity";
	protected static AtomicInteger retries = new AtomicInteger();
	protected static Random generator = new Random();
	/**
	 * mNotificationMsgId comes from the extras and identifies the message being answered;
	 * mNotification is the text to send, set before replayUser runs.
	 */
	protected String mNotificationMsgId, mNotification;
	protected ProgressDialog mDialogLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferenceController.initializeInstance(getApplicationContext());

		initialize();
	}
	
	protected void initialize() {
		// Runs again from onNewIntent, so the layout is re-inflated and any typed text is lost.
		mDialogLoading = new ProgressDialog(this, R.style.Theme_Transparent);
		setContentView(R.layout.activity_reply);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.ic_launcher);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// notificationMsgId is used to send the reply to the server
			String msg = extras.getString("notificationMsg");
			String response = extras.getString("response");
			mNotificationMsgId = extras.getString("notificationMsgId");
			
			// With only "response" given, it is shown as the original text and the second label is
			// hidden. For example, extras holding only response "X" show X on top and no second
			// line.
			if (msg == null) {
				msg = response;
				response = null;
			}

			// First, set the original message the sender typed
			TextView originalText = (TextView) findViewById(R.id.activity_original_NotificationLabel);
			originalText.setText(Utils.getLocalized(getApplicationContext(), msg));
			// The tag keeps the unlocalized text, so a handler reading getTag sends that rather
			// than the displayed translation.
			originalText.setTag(msg);
			
			// Second, set the notification sent to the sender
			TextView notificationText = (TextView) findViewById(R.id.activity_reply_NotificationLabel);
			if(response == null){
				notificationText.setVisibility(View.GONE);
			}else{
				// Reads the extra again; it equals the local response here, since msg was present.
				notificationText.setText(Utils.getLocalized(getApplicationContext(), extras.getString("response")));
				notificationText.setTag(extras.getString("response"));
			}
			getActionBar().setTitle(Html.fromHtml("<b>" + extras.getString("contact_name") + "</b>"));
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	// shows the new message and picks up its id when the running activity receives a new intent
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is needed so getIntent in initialize returns the new extras and message id,
		// not those of the first launch.
		setIntent(intent);
		initialize();
	}
	
	public void onMyButtonClick(View v) {

		Log.v(LOG_TAG, v.getTag().toString());
		// A view with an empty tag sends nothing.
		if(!v.getTag().toString().isEmpty()){
			mNotification = v.getTag().toString();
			replayUser();
		}
	}
	
	public void onCloseClick(View v) {
		finish();
	}
	
	public void onEditClick(View v) {
		EditText etInput = (EditText)findViewById(R.id.customText);
		if (etInput.getText().toString().trim().length() == 0) {
			etInput.setError(getString(R.string.text_mandatory));
		} else {
			etInput.setError(null);
			mNotification = etInput.getText().toString();
			
			// remember the last personal message sent
			SharedPreferenceController.getInstance().setLastCustomReply(mNotification);
			
			replayUser();
		}

	}
	
	public void replayUser() {
		// Progress is shown only when online, so the offline path needs no hideProgress.
		if (Utils.isInternetAvailable(this)) {
			showProgress();
			replyUser(mNotificationMsgId, mNotification);
		} else {
			ErrorInternetDialogFragmentNoV4 dialog = ErrorInternetDialogFragmentNoV4.newInstance(getString(R.string.err_no_connection),
					getString(R.string.retry), 0);
			dialog.show(getFragmentManager(), "");
		}
	}

	/**
	 * Failures retry with the same arguments while Client.retry allows, using this class's own
	 * static counter; success resets it, shows a toast and closes the activity.
	 */
	public void replyUser(final String notificationMsgId, final String reply) {
		Callback<ServerResponse> callback = new Callback<ServerResponse>() {

			@Override
			public void failure(RetrofitError error) {
				Utils.logResponse(LOG_TAG, error);
				if (Client.retry(error, retries)) {
					Log.v(LOG_TAG, "Retrying after error...");
					replyUser(notificationMsgId, reply);
				} else {
					hideProgress();
					showMessage(false);
				}
			}

			@Override
			public void success(ServerResponse resp, Response response) {
				
				retries.set(0);
				Log.v(LOG_TAG, "success: " + String.valueOf(resp.getStatus()));
				showMessage(true);
				
				hideProgress();
				finish();
			}

		};

		Client.initRestAdapter().replyController(notificationMsgId, 
				new NotificationReply(SharedPreferenceController.getInstance().getPhoneId(),reply),
				Utils.encodeCredentialsForBasicAuthorization(),
				callback);
	}

	public void showMessage(boolean success) {
		if (success) {
			Toast.makeText(this, getString(R.string.successful_notification_send), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.error_retry), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onErrorInternetDialogButtonPresed(int type) {
		// Every dialog type retries the reply, so the type is ignored.
		replayUser();
	}

	public void showProgress() {
		mDialogLoading.show();
		mDialogLoading.setCancelable(false);
		// Set after show because ProgressDialog installs its own layout when first shown.
		mDialogLoading.setContentView(R.layout.progressdialog);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels the loading dialog so it is not left showing once the activity is no longer
		// visible.
		if (mDialogLoading != null && mDialogLoading.isShowing())
			mDialogLoading.cancel();
	}
	
	public void hideProgress() {
		mDialogLoading.dismiss();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			cameback();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onBackPressed() {
		cameback();
	}
	public void cameback() {
		finish();
		overridePendingTransition(R.anim.right, R.anim.left);
	}

}
