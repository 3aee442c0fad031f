/*
 * Each public call fills a JSONObject and hands it to post. post starts a new thread that runs
 * request and, for auth and requirements, wraps the reply data in a typed payload before calling
 * the listener. request opens an HttpURLConnection to the base URL plus the path, writes the body,
 * and reads the reply from the normal or the error stream depending on the status; Response.parse
 * then builds the result. An IOException becomes Response.failure(null), so the listener is still
 * called. Only postCrash reads the stored context.
 */
package com.sysabex.sdk.webaccess;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.sysabex.common.settings.Config;
import com.sysabex.common.utils.DeviceInfo;
import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.model.Crash;
import com.sysabex.sdk.model.RequirementStatus;
import com.sysabex.sdk.storage.Storage;
import com.sysabex.sdk.tools.Log;
import com.sysabex.sdk.webaccess.parameters.AuthPayload;
import com.sysabex.sdk.webaccess.parameters.RequirementsPayload;
import com.sysabex.sdk.webaccess.parameters.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's server calls. Each is a JSON POST to SERVER_URL_FROM_CONFIG_FILE + "api/<name>", made on
 * a new background thread; the listener (when not null) gets the Response on that thread.
 */
public final class WebClient {
	private static final String TAG = "WebClient";
	/**
	 * Used for both connect and read, so one call can take well over 15 s; CrashSender waits only
	 * 5 s for api/crash.
	 */
	private static final int TIMEOUT = 15000;
	private static final String AUTH = "api/auth";
	/**
	 * post compares paths with these two constants to choose a payload; the crash and state paths
	 * are plain literals and get none.
	 */
	private static final String REQUIREMENTS = "api/requirements";

	/**
	 * Public and not final, and read on every request, so a change applies to later calls. Paths
	 * are appended with no separator, so the base has to end with a slash for "api/auth" to become
	 * a path segment.
	 */
	public static String SERVER_URL_FROM_CONFIG_FILE = Config.serverUrl();

	private static Context _context;

	/**
	 * The application context, used when a call is made with none.
	 */
	public static void setContext(Context context) {
		_context = context;
	}

	/**
	 * POST api/auth {"api_key","udid","package","version_name","version_code"}. A success carries an
	 * AuthPayload.
	 */
	public static void auth(String apiKey, Context context, IWebListener listener) {
		JSONObject body = new JSONObject();
		try {
			body.put("api_key", apiKey);
			body.put("udid", DeviceInfo.getUdid(context));
			body.put("package", context.getPackageName());
			// When this throws, the fields put before it stay and the version fields are missing;
			// the catch only logs, and the request is still sent.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			body.put("version_name", info.versionName);
			body.put("version_code", info.versionCode);
		} catch (Exception e) {
			Log.w(TAG, "auth: " + e);
		}
		post(AUTH, body, listener);
	}

	/**
	 * POST api/requirements {"access_token","user_id","page","status"}. A success carries a
	 * RequirementsPayload.
	 */
	public static void requirements(String accessToken, int userId, int page, RequirementStatus status,
			IWebListener listener) {
		JSONObject body = new JSONObject();
		try {
			body.put("access_token", accessToken);
			body.put("user_id", userId);
			body.put("page", page);
			body.put("status", status.toString());
		} catch (JSONException e) {
		}
		post(REQUIREMENTS, body, listener);
	}

	/**
	 * POST api/crash {"api_key","udid","access_token","crash":{..}}.
	 */
	public static void postCrash(Crash crash, Context context, IWebListener listener) {
		// A null context falls back to the one given to setContext.
		if (context == null)
			context = _context;
		JSONObject body = new JSONObject();
		try {
			body.put("api_key", Sysabex.getApiKey());
			body.put("udid", DeviceInfo.getUdid(context));
			// The token is read from Storage at the time of the call.
			body.put("access_token", Storage.instance().getAccessToken());
			body.put("crash", crash.serialize());
		} catch (JSONException e) {
		}
		post("api/crash", body, listener);
	}

	/**
	 * POST api/state {"access_token","state","time"}; state is "resume" or "suspend".
	 */
	public static void trackState(String accessToken, String state, long timeStamp, IWebListener listener) {
		JSONObject body = new JSONObject();
		try {
			body.put("access_token", accessToken);
			body.put("state", state);
			body.put("time", timeStamp);
		} catch (JSONException e) {
		}
		post("api/state", body, listener);
	}

	/**
	 * A success of auth carries an AuthPayload, one of requirements a RequirementsPayload; the
	 * others carry none.
	 */
	private static void post(final String path, final JSONObject body, final IWebListener listener) {
		// One new thread per call, with no queue: calls may run at the same time, and their
		// answers may arrive in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Response response = request(path, body);
				// A reply without data, such as a failure, gets no payload, so the payload stays
				// unset for the listener.
				if (response.getData() != null && AUTH.equals(path))
					response.setPayload(new AuthPayload(response.getData()));
				else if (response.getData() != null && REQUIREMENTS.equals(path))
					response.setPayload(new RequirementsPayload(response.getData()));
				if (listener != null)
					listener.onResponse(response);
			}
		}).start();
	}

	private static Response request(String path, JSONObject body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(SERVER_URL_FROM_CONFIG_FILE + path).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			// For a status of 400 or more getInputStream would throw, so the error body is read
			// instead; the error stream may be null, which gives an empty text.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String text = in != null ? readAll(in) : "";
			Log.i(TAG, path + " -> " + status + " " + text);
			return Response.parse(status, text);
		} catch (IOException e) {
			Log.w(TAG, path + ": " + e);
			return Response.failure(null);
		} finally {
			// Runs on success and on failure, releasing the connection.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			// The bytes are decoded as UTF-8, whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			// Closed even when a read fails.
			in.close();
		}
	}
}
