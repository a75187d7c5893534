/*
 * Holds a country's display name and its service URL string, and derives the URL's host name on
 * demand.
 */
package com.mc.online.sg.data;

import java.net.MalformedURLException;
import java.net.URL;

public class CountryInfo {

	private String name;
	private String url;

	public CountryInfo(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * Parses the stored URL on every call; a malformed URL prints its stack trace and yields null.
	 */
	public String getHost() {
		String host = null;
		try {
			URL url = new URL(this.url);
			host = url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return host;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
