/*
 * Formats the distance in miles from the last known location, and refreshes a list adapter once a
 * first fix arrives.
 */
package com.belveno.dev.common.utils;

import android.content.Context;
import android.location.Location;
import android.widget.ArrayAdapter;

import com.belveno.dev.common.R;

public class LocationUtils {
	/**
	 * Meters per mile; meters are divided by this before formatting.
	 */
	private static final double MILE = 1609.34;
	
	public static void updateLocationForAdapterIfNeeded(Context context, final ArrayAdapter<?> adapter) {
		if(LocationMgr.getInstance().getLastKnownLocation() == null) {
        	// Asks only when there is no fix yet; if no provider is enabled, requestLocation
        	// returns false and the adapter is not refreshed.
        	LocationMgr.getInstance().requestLocation(context, new LocationMgr.LocationHandler() {
				@Override
				public boolean gotLocation(Location location) {
					adapter.notifyDataSetChanged();
					// Returning false removes the handler after the first refresh.
					return false;
				}
			});
        }
	}

	public static String formattedDistanceTo(Context context, double lat, double lon) {
		String distance;
    	Location last = LocationMgr.getInstance().getLastKnownLocation();
        if(last == null) {
        	// With no fix yet, the not-available string is shown in place of a distance.
        	distance = context.getString(R.string.common_n_a);
        } else {
        	Location buffer = new Location("");
        	buffer.setLatitude(lat);
        	buffer.setLongitude(lon);
        	double meters = last.distanceTo(buffer);
        	
        	// Example: 3218.68 m divided by 1609.34 gives 2.0, which is passed to the format
        	// string.
        	distance = context.getString(R.string.common_distance_format_mi, meters / MILE);
        }
        return distance;
	}
}
