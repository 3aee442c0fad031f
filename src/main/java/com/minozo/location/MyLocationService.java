package com.minozo.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * Reads the device location from the GPS and network providers. It is created on the main
 * thread; the constructor already reads the last known location and asks for updates, which
 * keep latitude and longitude current until stopUsingGPS.
 */
public class MyLocationService implements LocationListener {

	private static final String TAG = "MyLocationService";

	/** Updates at most once a minute or every 10 metres. */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context mContext;
	protected LocationManager locationManager;

	private boolean canGetLocation = false;
	private Location location;
	private double latitude = 0.0;
	private double longitude = 0.0;

	public MyLocationService(Context context) {
		this.mContext = context;
		getLocation();
	}

	/**
	 * The network fix is taken first and a GPS fix, when there is one, replaces it. canGetLocation
	 * is true when either provider is enabled, even if no fix is known yet.
	 */
	public Location getLocation() {
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			canGetLocation = isGPSEnabled || isNetworkEnabled;

			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			}
			if (isGPSEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
		} catch (Exception e) {
			Log.e(TAG, "getLocation", e);
		}
		return location;
	}

	private void setLocation(Location newLocation) {
		if (newLocation != null) {
			location = newLocation;
			latitude = newLocation.getLatitude();
			longitude = newLocation.getLongitude();
		}
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	/**
	 * Offers to open the location settings; Cancel just closes the alert.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("GPS settings");
		alertDialog.setMessage("GPS is not enabled. Do you want to go to the settings menu?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		setLocation(newLocation);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
