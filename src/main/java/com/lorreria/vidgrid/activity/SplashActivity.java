/*
 * Shows a logo that matches premium status, then resets the app-wide media loader and starts
 * loading its first page while a progress view shows the percentage. Progress callbacks are posted
 * to the UI thread before they touch the view. When loading completes, the callback is detached,
 * the main screen starts and the splash finishes. Pressing back cancels the load task.
 */
package com.lorreria.vidgrid.activity;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.lorreria.vidgrid.adapter.MediaPagingLoader;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.inapp.VGIabHelper;
import com.lorreria.vidgrid.view.ProgressView;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.activity_splash)
public class SplashActivity extends FragmentActivity implements MediaPagingLoader.LoaderCallback {

    @ViewById(R.id.progress) protected ProgressView progress;
    @ViewById(R.id.logo) protected ImageView logo;

    private AsyncTask<Void, Integer, ?> loadTask;

    private MediaPagingLoader loader;

    private VGIabHelper iabHelper;

    @AfterViews
    protected void setupViews() {


        iabHelper = TheApp.getApp().getIabHelper();

        // Clears the app-wide just-created flag as soon as the splash sets up its views.
        TheApp.getApp().setJustCreated(false);

        if (TheApp.getApp().isPremium()) {
            logo.setImageResource(R.drawable.splash_logo_owesome);
        }
        else {
            logo.setImageResource(R.drawable.splash_logo);
        }

        loader = TheApp.getApp().getMediaPagingLoader();
        // The loader is shared through the app object, so it is reset before loading starts from
        // the first page again.
        loader.reset();

        loadMediaPartially();
    }

    private void loadMediaPartially(){
        loader.setCallback(this);
        loadTask = loader.loadFirstPage(this);
    }

    @Override
    public void onBackPressed() {
        if (loadTask != null)
            loadTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    public void onLoadIteration(final int count, final int current) {
        // This callback may arrive off the UI thread, so the view update is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Float division keeps the fraction; for example, current 3 of count 12 gives
                // 25.0, which is cast to 25.
                progress.setCurrentProgressPercent((int) (current * 100f/count));
            }
        });
    }

    @Override
    public void onLoadComplete() {
        // Detaches this activity from the loader before leaving, so later loader callbacks do not
        // reach the finishing splash.
        loader.setCallback(null);
        MainActivity_.intent(this).start();
        finish();
    }
}
