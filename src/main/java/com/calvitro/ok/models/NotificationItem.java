/*
 * Mutable model of one sendable notification text with a fixed id. The custom flag marks
 * user-created entries, and editable stays true until cleared. Only the id is final, so the text
 * can be changed in place after an edit.
 */
package com.calvitro.ok.models;

/**
 * A notification that can be sent; editable unless set otherwise.
 */
public class NotificationItem {

	private final String id;
	private String notification;
	private boolean custom;
	private boolean editable = true;

	public NotificationItem(String id, String notification) {
		this.id = id;
		this.notification = notification;
	}

	public String getId() {
		return id;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
