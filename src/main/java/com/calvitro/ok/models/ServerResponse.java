/*
 * Gson model holding one exposed status flag, read through getStatus.
 */
package com.calvitro.ok.models;

import com.google.gson.annotations.Expose;

public class ServerResponse {
	
	@Expose
	final boolean status;
	
	ServerResponse(boolean status)
	{
		this.status = status;
	}
	
	public boolean getStatus()
	{
		return status;
	}

}
