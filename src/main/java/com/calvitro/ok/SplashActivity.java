/*
 * Chooses the first screen after launch. It sets up the shared preference store, then checks the
 * stored first-time value. If none is saved, it shows the splash layout for one second before
 * opening ViewPagerFragmentActivity; otherwise it opens MainActivity at once. Either way the
 * splash finishes itself so Back does not return to it, and a back press removes the pending
 * delayed start.
 */
package com.calvitro.ok;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.calvitro.ok.controller.SharedPreferenceController;

/**
 * Splash Activity
 *
 */
public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before the delayed start runs.
	 */
	private final int SPLASH_LENGHT = 1000;
	private Context mContext;
	private Handler mHandlerHide;
	private Runnable mStartHide;
	private Handler mHandler;
	private Runnable mStartMainRunnable;
	private Handler mHandlerActivity;
	private Runnable mStartActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		ActionBar actionBar = this.getActionBar();

		actionBar.hide();
		

		mContext = SplashActivity.this;
		
        // Must run before any getInstance() call, including the one just below, or getInstance
        // throws IllegalStateException; later calls keep the first instance.
        SharedPreferenceController.initializeInstance(mContext);

		
		String numberFirstTime = SharedPreferenceController.getInstance().getNumberFirstTime();
		
		// An empty string is the stored default, so it means no first-time value was ever saved;
		// only then are the one-second splash and the pager screen shown.
		if (numberFirstTime.equals("")) {
	        mHandlerActivity = new Handler();
	        
	        mStartActivity = new Runnable() {
				
				@Override
				public void run() {
					Intent mainIntent = new Intent(mContext, ViewPagerFragmentActivity.class);
		            mContext.startActivity(mainIntent);
		            ((Activity) mContext).finish();
				}
			}; 		
	        
			// The runnable is kept in a field so onBackPressed can remove it before it fires.
			mHandlerActivity.postDelayed(
					mStartActivity,
					SPLASH_LENGHT);
			
			
		}
		else {
			Intent mainIntent = new Intent(mContext, MainActivity.class);
            mContext.startActivity(mainIntent);
            ((Activity) mContext).finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Pressing Back during the one-second wait removes the start, so the next screen is not
		// opened later; the null checks cover the branch that never posts.
		if (mHandlerActivity != null) {
			mHandlerActivity.removeCallbacks(mStartActivity);
		}
		if (mHandlerHide != null) {
			mHandlerHide.removeCallbacks(mStartHide);
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mStartMainRunnable);
		}
		super.onBackPressed();
	}
}
