/*
 * Signs in on a background thread with three parameters and returns the server's data object,
 * which holds the session token, as a JSON string to a TaskListener. Server errors, an empty
 * token, malformed JSON and network failures become error results.
 */
package com.mc.online.sg.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.exception.NetworkException;
import com.mc.online.sg.service.UserService;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, Result<String>> {

	private TaskListener listener = null;
	private Context context = null;

	public LoginTask(Context context, TaskListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Result<String> doInBackground(String... params) {
		UserService service = new UserService(this.context);
		Result<String> result;
		JSONObject json;
		JSONObject dataObject;
		try {
			// params must hold three strings in the order login expects.
			json = service.login(params[0], params[1], params[2]);
			if (json.getInt("err") > 0) {
				result = new Result<>(json.getInt("err"), json.getString("msg"));
			} else {
				dataObject = json.getJSONObject("data");
				String token = dataObject.getString("token");
				// A response that reports success but has an empty token becomes error 1.
				if (token.isEmpty()) {
					result = new Result<>(1, this.context.getString(R.string.err_empty_token));
				} else {
					// The whole data object is passed on as text, so it keeps every field, not
					// only the token.
					result = new Result<>(Arrays.asList(json.getJSONObject("data").toString()));
				}
			}
		} catch (JSONException e) {
			// 999 covers a missing err, data or token field.
			result = new Result<>(999, this.context.getString(R.string.err_unexpected));
		} catch (NetworkException e) {
			if (e.errorCode > 0) {
				result = new Result<>(9, this.context.getString(e.errorCode));
			} else {
				result = new Result<>(9, e.getMessage());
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
	protected void onPostExecute(Result<String> result) {
		if (listener != null) {
			listener.onResult(result);
		}
		super.onPostExecute(result);
	}
}
