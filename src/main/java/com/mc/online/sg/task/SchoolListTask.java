/*
 * Returns the school list from a local SchoolDatabase. Only when that list is empty does it
 * download the schools from the server and store each row, so later runs read the local copy. The
 * listener gets the list, or an error result with code 9 for server and network failures and 1 for
 * malformed JSON.
 */
package com.mc.online.sg.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.model.school.School;
import com.mc.online.sg.model.school.SchoolDatabase;
import com.mc.online.sg.exception.NetworkException;
import com.mc.online.sg.service.UserService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolListTask extends AsyncTask<Void, Void, Result<School>> {

	private TaskListener<School> listener = null;
	private Context context = null;

	public SchoolListTask(Context context, TaskListener<School> listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Result<School> doInBackground(Void... params) {
		UserService service = new UserService(this.context);
		Result<School> result;
		JSONObject json;
		JSONArray dataArray;
		JSONObject row;
		String id;
		String name;
		String fullname;
		String code;
		List<School> data;
		School item;
		SchoolDatabase db;
		try {
			db = new SchoolDatabase(this.context);
			data = db.getSchools();
			// Only fetch from the server when nothing is cached locally
			if (data.size() == 0) {
				json = service.getSchools();

				if (json.getInt("err") > 0) {
					// The server's own err value is replaced by 9 here rather than passed on.
					result = new Result<>(9, json.getString("msg"));
					return result;
				}

				dataArray = json.getJSONArray("data");
				for (int i = 0, l = dataArray.length(); i < l; i++) {
					row = dataArray.getJSONObject(i);
					id = row.getString("id");
					name = row.getString("name");
					fullname = row.getString("fullname");
					code = row.getString("code");
					item = new School(id, name, fullname, code);
					// Each school goes into the returned list and the database. If a later row
					// fails to parse, rows already inserted stay stored, and the next run returns
					// them without fetching again.
					data.add(item);

					db.insertSchool(item);
				}
			}
			result = new Result<>(data);
		} catch (JSONException e) {
			// Malformed JSON uses code 1 here, where the other tasks use 999.
			result = new Result<>(1, this.context.getString(R.string.err_unexpected));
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
	protected void onPostExecute(Result<School> result) {
		if (listener != null) {
			listener.onResult(result);
		}
		super.onPostExecute(result);
	}
}
