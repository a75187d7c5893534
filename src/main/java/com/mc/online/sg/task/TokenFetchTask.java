/*
 * Asks UserService to validate the stored token off the UI thread and reports a raw Result to a
 * TaskListener, calling onStart before the work and onResult after it. Failures become Result
 * codes instead of exceptions: the server's own err and msg, 1 for an empty token, 9 for network
 * errors and 999 for a response lacking the expected JSON fields. On success the Result holds one
 * string, the response's data object serialised back to JSON.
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

public class TokenFetchTask extends AsyncTask<Void, Void, Result> {

	private TaskListener listener = null;
	private Context context = null;
	
	public TokenFetchTask(Context context, TaskListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		if(this.listener!=null)
			this.listener.onStart();
		super.onPreExecute();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Result doInBackground(Void ... voids)
	{
		return this.fetchToken(voids);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void onPostExecute(Result result) {
		this.deliverResult(result);
	}
	
	
	@SuppressWarnings("rawtypes")
	protected Result fetchToken(Void... params)
	{
		Result result = null;
		
		UserService service = new UserService(context);
		
		try {
			
			JSONObject authDataJson = service.validateToken();
			// validate
			if(authDataJson.getInt("err")>0){
				// Token invalid
				result = new Result(authDataJson.getInt("err"), authDataJson.getString("msg"));
			}
			else{
				// Validate auth data
				JSONObject validResult = authDataJson.getJSONObject("data");
				// getString throws JSONException when token is missing, so only a present but
				// empty token reaches the code 1 branch.
				if(validResult.getString("token").isEmpty()){
					result = new Result(1, this.context.getString(R.string.err_empty_token));
				}
				else{
					result = new Result(Arrays.asList(validResult.toString()));
				}
			}
		
		} catch(JSONException e) {
			result = new Result(999, this.context.getString(R.string.err_unexpected));
		} catch (NetworkException e) {
			// A positive errorCode is a string resource id resolved through the context; otherwise
			// the exception's own message is used.
			if(e.errorCode>0)
				result = new Result(9, this.context.getString(e.errorCode));
			else
				result = new Result(9, e.getMessage());
		}
		
		return result;
	}
	
	@SuppressWarnings("rawtypes")
	protected void deliverResult(Result result)
	{
		if(this.listener!=null)
			this.listener.onResult(result);
		super.onPostExecute(result);
	}
}
