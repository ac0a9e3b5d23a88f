/*
 * Tests NotificationsActivity, the screen that sends a notification text to one contact, against
 * the server with user 1 (this device) and user 2 (Bob) registered. open fakes the local hour
 * through the default time zone, since the suggested texts depend on time of day, battery and
 * signal. texts and row read the adapter, type submits the custom text field, and lastSent waits
 * for the success toast and returns the notification id of the newest history entry. restoreZone
 * puts the original default zone back after each test.
 */
package com.calvitro.ok;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvitro.ok.adapter.NotificationsAdapter;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

	static final String BOB = "+34600000002";
	/**
	 * Saved when the test instance is created so restoreZone can undo what open changes.
	 */
	TimeZone mZone = TimeZone.getDefault();
	NotificationsActivity mActivity;

	@Before
	public void signedUp() {
		addUser("1", "+34600111222", "me");
		addUser("2", BOB, "bob");
		prefs().setPhoneId("1");
		battery(80);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	void open(String number, int hour) {
		// Chooses an offset from UTC that makes the local hour equal hour; for example, at 06 UTC,
		// open(BOB, 22) gives (22 - 6 + 24) % 24 = 16 hours ahead.
		int now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone(((hour - now + 24) % 24) * 3600000, "test"));
		Intent intent = new Intent(mContext, NotificationsActivity.class)
				.putExtra("phone_number", number).putExtra("contact_name", "Bob");
		mActivity = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
	}

	List<String> texts() {
		ListView list = mActivity.findViewById(R.id.listNotifications);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			texts.add(((NotificationsAdapter) list.getAdapter()).getItem(i).getNotification());
		}
		return texts;
	}

	View row(String text) {
		ListView list = mActivity.findViewById(R.id.listNotifications);
		// Looks the row up by its text, so the text must be unique in the list.
		return list.getAdapter().getView(texts().indexOf(text), null, list);
	}

	void type(String text) {
		((EditText) mActivity.findViewById(R.id.customText)).setText(text);
		mActivity.createNotification(null);
	}

	String lastSent() throws Exception {
		await(() -> mContext.getString(R.string.successful_notification_send).equals(ShadowToast.getTextOfLatestToast()));
		// Resetting the toast makes the next call wait for a new success toast instead of matching
		// this one.
		ShadowToast.reset();
		// History keys run 1, 2, 3 and so on, so the newest entry is the one keyed by the map
		// size.
		return mServer.mHistory.get(String.valueOf(mServer.mHistory.size())).get("notification").getAsString();
	}

	@Test
	public void listShowsSuggestionsByHourBatteryAndSignalAndStoresTheDefaults() {
		open(BOB, 8);
		// Five defaults are stored on first open, yet six texts show at 8 o'clock, because the
		// greeting for the hour is added above them.
		assertEquals(5, prefs().getAllNotifications().length());
		assertEquals(List.of("Good morning", "Running late", "I'm busy", "Call me", "On my way", "I'm home"), texts());
		battery(10);
		// At 10% battery and signal strength 1, the greeting for 22:00 is followed by low-battery
		// and poor-signal suggestions.
		NotificationsActivity.lastSignalStrength = "1";
		open(BOB, 22);
		assertEquals(List.of("Good night", "Low battery", "Poor signal"), texts().subList(0, 3));
		open(BOB, 13);
		assertEquals("Good afternoon", texts().get(0));
	}

	@Test
	public void tapSendsTheItemToTheContact() throws Exception {
		open(BOB, 8);
		row("Call me").findViewById(R.id.txt).performClick();
		// Call me is default id 3; the history row records sender 1, destiny 2 and that id, and
		// Bob's GCM outbox receives the text.
		assertEquals("3", lastSent());
		assertEquals("{\"id\":1,\"sender\":\"1\",\"destiny\":2,\"notification\":3}", mServer.mHistory.get("1").toString());
		assertTrue(mServer.mOutbox.get("bob").get(0).contains("\"msg\":\"Call me\""));
	}

	@Test
	public void contactWithoutTheAppIsOfferedTheShare() throws Exception {
		// No server user has this number, so sending ends in a dialog offering to share the app,
		// with the contact name in it.
		open("+34600000009", 8);
		row("Call me").findViewById(R.id.txt).performClick();
		// Waits past the progress dialog that shows while the server is asked.
		await(() -> dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
		assertEquals(String.format(mContext.getString(R.string.no_app), "Bob"), shadowOf(dialog()).getMessage().toString());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent share = started(mActivity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" Bob"));
	}

	@Test
	public void offlineSendRetries() throws Exception {
		open(BOB, 8);
		// Offline at tap time, the app shows a retry dialog; going back online before pressing its
		// positive button lets the retry send.
		setOnline(false);
		row("Call me").findViewById(R.id.txt).performClick();
		setOnline(true);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("3", lastSent());
	}

	@Test
	public void typedTextIsSentCreatedOrRefused() throws Exception {
		open(BOB, 8);
		// Blank input is refused with the mandatory error. A text equal to a stored one reuses its
		// id 3. A new text is created on the server, gets the returned id 106, and is appended to
		// the stored list as custom.
		type("  ");
		assertEquals(mContext.getString(R.string.text_mandatory),
				((EditText) mActivity.findViewById(R.id.customText)).getError().toString());
		type("Call me");
		assertEquals("3", lastSent());
		type("Back at 9");
		assertEquals("106", lastSent());
		assertEquals("Back at 9", mServer.mNotifications.get("106").get("text").getAsString());
		JSONArray stored = prefs().getAllNotifications();
		assertEquals("{\"id\":\"106\",\"text\":\"Back at 9\",\"custom\":true}", stored.get(stored.length() - 1).toString());
	}

	@Test
	public void storedTextsKeepTheNewestTen() throws Exception {
		JSONArray stored = new JSONArray();
		// Ten custom entries fill the store, so adding one more drops the oldest: id 1 is gone and
		// id 2 comes first.
		for (int i = 1; i <= 10; i++) {
			stored.put(new org.json.JSONObject().put("id", String.valueOf(i)).put("text", "t" + i).put("custom", true));
		}
		prefs().setNotifications(stored.toString());
		open(BOB, 8);
		type("Back at 9");
		assertEquals("106", lastSent());
		stored = prefs().getAllNotifications();
		assertEquals(10, stored.length());
		assertEquals("2", stored.getJSONObject(0).getString("id"));
	}

	@Test
	public void editSavesADefaultAsNewAndUpdatesACustomOne() throws Exception {
		open(BOB, 8);
		row("On my way").findViewById(R.id.img).performClick();
		AlertDialog edit = dialog();
		// The dialog's field is found by type in its window's view tree.
		EditText input = find(edit.getWindow().getDecorView(), EditText.class);
		input.setText(" ");
		click(edit, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(mContext.getString(R.string.text_mandatory), input.getError().toString());
		input.setText("On my way home, see you in ten");
		// The field caps input at 20 characters, so the longer text is cut.
		assertEquals(20, input.getText().length());
		input.setText("On my way home");
		// Neutral on a default text saves the edit as a new custom text on the server and keeps
		// the default. Positive on a custom text updates it on the server, sends it, and removes
		// the old text from the list.
		click(edit, AlertDialog.BUTTON_NEUTRAL);
		await(() -> texts().contains("On my way home") && texts().contains("On my way"));
		assertEquals("On my way home", mServer.mNotifications.get("106").get("text").getAsString());
		row("On my way home").findViewById(R.id.img).performClick();
		edit = dialog();
		find(edit.getWindow().getDecorView(), EditText.class).setText("Home soon");
		click(edit, AlertDialog.BUTTON_POSITIVE);
		assertEquals("106", lastSent());
		assertEquals("Home soon", mServer.mNotifications.get("106").get("text").getAsString());
		assertFalse(texts().contains("On my way home"));
	}
}
