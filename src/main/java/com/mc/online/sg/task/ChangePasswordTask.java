/*
 * Sends a password change request in the background and passes an empty success result or an error
 * result to a TaskListener on the main thread.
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

public class ChangePasswordTask extends AsyncTask<String, Void, Result> {

	private TaskListener listener = null;
	private Context context = null;

	public ChangePasswordTask(Context context, TaskListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Result doInBackground(String... params) {
		UserService service = new UserService(this.context);
		Result result;
		JSONObject json;
		try {
			// The three params are passed to changePassword in order. Fewer than three throws
			// ArrayIndexOutOfBoundsException before any request is sent.
			json = service.changePassword(params[0], params[1], params[2]);
			if (json.getInt("err") > 0) {
				result = new Result(json.getInt("err"), json.getString("msg"));
			} else {
				// An err of 0 or below is success, and the result carries no data.
				result = new Result();
			}
		} catch (JSONException e) {
			result = new Result(999, this.context.getString(R.string.err_unexpected));
		} catch (NetworkException e) {
			// A positive errorCode is a string resource id resolved here; code 9 covers every
			// network failure.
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
