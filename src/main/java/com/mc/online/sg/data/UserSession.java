/*
 * Plain holder for one signed-in user's fields and the list of modules they may open, filled by
 * the session parser. The role is a single character, turned into a label string resource id on
 * request.
 */
package com.mc.online.sg.data;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.ModuleInfo;

import java.util.ArrayList;
import java.util.List;

public class UserSession {

	private String token;
	private char role;
	private String loginName;
	private String userName;
	private String userId;
	private String schoolName;
	private String avatar;

	/**
	 * 0 means not yet resolved. Android resource ids are nonzero, so once set the value stays
	 * cached.
	 */
	private int roleLabelRes = 0;
	private int spare = 0;

	/**
	 * Starts empty and keeps insertion order. getModules hands out this same list, so callers'
	 * changes affect the session.
	 */
	private List<ModuleInfo> modules = new ArrayList<>();

	public UserSession() {
	}

	// Resolves the role's label string resource once and caches it.
	public int getRoleLabel() {
		// The label is resolved at the first call; a later setRole does not change the cached
		// value.
		if (roleLabelRes == 0) {
			switch (role) {
			case 'a':
				roleLabelRes = R.string.administrator;
				break;
			case 't':
				roleLabelRes = R.string.teacher;
				break;
			case 'p':
				roleLabelRes = R.string.parent;
				break;
			// Any role other than 'a', 't' or 'p' is shown as a student.
			default:
				roleLabelRes = R.string.student;
			}
		}
		return roleLabelRes;
	}

	public void setRole(char role) {
		this.role = role;
	}

	public void addModule(ModuleInfo module) {
		modules.add(module);
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setLoginName(String name) {
		this.loginName = name;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setUserName(String fullName) {
		this.userName = fullName;
	}

	public String getUserName() {
		return userName;
	}

	public void setSchoolName(String name) {
		this.schoolName = name;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setUserId(String id) {
		this.userId = id;
	}

	public String getUserId() {
		return userId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public List<ModuleInfo> getModules() {
		return modules;
	}

}
