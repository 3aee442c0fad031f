package com.sysabex.sdk.model;

import org.json.JSONObject;

/**
 * A requirement of the build under test, as the server lists it: {"id":..,"title":..}.
 */
public class Requirement {
	private final int _id;
	private final String _title;

	public Requirement(JSONObject json) {
		_id = json.optInt("id");
		_title = json.optString("title");
	}
}
