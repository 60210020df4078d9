/*
 * A two-thumb horizontal range slider painted straight onto a canvas, with the upper thumb in a
 * top row and the lower thumb in the row below. onFinishInflate reads the thumb size from the
 * inflated children and detaches them. onLayout scales the raw bitmaps, works out the bar geometry
 * and slider_width, then turns the stored values into pixel positions. A touch picks a thumb by
 * its row, moves it in pixels, keeps the MIN_BANDWIDTH gap, converts the positions back to values,
 * redraws and forwards the event to the delegate listener. The slider type decides which bar
 * segments and thumbs onDraw paints, and which thumb getSliderValue() reports.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Thumb positions are pixel offsets from the bar's left edge, in 0..slider_width. Thumb values are
 * in slider_min_value..slider_max_value units, and UpdateThumbPositions and onTouch keep the two
 * in step.
 */
public class HorizontalSlider_2_thumb extends CwSlider implements
		View.OnTouchListener
{
	private ImageView mThumbImageView;
	private ImageView mSliderBarImageView;
	private int mThumbWidth;
	private Bitmap mSliderBarBitmap;
	private Bitmap mThumbBitmapUpper;
	private Bitmap mThumbBitmapLower;
	private Bitmap mSliderBarDisabledBitmap;

	private Bitmap rawThumbBitmapUpper;
	private Bitmap rawThumbBitmapLower;
	private Bitmap rawBarEnabledBitmap;
	private Bitmap rawBarDisabledBitmap;

	private int barTopPosition, upperThumbPosition, lowerThumbPosition,
			slider_left_position, slider_right_position,
			slider_width, slider_bar_height;

	/**
	 * These values outlast a relayout: onLayout maps them into the new slider_width, so the thumbs
	 * keep their value when the width changes.
	 */
	private float upperThumbValue, lowerThumbValue;

	private int slider_top_position;
	private int slider_bottom_position;

	private Boolean is_enabled = false;

	private Boolean set_slider_value = true;

	private int enabledImage = R.drawable.slider_bar_horz_thin_border;
	private int disabledImage = R.drawable.slider_bar_horz_disabled_thin_border;

	/**
	 * Chosen on ACTION_DOWN by the touch row; every following MOVE drags this same thumb.
	 */
	private SLIDER_VALUE selected_slider = SLIDER_VALUE.SLIDER_UPPER;

	Rect disable_bitmap_src;
	Rect disable_bitmap_dest;

	Rect enable_bitmap_src;
	Rect enable_bitmap_dest;

	/**
	 * Measured in pixels, not value units, and applied only while dragging.
	 */
	public final static int MIN_BANDWIDTH = 10;

	/**
	 * slider_range is computed once here from the initial values, so every path that changes min
	 * or max must recompute it too. A range of zero makes the value-to-pixel divisions divide by
	 * zero.
	 */
	private int slider_min_value = 0, slider_max_value = 1000,
			slider_range = slider_max_value - slider_min_value;

	private final int slider_sensitivity = 10;
	private int value_to_set = 0;
	private int yPosition = 0;
	private int thumb_offset = 0;
	private int window_height;

	private View.OnTouchListener mDelegateOnTouchListener;
	HORZ_SLIDER_TYPE slider_type = HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN;

	private int m_thumb_height;

	public HorizontalSlider_2_thumb(Context context)
	{
		this(context, null);
		setWillNotDraw(false);
		this.setOnTouchListener(this);
	}

	/**
	 * Delegates first so the bitmaps are decoded, then sets the range; for example min 20 and max
	 * 200 give slider_range 180.
	 */
	public HorizontalSlider_2_thumb(Context context, int min, int max)
	{
		this(context, null);
		setWillNotDraw(false);
		this.setOnTouchListener(this);
		slider_min_value = min;
		slider_max_value = max;
		slider_range = slider_max_value - slider_min_value;
	}

	public HorizontalSlider_2_thumb(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);

		rawThumbBitmapUpper = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.slider_thumb_upper);
		rawThumbBitmapLower = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.slider_thumb_lower);
		rawBarEnabledBitmap = BitmapFactory.decodeResource(getContext()
				.getResources(), enabledImage);
		rawBarDisabledBitmap = BitmapFactory.decodeResource(getContext()
				.getResources(), disabledImage);
		this.setOnTouchListener(this);

	}

	/**
	 * Decodes the thumbs here and the bar images through setImages, using the default enabled and
	 * disabled drawables.
	 */
	public HorizontalSlider_2_thumb(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		rawThumbBitmapUpper = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.slider_thumb_upper);
		rawThumbBitmapLower = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.slider_thumb_lower);
		setImages(enabledImage, disabledImage);
		this.setOnTouchListener(this);

	}

	/**
	 * Decodes only the raw bitmaps; the scaled bar bitmaps that onDraw paints are rebuilt from
	 * them at the next onLayout.
	 */
	public void setImages(int enabledId, int disabledId)
	{
		enabledImage = enabledId;
		disabledImage = disabledId;
		rawBarEnabledBitmap = BitmapFactory.decodeResource(getContext()
				.getResources(), enabledImage);
		rawBarDisabledBitmap = BitmapFactory.decodeResource(getContext()
				.getResources(), disabledImage);
	}

	@Override
	public void setDelegateOnTouchListener(OnTouchListener onTouchListener)
	{
		mDelegateOnTouchListener = onTouchListener;
	}

	/**
	 * Converts value to a pixel offset clamped to 0..slider_width, keeps it in value_to_set and
	 * returns it, without moving either thumb or redrawing. Example: range 0..1000, width 400,
	 * value 250 gives 0.25 and returns 100; value 1200 gives 480, clamped to 400.
	 */
	@Override
	public int setValue(float value)
	{
		float pos = ((value - slider_min_value) / slider_range);
		value_to_set = (int) (slider_width * pos);

		if (value_to_set < 0)
		{
			value_to_set = 0;
		}
		else if (value_to_set > slider_width)
		{
			value_to_set = slider_width;
		}

		set_slider_value = true;

		return value_to_set;
	}

	/**
	 * Any argument other than SLIDER_UPPER sets the lower thumb. Unlike a drag, no MIN_BANDWIDTH
	 * gap is enforced here.
	 */
	public void setValue(SLIDER_VALUE which_value, float value)
	{

		if (which_value == SLIDER_VALUE.SLIDER_UPPER)
		{
			upperThumbValue = value;
		}
		else
			lowerThumbValue = value;

		UpdateThumbPositions();
		invalidate();
	}

	public void SetType(HORZ_SLIDER_TYPE which_type)
	{
		slider_type = which_type;
		invalidate();
	}

	@Override
	public int GetMinValue()
	{
		return slider_min_value;
	}

	/**
	 * Thumb positions are not recomputed here; the new range takes effect at the next onLayout or
	 * setValue(SLIDER_VALUE, float).
	 */
	@Override
	public void setRange(int min, int max)
	{

		slider_min_value = min;
		slider_max_value = max;
		slider_range = slider_max_value - slider_min_value;

	}

	public HORZ_SLIDER_TYPE GetSliderType()
	{
		return slider_type;
	}

	@Override
	public void setDecimalMultiplier(int decimal_value)
	{

	}

	@Override
	public void setNotUsed(boolean bool)
	{

	}

	/**
	 * Turns a fraction of the bar width into a value, clamped to the range. Example: range 0..1000
	 * with fraction 0.3 gives 300; fraction 1.2 gives 1200, clamped to 1000.
	 */
	private float ComputeSliderValue(float position)
	{
		float out_val = 0;

		out_val = (position * (float) slider_range) + (float) slider_min_value;

		if (out_val > slider_max_value)
		{
			out_val = (float) slider_max_value;
		}
		else if (out_val < slider_min_value)
		{
			out_val = (float) slider_min_value;
		}

		return out_val;
	}

	/**
	 * A LEFT slider reports its lower thumb and every other type its upper thumb. slider_width
	 * stays 0 until onLayout sets it, so before layout the fraction divides by zero.
	 */
	@Override
	public float getSliderValue()
	{
		float out_value;

		if (slider_type == HORZ_SLIDER_TYPE.HORZ_SLIDER_LEFT)
		{
			out_value = ComputeSliderValue((float) lowerThumbPosition
					/ (float) slider_width);

		}
		else
		{
			out_value = ComputeSliderValue((float) upperThumbPosition
					/ (float) slider_width);
		}

		return out_value;
	}

	/**
	 * Any argument other than SLIDER_LOWER reads the upper thumb.
	 */
	public float getSliderValue(SLIDER_VALUE which_value)
	{
		float out_value;

		if (which_value == SLIDER_VALUE.SLIDER_LOWER)
		{
			out_value = ComputeSliderValue((float) lowerThumbPosition
					/ (float) slider_width);

		}
		else
		{
			out_value = ComputeSliderValue((float) upperThumbPosition
					/ (float) slider_width);
		}

		return out_value;

	}

	@Override
	public void setEnabled(boolean isEnabled)
	{
		super.setEnabled(isEnabled);
		is_enabled = isEnabled;
	}

	/* OVERRIDES */
	@Override
	public void onFinishInflate()
	{
		// Expects three inflated children: the bar at index 0, the thumb at 1 and a sizing
		// placeholder at 2. The placeholder is removed first so that indices 0 and 1 still hold.
		// Its layout params give the thumb width and height used for all bitmap scaling.
		ImageView dummy = (ImageView) this.getChildAt(2);
		this.removeView(dummy);
		mThumbWidth = dummy.getLayoutParams().width;
		m_thumb_height = dummy.getLayoutParams().height;

		// this should run only once
		if (mThumbImageView == null)
		{
			mThumbImageView = (ImageView) this.getChildAt(1);
			this.removeView(mThumbImageView);

		}
		if (mSliderBarImageView == null)
		{
			// Still at index 0 after child 1 is removed. Both views are detached because onDraw
			// paints the bar and thumbs from bitmaps.
			mSliderBarImageView = (ImageView) this.getChildAt(0);
			this.removeView(mSliderBarImageView);
		}
		super.onFinishInflate();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{

		// Relies on the raw bitmaps decoded in the constructors and the thumb size read in
		// onFinishInflate. All scaled bitmaps are rebuilt on every layout.
		mThumbBitmapUpper = Bitmap.createScaledBitmap(rawThumbBitmapUpper,
				mThumbWidth, m_thumb_height, false);
		mThumbBitmapLower = Bitmap.createScaledBitmap(rawThumbBitmapLower,
				mThumbWidth, m_thumb_height, false);

		// The bar starts 70% of the way down the thumb height. For thumb height 60 it starts at 42
		// and is 40 tall, so it spans 42..82 across the boundary between the thumb rows at 60.
		barTopPosition = (m_thumb_height * 70) / 100;

		// Half the thumb width, subtracted from a touch x so that the finger sits at the thumb's
		// centre.
		thumb_offset = mThumbBitmapUpper.getWidth() / 2;
		window_height = (mThumbBitmapUpper.getHeight() * 25) / 10;
		slider_left_position = thumb_offset;

		// The last mThumbWidth pixels are kept free so a thumb at slider_width still fits.
		// Example: l 0, r 500, thumb width 40 give slider_right_position 460 and slider_width 460.
		slider_right_position = r - mThumbWidth;
		slider_width = slider_right_position - l;

		slider_bar_height = (mThumbBitmapUpper.getHeight() * 2) / 3;
		slider_top_position = mThumbBitmapUpper.getHeight() - slider_bar_height
				/ 2;

		slider_bottom_position += mThumbBitmapUpper.getHeight();

		// Both bars are scaled to the full slider width so that onDraw can crop either one at a
		// thumb position.
		mSliderBarBitmap = Bitmap.createScaledBitmap(rawBarEnabledBitmap,
				slider_width, slider_bar_height, false);
		mSliderBarDisabledBitmap = Bitmap.createScaledBitmap(
				rawBarDisabledBitmap, slider_width, slider_bar_height, false);

		// Must run after slider_width is set so that the stored values map into the current width.
		UpdateThumbPositions();

		super.onLayout(changed, l, t, slider_right_position, b);

	}

	/**
	 * A value that maps outside 0..slider_width leaves that thumb where it was instead of being
	 * clamped. Example: range 0..1000 and width 400 put upper value 750 at 300; value 1100 maps to
	 * 440 and is ignored.
	 */
	private void UpdateThumbPositions()
	{

		int temp_value;

		float val_diff = upperThumbValue - slider_min_value;

		temp_value = (int) (slider_width * (val_diff / slider_range));

		if ((temp_value >= 0) && (temp_value <= slider_width))
		{
			upperThumbPosition = temp_value;
		}

		val_diff = lowerThumbValue - slider_min_value;

		temp_value = (int) (slider_width * (val_diff / slider_range));

		if ((temp_value >= 0) && (temp_value <= slider_width))
		{
			lowerThumbPosition = temp_value;
		}
	}

	/**
	 * Rebuilt on every draw because the type cases in onDraw change these rects' edges; fresh
	 * rects keep one frame's crop out of the next.
	 */
	private void SetSliderRects()
	{
		disable_bitmap_src = new Rect(0, 0, slider_width, slider_bar_height);
		disable_bitmap_dest = new Rect(slider_left_position, barTopPosition,
				slider_width, barTopPosition + slider_bar_height);

		enable_bitmap_src = new Rect(0, 0, slider_width, slider_bar_height);
		enable_bitmap_dest = new Rect(slider_left_position, barTopPosition,
				slider_width, barTopPosition + slider_bar_height);

		Log.i("@@@ enable_bitmap_src", String.valueOf(enable_bitmap_src));
		Log.i("@@@ enable_bitmap_dest", String.valueOf(enable_bitmap_dest));

	}

	/**
	 * ACTION_UP is only forwarded to the delegate. DOWN picks a thumb and both DOWN and MOVE drag
	 * it; returning true for them keeps the gesture's later events coming here. Any other action
	 * returns false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		final int action = ev.getAction();

		if (action == MotionEvent.ACTION_UP)
		{
			if (mDelegateOnTouchListener != null)
				mDelegateOnTouchListener.onTouch(v, ev);
			return true;
		}

		if (action == MotionEvent.ACTION_DOWN)
		{

			yPosition = (int) ev.getY();

			// Touches in the upper row move the upper thumb, below it the lower thumb
			if (yPosition < m_thumb_height)
			{
				selected_slider = SLIDER_VALUE.SLIDER_UPPER;
			}
			else
			{
				selected_slider = SLIDER_VALUE.SLIDER_LOWER;

			}
		}

		if (action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_MOVE)
		{

			// Example: thumb width 40 and a touch at 120 give x 100, the thumb's left edge. A
			// touch that lands outside 0..slider_width moves nothing but is still consumed.
			final int x = (int) ev.getX() - thumb_offset;

			if ((x >= 0) && (x <= slider_width))
			{
				if (selected_slider == SLIDER_VALUE.SLIDER_UPPER)
				{
					if (x <= slider_width)
					{

						upperThumbPosition = x;

						// If the lower thumb lies less than MIN_BANDWIDTH below the upper
						// one, pull it back to MIN_BANDWIDTH below the upper thumb, within the slider
						if (lowerThumbPosition > (x - MIN_BANDWIDTH))
						{
							// Near the left end the gap can shrink: dragging the upper thumb to 5
							// gives max(-5, 0) = 0, a gap of 5.
							lowerThumbPosition = Math.max(x - MIN_BANDWIDTH, 0);
						}
					}

				}
				else
				{
					if (x >= 0)
					{
						lowerThumbPosition = x;

						// Keep the upper thumb at least MIN_BANDWIDTH
						// above the lower thumb, within the slider
						if (upperThumbPosition < (lowerThumbPosition + MIN_BANDWIDTH))
						{
							// Near the right end the gap can shrink too: with width 400, a lower
							// thumb at 395 puts the upper at min(405, 400) = 400.
							upperThumbPosition = Math.min(lowerThumbPosition + MIN_BANDWIDTH, slider_width);
						}
					}
				}
				// Keep the stored values with the thumbs, so a relayout leaves them where they
				// were dragged
				upperThumbValue = getSliderValue(SLIDER_VALUE.SLIDER_UPPER);
				lowerThumbValue = getSliderValue(SLIDER_VALUE.SLIDER_LOWER);

				// Redraw the canvas
				invalidate();

				// Now that we've got a new value, invoke the listener
				if (mDelegateOnTouchListener != null)
					mDelegateOnTouchListener.onTouch(v, ev);
			}
			return true;
		}

		return false;
	}

	/**
	 * Draw order matters: in BETWEEN the disabled bar goes first and the enabled segment over it;
	 * the thumbs come last so they sit on top.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Fresh rects are needed first, as the switch below changes their edges.
		SetSliderRects();

		// draw the slider bar for the current slider type
		if (mSliderBarBitmap != null)
		{
			// Nothing is painted until onLayout has built the scaled bar bitmaps.
			switch (slider_type)
			{
				case HORZ_SLIDER_FULL:
				{
					canvas.drawBitmap(mSliderBarBitmap, slider_left_position,
							barTopPosition, null);
					break;
				}
				case HORZ_SLIDER_BETWEEN:
				{
					canvas.drawBitmap(mSliderBarDisabledBitmap,
							disable_bitmap_src, disable_bitmap_dest, null);

					// Set the enabled bounds
					int halfThumbWidth = mThumbWidth / 2;
					enable_bitmap_src.left = 0;
					enable_bitmap_src.right = enable_bitmap_src.width();
					// The enabled part runs from the centre of the lower thumb to the centre of
					// the upper one. Example: thumb width 40, lower 100 and upper 300 give
					// destination 120..320, and the whole bar bitmap is scaled into that span.
					enable_bitmap_dest.left = halfThumbWidth + lowerThumbPosition;
					enable_bitmap_dest.right = halfThumbWidth + upperThumbPosition;

					canvas.drawBitmap(mSliderBarBitmap, enable_bitmap_src,
							enable_bitmap_dest, null);

					canvas.drawBitmap(mThumbBitmapUpper, upperThumbPosition, 0,
							null);
					canvas.drawBitmap(mThumbBitmapLower, lowerThumbPosition,
							m_thumb_height, null);

					break;
				}
				case HORZ_SLIDER_LEFT:
				{
					// The enabled image ends at the lower thumb's centre and the disabled image
					// covers the rest of the bar from there.
					enable_bitmap_src.right = lowerThumbPosition + thumb_offset;
					enable_bitmap_dest.right = lowerThumbPosition
							+ thumb_offset;

					canvas.drawBitmap(mSliderBarBitmap, enable_bitmap_src,
							enable_bitmap_dest, null);

					disable_bitmap_src.left = lowerThumbPosition + thumb_offset;
					disable_bitmap_dest.left = lowerThumbPosition + thumb_offset;
					canvas.drawBitmap(mSliderBarDisabledBitmap,
							disable_bitmap_src, disable_bitmap_dest, null);

					canvas.drawBitmap(mThumbBitmapLower, lowerThumbPosition,
							m_thumb_height, null);
					break;

				}
				case HORZ_SLIDER_RIGHT:
				{
					// The reverse of LEFT: the disabled image runs up to the upper thumb's centre
					// and the enabled image after it.
					enable_bitmap_src.left = upperThumbPosition + thumb_offset;

					enable_bitmap_dest.left = upperThumbPosition + thumb_offset;

					canvas.drawBitmap(mSliderBarBitmap, enable_bitmap_src,
							enable_bitmap_dest, null);

					disable_bitmap_src.right = upperThumbPosition
							+ thumb_offset;
					disable_bitmap_dest.right = upperThumbPosition
							+ thumb_offset;

					canvas.drawBitmap(mSliderBarDisabledBitmap,
							disable_bitmap_src, disable_bitmap_dest, null);

					canvas.drawBitmap(mThumbBitmapUpper, upperThumbPosition, 0,
							null);

					break;

				}
				default:
				{
					break;
				}

			}
		}

		// RIGHT shows only the upper thumb, LEFT only the lower one, BETWEEN both and FULL
		// neither. Both thumb bitmaps stay null until the first onLayout.
		if (mThumbBitmapUpper != null)
		{

			if ((slider_type == HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT)
					|| (slider_type == HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN))
			{
				canvas.drawBitmap(mThumbBitmapUpper, upperThumbPosition, 0,
						null);
			}

		}

		if (mThumbBitmapLower != null)
		{

			if ((slider_type == HORZ_SLIDER_TYPE.HORZ_SLIDER_LEFT)
					|| (slider_type == HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN))
			{
				canvas.drawBitmap(mThumbBitmapLower, lowerThumbPosition,
						m_thumb_height, null);
			}

		}
		Log.i("@@@! disable_bitmap_src", String.valueOf(disable_bitmap_src));
		Log.i("@@@!disable_bitmap_dest", String.valueOf(disable_bitmap_dest));

	}
}
