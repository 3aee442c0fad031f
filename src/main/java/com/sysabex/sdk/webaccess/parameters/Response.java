package com.sysabex.sdk.webaccess.parameters;

import com.sysabex.sdk.view.value.StringProvider;
import com.sysabex.sdk.webaccess.UrlScheme;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server reply. An error reply is {"error":{"code":74,"message":"build not found"}} (an optional
 * "url_scheme" string as well); its code is the error's code, or the HTTP status when the error has
 * none. Any other JSON object from a 2xx reply is a success: code 0, the object is the data that
 * the request's payload is read from. A failed connection or an unreadable reply gives code -1.
 */
public class Response {
	private int _responceCode;
	private String _errorMessage;
	private UrlScheme _urlScheme;
	private JSONObject _data;
	private Object _payload;

	private Response(int code, String errorMessage) {
		_responceCode = code;
		_errorMessage = errorMessage;
	}

	public static Response failure(String message) {
		return new Response(-1, message != null ? message : StringProvider.connectionError());
	}

	public static Response parse(int httpStatus, String body) {
		JSONObject json;
		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			return failure(StringProvider.connectionError() + " (HTTP " + httpStatus + ")");
		}

		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			Response response = new Response(error.optInt("code", httpStatus), error.optString("message", ""));
			String url = error.optString("url_scheme", "");
			if (url.length() != 0)
				response._urlScheme = new UrlScheme(url);
			return response;
		}
		if (httpStatus < 200 || httpStatus >= 300)
			return new Response(httpStatus, StringProvider.connectionError() + " (HTTP " + httpStatus + ")");

		Response response = new Response(0, null);
		response._data = json;
		return response;
	}

	public int getResponceCode() {
		return _responceCode;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Null unless the error reply named an address.
	 */
	public UrlScheme getUrlScheme() {
		return _urlScheme;
	}

	/**
	 * The reply object of a success, null otherwise.
	 */
	public JSONObject getData() {
		return _data;
	}

	/**
	 * The request's payload (AuthPayload, RequirementsPayload), null unless the reply was a success.
	 */
	public Object getPayload() {
		return _payload;
	}

	public void setPayload(Object payload) {
		_payload = payload;
	}
}
