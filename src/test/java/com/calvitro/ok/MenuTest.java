/*
 * Drives MainActivity's options menu: the feedback dialog, the share chooser, the rating dialog
 * and the about box, plus the reply localisation helper. openMain stores a number, phone id 1 and
 * an app version before building the activity. Phone id 1 is what appears as the author in the
 * feedback body.
 */
package com.calvitro.ok;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.calvitro.ok.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestBase {

	MainActivity mMain;

	@Before
	public void openMain() {
		prefs().setNumberFirstTime("+34600111222");
		prefs().setPhoneId("1");
		prefs().setAppVersion(1);
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void feedbackIsSentUnlessBlank() throws Exception {
		shadowOf(mMain).clickMenuItem(R.id.action_feedback);
		AlertDialog feedback = dialog();
		EditText input = feedback.findViewById(R.id.dialog_feedback_edittext);
		// Blank feedback sets the mandatory error and keeps the dialog open instead of dismissing
		// it.
		click(feedback, AlertDialog.BUTTON_POSITIVE);
		assertEquals(mContext.getString(R.string.text_mandatory), input.getError().toString());
		assertTrue(feedback.isShowing());
		input.setText("Nice app");
		click(feedback, AlertDialog.BUTTON_POSITIVE);
		// Sending is asynchronous; the thanks toast marks completion, after which the server has
		// recorded the author and the text.
		await(() -> mContext.getString(R.string.thanks_feedback).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("{\"author\":\"1\",\"feedback\":\"Nice app\"}", mServer.mFeedback.get(0).toString());
	}

	@Test
	public void shareOpensAChooser() {
		shadowOf(mMain).clickMenuItem(R.id.action_shared);
		Intent chooser = started(mMain);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The recipient array is the single configured address from Constants.EMAIL.
		assertArrayEquals(new String[]{""}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void rateOpensTheStorePage() {
		shadowOf(mMain).clickMenuItem(R.id.action_rate);
		// Yes on the rating dialog starts the store intent from the activity used as its context.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent store = started(mMain);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.calvitro.ok"), store.getData());
	}

	@Test
	public void aboutShowsTheAppAndUs() {
		shadowOf(mMain).clickMenuItem(R.id.action_about);
		TextView message = dialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains(mContext.getString(R.string.about_us)));
	}

	@Test
	public void repliesAreLocalized() {
		assertEquals("Yes", Utils.getLocalized(mContext, "reply_yes"));
		assertEquals("Gotcha!", Utils.getLocalized(mContext, "reply_gotcha"));
		// getLocalized maps a resource name to its string and returns an unknown key unchanged.
		assertEquals("See you", Utils.getLocalized(mContext, "See you"));
	}
}
