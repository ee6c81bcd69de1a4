package com.lorreria.vidgridfree;

// Custom permission for receiving Google Cloud Messaging messages.
public final class Manifest {
    public static final class permission {

        /**
         * This string must match the permission name declared in the app manifest.
         */
        public static final String C2D_MESSAGE="com.lorreria.vidgridfree.permission.C2D_MESSAGE";

    }
}
