/*
 * Abstract FrameLayout base for sliders that also handles touches itself. Subclasses supply the
 * range, the value handling, a decimal multiplier, a not-used flag and a delegate touch listener.
 * The constructors only forward to FrameLayout.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

abstract class CwSlider extends FrameLayout implements View.OnTouchListener {
	public CwSlider(Context context) {
		super(context);
	}
	/**
	 * This constructor does not store min or max; the range reaches a subclass only through
	 * setRange.
	 */
	public CwSlider(Context context, int min, int max) {
		super(context);
	}
	public CwSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CwSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract void setRange(int min, int max);
	public abstract int setValue(float val);
	public abstract int GetMinValue();
	public abstract float getSliderValue();
	public abstract void setNotUsed(boolean notUsed);
	public abstract void setDelegateOnTouchListener(OnTouchListener delegateListener);
	public abstract void setDecimalMultiplier(int multiplier);
	@Override
	public abstract boolean onTouch(View v, MotionEvent event);
}
