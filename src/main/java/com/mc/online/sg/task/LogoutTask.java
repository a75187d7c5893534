/*
 * Sends a logout request in the background and reports an empty success result or an error result
 * to a TaskListener on the main thread. It does not touch locally stored session data.
 */
package com.mc.online.sg.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.exception.NetworkException;
import com.mc.online.sg.service.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutTask extends AsyncTask<Void, Void, Result> {

	private TaskListener listener = null;
	private Context context = null;

	public LogoutTask(Context context, TaskListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Result doInBackground(Void... params) {
		UserService service = new UserService(this.context);
		Result result;
		JSONObject json;
		try {
			json = service.logout();
			// Only a positive err is a failure; zero or a negative value counts as a successful
			// logout.
			if (json.getInt("err") > 0) {
				result = new Result(json.getInt("err"), json.getString("msg"));
			} else {
				result = new Result();
			}
		} catch (JSONException e) {
			result = new Result(999, this.context.getString(R.string.err_unexpected));
		} catch (NetworkException e) {
			// A positive errorCode is a string resource id; otherwise the exception's own message
			// is shown. Both cases use code 9.
			if (e.errorCode > 0) {
				result = new Result(9, this.context.getString(e.errorCode));
			} else {
				result = new Result(9, e.getMessage());
			}
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		if (this.listener != null) {
			this.listener.onStart();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Result result) {
		if (listener != null) {
			listener.onResult(result);
		}
		super.onPostExecute(result);
	}
}
