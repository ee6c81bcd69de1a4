/*
 * Loads a local HTML page into a WebView once the layout's views are bound, with the WebView drawn
 * on a transparent background.
 */
package com.lorreria.vidgrid.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.lorreria.vidgrid.activity.base.VGActivity;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.activity_privacy_policy)
public class PrivacyPolicyActivity extends VGActivity {

    private final static String URL = "file:///android_asset/terms.html";

    @ViewById(R.id.webview)
    protected WebView webview;

    @AfterViews
    @SuppressLint("NewApi")
    protected void setupControls(){
        // Switches the WebView to software rendering; the SuppressLint annotation above covers the
        // API-level lint check for this call.
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webview.loadUrl(URL);
        webview.setBackgroundColor(Color.TRANSPARENT);
    }
}
