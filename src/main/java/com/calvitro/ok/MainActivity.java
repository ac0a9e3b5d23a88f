/*
 * Main screen that shows favorite contacts and, on first run, asks for the user's own number and
 * logs in with it. onCreate initializes the shared-preference singleton and the web client's
 * context before anything reads them. If no number is stored yet, it requests a GCM ID and opens
 * the number dialog. onResume rebuilds the favorites list from stored "id" or "id:phone" entries,
 * resolving each against the contacts provider. The options menu leads to sharing, contacts,
 * rating, help, feedback and about. Feedback goes out through the Retrofit client and its outcome
 * is reported as a toast.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvitro.ok.adapter.FavoritesAdapter;
import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.dialog.AppRater;
import com.calvitro.ok.dialog.ErrorInternetDialogFragment;
import com.calvitro.ok.dialog.ErrorInternetDialogFragmentNoV4;
import com.calvitro.ok.models.ContactItem;
import com.calvitro.ok.models.Feedback;
import com.calvitro.ok.models.ServerResponse;
import com.calvitro.ok.utils.Utils;
import com.calvitro.ok.webservice.Client;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends Activity implements
		ErrorInternetDialogFragment.ErrorInternetDialogCloseListener {


	ListView mList;
	public Context context;
	/**
	 * Set by the number dialog and read by login, including retries triggered from the
	 * no-connection dialog.
	 */
	public String mNumberEntered;
	


	
	

	Intent intent;

	LinearLayout mLinearLayout;

	static final String LOG_TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any getInstance() call, such as the ones at the end of onCreate and in
		// onResume.
		SharedPreferenceController.initializeInstance(getApplicationContext());
		// Paired with Client.releaseContext in onDestroy.
		Client.setRefreshContext(getApplicationContext());
		Mint.initAndStartSession(this, "MINT_API_KEY");
		Utils.checkVersion(getApplicationContext());
		setContentView(R.layout.activity_main);
		context = getApplicationContext();
		intent = new Intent(getApplicationContext(), NotificationsActivity.class);
		mList = (ListView) findViewById(R.id.listView1);
		getActionBar().setTitle(Html.fromHtml("<b>" + getString(R.string.favorite)+ "</b>"));
		getActionBar().setIcon(R.drawable.ic_launcher);
		// An empty stored number marks the first run, which triggers the GCM request and the
		// number prompt.
		if (SharedPreferenceController.getInstance().getNumberFirstTime().isEmpty()){
			Utils.requestGcmId(this,false);
			getDialog();

		}
		mLinearLayout =  (LinearLayout) findViewById(R.id.LinearLayout1);

		
	}
	

	@Override
	public void onResume(){
		super.onResume();


		if (SharedPreferenceController.getInstance().getFavoriteContacts().length > 0){


				((TextView) findViewById(R.id.empty)).setVisibility(View.GONE);
				// The list is reloaded only when there is no adapter yet or the adapter holds
				// fewer items than there are stored favorites. For example, with 3 favorites
				// stored and 2 shown, it reloads; a changed or removed favorite with an equal or
				// lower count does not. If some favorites fail to resolve, the count stays low and
				// every resume reloads.
				if (mList.getAdapter() == null){
					FavoritesAdapter contacts = new FavoritesAdapter(this);
					contacts.setContactsList(getDataForListView());
					mList.setAdapter(contacts);
				}else if (mList.getAdapter().getCount() < SharedPreferenceController.getInstance().getFavoriteContacts().length){
					FavoritesAdapter contacts = (FavoritesAdapter)mList.getAdapter();
					contacts.setContactsList(getDataForListView());
					contacts.notifyDataSetChanged();

				}

		}else{
			((TextView) findViewById(R.id.empty)).setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		Client.releaseContext(this);
		super.onDestroy();
	}
	

	/**
	 * Walks the stored favorites in reverse order. Each entry is split on ':', so "42:+15551234"
	 * gives ID 42 and that phone, while "42" gives an empty phone. An entry with more than one ':'
	 * also keeps an empty phone. The ID must be numeric, or Integer.valueOf throws
	 * NumberFormatException.
	 */
	public List<ContactItem> getDataForListView() {
		List<ContactItem> contactsList = new ArrayList<ContactItem>();
		String[] favorites = SharedPreferenceController.getInstance().getFavoriteContacts();
		Utils.initializePhoneSet();
			for (int i = favorites.length - 1; i >=0; i--) {
				String contact[] = favorites[i].split(":");
				String conctactId = contact[0];
				String contactPhone = "";
				if (contact.length == 2){
					contactPhone = contact[1];
				}
				// Looks up the phone data row by its _ID, not by contact ID.
				Cursor phones = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone._ID + " = ? ",
						new String[] { conctactId }, null);
				if (phones.moveToFirst()){
					// With no stored phone, the row itself supplies the number. Otherwise the row
					// supplies only the display name and the stored number is kept.
					if (contactPhone.isEmpty()) Utils.addContactToList(phones, contactsList, getApplicationContext());
					else {
						String displayName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						Utils.addContact(contactsList, displayName, contactPhone,Integer.valueOf(conctactId));
					}
				}else {
					// If the row no longer exists, the contact is found by its stored number
					// instead. The entry is dropped when there is no number or no match.
					if (!contactPhone.isEmpty()){
					ContactItem contactitem = Utils.getContactByNumber(getApplicationContext(), contactPhone);
					if (contactitem != null)
						Utils.addContact(contactsList, contactitem.getName(), contactPhone,Integer.valueOf(conctactId));

					}
				}
				phones.close();
			}
			Utils.resetPhoneSet();


		return contactsList;

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_activity_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_shared: {
			Utils.shared(getApplicationContext(), MainActivity.this,"");
			break;
		}
		case R.id.action_contact: {
			Intent intent = new Intent(this,ContactsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		}
		case R.id.action_rate: {
			AppRater.showRateDialog(this);
			break;
		}
		case R.id.action_help: {
			Intent intentViewPager = new Intent(this,ViewPagerFragmentActivity.class);
			startActivity(intentViewPager);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
			
		}
		case R.id.action_feedback: {
			sendFeedback();
			break;
		}
		case R.id.action_about: {
			aboutMe();
			break;
		}
		// Unknown items fall back to the framework's handling.
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	public void aboutMe() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.action_about));
		alert.setMessage(getString(R.string.app_name));
		alert.setCancelable(true);
		alert.setPositiveButton(getString(R.string.about_me_thanks),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert11 = alert.create();
		alert11.show();
		// The message view exists only after show(), and only because setMessage above gave it
		// text. Without that it would be hidden, and this lookup would not return the view to
		// restyle.
		TextView messageText = (TextView) alert11.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setText(Html.fromHtml("<p><b>"+ getString(R.string.app_name) + "</b></p><i>" + getString(R.string.about_us)));
		// Makes links in the about text clickable.
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void sendFeedback() {
		View view = getLayoutInflater().inflate(R.layout.dialog_feed_back, null);
		final EditText etInput = (EditText) view.findViewById(R.id.dialog_feedback_edittext);
		// The positive button gets a null listener and is rewired in onShow. Its default handler
		// would always dismiss, and this way an empty entry keeps the dialog open with an error.
		final AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.feedback_title)).setView(view)
				.setPositiveButton(getString(R.string.ok), null).setCancelable(true)
				.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (etInput.getText().toString().trim().length() == 0) {
							etInput.setError(getString(R.string.text_mandatory));
						} else {
							etInput.setError(null);
							alert.dismiss();
							sendFeedback(etInput.getText().toString());
						}

					}
				});

			}
		});

		alert.show();
	}

	public void getDialog() {

		LinearLayout layout = new LinearLayout(this);

		TextView tvMessage = new TextView(this);
		final EditText etInput = new EditText(this);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(30, 20, 30, 0);
		tvMessage.setText(getString(R.string.question_number));
		tvMessage.setLayoutParams(params);

		etInput.setSingleLine();
		etInput.setInputType(InputType.TYPE_CLASS_PHONE);
		etInput.setLayoutParams(params);
		// The field is prefilled with "+" and the country code, with the cursor placed at the end.
		etInput.setText("+"+ Utils.getCountryZipCode(getApplicationContext()));
		etInput.setSelection(etInput.getText().length());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tvMessage);
		layout.addView(etInput);

		final AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.title_question_number))
				.setView(layout).setPositiveButton(getString(R.string.ok), null).setCancelable(false).create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Spaces are removed before validation. An invalid number shows a toast
						// and leaves the non-cancelable dialog open, so the user cannot skip this
						// step.
						mNumberEntered = etInput.getText().toString().replace(" ", "");
						if (Utils.isValidNumber(mNumberEntered)) {
							alert.dismiss();
							login();
						} else {
							Toast.makeText(getBaseContext(), getString(R.string.invalid_number),Toast.LENGTH_SHORT).show();
						}

					}
				});

			}
		});

		alert.show();

	}

	public void login() {

		if (Utils.isInternetAvailable(this)) {
			Toast.makeText(getBaseContext(), mNumberEntered,
					Toast.LENGTH_SHORT).show();
			// The login request is handed to Client; this method does not wait for its result.
			Client.login(this,mNumberEntered);

		} else {

			ErrorInternetDialogFragmentNoV4 errorNoConnection = ErrorInternetDialogFragmentNoV4.newInstance(
							getString(R.string.err_no_connection),getString(R.string.retry),0);
					errorNoConnection.show(getFragmentManager(), "");
		}

	}
	
	/**
	 * Retries login with the number kept in mNumberEntered; the type argument is not used.
	 */
	@Override
	public void onErrorInternetDialogButtonPresed(int type) {
		this.login();

	}
	

	public void sendFeedback(String feedback) {
		
		// With Retrofit 1 on Android, these callbacks run on the main thread, so showMessage can
		// show toasts directly.
		Callback<ServerResponse> callback = new Callback<ServerResponse>() {
			@Override
			public void failure(RetrofitError error) {
				Utils.logResponse(LOG_TAG, error);
				showMessage(false);

			}

			@Override
			public void success(ServerResponse resp, Response response) {
				Log.v("success", String.valueOf(resp.getStatus()));
				showMessage(true);
				
			}
		};
		// Sends the stored phone ID with the text, authorized by the basic-auth credentials Utils
		// builds.
		Client.initRestAdapter().feedbackController(new Feedback(SharedPreferenceController.getInstance().getPhoneId(), feedback), Utils.encodeCredentialsForBasicAuthorization(),callback);
	}
	
	public void showMessage(boolean success){
		if (success)Toast.makeText(this, getString(R.string.thanks_feedback), Toast.LENGTH_LONG).show();
		else Toast.makeText(this, getString(R.string.error_retry), Toast.LENGTH_LONG).show();
	}
	




}
