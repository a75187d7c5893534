/*
 * Exposes methods to JavaScript running in a WebView: opening a URL in a new WebAppActivity,
 * reloading the hosting WebAppActivity, and setting the action bar title.
 */
package com.mc.online.sg.custom;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.WebAppActivity;
import com.mc.online.sg.util.NetworkUtils;

import java.net.MalformedURLException;

public class JsBridge {
	Activity activity;

	public JsBridge(Activity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void popup(String url, String title, int mode) {
		// An empty URL shows an error toast instead of starting an activity; otherwise the URL is
		// encoded before it is passed on as an extra.
		if (!url.isEmpty()) {
			Intent intent = new Intent();
			intent.setClass(activity, WebAppActivity.class);
			intent.putExtra("url", NetworkUtils.encode(url));
			intent.putExtra("title", title);
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, R.string.err_malformed_url, Toast.LENGTH_LONG).show();
		}
	}

	@JavascriptInterface
	public void reload() {
		try {
			((WebAppActivity) activity).reloadWebView();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.err_malformed_url, Toast.LENGTH_LONG).show();
		}
	}

	@JavascriptInterface
	public void setTitle(final String title) {
		// JavaScript interface calls arrive off the UI thread, so the action bar is updated
		// through runOnUiThread.
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	if (activity instanceof AppCompatActivity) {
		    		((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
		    	} else {
		    		activity.getActionBar().setTitle(title);
		    	}
		    }
		});
	}
}
