/*
 * Checks whether any activity on the device can handle a given intent.
 */
package com.lorreria.vidgrid.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtils {

    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. Any match returns
        // true.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo.size() > 0) {
            return true;
        }

        return false;
    }


}
