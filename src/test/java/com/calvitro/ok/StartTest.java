/*
 * Checks each way into the app: the splash's timed or immediate hand-off, MainActivity opened on
 * its own, the intro pager's last page and the help menu. Each test builds one activity and reads
 * the intent it started, without running that next activity.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.view.View;

import com.calvitro.ok.controller.SharedPreferenceController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsTheIntroAfterOneSecond() {
		// The application's font must already be loaded before any activity is built.
		assertNotNull(MyApp.Fonts.OPENSANSBOLD);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After 900 ms nothing has started; 100 ms more reaches the one-second delay, which starts
		// the intro and finishes the splash.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertNull(started(splash));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(ViewPagerFragmentActivity.class.getName(), started(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void storedNumberOpensMainAtOnce() {
		prefs().setNumberFirstTime("+34600111222");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With a stored number, the splash starts MainActivity during setup, with no delay to
		// idle.
		assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
	}

	@Test
	public void mainOpensWithoutTheSplash() throws Exception {
		set(SharedPreferenceController.class, "sInstance", null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(mContext.getString(R.string.title_question_number), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void introPagesLeadToMain() {
		Activity intro = Robolectric.buildActivity(ViewPagerFragmentActivity.class).setup().get();
		View next = intro.findViewById(R.id.pager_next);
		next.performClick();
		next.performClick();
		// Two clicks only turn pages; the third, on the last page, starts MainActivity.
		assertNull(started(intro));
		next.performClick();
		assertEquals(MainActivity.class.getName(), started(intro).getComponent().getClassName());
	}

	@Test
	public void helpMenuOpensIntro() {
		prefs().setNumberFirstTime("+34600111222");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_help);
		assertEquals(ViewPagerFragmentActivity.class.getName(), started(main).getComponent().getClassName());
	}
}
