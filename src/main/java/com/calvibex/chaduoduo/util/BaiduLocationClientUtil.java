/*
 * Keeps the app's stored position and two text views up to date from the device's location
 * providers. The constructor first replays at most one cached fix, from the first enabled provider
 * that has one, through onLocationChanged. It then registers this object for live updates from
 * every enabled provider. Each fix stores its coordinates, then is reverse-geocoded to one address
 * whose locality and street fill the views. Updates keep arriving until the owner calls stop().
 */
package com.calvibex.chaduoduo.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.calvibex.chaduoduo.app.XiaoMianAoApplication;

import java.io.IOException;
import java.util.List;

/**
 * Locates through the platform's location service and geocoder: shows the city and street in the
 * two views and stores "latitude", "longitude" (decimal strings) and "city" (the city name).
 * Locating starts in the constructor; stop() ends it.
 */
public class BaiduLocationClientUtil implements LocationListener {
	private TextView city;
	private TextView street;
	private Context context;
	private LocationManager locationManager;

	public BaiduLocationClientUtil(TextView city, TextView street, Context context) {
		this.city = city;
		this.street = street;
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only enabled providers are listed. The replay loop stops at the first non-null
			// cached fix, so the views can fill before any live update arrives.
			List<String> providers = locationManager.getProviders(true);
			for (String provider : providers) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
					break;
				}
			}
			for (String provider : providers) {
				// A minimum time and distance of 0 ask for every update the provider gives, and
				// each one runs the geocoding below again.
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			}
		} catch (SecurityException e) {
			// location permission not granted: nothing is located
			e.printStackTrace();
		}
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Coordinates are saved before the lookup, so they are kept even when geocoding throws or
		// finds nothing; "city" changes only when an address is found.
		XiaoMianAoApplication.setStringValue("latitude", String.valueOf(location.getLatitude()));
		XiaoMianAoApplication.setStringValue("longitude", String.valueOf(location.getLongitude()));
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return;
			}
			Address address = addresses.get(0);
			city.setText(address.getLocality());
			// When the address has no thoroughfare, its first address line is shown instead.
			street.setText(address.getThoroughfare() != null ? address.getThoroughfare()
					: address.getAddressLine(0));
			XiaoMianAoApplication.setStringValue("city", address.getLocality());
		} catch (IOException e) {
			e.printStackTrace();
		}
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
