/*
 * Gives a view two reusable slide animations, one that shows it and one that hides it. Both are
 * loaded in the constructor from the view's own context, so the view must be non-null. Slide-up
 * makes the view visible when it starts, and slide-down sets it to GONE only when it ends.
 */
package com.lorreria.vidgrid.view;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lorreria.vidgridfree.R;

public class ToolBarAnimation {
  private View view;
  /**
   * Each animation is loaded once and reused on every start call.
   */
  private Animation slide_up, slide_down;

  public ToolBarAnimation(View v) {
    view = v;
    initSlideDownAnimation();
    initSlideUpAnimation();
  }

  private void initSlideUpAnimation(){
    slide_up = AnimationUtils.loadAnimation(view.getContext(), R.anim.anim_slide_up);
    slide_up.setInterpolator(new FastOutSlowInInterpolator());
    slide_up.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // Visibility is set at the start so that a view left GONE by slide-down appears for the
        // whole slide-up.
        view.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  public void startSlideUpAnimation(){
    view.startAnimation(slide_up);
  }

  private void initSlideDownAnimation(){
    slide_down = AnimationUtils.loadAnimation(view.getContext(), R.anim.anim_slide_down);
    slide_down.setInterpolator(new FastOutSlowInInterpolator());
    slide_down.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Hiding waits until the end so the view stays on screen while it slides out; GONE also
        // frees its layout space.
        view.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  public void startSlideDownAnimation(){
    view.startAnimation(slide_down);
  }

}
