/*
 * Shows the splash layout, installs the crash handler, then after a two-second delay routes by
 * saved preferences. A first run goes to language selection. A logged-in user gets the launcher
 * badge set to the pending-task count and the saved language applied before history opens. Anyone
 * else goes to login. Each route finishes this activity, so Back never returns to the splash.
 */
package com.minozo.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valrino.mb_badgelibrary.ShortcutBadger;
import com.minozo.R;
import com.minozo.database.DataSource;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.utility.TopExceptionHandler;
import com.minozo.utility.Util;
import com.minozo.vo.TaskDetails;

import java.util.List;
import java.util.Locale;

@SuppressWarnings("ResourceType")
public class SplashActivity extends Activity implements MarshmallowPermissionCallback {
	
	SharedPreferences sharedPreferences;
	/**
	 * Delay in milliseconds before the routing runnable runs.
	 */
	private static final int SPLASH_TIME_OUT = 2000;
	private static final String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		// The crash reporter becomes the default handler once, when the app starts.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		}
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
		// The handler is created on the main thread, so the runnable runs there and can start
		// activities directly.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				
				boolean isLoggedIn = sharedPreferences.getBoolean("IsLoggedIn",false);
				Log.i(TAG, "isLoggedIn : "+isLoggedIn);

				// Defaults to true, so a fresh install with no stored flag lands on the language
				// screen; this check runs before the login check.
				boolean isFirstTime = sharedPreferences.getBoolean("IsFirstTime",true);
				Log.i(TAG, "isFirstTime : "+isFirstTime);


				if(isFirstTime){
					Intent intent= new Intent(SplashActivity.this,LanguageActivity.class);
					startActivity(intent);
					finish();

				}
				else if(sharedPreferences.getBoolean("IsLoggedIn",false)){


					DataSource dataSource=new DataSource(SplashActivity.this);
					dataSource.open();
					// The number of rows returned for the "Pending" filter becomes the launcher
					// icon badge; the database is closed before the count is read.
					List<TaskDetails> TasksList = dataSource.getTaskDetails(new String[] {
							"Pending"});
					dataSource.close();
					int noOfTasks = TasksList.size();

					ShortcutBadger.with(getApplicationContext()).count(noOfTasks);

					// Falls back to English when no language has been saved.
					String selected_language=sharedPreferences.getString("LanguageName","English");
					Util.setAppLanguage(selected_language, SplashActivity.this);

					Intent intent= new Intent(SplashActivity.this,HistoryActivity.class);
					startActivity(intent);

					finish();
				}
				else{
					Intent i = new Intent(SplashActivity.this,LoginActivity.class);
					startActivity(i);

					finish();
				}
			}
		}, SPLASH_TIME_OUT);

	}

	/**
	 * Maps a language display name to a locale, e.g. "Malay" becomes ms, and any unmatched name,
	 * "English" included, falls to English; it then applies the configuration, opens history and
	 * finishes this screen.
	 */
	public void setAppLanguage(String language) {

		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		if(language.equals("Chinese")){
			conf.locale = Locale.CHINESE;

		}
		else if(language.equals("Japanese")){
			Log.i(TAG, language);
			conf.locale = Locale.JAPANESE;
		}
		else if(language.equals("Malay")){
			conf.locale = new Locale("ms");

		}
		else if(language.equals("Vietnam")){
			conf.locale = new Locale("vi");

		}
		else{
			conf.locale = Locale.ENGLISH;
		}
		res.updateConfiguration(conf, res.getDisplayMetrics());
		Intent intent= new Intent(SplashActivity.this,HistoryActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void permissionGranted(int RequestCode, String[] listPermissionsNeeded, int[] grantResults) {

	}

	@Override
	public void permissionRevoked() {

	}

}
