/*
 * Base class for the Robolectric tests. Before each test it resets, by reflection, static state
 * the app keeps between tests, rebuilds the preference singleton and routes the app's web client
 * through an in-process OkServer. Its helpers seed users on that server, toggle connectivity, send
 * battery broadcasts, run the main looper until background work finishes, and find dialogs, views
 * and started intents. The nested Contacts provider answers contact queries from the shared
 * sContacts rows, which each test fills before starting an activity.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.utils.Utils;
import com.calvitro.ok.webservice.Client;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import server.OkServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Resets the app's statics, starts the replacement server as the app's proxy and gives the device
 * what Robolectric lacks: a SIM country and a contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Static because Robolectric creates the provider instance itself; setUp clears it so rows do
	 * not leak from one test into the next.
	 */
	static final List<String[]> sContacts = new ArrayList<String[]>();
	OkServer mServer;
	Context mContext;
	NetworkInfo mNetwork;

	/**
	 * The order matters: statics are cleared first, then the preference instance is rebuilt
	 * against the fresh application, and only then is the client given its context and the server
	 * started.
	 */
	@Before
	public void setUp() throws Exception {
		set(SharedPreferenceController.class, "sInstance", null);
		set(Utils.class, "countryCode", null);
		set(Client.class, "refreshInProgress", false);
		set(Client.class, "retries", new AtomicInteger());
		NotificationsActivity.retries.set(0);
		NotificationsActivity.lastSignalStrength = "";
		ReplyActivity.retries.set(0);
		sContacts.clear();
		mContext = RuntimeEnvironment.getApplication();
		SharedPreferenceController.initializeInstance(mContext);
		Client.setRefreshContext(mContext);
		// useAsProxy returns the server itself, and tests inspect its maps such as mUsers,
		// mHistory, mOutbox and mNotifications.
		mServer = new OkServer().useAsProxy();
		// A SIM country of es lets the app add a country prefix to local numbers: in ContactsTest,
		// 600 000 003 comes out as +34600000003.
		shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("es");
		// Registers the provider under the contacts authority, so the app's contact and
		// phone-lookup queries reach Contacts.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	/**
	 * Writes a static field by name whether or not it is private; a null value clears it.
	 */
	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	void addUser(String id, String login, String gcm) {
		// The id is written unquoted, so it must be a JSON number, and login and gcm must not
		// contain quotes.
		mServer.mUsers.put(id, new JsonParser().parse(
				"{\"id\":" + id + ",\"login\":\"" + login + "\",\"gcm\":\"" + gcm + "\"}").getAsJsonObject());
	}

	String gcmOf(String id) {
		return mServer.mUsers.get(id).get("gcm").getAsString();
	}

	static SharedPreferenceController prefs() {
		return SharedPreferenceController.getInstance();
	}

	/**
	 * Going offline saves the current network info so that going online later restores exactly
	 * that one; calling setOnline(true) without a prior false would set null and leave the device
	 * offline.
	 */
	void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) {
			mNetwork = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(online ? mNetwork : null);
	}

	/** The device's sticky battery broadcast. */
	void battery(int level) {
		// A scale of 100 makes the level a percentage, so battery(10) reads as 10%.
		mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
	}

	/** Lets background work and the main looper run until the condition holds. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
		// time so posted callbacks run; the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.call());
	}

	static AlertDialog dialog() {
		// Idles first so that a dialog posted from a callback is already showing.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Idles after the click so work the listener posted runs before the next assertion.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search that returns the first view of the type, the root included, or null if
	 * there is none.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static Intent started(Activity activity) {
		// Pops the next started intent, so two calls return two successive starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The device's contacts: rows of id, name and number. */
	public static class Contacts extends ContentProvider {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every row fills the three columns the app reads: id, display name and number.
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1"});
			List<String[]> rows = new ArrayList<String[]>(sContacts);
			if (order != null) {
				// Any non-null sort order sorts by name (column 1); the order string itself is not
				// parsed.
				rows.sort((a, b) -> a[1].compareTo(b[1]));
			}
			for (String[] row : rows) {
				// Phone-lookup URIs match their last path segment against the number with spaces
				// removed, so a lookup for +34600000001 finds a row stored as +34 600 000 001.
				// Other queries return every row, or with a selection only the row whose id equals
				// the first argument.
				boolean lookup = uri.getPath().contains("phone_lookup");
				if (lookup ? uri.getLastPathSegment().equals(row[2].replace(" ", ""))
						: selection == null || args[0].equals(row[0])) {
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
