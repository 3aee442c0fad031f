package com.sysabex.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

public class DeviceInfo {
	private static final String _udidKey = "udid_key";
	
	/**
	 * Returns the hardware id unless it is null (none), empty or made only of '0' characters (e.g.
	 * "000000000000000" becomes ""). In that case it uses a random 32-hex-digit UUID, cached under
	 * _udidKey so later calls return the same value.
	 */
	public static String getUdid(Context context) {
		String udid = getRealUdid(context);
		String testUdid = udid == null ? null : udid.replace("0", "");
		if ( "".equals(testUdid) || testUdid == null ) {
			udid = CacheProvider.getInstance().getString(context, _udidKey);
		    if ( udid == null ) {
		        udid = UUID.randomUUID().toString().replace("-", "");
		        CacheProvider.getInstance().putString(context, _udidKey, udid);
		    }
		}		
		return udid;
	}
	
	public static String getRealUdid(Context context) {
		// Large and xlarge screens use ANDROID_ID; all others use the telephony device id. Both
		// return "" when the lookup throws.
		return isTablet(context)? getTabletUdId(context) : getPhoneUdId(context);
	}
	
	// PHONE | IMEI
	private static String getPhoneUdId(Context context) {
		String result = "";
		try {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
			result = tm.getDeviceId();
		} catch (Exception ex) {}
        return result;
	}
	
	// TABLET | Secure.ANDROID_ID
	private static String getTabletUdId(Context context) {
		String result = "";
		try {
			result =  Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); 
		} catch( Exception ex ) {}
		return result;
	}
	
	/**
	 * A null context counts as a phone.
	 */
	private static boolean isTablet(Context context) {
		if( context == null ) {
			return false;
		}
		
	    // Screen-size values are ordered, so >= LARGE also matches XLARGE.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static DisplayMetrics getMetric(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
