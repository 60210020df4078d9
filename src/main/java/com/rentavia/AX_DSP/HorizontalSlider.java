/*
 * Turns horizontal touches into a value between a minimum and a maximum. onFinishInflate detaches
 * the two layout children and keeps them only for their layout parameters, and onLayout scales the
 * bitmaps and fixes the thumb's travel. A touch stores the thumb's left edge and forwards the
 * event to the delegate, and getSliderValue converts that edge back into a value. setValue only
 * records a value, which the next onDraw turns into a position; otherwise onDraw clamps the touch
 * position. Touches are ignored until setEnabled(true).
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Single-thumb horizontal slider, the horizontal counterpart of VerticalSlider. The
 * thumb's left edge maps linearly to a value: left is min, right is max. The layout must supply
 * two ImageView children: 0 is the bar, 1 is the thumb with an exact size.
 */
public class HorizontalSlider extends CwSlider implements View.OnTouchListener {

    private int slider_width;
    private View.OnTouchListener mDelegateOnTouchListener;
    private Bitmap mSliderBarBitmap;
    private Bitmap mSliderBarDisabledBitmap;
    private Bitmap mSliderBarNotUsedBitmap;
    private Bitmap mThumbBitmap;
    private ImageView mSliderBarImageView;
    private ImageView mThumbImageView;
    private int slider_left_position;
    private int slider_top_position;
    private int slider_x_position;
    private int thumb_top_position;
    private int slider_right_position;
    /**
     * 10 gives one decimal place in getSliderValue; 1 would give whole numbers.
     */
    private int decimal_multiplier = 10;
    private Boolean is_enabled;
    private Boolean is_not_used;
    private Boolean set_slider_value = true;

    /**
     * Default range is -10..10. Change it through setRange, which keeps slider_range equal to max
     * minus min.
     */
    private int slider_min_value = -10;
    private int slider_max_value = 10;
    private int slider_range = slider_max_value - slider_min_value;
    /**
     * Value waiting for the next onDraw while set_slider_value is true.
     */
    private float value_to_set = 0;

    private int thumb_offset = 0;

    private Bitmap rawThumbBitmap;
    private Bitmap rawBarEnabledBitmap;
    private Bitmap rawBarDisabledBitmap;
    private Bitmap rawBarNotUsedBitmap;

