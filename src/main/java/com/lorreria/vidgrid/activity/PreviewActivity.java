package com.lorreria.vidgrid.activity;

import com.lorreria.vidgrid.activity.base.VGActivity;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.view.CollagePreview;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Plays the app's current collage in a CollagePreview; playback stops when the screen pauses.
 */
@EActivity(R.layout.activity_preview)
public class PreviewActivity extends VGActivity {

    @ViewById
    protected CollagePreview collagePreview;

    @AfterViews
    protected void setupViews() {
        collagePreview.setCollage(TheApp.getApp().getCollage());
    }

    @Override
    protected void onPause() {
        super.onPause();
        collagePreview.stop(false);
    }
}
