/*
 * Lists the phone's contacts and opens NotificationsActivity for the one the user taps, recording
 * that contact as a favorite first. onCreate sets up the views and starts LoadContactsAsycn. The
 * task calls getDataForListView on a background thread, which reads the contacts provider row by
 * row through Utils. Its onPostExecute hides the progress dialog, fills the adapter and shows the
 * empty-state text when nothing was found. One Intent field is reused for every tap, so each tap
 * overwrites the extras left by the previous one.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitro.ok.adapter.ContactsAdapter;
import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.models.ContactItem;
import com.calvitro.ok.utils.Utils;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends Activity {

	ListView mList;
	ContactsAdapter mContactsAdpater;
	Intent intent;
	private ProgressDialog mDialogLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.initAndStartSession(this, "MINT_API_KEY");
		SharedPreferenceController.initializeInstance(getApplicationContext());
		
		setContentView(R.layout.activity_contacts);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle(Html.fromHtml("<b>" + getString(R.string.action_contact)+ "</b>"));
		getActionBar().setIcon(R.drawable.ic_launcher);
		mDialogLoading = new ProgressDialog(this, R.style.Theme_Transparent);
		
		intent = new Intent(getApplicationContext(),NotificationsActivity.class);
		mList = (ListView) findViewById(R.id.activity_contacts_lv);
		mContactsAdpater = new ContactsAdapter(this);
		
		// The task starts before the dialog is shown, but onPostExecute is posted to the main
		// thread and cannot run until onCreate returns, so hideProgress always follows
		// showProgress.
		LoadContactsAsycn loadContactsAsycn = new LoadContactsAsycn();
		loadContactsAsycn.execute();
		showProgress();

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				

				ContactItem contactItem = (ContactItem)mList.getItemAtPosition(position);
				
				// The ID and number are stored separately; MainActivity later reads each favorite
				// back by splitting it on ':' into an ID and an optional phone.
				Utils.addFavoriteContact(String.valueOf(contactItem.getID()), contactItem.getPhone());
				
				intent.putExtra("phone_number", contactItem.getPhone());
				intent.putExtra("contact_name", contactItem.getName());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

	}
	
	/**
	 * Shared exit path for the back key and the action-bar home button, so both play the same
	 * closing animation.
	 */
	public void cameback(){
		finish();
		overridePendingTransition(R.anim.right , R.anim.left);
	}
	@Override
	public void onBackPressed() {
	
		cameback();
	}
	

	
public class LoadContactsAsycn extends AsyncTask<Void, Void, List<ContactItem>> {

		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		

			
		}

		@Override
		protected List<ContactItem> doInBackground(Void... params) {
			
			return getDataForListView(getApplicationContext());
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			super.onPostExecute(result);
			hideProgress();
			mContactsAdpater.setContactsList(result);
			mList.setAdapter(mContactsAdpater);
			// The empty-state view is only ever made visible here; the adapter is still set so the
			// list is simply empty.
			if (result.size()==0){
				TextView no_results = (TextView) findViewById(R.id.contacts_empty);
				no_results.setVisibility(View.VISIBLE);
			}
		}
	} 
	/**This method takes the set of formated contacts and does necessary
	 * checks and formatting required to prepare to have it as list 
	 */
	public List<ContactItem> getDataForListView(Context context) {
		List<ContactItem> contactsList = new ArrayList<ContactItem>();

		// No projection or selection, sorted by display name; Phone.CONTENT_URI returns one row
		// per phone number, so a contact with two numbers yields two rows.
		Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, null, null, "display_name ASC");

		// The Utils phone set is initialized before the loop and reset after it, the same
		// bracketing MainActivity.getDataForListView uses.
		Utils.initializePhoneSet();
		while (phones.moveToNext()) {
			
			Utils.addContactToList(phones, contactsList, getApplicationContext());
		}

		phones.close();
		Utils.resetPhoneSet();
		
		return contactsList;

	}
	
	/**
	 * The custom layout is set after show() because AlertDialog installs its own content when it
	 * is first shown, which would replace a layout set earlier.
	 */
	public void showProgress() {
		mDialogLoading.show();
		mDialogLoading.setCancelable(false);
		mDialogLoading.setContentView(R.layout.progressdialog);
		
	}
	@Override
    public void onStop(){
		super.onStop();

        // Cancels the dialog if the user leaves while loading, since onPostExecute may not have
        // dismissed it yet.
        if (mDialogLoading!=null && mDialogLoading.isShowing()) {
            mDialogLoading.cancel();
        }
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
            default:
                break;
        }
        // Every menu item is reported as handled, including ones this switch ignores.
        return true;
    }
	
}
