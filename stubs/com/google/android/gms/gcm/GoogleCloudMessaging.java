package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client, which can't be had here: register gives a new
 * registration id, and a message is the intent that GCM would deliver.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final GoogleCloudMessaging sInstance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		// A new random id on each call, with no network registration, unlike GCM.
		return UUID.randomUUID().toString();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
