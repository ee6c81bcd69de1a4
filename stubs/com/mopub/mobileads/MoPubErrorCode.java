/*
 * Stands in for MoPub's ad error codes (MoPub SDK). Ads are not part of this build.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * The ad server had no ad to give.
     */
    NO_FILL
}
