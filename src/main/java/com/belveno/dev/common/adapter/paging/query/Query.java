/*
 * Holds a location and radius for a paged query together with a ready flag that a loader checks
 * before it sends a request. A Listener is told when the flag turns true. resolveUserLocation
 * clears the flag and asks LocationMgr for the user's location. It then stores the location and
 * sets the flag again once the handler receives it.
 */
package com.belveno.dev.common.adapter.paging.query;

import android.content.Context;
import android.location.Location;

import com.belveno.dev.common.utils.LocationMgr;

/**
 * Q is the concrete subclass type, so resolveUserLocation can return it for chaining; that call
 * returns null unless a subclass assigns self.
 */
public abstract class Query<Q extends Query<Q>> {
    private boolean     isReady = true;
    private Listener    listener;
    Location            location;
    int                 radius;
    protected Q         self;

    public Query(Location location, int radius) {
        this.location = location;
        this.radius   = radius;
    }

    public Query() { this(null); }
    public Query(Location location) { this(location, 0); }

    public Location getLocation() { return location; }
    public int getRadius() { return radius; }

    public void setLocation(Location location) { this.location = location; }
    public void setRadius(int radius) { this.radius = radius; }

    public boolean isReady() { return isReady; }

    public void setReady(boolean val) {
        isReady = val;

        // Only a change to true notifies; setting false never calls the listener, and nothing here
        // calls onCancelled.
        if (isReady && listener != null)
            listener.onReady();
    }

    public void setListener(Listener listener) { this.listener = listener;  }

    public interface Listener {
        void onReady();
        void onCancelled();
    }

    public Q resolveUserLocation(Context context) {
        setReady(false);

        LocationMgr.getInstance().requestLocation(context, new LocationMgr.LocationHandler() {
            @Override
            public boolean gotLocation(Location location) {
                setLocation(location);
                setReady(true);

                return false;
            }
        });

        return self;
    }
}
