/*
 * Uploads an image file as the user's avatar on a background thread and reports the outcome to a
 * TaskListener on the main thread. On success it stores the server's returned avatar value in the
 * cached session and decodes the local file into the result bitmap. Server, JSON and network
 * failures become error results with codes.
 */
package com.mc.online.sg.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.data.UserSession;
import com.mc.online.sg.exception.LoginRequiredException;
import com.mc.online.sg.exception.NetworkException;
import com.mc.online.sg.exception.UserDataInvalidException;
import com.mc.online.sg.service.UserService;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarUploadTask extends AsyncTask<String, Void, Result<Bitmap>> {

	private TaskListener listener = null;
	private Context context = null;

	public AvatarUploadTask(Context context, TaskListener<Bitmap> listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Result<Bitmap> doInBackground(String... params) {
		UserService service = new UserService(this.context);
		Result<Bitmap> result;
		JSONObject json;
		UserSession session;
		try {
			// params[0] is the local image path, used both for the upload and for decoding
			// afterwards.
			json = service.setAvatar(new File(params[0]));
			// A positive err is a server-side failure whose msg is passed on as is.
			if (json.getInt("err") > 0) {
				result = new Result<>(json.getInt("err"), json.getString("msg"));
			} else {
				try {
					session = SessionManager.getSession(context);
					session.setAvatar(json.getString("data"));
				} catch (LoginRequiredException ex) {
					ex.printStackTrace();
				} catch (UserDataInvalidException ex) {
					ex.printStackTrace();
				}
				// Decoded from the local file instead of downloading the new avatar. decodeFile
				// returns null if the file cannot be decoded.
				Bitmap bitmap = BitmapFactory.decodeFile(params[0]);
				result = new Result<>(Arrays.asList(bitmap));
			}
		} catch (JSONException e) {
			// 999 marks a response that lacked the expected JSON fields.
			result = new Result<>(999, this.context.getString(R.string.err_unexpected));
		} catch (NetworkException e) {
			// A positive errorCode is a string resource id; otherwise the exception message is
			// used. Code 9 marks network failures.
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
	protected void onPostExecute(Result<Bitmap> result) {
		if (listener != null) {
			listener.onResult(result);
		}
		super.onPostExecute(result);
	}
}
