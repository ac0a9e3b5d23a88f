/*
 * Immutable Gson payload pairing an author with feedback text, both fields exposed.
 */
package com.calvitro.ok.models;

import com.google.gson.annotations.Expose;

public class Feedback {
	
	@Expose
	final String author;
	
	@Expose
	final String feedback;
	
	public Feedback(String author, String feedback)
	{
		this.author = author;
		this.feedback = feedback;
	}

}
