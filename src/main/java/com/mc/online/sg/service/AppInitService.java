/*
 * Fetches app initialization data as a JSONObject by sending only the default RestService
 * parameters as a GET query to one fixed endpoint.
 */
package com.mc.online.sg.service;

import android.content.Context;

import com.mc.online.sg.exception.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to get app init info.
 */
public class AppInitService extends RestService
{
	public AppInitService(Context context) 
	{
		super(context, "http://www.school-portal.example/portal/webservices/app_init.js");
	}

	public JSONObject fetchInit() throws NetworkException, JSONException
	{
		return get();
	}
}
