package com.lorreria.vidgrid.activity;

import com.lorreria.vidgrid.activity.base.VGActivity;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.EActivity;

/**
 * Screen for a feature that is not ready yet; its layout says the feature is coming soon.
 */
@EActivity (R.layout.activity_coming_soon)
public class ComingSoonActivity extends VGActivity {
}
