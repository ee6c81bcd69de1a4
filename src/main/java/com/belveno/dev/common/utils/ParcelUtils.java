/*
 * Writes and reads Parcelable collections with a leading size, using -1 to mark a null collection.
 */
package com.belveno.dev.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

public class ParcelUtils {
	public static final <T extends Parcelable> ArrayList<T> parcelCollection(Parcel out, Collection<T> collection) {
    	ArrayList<T> buffer = null;
        if(collection != null) {
            buffer = new ArrayList<T>(collection);
        	// The size goes in before the typed list, and unparcelCollection reads it in the same
        	// order, so both sides must keep this layout.
        	out.writeInt(collection.size());
            out.writeTypedList(buffer);
        } else {
            out.writeInt(-1);
        }
        // Returns the copied list, or null when the collection was null.
        return buffer;
    }

    public static final <T extends Parcelable> Collection<T> unparcelCollection(Parcel in, Parcelable.Creator<T> creator) {
        int size = in.readInt();
        ArrayList<T> buffer;
        if(size >= 0) {
            buffer = new ArrayList<T>(size);
            in.readTypedList(buffer, creator);
        } else {
            // A -1 marker is read back as an empty list, not null, so a null collection does not
            // survive the round trip.
            buffer = new ArrayList<T>(0);
        }
        return buffer;
    }
}
