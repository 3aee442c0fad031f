/*
 * Reads a successful authorization reply once, in the constructor, into an access token, a User
 * and a Revision that the getters then return unchanged.
 */
package com.sysabex.sdk.webaccess.parameters;

import com.sysabex.sdk.model.Revision;
import com.sysabex.sdk.model.User;

import org.json.JSONObject;

/**
 * A successful authorization: {"access_token":..,"user":{..},"revision":{..}}. A missing object
 * gives an empty User or Revision.
 */
public class AuthPayload {
	private final String _accessToken;
	private final User _user;
	private final Revision _revision;

	public AuthPayload(JSONObject json) {
		_accessToken = json.optString("access_token", null);
		_user = new User(object(json, "user"));
		_revision = new Revision(object(json, "revision"));
	}

	private static JSONObject object(JSONObject json, String name) {
		// optJSONObject gives null both for an absent key and for a value that is not an object,
		// so "user":"x" also yields an empty User.
		JSONObject result = json.optJSONObject(name);
		return result != null ? result : new JSONObject();
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public User getUser() {
		return _user;
	}

	public Revision getRevision() {
		return _revision;
	}
}
