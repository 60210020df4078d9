package com.rentavia.AX_DSP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

public class ViewParametricGraph extends View {

    FilterData filter_data[];

    Paint paint;        // used by onDraw

    Path    path;       // used by onDraw

    // FIXME make these private...
    float graph_x_max;
    float graph_x_min;
    float graph_y_zero = 206;
    float graph_y_max;
    float graph_y_min = 385;

    int window_width;
    int window_height;

    int coord_y_offset;

    final int number_data_point = 20000;

    int composite_y[] =  new int [number_data_point];

    int graph_width;
    int graph_height;

    int dot_width  = 20;
    int dot_height = 20;

    float window_scale_y = 1;
    float graph_scale_y  = 1;

    float window_scale_x = 1;
    float graph_scale_x  = 1;

    public ViewParametricGraph(Context context, AttributeSet attrs,
                               int defStyle)
    {
        // Runs the (Context, AttributeSet) constructor for the filters, paint and path; defStyle
        // is not applied.
        this(context, attrs);

        graph_x_max     = 755;
        graph_x_min     = 55;
        graph_y_zero    = 206;
        graph_y_max     = 31;
        graph_y_min     = 385;
        graph_height    = 420;  // pixels of design snapshot - assume hi res
        graph_width     = 790;  // pixels of design snapshot
    }

    public ViewParametricGraph(Context context, AttributeSet attrs){
        super(context, attrs);

        // The other constructors run this one, which creates `filter_data`, `paint` and `path`.
        // `onLayout` and `onDraw` rely on them and on exactly five entries.
        filter_data = new FilterData[5];

        filter_data[0] = new FilterData();
        filter_data[0].SetEqFilter(new DspEqFilter(0, 0, 100, 2.14f, 0));
        filter_data[0].SetBitMap(R.drawable.parametric_dot_brown);
        filter_data[0].graph_color = getResources().getColor(R.color.graph_brown);
        // Before the first layout the scales are 1 and `coord_y_offset` is 0, so this position is
        // provisional until `onLayout` recomputes it.
        filter_data[0].SetFreqY(100, 0);

        filter_data[1] = new FilterData();
        filter_data[1].eq_filter = new DspEqFilter(0, 1, 200, 2.14f, 0);
        filter_data[1].SetBitMap(R.drawable.parametric_dot_red);
        filter_data[1].graph_color = getResources().getColor(R.color.graph_red);
        filter_data[1].SetFreqY(200, 0);

        filter_data[2] = new FilterData();
        filter_data[2].eq_filter = new DspEqFilter(0, 2, 1000, 2.14f, 0);
        filter_data[2].SetBitMap(R.drawable.parametric_dot_orange);
        filter_data[2].graph_color = getResources().getColor(R.color.graph_orange);
        filter_data[2].SetFreqY(1000, 0);

        filter_data[3] = new FilterData();
        filter_data[3].eq_filter = new DspEqFilter(0, 3, 2000, 2.14f, 0);
        filter_data[3].SetBitMap(R.drawable.parametric_dot_yellow);
        filter_data[3].graph_color = getResources().getColor(R.color.graph_yellow);
        filter_data[3].SetFreqY(2000, 0);

        filter_data[4] = new FilterData();
        filter_data[4].eq_filter = new DspEqFilter(0, 4, 6000, 2.14f, 0);
        filter_data[4].SetBitMap(R.drawable.parametric_dot_green);
        filter_data[4].graph_color = getResources().getColor(R.color.graph_green);
        filter_data[4].SetFreqY(6000, 0);

        graph_x_max     = 755;
        graph_x_min     = 55;
        graph_y_zero    = 206;
        graph_y_max     = 31;
        graph_y_min     = 385;
        graph_height    = 420;  // pixels of design snapshot - assume hi res
        graph_width     = 790;  // pixels of design snapshot

        paint = new Paint();
        path  = new Path();
    }

    public ViewParametricGraph(android.content.Context context)
    {
        this(context, null);
        setWillNotDraw(false);

        graph_x_max     = 755;
        graph_x_min     = 55;
        graph_y_zero    = 206;
        graph_y_max     = 31;
        graph_y_min     = 385;
        graph_height    = 420;  // pixels of design snapshot - assume hi res
        graph_width     = 790;  // pixels of design snapshot
    }

