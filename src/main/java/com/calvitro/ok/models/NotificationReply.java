/*
 * Immutable Gson payload pairing a notification id with its reply text.
 */
package com.calvitro.ok.models;

import com.google.gson.annotations.Expose;

public class NotificationReply {
	
	@Expose
	final String id;
	
	@Expose
	final String reply;
	
	public NotificationReply(String id, String reply) {
		this.id = id;
		this.reply = reply;
	}
}
