package com.sysabex.sdk.storage;

import com.sysabex.sdk.model.Requirement;
import com.sysabex.sdk.model.Revision;
import com.sysabex.sdk.model.User;
import com.sysabex.sdk.webaccess.UrlScheme;
import com.sysabex.sdk.webaccess.parameters.AuthPayload;

/**
 * What the SDK knows of the current session, in memory: the access token, the tester, the build,
 * the current requirement, and the last authorization error.
 */
public final class Storage {
	private static Storage _instance;

	private String _accessToken;
	private User _user;
	private Revision _revision;
	private Requirement _requirement;
	private int _authErrorCode;
	private UrlScheme _urlScheme;
	private String _authErrorMessage;

	public static synchronized Storage instance() {
		if (_instance == null)
			_instance = new Storage();
		return _instance;
	}

	/**
	 * Takes the session from a successful authorization and clears any earlier error.
	 */
	public void init(AuthPayload payload) {
		_accessToken = payload.getAccessToken();
		_user = payload.getUser();
		_revision = payload.getRevision();
		setAuthError(0, null, null);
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

	public void setRequirement(Requirement requirement) {
		_requirement = requirement;
	}

	public void setAuthError(int code, UrlScheme urlScheme, String message) {
		_authErrorCode = code;
		_urlScheme = urlScheme;
		_authErrorMessage = message;
	}

	/**
	 * The message of the last refused authorization, or null.
	 */
	public String getAuthErrorMessage() {
		return _authErrorMessage;
	}
}