    /**
     * Recomputes the scaling and the filter dot positions for the new view size.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        setWillNotDraw(false);

        window_height = bottom - top;
        window_width  = right - left;

        // both graph height and actual height have origin at lower left.
        window_scale_y = window_height / (float)graph_height;

        // Design pixels per dB. The span from `graph_y_max` to `graph_y_min` covers 36 dB, so (385
        // − 31) / 36 ≈ 9.83.
        graph_scale_y = (graph_y_min - graph_y_max) / 36.0f;

        // Screen y of the zero-dB line, for example 206 × (840 / 420) = 412 for an 840-pixel-high
        // view.
        coord_y_offset  = (int)(graph_y_zero * window_scale_y);

        // `SetBitMap` scales to the current `dot_width` and `dot_height`, so the bitmaps are
        // decoded again after the size changes.
        if(window_width < 800)         // FIXME remove hard-coded width threshold
        {
            dot_width = dot_height = 10;

            filter_data[0].SetBitMap(R.drawable.parametric_dot_brown);
            filter_data[1].SetBitMap(R.drawable.parametric_dot_red);
            filter_data[2].SetBitMap(R.drawable.parametric_dot_orange);
            filter_data[3].SetBitMap(R.drawable.parametric_dot_yellow);
            filter_data[4].SetBitMap(R.drawable.parametric_dot_green);
        }

        window_scale_x = window_width / (float)graph_width;
        graph_scale_x  = 807 / (graph_x_max - graph_x_min);

        /* force a refresh of the filter dots to the
            correct positions
         */
        filter_data[0].SetFreq(filter_data[0].GetFreq());
        FilterUpdateY(0);

        filter_data[1].SetFreq(filter_data[1].GetFreq());
        FilterUpdateY(1);

        filter_data[2].SetFreq(filter_data[2].GetFreq());
        FilterUpdateY(2);

        filter_data[3].SetFreq(filter_data[3].GetFreq());
        FilterUpdateY(3);

        filter_data[4].SetFreq(filter_data[4].GetFreq());
        FilterUpdateY(4);


        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Sets the filter frequency and moves its dot bitmap accordingly.
     *
     * @param filter_number
     * @param frequency - Hz
     */

    public void FilterSetFrequency(int filter_number, int frequency)
    {
        // `filter_number` must be 0 to 4, or the array access throws.
        filter_data[filter_number].SetFreq(frequency);
    }

    /**
     *
     * @param filter_number
     * @param X coordinate of dot bitmap
     */

    public void  FilterSetX(int filter_number, float X)
    {
        // Inverse of `SetFreq`: from the dot's left edge back to design pixels, then to Hz.
        filter_data[filter_number].SetFreq((int)Math.round(Math.exp(((X + dot_width / 2) / window_scale_x + 246.3892554) / 100.9719798)));
    }

    /**
     * Set the boost and the dot y coordinate
     *
     * @param filter_number
     * @param boost_input: dB gain for bandpass frequency
     */
    public void  FilterSetBoost(int filter_number, float boost_input)
    {
        int y_offset;                 // offset from midpoint in pixels
        float y_coord;               // screen coordinate

        // The boost is stored first so that `FilterUpdateY` on a later layout recomputes the same
        // y.
        filter_data[filter_number].eq_filter.SetBoost(boost_input); //dB

        // Scale from dB to graphics window and from graphics window to screen
        y_offset = (int)(boost_input * graph_scale_y * window_scale_y);

        // remember really need a float division for odd dot_height
        y_coord = (coord_y_offset - y_offset) - dot_height / 2;

        filter_data[filter_number].SetY((int)y_coord);
    }

