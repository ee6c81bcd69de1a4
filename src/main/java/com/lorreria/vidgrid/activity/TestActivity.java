/*
 * An activity that only inflates the test layout; its after-views hook does nothing.
 */
package com.lorreria.vidgrid.activity;

import com.lorreria.vidgrid.activity.base.VGActivity;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity (R.layout.test)
public class TestActivity extends VGActivity {

    @AfterViews
    protected void setupViews(){
    }
}
