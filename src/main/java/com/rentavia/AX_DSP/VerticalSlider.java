/*
 * A vertical slider view that draws a bar and a thumb from bitmaps and maps the thumb's vertical
 * position to a value between a minimum and a maximum. onFinishInflate takes the two child
 * ImageViews out of the layout to learn the thumb's size. onLayout then scales the raw bitmaps and
 * computes the positions that onDraw uses. setValue queues a value that the next onDraw turns into
 * a thumb position. Touches set that position directly, and getSliderValue converts it back,
 * rounded to 1/decimal_multiplier; touches are also forwarded to an optional delegate listener.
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

public class VerticalSlider extends CwSlider implements View.OnTouchListener {

    /**
     * Thumb travel in pixels (view height minus thumb height); it is the divisor in both value
     * conversions.
     */
    private int slider_height;
    private View.OnTouchListener mDelegateOnTouchListener;
    private Bitmap mSliderBarBitmap;
    private Bitmap mSliderBarDisabledBitmap;
    private Bitmap mSliderBarNotUsedBitmap;
    private Bitmap mThumbBitmap;
    private ImageView mSliderBarImageView;
    private ImageView mThumbImageView;
    private int slider_left_position;
    /**
     * Top edge of the thumb: 0 corresponds to the maximum value and slider_height to the minimum.
     */
    private int slider_y_position;
    private int thumb_left_position;
    private int slider_top_position;
    private int slider_bottom_position;
    /**
     * 10 rounds values to steps of 0.1; 100 would give 0.01.
     */
    private int decimal_multiplier = 10;
    private Boolean is_enabled;
    private Boolean is_not_used;
    /**
     * Starts true, so the first draw places the thumb from value_to_set (0) rather than from a
     * touch.
     */
    private Boolean set_slider_value = true;

    private int slider_min_value = -10;
    private int slider_max_value = 10;
    /**
     * Computed from the defaults (20), and again wherever min and max are set.
     */
    private int slider_range = slider_max_value - slider_min_value;
    /**
     * Pending value for onDraw to convert into slider_y_position; it is not clamped to the range.
     */
    private float value_to_set = 0;

    /**
     * Half the thumb height, subtracted from touch y so the finger lands on the thumb's centre.
     */
    private int thumb_offset = 0;

    // variables related to bitmap resources of slider
    private Bitmap rawThumbBitmap;
    private Bitmap rawBarEnabledBitmap;
    private Bitmap rawBarDisabledBitmap;
    private Bitmap rawBarNotUsedBitmap;

    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        is_enabled = false;
        is_not_used = false;
        // Decodes the raw bitmaps that onLayout scales; the other constructors run this one or
        // decode them too.
        rawThumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_thumb);
        rawBarEnabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar);
        rawBarDisabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_disabled);
        rawBarNotUsedBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_hidden);
        setOnTouchListener(this);
    }

    /**
     * Bitmaps and the touch listener come from the chained attrs constructor.
     */
    public VerticalSlider(Context context) {
        this(context, null);
        setWillNotDraw(false);
        setOnTouchListener(this);
        is_enabled = false;
        is_not_used = false;
    }

    /**
     * The range is recomputed because the field initializer used the default -10 to 10.
     */
    public VerticalSlider(Context context, int min, int max){
        this(context, null);
        setWillNotDraw(false);
        setOnTouchListener(this);
        is_enabled = false;
        is_not_used = false;
        slider_min_value = min;
        slider_max_value = max;
        slider_range = slider_max_value - slider_min_value;
    }

    public VerticalSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setOnTouchListener(this);
        is_enabled = false;
        is_not_used = false;
        rawThumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_thumb);
        rawBarEnabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar);
        rawBarDisabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_disabled);
        rawBarNotUsedBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_hidden);
    }

    /**
     * Needs onFinishInflate to have set mThumbImageView, with fixed pixel width and height in its
     * layout params. Example: a 100x400 view with a 60x60 thumb gives thumb_offset 30,
     * slider_height 340, bar width 40, bar left 30 and thumb left 20.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        slider_top_position = 0;
        slider_bottom_position = bottom;

        final int thumb_width = mThumbImageView.getLayoutParams().width;
        final int thumb_height = mThumbImageView.getLayoutParams().height;
        mThumbBitmap = Bitmap.createScaledBitmap(rawThumbBitmap, thumb_width, thumb_height, false);
        thumb_offset = mThumbBitmap.getHeight()/2;

        // The bar starts half a thumb below the top and is slider_height tall, so its ends match
        // the range of the thumb's centre.
        slider_top_position += thumb_offset;
        slider_bottom_position -= thumb_width;

        slider_height = bottom - top;
        slider_height -= thumb_height;
        slider_bottom_position = slider_height;
        final int slider_bar_width = thumb_width*2/3;   // slider bar should be 2/3 min width of thumb image
        final int slider_bar_height = slider_height;
        // Centres the bar horizontally: half the view width minus half the bar width.
        slider_left_position = (right - left)/2;
        slider_left_position -= slider_bar_width/2;
        mSliderBarBitmap = Bitmap.createScaledBitmap(rawBarEnabledBitmap, slider_bar_width, slider_bar_height, false);
        mSliderBarDisabledBitmap = Bitmap.createScaledBitmap(rawBarDisabledBitmap, slider_bar_width, slider_height, false);
        mSliderBarNotUsedBitmap = Bitmap.createScaledBitmap(rawBarNotUsedBitmap, slider_bar_width, slider_height, false);

        thumb_left_position = (right - left)/2;
        thumb_left_position -= thumb_width/2;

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
    /**
     * Does not move the thumb; the current y is reinterpreted in the new range until setValue is
     * called.
     */
    @Override
    public void setRange(int min_range_arg, int max_range_arg){
        slider_min_value = min_range_arg;
        slider_max_value = max_range_arg;
        slider_range = slider_max_value - slider_min_value;
    }

    /**
     * Takes effect at the next onDraw; the returned int truncates toward zero, so 2.7 gives 2 and
     * -2.7 gives -2.
     */
    @Override
    public int setValue(float val_arg){
        value_to_set = val_arg;
        set_slider_value = true;
        invalidate();
        return (int)value_to_set;
    }

    @Override
    public float getSliderValue() {
        float slider_value = 0;
        // Inverts the onDraw mapping: with range -10..10, slider_height 340 and y 85, (340-85)/340
        // = 0.75, 0.75*20 = 15, and 15 - 10 = 5.0.
        slider_value = (((float) slider_bottom_position - (float) slider_y_position) / (float) slider_height) * (float) slider_range + slider_min_value;

        // round value to the precision given by decimal_multiplier
        slider_value = Math.round(slider_value * decimal_multiplier);
        slider_value = slider_value / decimal_multiplier;

        // Needed because a touch can set y beyond either end before onDraw clamps it.
        if(slider_value > slider_max_value)
            slider_value = slider_max_value;
        else if(slider_value < slider_min_value)
            slider_value = slider_min_value;

        return slider_value;
    }

    @Override
    public void setEnabled(boolean flag){
        super.setEnabled(flag);
        // A later setNotUsed(true) forces this back to false.
        is_enabled = flag;
    }

    @Override
    public void setNotUsed(boolean flag){
        // A slider marked not used takes no touches; clearing the mark leaves it as enabled or
        // disabled as it was. onDraw checks not-used before enabled.
        is_enabled = is_enabled && !flag;
        is_not_used = flag;
    }

    /**
     * Expects child 0 to be the bar and child 1 the thumb. The thumb is removed first so that the
     * bar is still at index 0 afterwards.
     */
    @Override
    public void onFinishInflate() {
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
     * event.getY() is relative to this view; the redraw request is served later, so onDraw sees
     * the new y and clamps it.
     */
    private boolean updateTouchPosition(View view, MotionEvent event)
    {
        // remove thumb offset
        int y = (int)event.getY() - thumb_offset;
        invalidate();

        // adjust y (top) coordinate of slider
        slider_y_position = y;

        // dispatch event to registered listener
        if(mDelegateOnTouchListener != null)
            mDelegateOnTouchListener.onTouch(view, event);

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // redraw gain slider bar

        if(set_slider_value) {
            // Example: value 5 with range -10..10 gives ratio 0.75, and with slider_height 340 the
            // y is 340 - 255 = 85, the inverse of getSliderValue.
            float bar_ratio = (value_to_set - slider_min_value)/(float)slider_range;
            slider_y_position = slider_height - (int)(slider_height * bar_ratio);
            set_slider_value = false;
        }
        else {
            // constrain coordinates
            if (slider_y_position < 0)
                slider_y_position = 0;
            else if (slider_y_position > slider_bottom_position)
                slider_y_position = slider_bottom_position;
        }

        // The bitmaps are null until the first onLayout, so nothing is drawn before then; the
        // not-used state takes priority over enabled.
        if(mSliderBarBitmap != null) {
            if(is_not_used)
                canvas.drawBitmap(mSliderBarNotUsedBitmap, slider_left_position, slider_top_position, null);
            else if(is_enabled)
                canvas.drawBitmap(mSliderBarBitmap, slider_left_position, slider_top_position, null);
            else
               canvas.drawBitmap(mSliderBarDisabledBitmap, slider_left_position, slider_top_position, null);
        }
        if(mThumbBitmap != null)
            canvas.drawBitmap(mThumbBitmap, thumb_left_position, slider_y_position, null);
    }
}