    /**
     *  Must be called whenever window_scale_y or graph_scale_y changes.
     *  @param filter_number
     */
    public void FilterUpdateY(int filter_number){

        int y_offset;                       // offset from midpoint in pixels
        float y_coord;                      // screen coordinate
        float graph_boost;

        // Works from the boost held in `eq_filter`, so a resize keeps each dot at its current
        // gain.
        graph_boost = filter_data[filter_number].eq_filter.GetBoost();

        // Scale from dB to graphics window and from graphics window to screen
        y_offset = (int)(graph_boost * graph_scale_y * window_scale_y);

        // remember really need a float division for odd dot_height
        y_coord = (coord_y_offset - y_offset) - dot_height / 2;

        filter_data[filter_number].SetY((int)y_coord);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Integer division, so an odd height loses half a pixel.
        float vert_mid = window_height / 2;

        /** First fill values to the zero-dB line - then accumulate eq filter changes
         */

        Arrays.fill(composite_y, coord_y_offset);

        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        float x_pixel = 0.0f;

        /** Draw each filter frequency response curve - also accumulate the total response.
         */

        for(int ix = 0; ix < filter_data.length; ix++){

            if(filter_data[ix] != null){

                Log.i("@#@#@# onDraw", "Filter #: " + ix + "  Enabled: " +
                      filter_data[ix].eq_filter.GetEnabled());


                if(filter_data[ix].eq_filter.GetEnabled()){

                    // Coefficients are refreshed from `eq_filter` before the response is sampled.
                    filter_data[ix].UpdateCoefficients();

                    paint.setColor(filter_data[ix].graph_color);

                    boolean probe = false;

                    path.reset();
                    path.moveTo(graph_x_min * window_scale_x, vert_mid);     // left edge, midpoint

                    // Samples run from 20 Hz to 19995 Hz in 5 Hz steps, so only those indices of
                    // `composite_y` are written. The composite loop must use the same start and
                    // step.
                    for(int iy = 20; iy < number_data_point; iy += 5){

                        float y_screen;

                        float y_int;
                        float rounded_x_value;          // log hz rounded to int

                        float scaled_y;

                        // Y-scale - displayed graph has origin of zero gain at midpoint.
                        float y_gain = (float) ComputeGraphYValue(ix, iy);

                        scaled_y = y_gain * graph_scale_y * window_scale_y;

                        y_screen = coord_y_offset - scaled_y;

                        // FIXME: hard-coded values here depending on current pixel graph dims
                        rounded_x_value    = (int) ((Math.log(iy) * 100.9719798) - 246.3892554);

                        x_pixel = rounded_x_value * window_scale_x;

                        path.lineTo(x_pixel, y_screen);

                        // A filter is filled and its dot drawn only if some sample lies at least
                        // one pixel off the zero-dB line. A flat filter shows neither.
                        if((int)(scaled_y) != 0) probe = true;

                        y_int = (int)y_screen;

                        // We draw each filter frequency response and then accumulate the response
                        // for the composite response - the first filter is overwriting the
                        // untouched response values

                        if(ix == 0){
                            // Filter 0 replaces the zero-dB fill with absolute screen y. Later
                            // filters add only their offset from the zero-dB line. A disabled
                            // filter 0 therefore leaves the zero-dB fill as the base.
                            composite_y[iy] = (int)y_int;
                        } else{
                            // keep track of offset from midpoint for each filter response

                            int y_offset = (int)(y_screen - coord_y_offset);

                            composite_y[iy] += y_offset;
                        }
                    }

                    /* Complete the filter curve down to the midpoint and back to the left
                     * starting edge.
                     */
                    path.lineTo(x_pixel, vert_mid);
                    path.lineTo(graph_x_min * window_scale_x, vert_mid);


                    if(probe){
                        canvas.drawPath(path, paint);
                        canvas.drawBitmap(filter_data[ix].GetBitMap(),
                                          filter_data[ix].GetX(),
                                          filter_data[ix].GetY(),
                                          null);
                    }

                    filter_data[ix].data_changed = false;
                }
            }
        }

        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // Draw the composite response of all filters
        paint.setColor(getResources().getColor(R.color.graph_composite));

        paint.setStrokeWidth(2);

        path.reset();
        path.moveTo(graph_x_min * window_scale_x, vert_mid);     // left edge, midpoint

        for(int iy = 20; iy < number_data_point; iy += 5){

            float rounded_x_value;          // log hz rounded to int
            float x_screen;
            float y;

            // log frequency rounded to int, same as for the single filter curves
            rounded_x_value  = (int) ((( Math.log(iy) * 100.9719798) - 246.3892554));

            x_screen = rounded_x_value * window_scale_x;

            y = composite_y[iy];

            path.lineTo(x_screen, y);
        }

        canvas.drawPath(path, paint);

        super.onDraw(canvas);
    }


