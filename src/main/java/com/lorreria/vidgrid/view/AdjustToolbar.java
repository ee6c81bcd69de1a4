/*
 * A toolbar that hosts up to three AdjustFragment pages behind tab buttons and swaps them into the
 * toolbarContent container of the hosting FragmentActivity. show stores the fragments, registers
 * itself as their load callback, slides the bar up and loads the first page; once a fragment
 * reports it has loaded, the bar becomes visible if it was gone. Apply and Cancel both slide the
 * bar down and detach the fragments, then tell the listener whether the operation was cancelled.
 * Views and click handlers are wired by AndroidAnnotations through the AdjustToolbar_ subclass.
 */
package com.lorreria.vidgrid.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreria.vidgrid.fragment.adjusttoolbar.AdjustFragment;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgridfree.R;
import com.belveno.dev.common.utils.FragmentUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * The tab fields and click handlers are filled in by the AdjustToolbar_ subclass, so the toolbar
 * must be created as that subclass for them to be set.
 */
@EViewGroup(R.layout.toolbar_adjust)
public class AdjustToolbar extends RelativeLayout implements AdjustFragment.OnFragmentLoaded {

	@ViewById(R.id.tab1) protected View tab1;
	@ViewById(R.id.tab2) protected View tab2;
	@ViewById(R.id.tab3) protected View tab3;
	@ViewById(R.id.buttonApply) protected View btnApply;
	/**
	 * Tab pages: show requires fragment1, while the other two may be null, and then their tabs are
	 * hidden.
	 */
	private AdjustFragment fragment1;
	private AdjustFragment fragment2;
	private AdjustFragment fragment3;
	/**
	 * Created lazily on the first show or hide.
	 */
	private ToolBarAnimation toolBarAnimation;
	private OnOperationCompleteListener onOperationCompleteListener;

	public AdjustToolbar(Context context) {
		super(context);
	}

	public AdjustToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdjustToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Slides the bar down and calls onDetach directly on each held fragment; the fragment
	 * references are kept.
	 */
	public void hide(){
		if (this.toolBarAnimation == null)
			this.toolBarAnimation = new ToolBarAnimation(this);
		this.toolBarAnimation.startSlideDownAnimation();
		if (fragment1!=null) fragment1.onDetach();
		if (fragment2!=null) fragment2.onDetach();
		if (fragment3!=null) fragment3.onDetach();
	}
	
	/**
	 * Detaches the current fragments without animating; show calls it first so the pages of the
	 * previous show are detached before being replaced.
	 */
	public void showHide(){
		if (fragment1!=null) fragment1.onDetach();
		if (fragment2!=null) fragment2.onDetach();
		if (fragment3!=null) fragment3.onDetach();
	}
	
	public void show(AdjustFragment fr1){
		show(fr1, null);
	}

	public void show(AdjustFragment fr1, AdjustFragment fr2) {
		show(fr1, fr2, null);
	}
	
	/**
	 * fr1 must be non-null, since its load callback is set unconditionally.
	 */
	public void show(AdjustFragment fr1, AdjustFragment fr2, AdjustFragment fr3) {
		showHide();
		this.fragment1 = fr1;
		this.fragment2 = fr2;
		this.fragment3 = fr3;
		this.fragment1.setLoadCallback(this);
		if (this.fragment2 != null)
			this.fragment2.setLoadCallback(this);
		if (this.fragment3 != null)
			this.fragment3.setLoadCallback(this);
		if (this.toolBarAnimation == null)
			this.toolBarAnimation = new ToolBarAnimation(this);
		this.toolBarAnimation.startSlideUpAnimation();
		// The context is cast, so the toolbar has to live inside a FragmentActivity.
		FragmentUtils.replaceFragment((FragmentActivity) getContext(), R.id.toolbarContent, this.fragment1);
		this.tab2.setVisibility(fr2 != null ? View.VISIBLE : View.GONE);
		this.tab3.setVisibility(fr3 != null ? View.VISIBLE : View.GONE);
		// The selected tab is disabled so it cannot be clicked again; tab1 always starts selected.
		this.tab1.setEnabled(false);
		this.tab2.setEnabled(true);
		this.tab3.setEnabled(true);
	}
	
	/**
	 * Each branch swaps in its own page and disables only the chosen tab.
	 */
	@Click({R.id.tab1, R.id.tab2, R.id.tab3}) protected void tabClick(View v) {
		switch (v.getId()) {
		case R.id.tab1:
			FragmentUtils.replaceFragment((FragmentActivity) getContext(), R.id.toolbarContent, this.fragment1);
			this.tab1.setEnabled(false);
			this.tab2.setEnabled(true);
			this.tab3.setEnabled(true);
			break;
		case R.id.tab2:
			FragmentUtils.replaceFragment((FragmentActivity) getContext(), R.id.toolbarContent, this.fragment2);
			this.tab1.setEnabled(true);
			this.tab2.setEnabled(false);
			this.tab3.setEnabled(true);
			break;
		case R.id.tab3:
			FragmentUtils.replaceFragment((FragmentActivity) getContext(), R.id.toolbarContent, this.fragment3);
			this.tab1.setEnabled(true);
			this.tab2.setEnabled(true);
			this.tab3.setEnabled(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The tab views are cast to TextView, so the layout must use text views for them.
	 */
	public void setTabCaptions(int caption1, int caption2, int caption3) {
		setTabCaptions(caption1, caption2);
		((TextView) this.tab3).setText(caption3);
	}
	
	public void setTabCaptions(int caption1, int caption2) {
		((TextView) this.tab1).setText(caption1);
		((TextView) this.tab2).setText(caption2);
	}
	
	public void setTabCaptions(int caption) {
		((TextView) this.tab1).setText(caption);
	}
	
	@Click(R.id.buttonApply)
	protected void apply() {
		// Apply reports cancelled as false and Cancel reports true; in both cases the bar hides
		// before the listener runs.
		hide();
		if (this.onOperationCompleteListener != null)
			this.onOperationCompleteListener.onOperationComplete(false);
	}
	
	@Click(R.id.buttonCancel)
	protected void cancel() {
		hide();
		if (this.onOperationCompleteListener != null)
			this.onOperationCompleteListener.onOperationComplete(true);
	}

	public void setOnOperationCompleteListener(
			OnOperationCompleteListener onOperationCompleteListener) {
		this.onOperationCompleteListener = onOperationCompleteListener;
	}

	public interface OnOperationCompleteListener{
		void onOperationComplete(boolean cancelled);
	}
	
	public interface OnTouchUnderPopupListener{
		void onTouchUnderPopup(MotionEvent event);
	}

	/**
	 * Called by a fragment once it has loaded; only a GONE bar is made visible, so an INVISIBLE
	 * one stays as it is.
	 */
	@Override
	public void onFragmentLoaded() {
		if (this.getVisibility() == View.GONE)
			this.setVisibility(View.VISIBLE);
	}

	/**
	 * Forwards the new selection to every page that is present, so pages on unselected tabs stay
	 * in sync.
	 */
	public void changeSelectedItem(CollageItem newSelectedItem) {
		this.fragment1.changeSelectedItem(newSelectedItem);
		if (this.fragment2 != null)
			this.fragment2.changeSelectedItem(newSelectedItem);
		if (this.fragment3 != null)
			this.fragment3.changeSelectedItem(newSelectedItem);
	}
	
}
