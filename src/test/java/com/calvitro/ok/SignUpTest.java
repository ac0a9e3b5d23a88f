/*
 * Drives MainActivity's first-start sign-up through its dialogs and checks what ends up in the
 * preferences and in the test server's users. enterNumber is the shared first step: it builds
 * MainActivity, waits for a stored GCM id, then fills and confirms the number dialog. The tests
 * then follow the answer the server gives: a new user, a failed connection, an existing login
 * recovered by code, or a late answer. The last two tests call Client.retry directly with built
 * RetrofitErrors and one shared counter, to check which failures are retried and how often.
 */
package com.calvitro.ok;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.calvitro.ok.webservice.Client;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {

	static final String NUMBER = "+34600111222";

	/** Opens MainActivity on first start and answers its number dialog. */
	ActivityController<MainActivity> enterNumber(String number) throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The number dialog is read only after a GCM id is stored, so the sign-up it triggers has
		// an id to send, which the first test compares with the server's copy.
		await(() -> !prefs().getIdGCM().isEmpty());
		AlertDialog dialog = dialog();
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
		// The dialog opens prefilled with the "+34" prefix; the caller's text replaces it
		// entirely.
		assertEquals("+34", input.getText().toString());
		input.setText(number);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		return main;
	}

	@Test
	public void signUpStoresTheServersIdAndNumber() throws Exception {
		enterNumber("+34 12");
		// "+34 12" is too short, so the app shows the invalid_number toast and asks again with a
		// new dialog, answered below.
		assertEquals(mContext.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = dialog();
		// Spaces are accepted and dropped: the number stored is NUMBER, "+34600111222".
		find(dialog.getWindow().getDecorView(), EditText.class).setText("+34 600 111 222");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		await(() -> NUMBER.equals(prefs().getNumberFirstTime()));
		// OkServer numbers users from 1, so the first sign-up on a fresh server gets id "1".
		assertEquals("1", prefs().getPhoneId());
		assertEquals(prefs().getIdGCM(), mServer.mUsers.get("1").get("gcm").getAsString());
	}

	@Test
	public void offlineSignUpRetries() throws Exception {
		setOnline(false);
		enterNumber(NUMBER);
		AlertDialog retry = dialog();
		// With the connection down, sign-up fails and a retry dialog stays open; its positive
		// button resends once the connection is back.
		assertTrue(retry.isShowing());
		setOnline(true);
		click(retry, AlertDialog.BUTTON_POSITIVE);
		await(() -> NUMBER.equals(prefs().getNumberFirstTime()));
	}

	@Test
	public void takenNumberIsRecoveredWithItsCode() throws Exception {
		// Seeds user "7" with NUMBER and GCM id "old", so sign-up meets an existing login and the
		// app asks for a code instead.
		addUser("7", NUMBER, "old");
		enterNumber(NUMBER);
		await(() -> dialog().isShowing());
		AlertDialog code = dialog();
		EditText input = find(code.getWindow().getDecorView(), EditText.class);
		input.setText("00000");
		click(code, AlertDialog.BUTTON_POSITIVE);
		// A wrong code only marks the field with text_mandatory and stores no phone id.
		assertEquals(mContext.getString(R.string.text_mandatory), input.getError().toString());
		assertEquals("", prefs().getPhoneId());
		// The accepted code is the first five digits of the absolute hash of the reversed number,
		// here the hash of "22211100643+".
		int check = Math.abs(new StringBuilder(NUMBER).reverse().toString().hashCode());
		input.setText(String.valueOf(check).substring(0, 5));
		click(code, AlertDialog.BUTTON_POSITIVE);
		// Recovery ends when the server's record for user 7 holds this device's GCM id instead of
		// "old".
		await(() -> !"old".equals(gcmOf("7")));
		assertEquals("7", prefs().getPhoneId());
		assertEquals(prefs().getIdGCM(), gcmOf("7"));
		await(() -> mContext.getString(R.string.successfully_validated).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginAnsweredAfterTheScreenClosedShowsNothing() throws Exception {
		addUser("7", NUMBER, "old");
		// The activity is destroyed right after the number is sent, so the login answer arrives
		// with no screen to show it on.
		enterNumber(NUMBER).pause().stop().destroy();
		Dialog number = ShadowDialog.getLatestDialog();
		// The RETROFIT log holding the server's "already exists" body shows the answer came; the
		// latest dialog must still be the number dialog.
		await(() -> ShadowLog.getLogsForTag("RETROFIT").stream().anyMatch(log -> log.msg.contains("already exists")));
		assertSame(number, ShadowDialog.getLatestDialog());
	}

	@Test
	public void cancelledRecoveryAsksForTheNumberAgain() throws Exception {
		addUser("7", NUMBER, "old");
		enterNumber(NUMBER);
		await(() -> dialog().isShowing());
		// Cancelling the code dialog shows the number question again instead of leaving the user
		// without a number.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(mContext.getString(R.string.title_question_number),
				shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void newVersionSendsANewGcmIdSilently() throws Exception {
		addUser("7", NUMBER, "old");
		// Number and phone id stored as after a finished sign-up, but no app version is set here;
		// the start must then send a new GCM id without any dialog and store version 1.
		prefs().setNumberFirstTime(NUMBER);
		prefs().setPhoneId("7");
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> !"old".equals(gcmOf("7")));
		assertEquals(prefs().getIdGCM(), gcmOf("7"));
		assertEquals(1, prefs().getAppVersion());
	}

	static RetrofitError error(int status) {
		// An HTTP error with the given status, empty reason, no headers and no body, for feeding
		// Client.retry directly.
		return RetrofitError.httpError(Client.URL, new Response(Client.URL, status, "", new ArrayList<Header>(), null), null, null);
	}

	@Test
	public void unauthorizedSendsANewGcmIdAndRetries() throws Exception {
		addUser("7", NUMBER, "old");
		prefs().setNumberFirstTime(NUMBER);
		prefs().setPhoneId("7");
		AtomicInteger retries = new AtomicInteger();
		// A 401 makes Client.retry send a new GCM id for the stored phone id and ask for a retry.
		assertTrue(Client.retry(error(401), retries));
		await(() -> !"old".equals(gcmOf("7")));
		assertEquals(prefs().getIdGCM(), gcmOf("7"));
		assertTrue(Client.retry(error(401), retries));
		// The third 401 in a row gives up, and the counter is back at 0 afterwards.
		assertFalse(Client.retry(error(401), retries));
		assertEquals(0, retries.get());
	}

	@Test
	public void retryGivesUpOnClientErrorsAndRetriesOthersUpToTheLimit() {
		AtomicInteger retries = new AtomicInteger();
		// Client errors such as 404 and 400 give up at once without counting.
		assertFalse(Client.retry(error(404), retries));
		assertFalse(Client.retry(error(400), retries));
		assertTrue(Client.retry(error(500), retries));
		assertTrue(Client.retry(error(503), retries));
		// Server errors are retried twice in a row; the third gives up and the counter returns to
		// 0 for the next sequence.
		assertFalse(Client.retry(error(500), retries));
		assertEquals(0, retries.get());
		RetrofitError timeout = RetrofitError.networkError(Client.URL, new SocketTimeoutException());
		assertTrue(Client.retry(timeout, retries));
		assertTrue(Client.retry(timeout, retries));
		assertFalse(Client.retry(timeout, retries));
		// A timeout gets the same two retries, but any other IOException is not retried at all.
		assertFalse(Client.retry(RetrofitError.networkError(Client.URL, new java.io.IOException()), retries));
	}
}
