/*
 * Stand-in for the device's geocoder and GPS fix: the geocoder answers every place with the
 * addresses set here (nothing while none are set; Robolectric's own geocoder answers only an
 * instance that a run can't reach), and place() gives the device a GPS fix with its address.
 * Serves the start's "location" step and the scanning tests (@Config shadows).
 */
package com.minozo.stubs;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@Implements(Geocoder.class)
public class GeocoderAnswer {
	public static List<Address> answer;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int max) {
		return answer;
	}

	/** The device's GPS fix at latitude, longitude, and the geocoder's answer: an address of that line and country code. */
	public static Address place(double latitude, double longitude, String countryCode, String line) {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf(locations).simulateLocation(fix);
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, line);
		address.setCountryCode(countryCode);
		answer = Collections.singletonList(address);
		return address;
	}
}
