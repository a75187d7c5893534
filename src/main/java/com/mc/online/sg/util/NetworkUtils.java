package com.mc.online.sg.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.Charset;

public class NetworkUtils {

	/**
	 * True when there is an active, connected network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Percent-encodes what a URL cannot hold (spaces, quotes, other unsafe characters, controls and
	 * non-ASCII, as UTF-8 bytes) and keeps everything else, a URL's own delimiters and '%' among
	 * them. "a b/é" gives "a%20b/%C3%A9".
	 */
	public static String encode(String value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value.getBytes(Charset.forName("UTF-8"))) {
			int c = b & 0xff;
			if (c > 0x20 && c < 0x7f && "\"'<>\\^`{|}".indexOf(c) < 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(String.format("%02X", c));
			}
		}
		return sb.toString();
	}
}
