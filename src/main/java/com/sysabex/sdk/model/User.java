/*
 * Read once from server JSON: a missing id gives 0, and a missing full_name gives null, which the
 * start screen shows as not signed in.
 */
package com.sysabex.sdk.model;

import org.json.JSONObject;

/**
 * The signed-in tester: {"id":..,"full_name":..}.
 */
public class User {
	private final int _id;
	private final String _fullName;

	public User(JSONObject json) {
		_id = json.optInt("id");
		_fullName = json.optString("full_name", null);
	}

	public int getID() {
		return _id;
	}

	public String getFullName() {
		return _fullName;
	}
}
