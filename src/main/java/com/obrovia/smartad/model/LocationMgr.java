/*
 * Finds the newest known device location and turns a location into a country code or city name
 * through the platform geocoder, which getAddress asks for at most one address. The two name
 * lookups give an empty string, never null, when the location, the geocoder answer or the field is
 * missing.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class LocationMgr {

	/** Most recent fix among the enabled providers, or null when none is known or allowed */
	public static Location getLastKnownLocation(Context context) {
		Location best = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location loc = lm.getLastKnownLocation(provider);
				// The comparison is strict, so on a tie the fix from the provider listed first is
				// kept.
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			}
		} catch (Exception e) {
			// A missing location permission throws a SecurityException that lands here with any
			// other failure; the best fix found before the throw is still returned.
			Log.e(Utils.LOG_ID, "No location available: " + e);
		}
		return best;
	}

	/** ISO country code of the location, "" when unknown */
	public static String getCountryCodeFromLocation(Context context, Location location) {
		Address address = getAddress(context, location);
		return (address == null || address.getCountryCode() == null) ? "" : address.getCountryCode();
	}

	/** City name of the location, "" when unknown */
	public static String getCityNameFromLocation(Context context, Location location) {
		Address address = getAddress(context, location);
		return (address == null || address.getLocality() == null) ? "" : address.getLocality();
	}

	private static Address getAddress(Context context, Location location) {
		if (location == null) {
			return null;
		}
		try {
			List<Address> addresses = new Geocoder(context, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			return (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
		} catch (Exception e) {
			Log.e(Utils.LOG_ID, "Geocoder failed: " + e);
			return null;
		}
	}
}
