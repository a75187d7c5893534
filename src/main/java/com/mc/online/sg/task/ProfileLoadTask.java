/*
 * Loads the stored user session in the background and hands it to a TaskListener on the UI thread.
 * onPreExecute signals onStart, doInBackground delegates to fetchProfile, and onPostExecute
 * delegates to deliverResult, which calls onResult. A session whose module list is empty counts as
 * invalid, so the cached session is cleared. In that case, as when login is required, the listener
 * receives null instead of a Result.
 */
package com.mc.online.sg.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mc.online.sg.custom.Result;
import com.mc.online.sg.exception.LoginRequiredException;
import com.mc.online.sg.exception.UserDataInvalidException;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.data.UserSession;

import java.util.Arrays;

public class ProfileLoadTask extends AsyncTask<Void, Void, Result<UserSession>> {
	
	private TaskListener listener = null;
	private Context context = null;
	
	public ProfileLoadTask(Context context, TaskListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		if(this.listener!=null)
			this.listener.onStart();
		super.onPreExecute();
	}

	@Override
	protected Result<UserSession> doInBackground(Void ... voids)
	{
		return this.fetchProfile(voids);
	}
	
	@Override
	protected void onPostExecute(Result<UserSession> result) {
		this.deliverResult(result);
	}
	
	
	protected Result<UserSession> fetchProfile(Void... params)
	{
		Result<UserSession> result = null;
		
		try {
			UserSession profile = SessionManager.getSession(context);
			// An empty module list is thrown and caught a few lines below, so it takes the same
			// path that clears the cached session.
			if(profile.getModules().size()==0)
				throw new UserDataInvalidException();
			else
				result = new Result<UserSession>(Arrays.asList(profile));
		} catch(LoginRequiredException e1) {
			result = null;
		} catch (UserDataInvalidException e) {
			// Cached user data invalid
			SessionManager.clearSession(context);
			result = null;
		}
		
		return result;
	}
	
	protected void deliverResult(Result<UserSession> result)
	{
		if(this.listener!=null)
			this.listener.onResult(result);
		super.onPostExecute(result);
	}
}
