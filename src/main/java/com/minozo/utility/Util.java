package com.minozo.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Helpers shared by the screens and services.
 */
public class Util {

	private static final String TAG = "Util";

	/** Format of scan dates as stored and sent to the server. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Format of scan dates in the history list. */
	private static final String DISPLAY_DATE_FORMAT = "dd-MM-yyyy hh:mm a";

	/** Static map images; maps.example resolves to the map server. */
	private static final String STATIC_MAP_URL = "http://maps.example/staticmap";

	private static final int MAP_ZOOM = 15;
	private static final int MAP_WIDTH = 600;
	private static final int MAP_HEIGHT = 300;

	/** Longest side, in pixels, of a photo loaded by getBitmap. */
	private static final int MAX_PHOTO_SIZE = 1024;

	/** Folder under the bucket that holds every company's images ("New_Production/<companyId>/<name>"). */
	private static final String S3_PREFIX = "New_Production/";

	/**
	 * Bytes (JPEG) of the image last loaded by getBitmap; null when that load failed.
	 */
	public static byte[] byteArray;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean validateEmailAddress(String emailAddress) {
		return emailAddress != null && Patterns.EMAIL_ADDRESS.matcher(emailAddress.trim()).matches();
	}

	public static boolean isEmailValid(String emailAddress) {
		return validateEmailAddress(emailAddress);
	}

	/**
	 * Same names as SplashActivity.setAppLanguage: Chinese, Japanese, Malay, Vietnam; any other
	 * name (or null) gives English.
	 */
	public static void setAppLanguage(String language, Context context) {
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		if ("Chinese".equals(language)) {
			conf.locale = Locale.CHINESE;
		} else if ("Japanese".equals(language)) {
			conf.locale = Locale.JAPANESE;
		} else if ("Malay".equals(language)) {
			conf.locale = new Locale("ms");
		} else if ("Vietnam".equals(language)) {
			conf.locale = new Locale("vi");
		} else {
			conf.locale = Locale.ENGLISH;
		}
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public static void Logging(boolean isLogEnabled, String tag, String message) {
		if (isLogEnabled) {
			Log.i(tag, message);
		}
	}

	public static Bitmap getMapBitmap(double latitude, double longitude) {
		return fetchMap(mapUrl(latitude, longitude, MAP_WIDTH, MAP_HEIGHT));
	}

	/**
	 * The map is as wide as the screen (at most 640 px) and half as high; the country code, when
	 * known, is passed as the map's region.
	 */
	public static Bitmap getMapBitmap(Context context, double latitude, double longitude, String countryCode) {
		int width = MAP_WIDTH;
		if (context != null) {
			width = Math.min(640, context.getResources().getDisplayMetrics().widthPixels);
		}
		String url = mapUrl(latitude, longitude, width, width / 2);
		if (countryCode != null && countryCode.trim().length() > 0) {
			url += "&region=" + Uri.encode(countryCode.trim());
		}
		return fetchMap(url);
	}

	private static String mapUrl(double latitude, double longitude, int width, int height) {
		return STATIC_MAP_URL + "?center=" + latitude + "," + longitude + "&zoom=" + MAP_ZOOM
				+ "&size=" + width + "x" + height;
	}

	/** Returns null when the request fails or the answer is not an image. */
	private static Bitmap fetchMap(String url) {
		HttpURLConnection connection = null;
		try {
			Log.i(TAG, "map url : " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getMapBitmap", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Used in image file names, e.g. "20261201_134501". */
	public static String getTimeStamp() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	public static String getCurrentDate() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/** "2026-12-01 13:45:01" gives "01-12-2026 01:45 PM"; text that does not parse is returned as it is. */
	public static String changeDateFormat(String date) {
		if (date == null) {
			return "";
		}
		try {
			Date parsed = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
			return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(parsed);
		} catch (ParseException e) {
			return date;
		}
	}

	/** "" when Wi-Fi gives no address. */
	public static String getMacAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
				return wifiInfo.getMacAddress();
			}
		} catch (Exception e) {
			Log.e(TAG, "getMacAddress", e);
		}
		return "";
	}

	public static String getUniqueID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Address lines (or the locality when there are none), then the country code and the postal
	 * code, each after a space: "1 Main St, Springfield US 12345". A missing postal code leaves a
	 * trailing space, and spaces inside a postal code ("IP11 3SY") become no-break spaces, so cutting
	 * after the last space still leaves the country code at the end. Returns "" when no address is
	 * found.
	 */
	public static String getAddressFromLocation(Context context, double latitude, double longitude) {
		try {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses == null || addresses.isEmpty()) {
				return "";
			}
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				String line = address.getAddressLine(i);
				if (line != null && line.length() > 0) {
					if (text.length() > 0) {
						text.append(", ");
					}
					text.append(line);
				}
			}
			if (text.length() == 0 && address.getLocality() != null) {
				text.append(address.getLocality());
			}
			text.append(" ").append(address.getCountryCode() != null ? address.getCountryCode() : "");
			text.append(" ").append(address.getPostalCode() != null ? address.getPostalCode().replace(' ', '\u00a0') : "");
			return text.toString();
		} catch (Exception e) {
			Log.e(TAG, "getAddressFromLocation", e);
			return "";
		}
	}

	/**
	 * Loads the photo at path (a file path, or a file: or content: uri), scaled down so its longest
	 * side is at most MAX_PHOTO_SIZE, and keeps its JPEG bytes in byteArray. Returns null, and
	 * sets byteArray to null, when it cannot be read.
	 */
	public static Bitmap getBitmap(String path, Context context) {
		byteArray = null;
		if (path == null) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = openImage(path, context);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			int sampleSize = 1;
			while (bounds.outWidth / sampleSize > MAX_PHOTO_SIZE || bounds.outHeight / sampleSize > MAX_PHOTO_SIZE) {
				sampleSize *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap;
			in = openImage(path, context);
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			if (bitmap == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			byteArray = out.toByteArray();
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "getBitmap", e);
			return null;
		}
	}

	private static InputStream openImage(String path, Context context) throws IOException {
		if (path.startsWith("content:") || path.startsWith("file:")) {
			return context.getContentResolver().openInputStream(Uri.parse(path));
		}
		return new FileInputStream(path);
	}

	/** Key folder of the uploaded images; the key goes on with "<companyId>/<file name>". */
	public static String getPrefix(Context context) {
		return S3_PREFIX;
	}

	/** The text after the last "/", e.g. "file:///sdcard/Mega-App/a.png" gives "a.png". */
	public static String getFileName(String uri) {
		if (uri == null) {
			return null;
		}
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	public static CognitoCachingCredentialsProvider getCredProvider(Context context) {
		return new CognitoCachingCredentialsProvider(context.getApplicationContext(),
				"us-east-1:YOUR_IDENTITY_POOL_ID", Regions.US_EAST_1);
	}

	/** The form in which a password is kept on the device: "<salt>:<PBKDF2 hash>", both Base64. */
	public static String hashPassword(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return hashPassword(password, salt);
	}

	private static String hashPassword(String password, byte[] salt) {
		try {
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether password is the one kept as stored; a copy kept before hashing is compared as it is. */
	public static boolean checkPassword(String password, String stored) {
		// the salt is 16 bytes, 24 characters in Base64
		if (stored.indexOf(':') != 24) {
			return password.equals(stored);
		}
		return stored.equals(hashPassword(password, Base64.decode(stored.substring(0, 24), Base64.NO_WRAP)));
	}
}
