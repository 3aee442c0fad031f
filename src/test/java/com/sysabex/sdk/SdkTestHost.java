package com.sysabex.sdk;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sysabex.sdk.webaccess.WebClient;
import com.sysabex.sdk.webaccess.parameters.AuthPayload;
import com.sysabex.sdk.webaccess.parameters.Response;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** What the SDK's tests share: starting it as the app does, handing it an authorization, a server of the test's own, and stopping it. */
public final class SdkTestHost {
	public static final String[] PERMISSIONS = { "android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_PHONE_STATE", "android.permission.INTERNET", "android.permission.GET_TASKS",
			"android.permission.ACCESS_WIFI_STATE" };

	/** Grants the SDK's permissions, puts the project id (when not null) in the manifest's meta-data and starts the SDK. */
	public static Application start(ActivationMode mode, String projectId) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		Bundle metaData = new Bundle();
		metaData.putString("sysabex_project_id", projectId);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		Sysabex.initialize(app, LockingMode.LockingModeDisableSysabexIfBuildNotExist, mode);
		return app;
	}

	/** Hands the SDK what a successful authorization answers (the test's own AuthPayload), behind the server's check. */
	public static void authorize(String authJson) throws Exception {
		Response response = Response.parse(200, authJson);
		response.setPayload(new AuthPayload(new JSONObject(authJson)));
		Method parse = Sysabex.class.getDeclaredMethod("parseAuthResponse", Response.class);
		parse.setAccessible(true);
		parse.invoke(get(Sysabex.class, null, "_instance"), response);
	}

	/** Stops what the SDK started (timers, listeners, handlers), so nothing of it reaches the next test. */
	public static void stop() throws Exception {
		Object sysabex = get(Sysabex.class, null, "_instance");
		if (sysabex != null) {
			Method stopWork = Sysabex.class.getDeclaredMethod("stopWork");
			stopWork.setAccessible(true);
			stopWork.invoke(sysabex);
		}
		Sysabex.destroyAppLocker();
		for (String name : new String[] { "_instance", "_isInited", "_isLibraryStarted", "_isLocked" }) {
			Field field = Sysabex.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("_instance") ? null : Boolean.FALSE);
		}
	}

	/** The first view, depth first, that is of the class or shows the text that {@code what} names. */
	public static View find(View view, Object what) {
		if (what instanceof Class ? ((Class<?>) what).isInstance(view)
				: view instanceof TextView && what.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), what);
			if (found != null)
				return found;
		}
		return null;
	}

	public static Object get(Class<?> type, Object object, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** A server of the test's own on a loopback address: every call gets {@code answer}; the SDK is pointed at it. */
	public static class Server implements HttpHandler {
		public final List<String> requests = new CopyOnWriteArrayList<String>();
		public volatile byte[] answer = "{}".getBytes();
		private final HttpServer _server;

		public Server() throws Exception {
			_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			_server.createContext("/", this);
			_server.start();
			WebClient.SERVER_URL_FROM_CONFIG_FILE = url();
		}

		public String url() {
			return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + _server.getAddress().getPort() + "/";
		}

		public int count(String path) {
			int count = 0;
			for (String request : requests)
				if (request.startsWith(path))
					count++;
			return count;
		}

		@Override
		public void handle(HttpExchange exchange) {
			try {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;)
					body.write(b);
				requests.add(exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			} catch (Exception e) {
			}
			exchange.close();
		}

		public void close() {
			_server.stop(0);
		}
	}
}
