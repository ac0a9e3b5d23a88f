/*
 * Shows the messages the user can send to one contact and sends, creates or edits them through the
 * REST client. The list starts with suggested entries picked by hour, battery level and signal
 * strength, followed by the user's stored entries. A send by id goes through notifyUser. New or
 * edited text goes through createOrUpdateNotification, whose callback stores the returned id
 * locally and then either sends it or rebuilds the list. Fields hold the pending request so the
 * offline dialog's retry button can re-run it by its type code, and a static counter passed to
 * Client.retry is reset on each success.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvitro.ok.adapter.NotificationsAdapter;
import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.dialog.ErrorInternetDialogFragment;
import com.calvitro.ok.dialog.ErrorInternetDialogFragmentNoV4;
import com.calvitro.ok.models.NotificationItem;
import com.calvitro.ok.models.NotificationSendItem;
import com.calvitro.ok.models.ServerResponse;
import com.calvitro.ok.models.UserNotification;
import com.calvitro.ok.utils.Utils;
import com.calvitro.ok.webservice.Client;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationsActivity extends Activity implements ErrorInternetDialogFragment.ErrorInternetDialogCloseListener {

	static final String LOG_TAG = "NotificationsActivity";

	private ProgressDialog mDialogLoading;

	ListView list;

	EditText etInputNew;
	/**
	 * Kept so the listener can unregister itself after its first callback.
	 */
	MyPhoneStateListener myListener;
	TelephonyManager telManager;
	Callback<NotificationSendItem> mCallback;
	/**
	 * Pending-request state read by notificationUser, addNotification and resetNotification, so
	 * the offline retry dialog can repeat a call without its original arguments.
	 */
	String mPhone_number, mContact_name, mStringNotification, mNotificationCreateOrUpdate, mNotificationId;
	List<NotificationItem> notificationList;

	/**
	 * Static, so it is shared by every instance of this activity and by both the send and the save
	 * requests; Client.retry reads it to decide whether to retry, and each success sets it back to
	 * 0.
	 */
	static AtomicInteger retries = new AtomicInteger();
	/**
	 * String form of the last GSM signal strength; empty until the listener's first callback, and
	 * being static it may still hold a value from an earlier instance.
	 */
	static String lastSignalStrength = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initializeList, which reads stored notifications through
		// SharedPreferenceController.getInstance().
		SharedPreferenceController.initializeInstance(getApplicationContext());

		setContentView(R.layout.activity_notifications);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.ic_launcher);

		mDialogLoading = new ProgressDialog(this, R.style.Theme_Transparent);

		myListener = new MyPhoneStateListener();
		telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The first callback can arrive after initializeList has run, so the first build may not
		// yet reflect the signal suggestion.
		telManager.listen(myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		list = (ListView) findViewById(R.id.listNotifications);
		etInputNew = (EditText) findViewById(R.id.customText);

		initializeList();

		// Without extras, mPhone_number and mContact_name stay null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPhone_number = extras.getString("phone_number");
			mContact_name = extras.getString("contact_name");
			getActionBar().setTitle(Html.fromHtml("<b>" + mContact_name + "</b>"));
		}
	}

	/**
	 * Rebuilds the whole list and a new adapter from scratch; runs at creation, after a successful
	 * send and after a save without send, so suggestions are re-evaluated for the current hour and
	 * battery each time.
	 */
	private void initializeList() {
		etInputNew.setError(null);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etInputNew.getApplicationWindowToken(), 0);
		
		// suggested notifications
		notificationList = new ArrayList<NotificationItem>();

		// Suggested entries are added first, so they appear above the stored ones.
		addSuggestedNotifications(notificationList);

		// other notifications
		addNormalNotifications(notificationList);

		NotificationsAdapter adapter = new NotificationsAdapter(this, notificationList);
		list.setAdapter(adapter);
	}

	// adds My Notifications to the list
	private void addNormalNotifications(List<NotificationItem> notificationList) {
		// If this array is empty, the defaults below are parsed and written back, so later loads
		// find them in preferences.
		JSONArray notifications = SharedPreferenceController.getInstance().getAllNotifications(); // loads a copy of My Notifications 
		// if has nothing -> add Default Notifications into shared preferences
		if (notifications.length() == 0) {
			try {
				// If parsing fails, assignment never happens and the loop below sees the original
				// empty array, giving no stored entries.
				notifications = new JSONArray(getString(R.string.default_notifications));

				SharedPreferenceController.getInstance().setNotifications(notifications.toString()); // load Default Notifications in My Notifications 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Walks backwards, so the last stored entry appears first in the list.
		for (int i = notifications.length() - 1; i >= 0; i--) {
			try {
				JSONObject notification = notifications.getJSONObject(i);
				// An entry lacking "id" or "text" throws JSONException and is logged and skipped;
				// the rest still load.
				NotificationItem notifItem = new NotificationItem(notification.get("id").toString(), notification.get("text").toString());
				// Only the presence of the "custom" key matters, not its value; custom items are
				// later saved by update instead of add.
				if (notification.has("custom")) {
					notifItem.setCustom(true);
				}
				notificationList.add(notifItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// adds the Suggested Notifications that currently apply to the list
	private void addSuggestedNotifications(List<NotificationItem> notificationList) {
		// Starts empty, so a parse failure simply yields no suggestions.
		JSONArray notifications = new JSONArray(); 
		try {
			notifications = new JSONArray(getString(R.string.suggested_notifications));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}  // loads a copy of the Default Suggested Notifications list
		for (int i = 0; i < notifications.length(); i++) {
			try {
				boolean create = false;
				JSONObject notification = notifications.getJSONObject(i);
				
				// A type outside 0 to 4 matches no case, leaving create false.
				int type = Integer.valueOf(notification.get("type").toString()); // each Notification has a type
				switch (type) {
				    // suggested notifications are based on logic
					case 0: // morning
					case 1: // afternoon/evening
					case 2: // night
						// Hours 6 to 12 count as morning, 13 to 19 as afternoon, 20 to 5 as night;
						// for example 12:45 gives hour 12 and shows only type 0.
						int hour = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY);
						if ((hour >= 6 && hour <= 12) && type == 0) { create = true; }
						if ((hour > 12 && hour < 20) && type == 1) { create = true; }
						if ((hour < 6 || hour >= 20) && type == 2) { create = true; }
						break;
					case 3: // battery
						// Registering a null receiver for this sticky broadcast returns the last
						// battery intent without keeping a receiver.
						Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
						int rawlevel = batteryIntent.getIntExtra("level", -1);
						double scale = batteryIntent.getIntExtra("scale", -1);
						double level = -1;
						if (rawlevel >= 0 && scale > 0) {
							// Example: level 12 with scale 100 gives 0.12, which is at most 0.15
							// and shows the suggestion; if either extra is missing, level stays -1
							// and also shows it.
							level = rawlevel / scale;
						}
						if (level <= 0.15) { create = true; }
						break;
					case 4: // signal
						// Example: "1" or "0" shows the signal suggestion, while "99" or "15" does
						// not.
						if (!lastSignalStrength.isEmpty()
								&& (Integer.valueOf(lastSignalStrength) <= 1)) {
							create = true;
						}
						break;
				}
				// ONLY create notification if it should be visible
				if (create) {
					NotificationItem notifItem = new NotificationItem(notification.get("id").toString(), notification.get("text").toString());
					// Suggested entries are marked not editable, unlike stored ones.
					notifItem.setEditable(false);
					notificationList.add(notifItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void createNotification(View v) {
		// Focusing first lets the error popup appear on the first click.
		etInputNew.requestFocus(); // to available error at first click 
		if (etInputNew.getText().toString().trim().length() == 0) {
			etInputNew.setError(getString(R.string.text_mandatory));
		} else {
			etInputNew.setError(null);
			NotificationsAdapter adapter = (NotificationsAdapter) list.getAdapter();
			String notificationMsg = etInputNew.getText().toString();
			// Reusing an existing id for identical text avoids creating a duplicate entry on the
			// server and in preferences.
			String notificationId = adapter.findIdByMessage(notificationMsg);
			
			// if the typed message does not exist already, create a NotificationItem and store it
			if (notificationId == null) {
				// The "-1" id marks an item not yet on the server; having no custom flag, it is
				// sent through addNotification, and send=true makes the callback send it once
				// saved.
				NotificationItem newNotification = new NotificationItem("-1", notificationMsg);
				createOrUpdateNotification(list.getCount(), newNotification, true);
			} else {
				notifyUser(notificationId);
			}
			// Cleared right away, before the network result is known.
			etInputNew.setText("");
		}
	}

	public void notifyUser(String notificationId) {
		showProgress();
		// Stored in a field so the offline retry (type 0) can resend the same id.
		mStringNotification = notificationId;
		notificationUser();
	}

	public void notificationUser() {
		if (Utils.isInternetAvailable(this)) {
			notifyUser(mPhone_number, mStringNotification);
		} else {
			// Dismisses the progress shown by notifyUser before showing the offline dialog.
			hideProgress();
			ErrorInternetDialogFragmentNoV4 dialog = ErrorInternetDialogFragmentNoV4.newInstance(getString(R.string.err_no_connection),
					getString(R.string.retry), 0);
			dialog.show(getFragmentManager(), "");
		}
	}

	/**
	 * Opens a dialog prefilled with the item's text, capped at 20 characters; Send saves then
	 * sends, Save only saves. The passed item is changed in place before the request.
	 */
	public void editNotification(final Integer position, final NotificationItem notification) {
		LinearLayout layout = new LinearLayout(this);
		TextView tvMessage = new TextView(this);
		final EditText etInput = new EditText(this);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(30, 20, 30, 0);
		
		tvMessage.setText(getString(R.string.notification_desc));
		tvMessage.setLayoutParams(params);
		
		etInput.setSingleLine();
		etInput.setInputType(InputType.TYPE_CLASS_TEXT);
		etInput.setLayoutParams(params);
		etInput.setText(notification.getNotification());
		etInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tvMessage);
		layout.addView(etInput);

		// The buttons get null listeners here and real ones in onShow, because getButton returns
		// them only once shown; the replaced listeners keep the dialog open when the input is
		// empty.
		final AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.title_notification)).setView(layout)
				.setPositiveButton(getString(R.string.send), null)
				.setNeutralButton(getString(R.string.save), null)
				.setCancelable(true)
				.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {

				Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (etInput.getText().toString().trim().length() == 0) {
							etInput.setError(getString(R.string.text_mandatory));
						} else {
							etInput.setError(null);
							alert.dismiss();
							notification.setNotification(etInput.getText().toString());
							createOrUpdateNotification(position, notification, true);
						}
					}
				});

				Button saveButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
				saveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (etInput.getText().toString().trim().length() == 0) {
							etInput.setError(getString(R.string.text_mandatory));
						} else {
							etInput.setError(null);
							alert.dismiss();
							notification.setNotification(etInput.getText().toString());
							createOrUpdateNotification(position, notification, false);

						}
					}
				});

			}
		});

		alert.show();
	}

	/**
	 * Posts the message for this phone number. On failure Client.retry decides, using the shared
	 * counter, whether to call again with the same arguments while the progress dialog stays up;
	 * otherwise it reports failure. On success it rebuilds the list.
	 */
	public void notifyUser(final String phone, final String notification) {

		Callback<ServerResponse> callback = new Callback<ServerResponse>() {

			@Override
			public void failure(RetrofitError error) {
				Utils.logResponse(LOG_TAG, error);
				if (Client.retry(error, retries)) {
					Log.v(LOG_TAG, "Retrying after error...");
					notifyUser(phone, notification);
				} else {
					hideProgress();
					showNotifyResult(false);
				}
			}

			@Override
			public void success(ServerResponse resp, Response response) {
				retries.set(0);
				Log.v(LOG_TAG, "Success: " + String.valueOf(resp.getStatus()));
				hideProgress();
				showNotifyResult(true);

				initializeList();

			}

		};

		// The language sent is the device's ISO code, for example "en".
		Client.initRestAdapter().notifyController(SharedPreferenceController.getInstance().getPhoneId(), 
				new UserNotification(phone, notification),
				Locale.getDefault().getLanguage(),
				Utils.encodeCredentialsForBasicAuthorization(),
				callback);

	}

	/**
	 * Success shows a toast; failure asks whether to run Utils.shared for the contact, and "no"
	 * just closes the dialog.
	 */
	public void showNotifyResult(boolean success) {

		if (success) {
			Toast.makeText(this, getString(R.string.successful_notification_send), Toast.LENGTH_LONG).show();

		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Utils.shared(getApplicationContext(), NotificationsActivity.this, mContact_name);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.no_app), mContact_name))
					.setPositiveButton(getString(R.string.reply_yes), dialogClickListener)
					.setNegativeButton(getString(R.string.reply_no), dialogClickListener).show();
		}

	}

	public void showCreateOrUpdateResult(boolean success) {
		
		if (success) {
			Toast.makeText(this, getString(R.string.successfully_saved), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.error_retry), Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Copies the item's text and id into fields read by addNotification and resetNotification,
	 * then builds the shared callback. A retry after failure re-enters here with the same
	 * arguments, rebuilding both.
	 */
	public void createOrUpdateNotification(final Integer position, final NotificationItem notification, final boolean send) {

		mNotificationCreateOrUpdate = notification.getNotification();
		mNotificationId = notification.getId();

		mCallback = new Callback<NotificationSendItem>() {

			@Override
			public void failure(RetrofitError error) {
				Utils.logResponse(LOG_TAG, error);
				if (Client.retry(error, retries)) {
					Log.v(LOG_TAG, "Retrying after error...");
					createOrUpdateNotification(position, notification, send);
				} else {
					hideProgress();
					showCreateOrUpdateResult(false);
				}
			}

			@Override
			public void success(NotificationSendItem resp, Response response) {
				retries.set(0);
				Log.v("success", String.valueOf(resp.getId()));
				
				// to prevent duplicate ids in My Notifications, check if the id already exists, then delete it
				Utils.deleteNotification(resp.getId()); 
				Utils.addNotification(resp.getId(), notification.getNotification());
				
				if (send) {
					// notifyUser shows the progress dialog again and sends the returned id, so the
					// progress stays up until the send completes.
					notifyUser(resp.getId());
				} else {
					hideProgress();
					initializeList();
				}
			}
		};

		// Custom items already exist on the server and are updated by id; all others are added as
		// new.
		if (notification.isCustom()) {
			resetNotification();
		} else {
			addNotification();
		}
	}

	public void resetNotification() {
		if (Utils.isInternetAvailable(this)) {
			showProgress();
			// Updates the entry with id mNotificationId; offline leads to dialog type 2.
			Client.initRestAdapter().updateNotificationController(mNotificationId, 
					new NotificationSendItem(SharedPreferenceController.getInstance().getPhoneId(),mNotificationCreateOrUpdate),
					Utils.encodeCredentialsForBasicAuthorization(),
					mCallback);
		} else {
			hideProgress();
			ErrorInternetDialogFragmentNoV4 dialog = ErrorInternetDialogFragmentNoV4.newInstance(getString(R.string.err_no_connection),
					getString(R.string.retry), 2);
			dialog.show(getFragmentManager(), "");
		}
	}

	public void addNotification() {
		if (Utils.isInternetAvailable(this)) {
			showProgress();
			// Creates a new entry; offline leads to dialog type 1.
			Client.initRestAdapter().addNotificationController(new NotificationSendItem(SharedPreferenceController.getInstance().getPhoneId(),mNotificationCreateOrUpdate),
					Utils.encodeCredentialsForBasicAuthorization(),
					mCallback);
		} else {
			hideProgress();
			ErrorInternetDialogFragmentNoV4 dialog = ErrorInternetDialogFragmentNoV4.newInstance(getString(R.string.err_no_connection),
					getString(R.string.retry), 1);
			dialog.show(getFragmentManager(), "");
		}
	}

	@Override
	public void onBackPressed() {
		cameback();
	}

	/**
	 * Type codes map to the offline dialogs above: 0 resends, 1 re-adds, 2 re-updates, each from
	 * the stored fields.
	 */
	@Override
	public void onErrorInternetDialogButtonPresed(int type) {
		switch (type) {
			case 0:
				notificationUser();
				break;
			case 1:
				addNotification();
				break;
			case 2:
				resetNotification();
				break;
		}

	}

	public void cameback() {
		finish();
		overridePendingTransition(R.anim.right, R.anim.left);
	}

	/**
	 * setContentView comes after show because ProgressDialog sets its own layout when first shown,
	 * which would replace a layout set earlier.
	 */
	public void showProgress() {
		mDialogLoading.show();
		mDialogLoading.setCancelable(false);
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

	/**
	 * Records the signal strength once per registration: after storing it, the listener
	 * unregisters itself.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		
		// to get the signal strength of the phone, once
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);

			NotificationsActivity.lastSignalStrength = String.valueOf(signalStrength.getGsmSignalStrength());

			telManager.listen(myListener, PhoneStateListener.LISTEN_NONE);
		}
	}
}
