/*
 * Tests the receiving side. A GCM push is broadcast, started as GCMIntentService by the receiver
 * and handled there, and a tap on the posted notification opens ReplyActivity for a new
 * notification or GotchaActivity for a reply. Before each test this device is user 7 with GCM id
 * me, and Bob is contact 5. history registers Bob as user 2 and adds history entry 9 from him,
 * which the replies refer to. api plays Bob's own client over HTTP, which lets the last test run
 * both sides end to end.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.calvitro.ok.gcm.GCMIntentService;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiveTest extends AppTestBase {

	static final String BOB = "+34600000002";

	@Before
	public void signedUp() {
		addUser("7", "+34600111222", "me");
		prefs().setPhoneId("7");
		prefs().setNumberFirstTime("+34600111222");
		prefs().setIdGCM("me");
		sContacts.add(new String[]{"5", "Bob", BOB});
	}

	/** Hands the push to the app as GCM does, and returns the intent of the notification it posts. */
	Intent deliver(String data) {
		mContext.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", data)
				.setPackage(mContext.getPackageName()));
		ShadowLooper.idleMainLooper();
		// The receiver only starts the service; the test takes that intent from the shadow and
		// runs the service synchronously with handleIntent.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
		// Returns null when nothing was posted; otherwise the intent saved in the notification's
		// content PendingIntent.
		return latest() == null ? null : shadowOf(latest().contentIntent).getSavedIntent();
	}

	Notification latest() {
		List<Notification> posted = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(posted.size() - 1);
	}

	String title() {
		return latest().extras.getString(Notification.EXTRA_TITLE);
	}

	/** Bob's phone: calls the server's API as another app would. */
	static String api(String path, String json) throws Exception {
		// The request goes to the app's own base URL, which the in-process server answers as
		// proxy.
		HttpURLConnection connection = (HttpURLConnection) new URL(com.calvitro.ok.webservice.Client.URL + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Authorization", "Basic Ym9iOmJvYg==");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes("UTF-8"));
		}
		// The \A delimiter makes the whole response body a single token.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	void history() {
		addUser("2", BOB, "bob");
		mServer.mHistory.put("9", new JsonParser().parse(
				"{\"id\":9,\"sender\":\"2\",\"destiny\":7,\"notification\":1}").getAsJsonObject());
	}

	@Test
	public void notificationPushIsPostedFromTheContact() {
		// A push without a sender posts nothing, so deliver returns null. With Bob's number it
		// posts Bob says, stores Bob as a favourite under contact id 5, and opens ReplyActivity
		// with the text and history id.
		assertEquals(null, deliver("{\"type\":\"notification\",\"id\":\"9\",\"msg\":\"I'm home\"}"));
		Intent tap = deliver("{\"type\":\"notification\",\"sender\":\"" + BOB + "\",\"id\":\"9\",\"msg\":\"I'm home\"}");
		assertEquals("Bob says", title());
		assertEquals(ReplyActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("I'm home", tap.getStringExtra("notificationMsg"));
		assertEquals("9", tap.getStringExtra("notificationMsgId"));
		assertEquals("5:" + BOB, prefs().getFavoriteContacts()[0]);
	}

	Intent tap(String id, String msg) {
		return new Intent(mContext, ReplyActivity.class).putExtra("notificationMsgId", id)
				.putExtra("notificationMsg", msg).putExtra("contact_name", "Bob");
	}

	ReplyActivity reply() {
		return Robolectric.buildActivity(ReplyActivity.class, tap("9", "I'm home")).setup().get();
	}

	@Test
	public void yesIsRepliedToTheSender() throws Exception {
		history();
		ReplyActivity reply = reply();
		reply.findViewById(R.id.reply_yes).performClick();
		await(reply::isFinishing);
		assertEquals(mContext.getString(R.string.successful_notification_send), ShadowToast.getTextOfLatestToast());
		// The reply carries this device's number as sender, the reply key rather than its
		// localized text, and history id 9.
		assertEquals("{\"type\":\"reply\",\"sender\":\"+34600111222\",\"id\":1,\"msg\":{\"reply\":\"reply_yes\",\"history\":9}}",
				mServer.mOutbox.get("bob").get(0));
	}

	@Test
	public void aNewNotificationReplacesTheOneOnScreen() throws Exception {
		history();
		ActivityController<ReplyActivity> reply = Robolectric.buildActivity(ReplyActivity.class, tap("8", "Call me")).setup();
		reply.newIntent(tap("9", "I'm home"));
		reply.get().findViewById(R.id.activity_original_NotificationLabel).performClick();
		await(reply.get()::isFinishing);
		assertTrue(mServer.mOutbox.get("bob").get(0).contains("{\"reply\":\"I'm home\",\"history\":9}"));
	}

	@Test
	public void customReplyIsKeptAndSentUnlessBlank() throws Exception {
		history();
		ReplyActivity reply = reply();
		EditText text = reply.findViewById(R.id.customText);
		reply.findViewById(R.id.reply_send).performClick();
		assertEquals(mContext.getString(R.string.text_mandatory), text.getError().toString());
		text.setText("See you");
		// Offline, the typed text is saved as the last custom reply before the retry dialog;
		// retrying once back online sends it and closes the screen.
		setOnline(false);
		reply.findViewById(R.id.reply_send).performClick();
		assertEquals("See you", prefs().getLastCustomReply());
		setOnline(true);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		await(reply::isFinishing);
		assertTrue(mServer.mOutbox.get("bob").get(0).contains("\"reply\":\"See you\""));
	}

	@Test
	public void replyPushOpensGotchaWhichIsSent() throws Exception {
		history();
		prefs().setNotifications(mContext.getString(R.string.default_notifications));
		Intent tap = deliver("{\"type\":\"reply\",\"sender\":\"" + BOB + "\",\"id\":\"1\",\"msg\":{\"reply\":\"reply_yes\",\"history\":\"9\"}}");
		assertEquals("Bob replied", title());
		assertEquals(GotchaActivity.class.getName(), tap.getComponent().getClassName());
		Activity gotcha = Robolectric.buildActivity(GotchaActivity.class, tap).setup().get();
		// The reply key reply_yes is shown localized as Yes.
		assertEquals("I'm home", shadowOf(dialog()).getTitle().toString());
		assertEquals("Bob answered: Yes", shadowOf(dialog()).getMessage().toString());
		// Positive sends reply_gotcha to Bob for history 9; on a second screen, negative only
		// finishes the activity.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		await(gotcha::isFinishing);
		assertTrue(mServer.mOutbox.get("bob").get(0).contains("{\"reply\":\"reply_gotcha\",\"history\":9}"));
		Activity closed = Robolectric.buildActivity(GotchaActivity.class, tap).setup().get();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(closed.isFinishing());
	}

	@Test
	public void notificationReplyAndGotchaGoEndToEnd() throws Exception {
		// Bob registers through the API and gets his server id, then this device sends
		// notification 1 to him.
		String bob = new JsonParser().parse(api("/api/appusers/",
				"{\"login\":\"" + BOB + "\",\"gcm\":\"bob\"}")).getAsJsonObject().get("id").getAsString();
		Intent intent = new Intent(mContext, NotificationsActivity.class).putExtra("phone_number", BOB).putExtra("contact_name", "Bob");
		battery(80);
		NotificationsActivity send = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
		send.notifyUser("1");
		await(() -> mServer.mOutbox.containsKey("bob"));
		// The history id travels in Bob's push. His reply to it is pushed to me and delivered
		// here, and the gotcha that follows becomes Bob's second push.
		String hid = new JsonParser().parse(mServer.mOutbox.get("bob").get(0)).getAsJsonObject().get("id").getAsString();
		api("/api/reply/" + hid + "/", "{\"id\":\"" + bob + "\",\"reply\":\"reply_no\"}");
		Intent tap = deliver(mServer.mOutbox.get("me").get(0));
		Robolectric.buildActivity(GotchaActivity.class, tap).setup();
		assertEquals("Bob answered: No", shadowOf(dialog()).getMessage().toString());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		await(() -> mServer.mOutbox.get("bob").size() == 2);
		assertTrue(mServer.mOutbox.get("bob").get(1).contains("{\"reply\":\"reply_gotcha\",\"history\":" + hid + "}"));
	}
}
