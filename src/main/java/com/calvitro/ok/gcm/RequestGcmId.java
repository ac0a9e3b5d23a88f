/*
 * Registers the device with GCM on a background thread. Back on the main thread, it stores the
 * returned id in SharedPreferenceController. When the silent-update flag is set, it also sends the
 * login update for the stored phone id to the server. setGcm must be called before execute,
 * because doInBackground uses mGcm directly.
 */
package com.calvitro.ok.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.webservice.Client;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.splunk.mint.Mint;

import java.io.IOException;

/**
 * Registers with GCM off the main thread and stores the new id. A silent update also sends it to
 * the server for the stored phone id.
 */
public class RequestGcmId extends AsyncTask<Void, Void, String> {

	static final String LOG_TAG = "RequestGcmId";
	private static final String SENDER_ID = "GCM_SENDER_ID";

	private Context mContext;
	private GoogleCloudMessaging mGcm;
	private boolean mSilentUpdate;

	public void setContext(Context context) {
		mContext = context;
	}

	public void setGcm(GoogleCloudMessaging gcm) {
		mGcm = gcm;
	}

	public void setSilentUpdate(boolean silentUpdate) {
		mSilentUpdate = silentUpdate;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// On an IOException the failure is logged, reported to Mint and turned into null,
			// which onPostExecute treats as nothing to do.
			return mGcm.register(SENDER_ID);
		} catch (IOException e) {
			Log.e(LOG_TAG, "GCM registration failed", e);
			Mint.logException(e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String registrationId) {
		// Null means registration failed: the stored id is left as it was and no server update is
		// sent.
		if (registrationId == null) {
			return;
		}
		SharedPreferenceController.getInstance().setIdGCM(registrationId);
		if (mSilentUpdate) {
			Client.updateLogin(SharedPreferenceController.getInstance().getPhoneId(), true);
		}
	}
}
