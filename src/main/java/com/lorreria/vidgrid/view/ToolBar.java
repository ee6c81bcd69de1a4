package com.lorreria.vidgrid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * The editor's tool buttons. ToolBar_ binds the layout, views and clicks. Each click asks the
 * listener whether its button stays pressed; at most one is pressed, and it shows as selected.
 */
@EViewGroup(R.layout.toolbar)
public class ToolBar extends LinearLayout {

	public enum ButtonType {
		Reset, Frames, Edit, Effects, Swap, Trim, Reorder, Audio, Rotate, Preview
	}

	public interface ButtonClickListener {
		/**
		 * Returns true when the button stays pressed.
		 */
		boolean onButtonClicked(ButtonType buttonType);
	}

	@ViewById(R.id.toolbarFrames) protected View framesBtn;
	@ViewById(R.id.toolbarEdit) protected View editBtn;
	@ViewById(R.id.toolbarEffects) protected View effectsBtn;
	@ViewById(R.id.toolbarSwap) protected View swapBtn;
	@ViewById(R.id.toolbarTrim) protected View trimBtn;
	@ViewById(R.id.toolbarReorder) protected View reorderBtn;
	@ViewById(R.id.toolbarAudio) protected View audioBtn;
	@ViewById(R.id.toolbarRotate) protected View rotateBtn;
	private ButtonType pressedButton = ButtonType.Reset;
	private ButtonClickListener buttonClickListener;
	private ToolBarAnimation toolBarAnimation;

	public ToolBar(Context context) {
		super(context);
	}

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@AfterViews
	protected void init() {
		reset();
	}

	/**
	 * A click on the pressed button releases it and reports Reset. Preview opens a screen of its
	 * own and never changes which button is pressed.
	 */
	@Click({R.id.toolbarFrames, R.id.toolbarEdit, R.id.toolbarEffects, R.id.toolbarSwap,
			R.id.toolbarTrim, R.id.toolbarReorder, R.id.toolbarAudio, R.id.toolbarRotate,
			R.id.buttonPreview})
	protected void onButtonClick(View v) {
		ButtonType type;
		switch (v.getId()) {
		case R.id.toolbarFrames:
			type = ButtonType.Frames;
			break;
		case R.id.toolbarEdit:
			type = ButtonType.Edit;
			break;
		case R.id.toolbarEffects:
			type = ButtonType.Effects;
			break;
		case R.id.toolbarSwap:
			type = ButtonType.Swap;
			break;
		case R.id.toolbarTrim:
			type = ButtonType.Trim;
			break;
		case R.id.toolbarReorder:
			type = ButtonType.Reorder;
			break;
		case R.id.toolbarAudio:
			type = ButtonType.Audio;
			break;
		case R.id.toolbarRotate:
			type = ButtonType.Rotate;
			break;
		default:
			if (buttonClickListener != null)
				buttonClickListener.onButtonClicked(ButtonType.Preview);
			return;
		}
		if (type == pressedButton)
			type = ButtonType.Reset;
		if (buttonClickListener != null && buttonClickListener.onButtonClicked(type))
			setPressedButton(type);
	}

	private void setPressedButton(ButtonType type) {
		pressedButton = type;
		framesBtn.setSelected(type == ButtonType.Frames);
		editBtn.setSelected(type == ButtonType.Edit);
		effectsBtn.setSelected(type == ButtonType.Effects);
		swapBtn.setSelected(type == ButtonType.Swap);
		trimBtn.setSelected(type == ButtonType.Trim);
		reorderBtn.setSelected(type == ButtonType.Reorder);
		audioBtn.setSelected(type == ButtonType.Audio);
		rotateBtn.setSelected(type == ButtonType.Rotate);
	}

	public void setButtonClickListener(ButtonClickListener buttonClickListener) {
		this.buttonClickListener = buttonClickListener;
	}

	/**
	 * Reset when no button is pressed.
	 */
	public ButtonType getPressedButton() {
		return pressedButton;
	}

	/**
	 * Releases the pressed button without telling the listener.
	 */
	public void reset() {
		setPressedButton(ButtonType.Reset);
	}

	public void hideToolbar() {
		if (toolBarAnimation == null)
			toolBarAnimation = new ToolBarAnimation(this);
		toolBarAnimation.startSlideDownAnimation();
	}

	public void showToolbar() {
		if (toolBarAnimation == null)
			toolBarAnimation = new ToolBarAnimation(this);
		toolBarAnimation.startSlideUpAnimation();
	}
}
