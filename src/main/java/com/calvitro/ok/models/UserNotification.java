/*
 * Immutable Gson model pairing a destiny value with notification text, both exposed to
 * serialization and read through getters.
 */
package com.calvitro.ok.models;

import com.google.gson.annotations.Expose;

public class UserNotification {

	@Expose
	final String destiny;
	
	public String getDestiny() {
		return destiny;
	}

	public String getNotification() {
		return notification;
	}

	@Expose
	final String notification;
	
	public UserNotification(String destiny, String notification)
	{
		this.destiny = destiny;
		this.notification = notification;
	}

}
