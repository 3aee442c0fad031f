// Stand-in for Google Play services' GCM (com.google.android.gms.gcm): register returns a registration
// id made once per app and kept in its SharedPreferences; a push is a broadcast whose "message_type"
// extra gives the message type ("gcm" when absent).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String PREFERENCES = "gcm.registration";
	private static final String KEY_ID = "registration_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/** A new handle each time, so a new Application (as in each test) gets its own. */
	public static GoogleCloudMessaging getInstance(Context context) {
		Context application = context.getApplicationContext();
		return new GoogleCloudMessaging(application != null ? application : context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			String id = preferences.getString(KEY_ID, null);
			if (id == null) {
				byte[] bytes = new byte[96];
				new SecureRandom().nextBytes(bytes);
				id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
				if (!preferences.edit().putString(KEY_ID, id).commit()) {
					throw new IOException("SERVICE_NOT_AVAILABLE");
				}
			}
			return id;
		}
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
