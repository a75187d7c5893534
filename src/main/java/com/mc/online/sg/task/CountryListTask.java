/*
 * Fetches the init data on a background thread, checks that this app version meets the server's
 * minimum, and turns the countries array into CountryInfo items for a TaskListener. A server
 * error, an unsupported version, malformed JSON and network failures each end in a Result with its
 * own code: the server's err, 99, 999 or 9.
 */
package com.mc.online.sg.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.data.CountryInfo;
import com.mc.online.sg.exception.NetworkException;
import com.mc.online.sg.service.AppInitService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryListTask extends AsyncTask<Void, Void, Result<CountryInfo>> {

	private TaskListener<CountryInfo> listener = null;
	private Context context = null;

	public CountryListTask(Context context, TaskListener<CountryInfo> listener) {
		this.context = context;
		this.listener = listener;
	}

	// Compares dotted versions; a minimum that is not in dotted single-digit form is accepted.
	private boolean isVersionSupported(String current, String minimum) {
		boolean supported = true;
		if (minimum.matches("^[0-9](\\.[0-9])*$")) {
			String[] curNums = current.split(Pattern.quote("."));
			String[] minNums = minimum.split(Pattern.quote("."));
			int curLen = curNums.length;
			int minLen = minNums.length;
			// Walks the minimum's parts: a lower current part rejects, a higher one accepts at
			// once, and equal parts move on. Current 3.4.4 against minimum 3.5 stops at 4 < 5 and
			// rejects. Against 3.4 all parts match and it accepts. Current 3.4 against 3.4.1 runs
			// out of parts and rejects.
			for (int i = 0; i < minLen; i++) {
				if (curLen > i) {
					if (Integer.parseInt(curNums[i]) < Integer.parseInt(minNums[i])) {
						supported = false;
						break;
					} else if (Integer.parseInt(curNums[i]) > Integer.parseInt(minNums[i])) {
						break;
					}
				} else {
					supported = false;
					break;
				}
			}
		}
		return supported;
	}

	@Override
	protected Result<CountryInfo> doInBackground(Void... params) {
		AppInitService service = new AppInitService(context);
		Result<CountryInfo> result;
		JSONArray countriesArray;
		JSONObject json;
		String name;
		String url;
		List<CountryInfo> data;
		JSONObject countryJson;
		int i, l;
		try {
			json = service.fetchInit();
			// A response with no err field at all is treated as success.
			if (json.has("err") && json.getInt("err") > 0) {
				result = new Result<>(json.getInt("err"), json.getString("msg"));
			} else {
				if (json.has("minimum")) {
					JSONArray arr = json.getJSONArray("minimum");
					if (arr != null && arr.length() >= 1) {
						String minimum = arr.getString(0);
						// Hard-coded current version compared with the server's first minimum
						// entry.
						String current = "3.4.4";
						if (!isVersionSupported(current, minimum)) {
							// 99 with an empty message reports an unsupported version, and the
							// country list is not read.
							return new Result<>(99, "");
						}
					}
				}
				countriesArray = json.getJSONArray("countries");
				data = new ArrayList<>();
				for (i = 0, l = countriesArray.length(); i < l; i++) {
					countryJson = countriesArray.getJSONObject(i);
					name = countryJson.getString("name");
					url = countryJson.getString("url");
					data.add(new CountryInfo(name, url));
				}
				result = new Result<>(data);
			}
		} catch (JSONException e) {
			result = new Result<>(999, context.getString(R.string.err_unexpected));
		} catch (NetworkException e) {
			if (e.errorCode > 0) {
				result = new Result<>(9, context.getString(e.errorCode));
			} else {
				result = new Result<>(9, e.getMessage());
			}
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onStart();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Result<CountryInfo> result) {
		if (listener != null) {
			listener.onResult(result);
		}
		super.onPostExecute(result);
	}

}
