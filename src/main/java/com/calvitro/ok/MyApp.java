/*
 * Application that starts a Mint session and loads the bold typeface from the Pack.ttf asset once,
 * into a static field the whole app can read.
 */
package com.calvitro.ok;

import android.app.Application;
import android.graphics.Typeface;

import com.splunk.mint.Mint;

public class MyApp extends Application{


	public static class Fonts {
		public static Typeface OPENSANSBOLD;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Mint.initAndStartSession(this, "MINT_API_KEY");
		initializeTypefaces();


	}

	private void initializeTypefaces() {

		Fonts.OPENSANSBOLD = Typeface.createFromAsset(getAssets(), "Pack.ttf");
	}

}
