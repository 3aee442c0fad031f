/*
 * Wraps the server's revision JSON; a missing "build" key makes getBuild return null.
 */
package com.sysabex.sdk.model;

import org.json.JSONObject;

/**
 * The build under test: {"build":..}.
 */
public class Revision {
	private final String _build;

	public Revision(JSONObject json) {
		_build = json.optString("build", null);
	}

	public String getBuild() {
		return _build;
	}
}