    /**
     *
     * @param filter_number
     * @param frequency - Hz
     * @return filter gain at the frequency in dB
     */
     private double ComputeGraphYValue(int filter_number, double frequency)
     {
         double minus_a1 = filter_data[filter_number].a1;
         double minus_a2 = filter_data[filter_number].a2;
         double b0 = filter_data[filter_number].b0;
         double b1 = filter_data[filter_number].b1;
         double b2 = filter_data[filter_number].b2;

         double sin_term = Math.pow(Math.sin(2.0 * Math.PI * frequency
                                             / (filter_data[filter_number].sample_rate *2.0)), 2.0);

         double scaling_factor = ( (Math.pow((b0 + b1 + b2), 2.0))
                 - (((b0*b1) + (b0 * 4.0 * b2)  + (b1*b2)) * 4.0 * sin_term)
                 + (b0 * 16.0 * b2 * sin_term * sin_term))

                 /((Math.pow((1.0 + minus_a1 + minus_a2), 2.0))
                 - (((minus_a2* 4.0) + minus_a1 + (minus_a1*minus_a2)) * 4.0 * sin_term)
                 + (minus_a2 * 16.0 * sin_term * sin_term));

         // Magnitude response of the biquad at `frequency`, from the coefficients copied by
         // `UpdateCoefficients`. `sin_term` is sin²(π·f/fs), and the result is 10·log10(|H|²) in
         // dB. A zero ratio gives negative infinity and a negative one gives NaN.
         return Math.log10(Math.sqrt(scaling_factor)) * 20.0; // 20 * log10 in dB
     }

    public class FilterData{
        int coord_x;
        int coord_y;

        Bitmap rawFilterDotBitMap;
        Bitmap FilterDotBitMap;

        boolean data_changed = true;

        DspEqFilter eq_filter;

        int graph_color;                // graph colors defined in resources xml file

        double a1, a2;                  // IIR coefficients for feedback
        double b0, b1, b2;              // IIR coefficients for feedforward
        double sample_rate;             // sample rate

        public FilterData(){
            coord_x = 300;
            coord_y = 0;
            a1 = a2 = b0 = b1 = b2 = 0.0;
            // Every filter response is evaluated at a fixed 48 kHz sample rate.
            sample_rate = 48000.0;
        }

        public void SetChannel(int channel){

            eq_filter.SetChannel(channel);
        }

        public void SetQ(float q){

            eq_filter.SetQ(q);
        }

        public void SetEnabled(boolean enable){

            eq_filter.SetEnabled(enable);
        }

        public boolean GetEnabled(){

            return eq_filter.GetEnabled();
        }


        void SetFreq(int frequency){

            eq_filter.SetFrequency((double)frequency);

            coord_x  = (int)(((Math.log(frequency) * 100.9719798) - 246.3892554));
            // From design pixels to screen pixels. It needs `window_scale_x` from the latest
            // `onLayout`.
            coord_x = (int)(coord_x * window_scale_x);

            // dot_width should be odd integer or frequency will be slightly off
            coord_x = coord_x - dot_width / 2;
        }

        int GetFreq(){

            return (int)eq_filter.GetFrequency();
        }

        void SetFreqY(int frequency, int db_gain){

            float y;
            int y_offset;                 // offset from midpoint in pixels

            y_offset = (int)(db_gain * graph_scale_y * window_scale_y);

            // remember really need a float division for odd dot_height
            y = (coord_y_offset - y_offset) - dot_height / 2;

            // y is set before x, and `SetFreq` also pushes the frequency into `eq_filter`.
            coord_y = (int)y;

            SetFreq(frequency);
        }

        int GetX(){

            return coord_x;
        }

        void SetY(int y){

            coord_y = y;
        }

        int GetY(){

            return coord_y;
        }

        void SetBitMap(int resource_id){

            rawFilterDotBitMap = BitmapFactory.decodeResource(getContext().getResources(),
                                                              resource_id);

            // The last argument turns off filtering when the dot is resized.
            FilterDotBitMap = Bitmap.createScaledBitmap(rawFilterDotBitMap,
                                                        dot_width, dot_height, false);
        }

        Bitmap GetBitMap(){

            return FilterDotBitMap;
        }

        void SetEqFilter(DspEqFilter eq_filter){

            this.eq_filter = eq_filter;
        }

        void UpdateCoefficients(){

            double[] coefficients = eq_filter.GetCoefficients(false);

            // The first two values are stored negated, and `ComputeGraphYValue` uses them as the
            // feedback terms of the denominator 1 + a1 + a2. `GetCoefficients` must return at
            // least five values.
            a1 = -coefficients[0];
            a2 = -coefficients[1];
            b0 = coefficients[2];
            b1 = coefficients[3];
            b2 = coefficients[4];
        }
    }
}
