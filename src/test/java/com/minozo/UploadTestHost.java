package com.minozo;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.minozo.database.DataSource;
import com.minozo.servercommunication.APICalls;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the photo, upload and sync tests share: rows, images, a session, the network and started services. */
public final class UploadTestHost {

	/** The simple names of the services run by runStartedServices, in order. */
	public static final List<String> started = new ArrayList<String>();

	private UploadTestHost() {
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs contractor 11 (company 1) in at the backend stand-in and keeps the session as LoginActivity does. */
	public static void login() throws Exception {
		JSONObject c = APICalls.login(new JSONObject().put("companyId", "1").put("username", "ravi.kumar@example.com")
				.put("password", "harbour11")).getJSONObject("contractorDeatail");
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("sessionId", c.getString("sessionId"))
				.putString("contractorId", "11").putString("companyId", "1").commit();
	}

	/** The upload bucket (minozo.s3.dir) is dir from now on. */
	public static void bucket(File dir) {
		System.setProperty("minozo.s3.dir", dir.getPath());
	}

	public static File png(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	public static void insert(String table, Object... keysAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keysAndValues.length; i += 2)
			values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
		DataSource ds = new DataSource(app());
		ds.open();
		ds.database.insert(table, null, values);
		ds.close();
	}

	/** The first column of the first row of sql; null when there is none. */
	public static String value(String sql) {
		DataSource ds = new DataSource(app());
		ds.open();
		Cursor c = ds.database.rawQuery(sql, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		ds.close();
		return v;
	}

	/** Runs each service the app has started since, as the system would; true, for waitFor. */
	@SuppressWarnings("unchecked")
	public static boolean runStartedServices() throws Exception {
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			Class<IntentService> service = (Class<IntentService>) Class.forName(i.getComponent().getClassName());
			started.add(service.getSimpleName());
			Robolectric.buildIntentService(service, i).create().startCommand(0, 1);
		}
		return true;
	}
}
