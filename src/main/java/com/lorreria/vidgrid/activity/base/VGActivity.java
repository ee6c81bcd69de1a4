package com.lorreria.vidgrid.activity.base;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgridfree.R;

/**
 * Base of the app's screens: the action bar shows the free or the premium header logo.
 */
public class VGActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLogo();
    }

    /**
     * Called again after a premium change, so the logo follows TheApp's current premium flag.
     */
    protected void setupLogo() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(TheApp.getApp().isPremium() ? R.drawable.header_logo_awesome : R.drawable.header_logo);
    }
}
