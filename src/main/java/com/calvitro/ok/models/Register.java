/*
 * Gson body for signing up: login and gcm are set at construction, while id is filled only when a
 * server reply is deserialized into it. toString prints all three fields.
 */
package com.calvitro.ok.models;

import com.google.gson.annotations.Expose;

/**
 * A user account: login number and GCM id; the server answers with its id.
 */
public class Register {

	@Expose
	String id;

	@Expose
	final String login;

	@Expose
	final String gcm;

	public Register(String login, String gcm) {
		this.login = login;
		this.gcm = gcm;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "Register [id=" + id + ", login=" + login + ", gcm=" + gcm + "]";
	}
}
