/*
 * Forwards each incoming GCM broadcast to GCMIntentService in this package through
 * startWakefulService, which holds a wake lock until the service completes the wakeful intent.
 */
package com.calvitro.ok.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM's intent and hands it, holding a wake lock, to GCMIntentService.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		// setComponent changes the received intent and returns it, so the service gets the
		// original extras.
		startWakefulService(context, intent.setComponent(service));
	}
}
