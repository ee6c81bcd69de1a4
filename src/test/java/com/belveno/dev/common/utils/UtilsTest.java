/*
 * Exercises small utility classes against Robolectric's shadows: location requests and distance
 * text, hashing, parcelling collections, JSON round trips, environment lookups, fragment
 * replacement and toasts. Location and connectivity are set through ShadowLocationManager and
 * ShadowConnectivityManager, so the results do not depend on the host machine.
 */
package com.belveno.dev.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.belveno.dev.common.R;
import com.belveno.dev.common.network.result.PagerResult;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void locationMgrReportsLocationAndDistanceIsFormatted() {
        // With no location known yet, the distance reads as the common_n_a text.
        assertEquals("n/a", LocationUtils.formattedDistanceTo(context, 51.5, -0.1));
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = Shadow.extract(lm);
        // GPS must be enabled for requestLocation to return true.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final List<Location> got = new ArrayList<>();
        assertTrue(LocationMgr.getInstance().requestLocation(context, location -> got.add(location)));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.1);
        here.setTime(System.currentTimeMillis());
        shadow.simulateLocation(here);
        // The location reaches the listener only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        assertEquals(51.5, got.get(0).getLatitude(), 1e-9);
        // 0.1 degree of latitude north is about 11.1 km, 6.9 miles
        assertEquals("6.9 mi", LocationUtils.formattedDistanceTo(context, 51.6, -0.1));
    }

    @Test
    public void smallUtilitiesDoTheirWork() {
        assertEquals("W6fj7Bn6Zy0XqzBWpTtzM59bl3z=\n", SecurityUtils.computeSHAHash("password"));

        Parcel parcel = Parcel.obtain();
        Location a = new Location("a");
        a.setLatitude(10);
        // Writes a two-item collection and then a null one into the same parcel.
        ParcelUtils.parcelCollection(parcel, Arrays.asList(a, new Location("b")));
        ParcelUtils.parcelCollection(parcel, null);
        // Rewinds so reads start at the first collection.
        parcel.setDataPosition(0);
        // Reads back in write order; the first item is "a" with latitude 10.
        Collection<Location> back = ParcelUtils.unparcelCollection(parcel, Location.CREATOR);
        assertEquals(2, back.size());
        assertEquals(10, back.iterator().next().getLatitude(), 1e-9);
        // The null collection comes back empty, not null.
        assertTrue(ParcelUtils.unparcelCollection(parcel, Location.CREATOR).isEmpty());

        // The TypeToken supplies the generic List type that Gson needs.
        List<PagerResult> pages = JsonParser.unmarshall("[{\"page\":2,\"total_pages\":5}]",
                new TypeToken<List<PagerResult>>() { }.getType());
        assertEquals(5, pages.get(0).getTotal_pages());
        // Only page and total_pages are written, in that order.
        assertEquals("{\"page\":2,\"total_pages\":5}", JsonParser.marshall(pages.get(0)));

        EnvironmentUtils environment = new EnvironmentUtils(context);
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, environment.getDisplayWidth());
        // getCacheDir is expected to return the app's files directory.
        assertEquals(context.getFilesDir(), environment.getCacheDir());
        assertTrue(EnvironmentUtils.isNetworkConnected());
        Shadow.<ShadowConnectivityManager>extract(context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(EnvironmentUtils.isNetworkConnected());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // Any id from R serves; replaceFragment finds the container by this id.
        container.setId(R.id.common_twod_grid_view_tag);
        activity.setContentView(container);
        Fragment fragment = new Fragment();
        // Passing true puts the transaction on the back stack, hence one entry.
        FragmentUtils.replaceFragment(activity, container.getId(), fragment, true);
        // The fragment is added only once the commit runs on the looper.
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.isAdded());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        ToastUtils.show(context, R.string.common_n_a);
        assertEquals("n/a", ShadowToast.getTextOfLatestToast());
    }
}
