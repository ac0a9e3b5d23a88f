/*
 * Runs the app once against OkServer in Robolectric and prints the activity reached, by following
 * the started intents by hand, since Robolectric doesn't launch activities itself.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.OkServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the README's start command: it starts the replacement server, launches the
 * manifest's launcher activity as Android does, lets the splash delay pass and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The proxy must be set before any activity runs, or the app's first HTTPS calls would
		// miss the replacement server.
		new OkServer().useAsProxy();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = open(launch);
		// One second of main-looper time is the splash delay, after which the splash has started
		// its next activity.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Activity shown = open(shadowOf(splash).getNextStartedActivity());
		System.out.println("On screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		// Robolectric builds activities from classes, so the intent's component name is loaded as
		// a class; a name that isn't an Activity throws here.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
