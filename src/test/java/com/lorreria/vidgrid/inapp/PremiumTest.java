/*
 * Checks what a premium purchase changes. IabHelper.storePurchase is set to a SKU_PREMIUM Purchase
 * before any screen starts; the splash then shows the premium logo, and the main grid lets the
 * same video be added twice with no upgrade alert. The static purchase would outlive the test, so
 * unpaid clears it after each one.
 */
package com.lorreria.vidgrid.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgrid.activity.MainActivity_;
import com.lorreria.vidgrid.activity.MainScreenTest;
import com.lorreria.vidgrid.activity.SplashActivity_;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgridfree.R;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    @After
    public void unpaid() {
        IabHelper.storePurchase = null;
    }

    @Test
    public void paidUserGetsPremiumSplashLogoAndASecondVideo() throws Exception {
        IabHelper.storePurchase = new Purchase(VGIabHelper.SKU_PREMIUM, "");
        // Idles so anything already posted on the main looper runs with the purchase in place.
        ShadowLooper.idleMainLooper();
        File clip = new File(media.getRoot(), "clip.mp4");
        Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1",
                "-pix_fmt", "yuv420p", clip.getPath());
        Phone.mediaStore(RuntimeEnvironment.getApplication(), media.getRoot());

        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        ImageView logo = (ImageView) splash.findViewById(R.id.logo);
        // The logo is compared pixel by pixel against a fresh decode of splash_logo_owesome.
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeResource(splash.getResources(), R.drawable.splash_logo_owesome)));

        MainActivity_ main = MainScreenTest.openMain().get();
        View video = ((RecyclerView) main.findViewById(R.id.mediaGrid)).getChildAt(0);
        // The second tap on the same cell is the one that asks for an upgrade in the free app;
        // here no alert shows and the collage counts two videos.
        video.performClick();
        video.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, TheApp.getApp().getCollage().getVideoCount());
    }
}
