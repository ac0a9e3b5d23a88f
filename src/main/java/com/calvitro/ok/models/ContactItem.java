/*
 * Immutable holder of a contact's name, one of its phone numbers and the contact id;
 * ContactsAdapter reads it for its two text lines.
 */
package com.calvitro.ok.models;

/**
 * A device contact with one of its phone numbers.
 */
public class ContactItem {

	private final String name;
	private final String phone;
	private final int id;

	public ContactItem(String name, String phone, int id) {
		this.name = name;
		this.phone = phone;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public int getID() {
		return id;
	}
}