    public HorizontalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        is_enabled = false;
        is_not_used = false;
        rawThumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_thumb);
        rawBarEnabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_horz_thin_border);
        rawBarDisabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_horz_disabled_thin_border);
        rawBarNotUsedBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_hidden);
        setOnTouchListener(this);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int thumb_width = mThumbImageView.getLayoutParams().width;
        final int thumb_height = mThumbImageView.getLayoutParams().height;
        // The thumb size comes from the thumb ImageView's layout params, so these must be exact
        // pixel sizes; a match_parent or wrap_content value is negative and fails the scaling.
        mThumbBitmap = Bitmap.createScaledBitmap(rawThumbBitmap, thumb_width, thumb_height, false);
        thumb_offset = mThumbBitmap.getWidth()/2;

        // The thumb stays inside the view, so its left edge travels 0..slider_width.
        slider_width = (right - left) - thumb_width;
        // Example: a 400-pixel view with a 40-pixel thumb gives a travel of 360. The bar is then
        // 360 wide from x = 20, so it runs between the thumb's centre at either end.
        slider_right_position = slider_width;

        final int slider_bar_height = thumb_height*2/3;   // slider bar should be 2/3 min height of thumb image
        final int slider_bar_width = slider_width;
        slider_left_position = thumb_offset;
        // Bar and thumb are both centred vertically in the view; a 40-pixel thumb gives a bar 26
        // pixels high.
        slider_top_position = (bottom - top)/2;
        slider_top_position -= slider_bar_height/2;
        mSliderBarBitmap = Bitmap.createScaledBitmap(rawBarEnabledBitmap, slider_bar_width, slider_bar_height, false);
        mSliderBarDisabledBitmap = Bitmap.createScaledBitmap(rawBarDisabledBitmap, slider_bar_width, slider_bar_height, false);
        mSliderBarNotUsedBitmap = Bitmap.createScaledBitmap(rawBarNotUsedBitmap, slider_bar_width, slider_bar_height, false);

        thumb_top_position = (bottom - top)/2;
        thumb_top_position -= thumb_height/2;

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setDelegateOnTouchListener(View.OnTouchListener listener) {
        mDelegateOnTouchListener = listener;
    }

    @Override
    public void setDecimalMultiplier(int mult_arg){
        decimal_multiplier = mult_arg;
    }

    @Override
    public int GetMinValue(){
        return slider_min_value;
    }

    @Override
    public void setRange(int min_range_arg, int max_range_arg){
        slider_min_value = min_range_arg;
        slider_max_value = max_range_arg;
        slider_range = slider_max_value - slider_min_value;
    }

    @Override
    public int setValue(float val_arg){
        // The position changes only in the next onDraw, so getSliderValue reports the old position
        // until then. The return value is the value truncated toward zero.
        value_to_set = val_arg;
        set_slider_value = true;
        invalidate();
        return (int)value_to_set;
    }

    @Override
    public float getSliderValue() {
        float slider_value = 0;
        // Example with range -10..10, travel 360 and multiplier 10: x = 100 gives 100/360*20 - 10
        // = -4.44, rounded to -4.4, and x = 270 gives 5.0. The clamp below also covers a touch
        // position past either end that onDraw has not clamped yet.
        slider_value = ((float) slider_x_position / (float) slider_width) * (float) slider_range + slider_min_value;

        // round value to the precision given by decimal_multiplier
        slider_value = Math.round(slider_value * decimal_multiplier);
        slider_value = slider_value / decimal_multiplier;

        if(slider_value > slider_max_value)
            slider_value = slider_max_value;
        else if(slider_value < slider_min_value)
            slider_value = slider_min_value;

        return slider_value;
    }

    @Override
    public void setEnabled(boolean flag){
        super.setEnabled(flag);
        is_enabled = flag;
    }

    @Override
    public void setNotUsed(boolean flag){
        // A slider marked not used takes no touches; clearing the mark leaves it as it was.
        is_enabled = is_enabled && !flag;
        is_not_used = flag;
    }

    @Override
    public void onFinishInflate() {
        // The thumb at index 1 is taken and removed before the bar, so the bar is still at index 0
        // when fetched. The null checks stop a second call from removing other children.
        if (mThumbImageView == null) {
            mThumbImageView = (ImageView) getChildAt(1);
            removeView(mThumbImageView);
        }
        if (mSliderBarImageView == null) {
            mSliderBarImageView = (ImageView) getChildAt(0);
            removeView(mSliderBarImageView);
        }
        super.onFinishInflate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // handle down, move and up events only while enabled
        if(is_enabled) {
            // When disabled, returning false leaves the event unconsumed and the delegate is not
            // called.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return updateTouchPosition(view, event);
                case MotionEvent.ACTION_MOVE:
                    return updateTouchPosition(view, event);
                case MotionEvent.ACTION_UP:
                    return updateTouchPosition(view, event);
            }
        }

        return false;
    }

    /**
     * The thumb's left edge becomes the touch x less half the thumb width, which centres the thumb
     * under the finger. The delegate runs after this update, so a getSliderValue call from it
     * already sees the new position.
     */
    private boolean updateTouchPosition(View view, MotionEvent event)
    {
        // remove thumb offset
        int x = (int)event.getX() - thumb_offset;
        // onDraw clamps this x into 0..slider_right_position.
        invalidate();

        // adjust x (left) coordinate of slider
        slider_x_position = x;

        // dispatch event to registered listener
        if(mDelegateOnTouchListener != null)
            mDelegateOnTouchListener.onTouch(view, event);

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A pending setValue takes the place of the touch position; otherwise the touch position
        // is clamped to 0..slider_right_position.
        if(set_slider_value) {
            float bar_ratio = (value_to_set - slider_min_value)/(float)slider_range;
            slider_x_position = (int)(slider_width * bar_ratio);
            set_slider_value = false;
        }
        else {
            // constrain coordinates
            if (slider_x_position < 0)
                slider_x_position = 0;
            else if (slider_x_position > slider_right_position)
                slider_x_position = slider_right_position;
        }

        // The bitmaps exist only after onLayout, hence the null checks. The not-used bar takes
        // precedence over the enabled one.
        if(mSliderBarBitmap != null) {
            if(is_not_used)
                canvas.drawBitmap(mSliderBarNotUsedBitmap, slider_left_position, slider_top_position, null);
            else if(is_enabled)
                canvas.drawBitmap(mSliderBarBitmap, slider_left_position, slider_top_position, null);
            else
                canvas.drawBitmap(mSliderBarDisabledBitmap, slider_left_position, slider_top_position, null);
        }
        if(mThumbBitmap != null)
            canvas.drawBitmap(mThumbBitmap, slider_x_position, thumb_top_position, null);
    }
}
