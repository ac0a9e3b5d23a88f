/*
 * Gson body for posting a new notification text: author and text are sent, and id stays null until
 * a server reply is deserialized into this type.
 */
package com.calvitro.ok.models;

import com.google.gson.annotations.Expose;

/**
 * Notification text of an author; the server answers with its id.
 */
public class NotificationSendItem {

	@Expose
	String id;

	@Expose
	final String author;

	@Expose
	final String text;

	public NotificationSendItem(String author, String text) {
		this.author = author;
		this.text = text;
	}

	public String getId() {
		return id;
	}
}
