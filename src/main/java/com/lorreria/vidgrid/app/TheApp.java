/*
 * Process-wide singleton holding shared state: preferences, the database helper, a media paging
 * loader, the current collage and three image adjustment values. onCreate publishes the instance
 * for getApp, reads the stored premium flag and builds the helpers. It then configures the global
 * ImageLoader and starts billing setup. Billing results arrive on iabListener, which updates the
 * in-memory flag, stores it and passes it on to every registered premium listener. getApp returns
 * null until onCreate has run.
 */
package com.lorreria.vidgrid.app;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.lorreria.vidgrid.adapter.MediaPagingLoader;
import com.lorreria.vidgrid.db.DbHelper;
import com.lorreria.vidgrid.inapp.VGIabHelper;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.utils.ImageLoaderUtils;
import com.lorreria.vidgrid.utils.Prefs;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.belveno.dev.common.app.BaseApp;

import java.util.ArrayList;
import java.util.List;

public class TheApp extends BaseApp {

    private static final String PREFS_NAME = "default.prefs";

    /**
     * Listeners are kept in the order they were added and receive each billing result.
     */
    private List<VGIabHelper.Listener> premiumListeners = new ArrayList<>();

    private static TheApp app;
    private DbHelper dbHelper;
    private MediaPagingLoader mediaPagingLoader;
    private Collage collage;
    private float contrast, brightness, desaturation;
    private Prefs prefs;
    private VGIabHelper iabHelper;
    private boolean isPremium, justCreated = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so code run from the later steps can already reach the instance through
        // getApp.
        app = this;
        prefs = new Prefs(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        // The flag stored earlier is the value until billing reports a result.
        isPremium = prefs.isPremium();
        dbHelper = new DbHelper(this);
        mediaPagingLoader = new MediaPagingLoader(this);
        // iabListener is an instance field initializer, so it has run before onCreate and is
        // non-null here.
        iabHelper = new VGIabHelper(this, iabListener);

        initImageLoaderAndBilling();
    }

    public Prefs getPrefs() {
        return prefs;
    }

    public static TheApp getApp() {
        return app;
    }

    public DbHelper getDbHelper() {
        return dbHelper;
    }

    @Override
    public DbHelper getBaseDbHelper() {
        return dbHelper;
    }

    public MediaPagingLoader getMediaPagingLoader() {
        // Recreated on demand if the field is null, so callers always get a loader.
        if (mediaPagingLoader == null) {
            mediaPagingLoader = new MediaPagingLoader(this);
        }
        return mediaPagingLoader;
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getDesaturation() {
        return desaturation;
    }

    public void setDesaturation(float desaturation) {
        this.desaturation = desaturation;
    }

    public Collage getCollage() {
        return collage;
    }

    public void setCollage(Collage collage) {
        this.collage = collage;
    }

    public VGIabHelper getIabHelper() {
        return iabHelper;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void addPremiumListener(VGIabHelper.Listener listener) {
        // Duplicates are skipped, so a listener added twice is called once per result.
        if (!premiumListeners.contains(listener)) {
            premiumListeners.add(listener);
        }
    }

    public void removePremiumListener(VGIabHelper.Listener listener) {
        premiumListeners.remove(listener);
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    /********* Image loader ********/

    private void initImageLoaderAndBilling() {
        DisplayImageOptions imageOptions = ImageLoaderUtils.getDefaultImageLoaderOptions();

        // Twelve loader threads run at priority NORM_PRIORITY - 1, which is 4. The memory LRU
        // cache is 2 * 1024 * 1024 bytes (2 MiB), and decoded images for it are capped at 512 by
        // 512 pixels.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(12)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .defaultDisplayImageOptions(imageOptions)
                .memoryCacheExtraOptions(512, 512)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);

        // Starts billing setup; a NullPointerException thrown from it is caught and ignored, so
        // onCreate still completes.
        try {
            iabHelper.startSetup();
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in extra dex files can be loaded
        // by the time onCreate builds the helpers.
        MultiDex.install(this);
    }

    private VGIabHelper.Listener iabListener = new VGIabHelper.Listener() {
        @Override
        public void onPremiumResult(boolean premium) {
            // The flag is stored and persisted before listeners run, so a listener that calls
            // isPremium sees the new value.
            isPremium = premium;
            prefs.setPremium(premium);
            for (VGIabHelper.Listener listener : premiumListeners) {
                listener.onPremiumResult(premium);
            }
        }
    };
}
