/*
 * Stands in for the ad settings of the belvovik mobile-ads SDK, which is not rebuilt: just the
 * close tracking event that HideAdClickListener fires.
 */
package com.belvovik.mobileads;

public class AdConfig {

    static String closeEvent = "close";
}
