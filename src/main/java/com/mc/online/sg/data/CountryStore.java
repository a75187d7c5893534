/*
 * Keeps the chosen country in private shared preferences and mirrors it in one process-wide
 * instance. getCountry reads the preferences only while the in-memory copy is empty. saveCountry
 * writes both the preferences and that copy, so later reads skip storage.
 */
package com.mc.online.sg.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.mc.online.sg.exception.AppReinitException;

public class CountryStore {

	public static String PREFS_NAME = "pref_country_info";
	public static String KEY_COUNTRY_NAME = "country_name";
	public static String KEY_SERVICE_URL = "service_url";

	public CountryInfo country = null;

	private CountryStore() {
	}

	/**
	 * Lazy holder: the instance is created on the first getInstance call, and Java's class
	 * initialization makes that happen once.
	 */
	private static class Holder {
		private final static CountryStore instance = new CountryStore();
	}

	public static CountryStore getInstance() {
		return Holder.instance;
	}

	public CountryInfo getCountry(Context context) throws AppReinitException {
		if (country == null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String name = settings.getString(KEY_COUNTRY_NAME, null);
			String url = settings.getString(KEY_SERVICE_URL, null);
			// A missing or empty name or URL throws AppReinitException, and nothing is cached, so
			// the next call reads storage again.
			if (name == null || name.isEmpty() || url == null || url.isEmpty()) {
				throw new AppReinitException();
			}
			country = new CountryInfo(name, url);
		}
		return country;
	}

	public void saveCountry(Context context, CountryInfo country) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_COUNTRY_NAME, country.getName());
		editor.putString(KEY_SERVICE_URL, country.getUrl());
		// commit writes synchronously, so the values are stored before the in-memory copy is
		// replaced.
		editor.commit();
		this.country = country;
	}

}
