/*
 * Loads a bitmap from a web URL on a background thread and hands the result to a TaskListener. It
 * checks a BitmapCache first and stores each decoded image in it. The result is null when the
 * string is not a web URL or the download fails, so listeners must handle a null result.
 */
package com.mc.online.sg.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Patterns;

import com.mc.online.sg.custom.BitmapCache;
import com.mc.online.sg.custom.Result;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class ImageLoadTask extends AsyncTask<String, Void, Result<Bitmap>> {

	private TaskListener listener = null;
	private Context context = null;
	private final BitmapCache imageCache = new BitmapCache();

	public ImageLoadTask(Context context, TaskListener<Bitmap> listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Result<Bitmap> doInBackground(String... params) {
		Result<Bitmap> result = null;
		HttpURLConnection connection = null;

		String urlStr = params[0];
		// Strings that Patterns.WEB_URL rejects skip all work and return a null result.
		if (Patterns.WEB_URL.matcher(urlStr).matches()) {
			Bitmap b = imageCache.getBitmap(urlStr);
			if (b != null) {
				result = new Result<>(Arrays.asList(b));
			} else {
				try {
					URI uri = new URI(urlStr);
					// A web address without a scheme, such as "www.host/a.png", cannot be opened.
					if (uri.getScheme() == null) {
						throw new URISyntaxException(urlStr, "no scheme");
					}

					// The scheme comparison ignores case, so "HTTPS" also opens a secure
					// connection.
					if (uri.getScheme().toLowerCase().equals("https")) {
						connection = (HttpsURLConnection) uri.toURL().openConnection();
					} else {
						connection = (HttpURLConnection) uri.toURL().openConnection();
					}

					InputStream in = connection.getInputStream();
					// decodeStream returns null for data that is not an image. That null is still
					// wrapped as a one-item list, but it is not cached.
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						imageCache.putBitmap(urlStr, bitmap);
					}

					result = new Result<>(Arrays.asList(bitmap));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException ex) {
					ex.printStackTrace();
				} finally {
					// Disconnect runs after both success and failure, releasing the connection.
					if (connection != null) {
						connection.disconnect();
					}
				}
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
	protected void onPostExecute(Result<Bitmap> result) {
		if (listener != null) {
			listener.onResult(result);
		}
		super.onPostExecute(result);
	}

}
