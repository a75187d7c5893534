/*
 * Uploads a FileSelection's files to its target through UserService on a background thread and
 * reports a Result<String> to a TaskListener, with onStart before the work and onResult after it.
 * Only the first FileSelection passed to execute is used, so at least one must be given. A
 * positive err in the response becomes a Result with that code and msg. Otherwise the data field
 * is taken as a slot id, and an empty one yields code 1. JSON failures map to 999 and network
 * failures to 9.
 */
package com.mc.online.sg.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mc.online.ph.R;
import com.mc.online.sg.files.FileSelection;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.exception.NetworkException;
import com.mc.online.sg.service.UserService;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends AsyncTask<FileSelection, Void, Result<String>> {
	
	private TaskListener listener = null;
	private Context context = null;
	
	public UploadTask(Context context, TaskListener listener) {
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
	protected Result<String> doInBackground(FileSelection ... selections)
	{
		return this.fetchData(selections);
	}
	
	@Override
	protected void onPostExecute(Result<String> result) {
		this.deliverResult(result);
	}
	
	
	protected Result<String> fetchData(FileSelection ...selections)
	{
		Result<String> result = null;
		
		UserService service = new UserService(context);
		
		try {
			
			FileSelection selection = selections[0];
			JSONObject dataJson = service.uploadResources(selection.getFiles(), selection.getTarget());
			
			if(dataJson.getInt("err")>0){
				result = new Result<String>(dataJson.getInt("err"), dataJson.getString("msg"));
			}
			else{
				// Success
				String slotId = dataJson.getString("data");
				// getString throws on a missing field rather than returning null, so the isEmpty
				// test is what separates a usable slot id from code 1.
				if(slotId!=null&&!slotId.isEmpty())
				{
					result = new Result<String>(Arrays.asList(slotId));
				}
				else{
					result = new Result<String>(1, this.context.getString(R.string.err_upload));
				}
			}
		
		} catch(JSONException e) {
			result = new Result<String>(999, this.context.getString(R.string.err_unexpected));
		} catch (NetworkException e) {
			if(e.errorCode>0)
				result = new Result<String>(9, this.context.getString(e.errorCode));
			else
				result = new Result<String>(9, e.getMessage());
		}
		
		return result;
	}
	
	protected void deliverResult(Result<String> result)
	{
		if(this.listener!=null)
			this.listener.onResult(result);
		super.onPostExecute(result);
	}
}
