/*
 * Process-wide singleton that tracks the best device location and passes each better fix to
 * registered handlers. requestLocation gets the LocationManager, turns on updates from the GPS and
 * network providers that are enabled, and adds the handler. FilteredListener compares each reading
 * with the current best and tells all handlers when a better one arrives. Handlers that return
 * false are removed, and updates stop once none remain. onPause and onResume stop and restart
 * updates for the activity lifecycle.
 */
package com.belveno.dev.common.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LocationMgr {
	/**
	 * 300000 ms, so a provider delivers at most one update about every five minutes, and only
	 * after a 200 metre move.
	 */
	private static final long LOCATION_INTERVAL = 1000 * 60 * 5;
	private static final long LOCATION_MIN_DISTANCE_TO_UPDATE = 200;
	
	private boolean isSubscribed;
	/**
	 * Shared by the UI caller and the listener callbacks; every change and the iteration are done
	 * under a lock on this list.
	 */
	private List<LocationHandler> locationHandlers = new ArrayList<LocationHandler>();
	
	/**
	 * Set only by requestLocation, so onPause, onResume and removeHandler need requestLocation to
	 * have run first.
	 */
	private LocationManager lm;
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	private FilteredListener locationListener = new FilteredListener();

	private static volatile LocationMgr instance = null; 

	private LocationMgr() {
		/* nothing to do */
	}
	
	public static LocationMgr getInstance() {
		if(instance == null) {
            instance = new LocationMgr();
        }
	    return instance;
	}
	
	public interface LocationHandler {
		/**
		 * Handle location changes
		 * @param location updated location data
		 * @return true if needs to handle location further, false - if not
		 */
		boolean gotLocation(Location location);
	}
	
	public void removeHandler(LocationHandler handler) {
		synchronized (locationHandlers) {
			locationHandlers.remove(handler);
			unsubscribeIfNeeded();
		}
	}
	
	public boolean requestLocation(Context context, LocationHandler handler) {
		// Provider state is read only when not yet subscribed; later calls just add the handler.
		if (!isSubscribed) {
			if(lm == null) {
				lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);	
			}
			
			try{ 
				this.gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

			} catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				this.network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			// With neither provider enabled the handler is not added and the caller gets false.
			if(!this.gps_enabled && !this.network_enabled) {
				return false;
			} else {
				// Runs before this handler is added, so a cached fix found here reaches only
				// earlier handlers; the new one gets it from the check below.
				subscribeListeners();
			}
		}
		
		synchronized (locationHandlers) {
			locationHandlers.add(handler);
		}
		
		// if got best location by times, external services need it immediately
		if(locationListener.bestLocation != null) {
			// A handler that is satisfied with the cached fix returns false and is removed at
			// once, so it never gets a later update.
			if(!handler.gotLocation(locationListener.bestLocation)) {
				synchronized (locationHandlers) {
					locationHandlers.remove(handler);
				}
				unsubscribeIfNeeded();
			}
		}
		
		
		return true;
	}

	public Location getLastKnownLocation() {
		return locationListener.bestLocation;
	}
	
	// ------------------------------------------------

	private void subscribeListeners() {
		// requesting coordinates from cached piece
		Location lastKnownLocation = lm.getLastKnownLocation(gps_enabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
		// Seeds bestLocation from the provider's cached fix through the same filter, so a stale
		// cache (over ten minutes old) is ignored.
		if(lastKnownLocation != null) {
			locationListener.onLocationChanged(lastKnownLocation);                      
		}
		
		if(gps_enabled) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_MIN_DISTANCE_TO_UPDATE, locationListener);
		} 
		
		if(network_enabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_MIN_DISTANCE_TO_UPDATE, locationListener);	
		}
		
		// Reset by onPause and unsubscribeIfNeeded, which makes the next requestLocation check the
		// providers again.
		isSubscribed = true;
	}
	
	public void onPause() {
		isSubscribed = false;
	    lm.removeUpdates(locationListener);
	}
	
	public void onResume() {
		// Subscribes again even if no handler is waiting.
		subscribeListeners();
	};
	
	private void unsubscribeIfNeeded() {
		// Callers hold the handler lock, except the cleanup in requestLocation after a handler
		// that needs no more updates is removed.
		if (locationHandlers.size() == 0) {
    		isSubscribed = false;
            lm.removeUpdates(locationListener);
        }
	}
	
	// ------------------------------------------
	
	private class FilteredListener implements LocationListener {
		/**
		 * 600000 ms: with no current best, a reading older than ten minutes is rejected.
		 */
		private static final int TOO_OLD = 1000 * 60 * 10;
		/**
		 * 60000 ms: a reading more than a minute newer always wins, and one more than a minute
		 * older always loses.
		 */
		private static final int SIGNIFICANT_TIME = 1000 * 60;
		
		private Location bestLocation = null;
		
	    public void onLocationChanged(Location loc) {
	    	if(isBetterLocation(loc, bestLocation)) {
	    		bestLocation = loc;
	    		synchronized (locationHandlers) {
	    			// The iterator's own remove is used so handlers can drop out while the list is
	    			// being walked.
	    			for(Iterator<LocationHandler> iter = locationHandlers.iterator(); iter.hasNext(); ) {
	    				// handlers returning false are unsubscribed
	    				if(!iter.next().gotLocation(bestLocation)) {
	    					iter.remove();
	    				}
	    			}
	    			unsubscribeIfNeeded();
				}
	    	}
	    }

	    public void onProviderDisabled(String provider) {}
	    public void onProviderEnabled(String provider) {}
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    
	    /** Determines whether one Location reading is better than the current Location fix
	      * @param location  The new Location that you want to evaluate
	      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	      */
	    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    	if (currentBestLocation == null) {
	        	// With no current best, any reading up to ten minutes old is accepted.
	        	return (location == null) ? false : (new Date().getTime() - location.getTime() <= TOO_OLD);
	        }

	        long timeDelta = location.getTime() - currentBestLocation.getTime();
	        boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME;
	        boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME;
	        boolean isNewer = timeDelta > 0;

	        if (isSignificantlyNewer) {
	            return true;

	        } else if (isSignificantlyOlder) {
	            return false;
	        }

	        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	        boolean isLessAccurate = accuracyDelta > 0;
	        boolean isMoreAccurate = accuracyDelta < 0;
	        // Reuses the 200 metre update distance as the accuracy limit for a worse reading.
	        boolean isSignificantlyLessAccurate = accuracyDelta > LOCATION_MIN_DISTANCE_TO_UPDATE;

	        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	        // Example: the best fix has 50 m accuracy and a reading from the same provider is 30 s
	        // newer. At 150 m, accuracyDelta is 100, which is not over 200, so it is accepted by
	        // the last clause. At 300 m, accuracyDelta is 250, so all three clauses fail and it is
	        // rejected.
	        return isMoreAccurate ||
	               isNewer && !isLessAccurate ||
	               isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
	    }

	    /** Checks whether two providers are the same */
	    private boolean isSameProvider(String provider1, String provider2) {
	        if (provider1 == null) {
	          // Treats two null providers as the same.
	          return provider2 == null;
	        }
	        return provider1.equals(provider2);
	    }
	}
}
