/*
 * Loads, stores and clears the signed-in user's session, kept as a JSON string under one private
 * preferences key and cached in a static field. getSession parses the stored JSON only when the
 * cache is empty. saveSession and clearSession reset the cache, so the next getSession reparses
 * from storage. parseSession turns the JSON into a UserSession, mapping each module's icon name to
 * drawable resource ids.
 */
package com.mc.online.sg.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.ModuleInfo;
import com.mc.online.sg.exception.LoginRequiredException;
import com.mc.online.sg.exception.UserDataInvalidException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

	/**
	 * Process-wide cache shared by every caller; null means the next getSession must read and
	 * parse storage.
	 */
	public static UserSession current = null;

	public static UserSession getSession(Context context) throws UserDataInvalidException, LoginRequiredException {
		if (current == null) {
			String token = getSavedToken(context);
			// A missing session raises LoginRequiredException before parsing. Bad JSON raises
			// UserDataInvalidException and leaves the cache null.
			current = parseSession(context, token);
		}
		return current;
	}

	public static void saveSession(Context context, String sessionData) {
		// Clears the cache first, so a later getSession parses the newly saved data instead of
		// returning the old session.
		current = null;
		SharedPreferences settings = context.getSharedPreferences("com.mc.online.sg.session_pref_key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("mce_session", sessionData);
		editor.commit();
	}

	public static UserSession parseSession(Context context, String sessionData) throws UserDataInvalidException {
		try {
			JSONObject json = new JSONObject(sessionData);

			UserSession session = new UserSession();
			session.setToken(json.getString("token"));
			session.setLoginName(json.getString("login_name"));
			session.setUserName(json.getString("user_name"));
			session.setUserId(json.getString("user_id"));
			session.setSchoolName(json.getString("sch_name"));
			// Only the first character of the role string is kept.
			session.setRole(json.getString("role").charAt(0));
			session.setAvatar(json.getString("avatar"));

			JSONArray modulesArray = json.getJSONArray("modules");

			String pkgName = context.getPackageName();
			Resources resources = context.getResources();
			int l = modulesArray.length();
			for (int i = 0; i < l; i++) {
				JSONObject moduleJson = modulesArray.getJSONObject(i);

				String icon = moduleJson.getString("icon");
				int iconId = 0;
				int largeIconId = 0;
				if (icon != null) {
					// getIdentifier returns 0 when no drawable has that name. The large variant is
					// looked up as the icon name plus "_large", for example "news" and
					// "news_large".
					iconId = resources.getIdentifier(icon, "drawable", pkgName);
					largeIconId = resources.getIdentifier(icon + "_large", "drawable", pkgName);
				}

				// Fall back to the generic module icon when no matching drawable exists
				if (iconId == 0) {
					iconId = R.drawable.module;
				}
				if (largeIconId == 0) {
					largeIconId = R.drawable.module;
				}

				// Module ids are the array positions as strings, so "0", "1" and onward follow the
				// server's order.
				ModuleInfo module = new ModuleInfo(
						String.valueOf(i),
						moduleJson.getString("title"),
						moduleJson.getString("url"),
						iconId,
						largeIconId,
						moduleJson.getInt("columns"));
				session.addModule(module);
			}

			return session;
		} catch (JSONException e) {
			// Any missing or mistyped field makes the whole session invalid; no partial session is
			// returned.
			throw new UserDataInvalidException();
		}
	}

	public static String getSavedToken(Context context) throws LoginRequiredException {
		SharedPreferences settings = context.getSharedPreferences(
				"com.mc.online.sg.session_pref_key",
				Context.MODE_PRIVATE);

		String token = settings.getString("mce_session", null);
		// An absent stored value and an empty one both mean no one is logged in.
		if (token == null || token.isEmpty()) {
			throw new LoginRequiredException();
		}

		return token;
	}

	public static void clearSession(Context context) {
		current = null;
		SharedPreferences settings = context.getSharedPreferences("com.mc.online.sg.session_pref_key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removes only the session entry; other keys in the same preferences file are kept.
		editor.remove("mce_session");
		editor.commit();
	}

}
