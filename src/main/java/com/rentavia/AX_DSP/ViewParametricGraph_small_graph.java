/*
 * Draws a small parametric-equalizer graph with five filter bands, each shown as a filled
 * frequency-response curve in its own color with a dot bitmap, and a stroked composite curve for
 * all enabled bands. Each FilterData wraps a DspEqFilter and keeps its dot's pixel position:
 * frequency maps to x on a log scale, and boost maps to y above or below the 0 dB row. onLayout
 * derives the scale factors from the view size and then repositions every dot, so positions set
 * before the first layout are provisional. onDraw pulls fresh coefficients from each enabled
 * filter and evaluates its gain in dB at every fifth hertz from 20 to 19995. It adds those offsets
 * into composite_y, which the final curve is drawn from.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class ViewParametricGraph_small_graph extends View {
	
	//Instance Fields	
	
	//GRAPH COORDINATES
	private final float graph_y_min = (float) 385.0;  //Bottom of actual graph area
	/**
	 * Row of the 0 dB line in drawing units; onLayout scales it by window_scale_y into
	 * coord_y_offset.
	 */
	private final float graph_y_zero = (float)207.0;
	private final float graph_y_max = (float)31;  //Top of actual graph area
	private final float graph_x_min = (float)17; 
	private final float graph_x_max = (float)731;
	private final float WINDOW_X_SCALE_FACTOR = (float) 1200;
	//GRAPH DRAWING 
	Path path;		//graph paths
	Paint paint;
	
	/**
	 * The two-argument constructor fills all five slots; onLayout indexes 0 to 4 directly, while
	 * onDraw also skips null slots.
	 */
	FilterData[] filter_data;
	
	/**
	 * A non-static inner class, so its position math reads the view's current dot size, scale
	 * factors and offset; values computed before onLayout use the initial scales of 1 and an
	 * offset of 0.
	 */
	public class FilterData { //saved filter data
		
		DspEqFilter eq_filter;
		boolean data_changed=true;

		Bitmap FilterDotBitMap;
		Bitmap rawFilterDotBitMap;
		int graph_color;
		
		int coord_x=300;	//dot bitmap left edge (pixels)
		int coord_y=0;
		
		/**
		 * UpdateCoefficients refills these from the DspEqFilter just before each curve is drawn,
		 * and ComputeGraphYValue reads them.
		 */
		double a1=0,a2=0,b0=0,b1=0,b2=0;  //internal filter coefficients for graphing
		/**
		 * ComputeGraphYValue uses this rate to turn hertz into a digital angle.
		 */
		double sample_rate= 48000;
	
	   	public void SetChannel (int channel) {
	   			eq_filter.SetChannel(channel);
	   	}
	
	   	public void SetQ (float value) {  
	   		eq_filter.SetQ(value);
	   	}
	  	public void SetEnabled(boolean enabled) 
	   	{		eq_filter.SetEnabled(enabled);
	   	}
		public boolean GetEnabled()
		{	return eq_filter.GetEnabled();
		}

		void SetFreq(int value)
		{	eq_filter.SetFrequency(value);
			// Maps frequency to drawing units on a log scale: 100 Hz gives 100.972*ln(100) -
			// 246.389 = 218.6, truncated to 218; 20 Hz gives 56 and 20000 Hz gives 753, inside the
			// 790-unit graph width. Value must be positive, since Math.log of zero or less is
			// -Infinity or NaN.
			int display_freq= (int) ((100.9719798 * Math.log(value)) - 246.3892554); //offset for display window
			coord_x= (int) (display_freq * window_scale_x);
		    // Centers the dot on the frequency: with window_scale_x 1, 100 Hz puts the left edge
		    // at 218 - 10 = 208.
		    coord_x-= dot_width/2;
		}
		int GetFreq()
		{	return (int) eq_filter.GetFrequency();
		}	

		void SetFreqY(int  freq, int boost)
		{	int boost_offset= (int) ((float) boost *graph_scale_y * window_scale_y);
			
			// Uses the offset and scales in force at call time; from the constructor, before
			// onLayout, these are 0 and 1, so boost 0 gives coord_y = -10 until FilterUpdateY
			// moves it.
			float zero_db_coord= (float)coord_y_offset- (float) boost_offset  ;  //distance from 0 dB to current position (pixels)
			coord_y= (int) ( zero_db_coord  - dot_height/2);
			this.SetFreq(freq);
		}
		
		int GetX() {return coord_x;}
		void SetY(int value) {coord_y=value;}
		int GetY() {return coord_y;}
			
		void SetBitMap(int resource_id)
		{	//read in scaled image
			rawFilterDotBitMap = BitmapFactory.decodeResource(getContext().getResources(), resource_id );
			// Scaled to dot_width by dot_height so that the half-size offsets in SetFreq and
			// SetFreqY center it on the curve point.
			FilterDotBitMap= Bitmap.createScaledBitmap(rawFilterDotBitMap,dot_width, dot_height, false); //scale for display
		}
		Bitmap GetBitMap ()
		{	return FilterDotBitMap;
		}
		void SetEqFilter(DspEqFilter filter)
		{
			eq_filter=filter;
		}
		
	
		void	UpdateCoefficients()
		{	double[] temp= eq_filter.GetCoefficients();
			// Reads five entries: indices 0 and 1 are stored negated as a1 and a2, and indices 2
			// to 4 become b0, b1, b2; ComputeGraphYValue uses a1 and a2 in a denominator of the
			// form 1 + a1 + a2.
			a1= -temp[0];
			a2=-temp[1];
			b0=temp[2];
			b1=temp[3];
			b2=temp[4];
		}

	}
			
	
	/**
	 * One slot per hertz, but onDraw only touches every fifth index from 20; each slot holds a
	 * screen y, the 0 dB row plus the summed offsets of the enabled bands.
	 */
	int[] composite_y;		//combined Y values
	
	int window_height ;
	int window_width ;
	int dot_width = 20;		//DOT size	
	int dot_height = 20;
	/**
	 * Set in onLayout to graph_y_zero times window_scale_y; it is 0 until the first layout.
	 */
	int coord_y_offset;			//Y offset of 0 dB line

	float window_scale_y=  1;	//display vs eq dB scaling factor
	/**
	 * Drawing units per dB, set in onLayout to (385 - 31) / 36 = 9.83, so the graph area spans 36
	 * dB.
	 */
	float  graph_scale_y= 1;		//eq dB vs y-coord scaling factor
	float  window_scale_x=1;
	float graph_scale_x = 1;
	
	/**
	 * Size of the drawing coordinate space; window_scale_x and window_scale_y map it onto the real
	 * view size.
	 */
	int graph_height = 420;  //in drawing units
	int graph_width = 790;
	/**
	 * Upper plotted frequency in hertz and the length of composite_y.
	 */
	final private int number_data_point=20000;
	//Constructors
	public ViewParametricGraph_small_graph (Context context) {
		this(context, null);
		composite_y= new int[number_data_point];
		setWillNotDraw(false);
  	}
	public ViewParametricGraph_small_graph (Context context, AttributeSet attrs) {
		super(context, attrs);
		composite_y= new int[number_data_point];
		filter_data= new FilterData[5];  //default there are 5 filters
	
		// Each band gets a DspEqFilter whose third argument matches the frequency passed to
		// SetFreqY, plus its own dot bitmap and curve color; onLayout redoes the dot positions
		// computed here once the view has a size.
		filter_data[0]= new FilterData();
		filter_data[0].SetEqFilter( new DspEqFilter (0,0,100,2.14f, (float)0.0));
		filter_data[0].SetBitMap(R.drawable.parametric_dot_brown);
		filter_data[0].graph_color=  getResources().getColor(R.color.graph_brown);
		filter_data[0].SetFreqY(100, 0);
		
		filter_data[1]= new FilterData();
		filter_data[1].eq_filter=  new DspEqFilter(0,1,200,2.14f, 0);
		filter_data[1].SetBitMap(R.drawable.parametric_dot_red);
		filter_data[1].graph_color=  getResources().getColor(R.color.graph_red);
		filter_data[1].SetFreqY(200, 0);
		
		filter_data[2]= new FilterData();
		filter_data[2].eq_filter=  new DspEqFilter(0,2,1000,2.14f, 0.0f);
		filter_data[2].SetBitMap(R.drawable.parametric_dot_orange);
		filter_data[2].graph_color=  getResources().getColor(R.color.graph_orange);
		filter_data[2].SetFreqY(1000, 0);
		
		filter_data[3]= new FilterData();
		filter_data[3].eq_filter= new DspEqFilter(0,3,2000,2.14f, 0);
		filter_data[3].SetBitMap(R.drawable.parametric_dot_yellow);
		filter_data[3].graph_color=   getResources().getColor(R.color.graph_yellow);
		filter_data[3].SetFreqY(2000, 0);
		
		filter_data[4]= new FilterData();
		filter_data[4].eq_filter= new DspEqFilter(0,4,6000, 2.14f, 0);
		filter_data[4].SetBitMap(R.drawable.parametric_dot_green);
		filter_data[4].graph_color=  getResources().getColor(R.color.graph_green);
		filter_data[4].SetFreqY(6000, 0);
		
		paint = new Paint();
		path = new Path();
					
		
 	}
	public ViewParametricGraph_small_graph (Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);	//creates the filters, paint and path; defStyle is not applied
		composite_y= new int[number_data_point];
 	}
	
	@Override 
	 public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{ setWillNotDraw(false);
	
		window_height= bottom-top;   //dimensions of window
		window_width=  right-left;
		// Example: a 210-pixel-high view gives window_scale_y 0.5, so the 0 dB row lands at
		// (int)(207 * 0.5) = 103.
		window_scale_y=  (float) window_height/ (float) graph_height;
		graph_scale_y= (graph_y_min - graph_y_max) / 36.0f;
		coord_y_offset=	 (int) (graph_y_zero * window_scale_y);  //position for 0 dB
		 
		window_scale_x= (float) window_width / (float) graph_width;
		graph_scale_x= WINDOW_X_SCALE_FACTOR / (graph_x_max - graph_x_min);
		 
		// The scales must be set first: re-applying each filter's current frequency and boost
		// recomputes its dot position for the new size. GetFreq truncates to whole hertz.
		filter_data[0].SetFreq (filter_data[0].GetFreq());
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

	public void FilterSetFrequency (int filter_num, int freq)
	{	filter_data[filter_num].SetFreq(freq);
		
	}
	public void FilterSetX (int filter_num, float dot_x)
	{	//inverse of SetFreq: dot left edge back to drawing units, then to Hz
		// Example with window_scale_x 1: dot_x 208 gives (218 + 246.389) / 100.972 = 4.599, and
		// exp of that is 99.4, rounded to 99 Hz; because SetFreq truncates, a round trip can drift
		// by a hertz.
		filter_data[filter_num].SetFreq((int) Math.round(Math.exp(((dot_x + dot_width/2) / window_scale_x + 246.3892554) / 100.9719798)));
	}

	public void FilterSetBoost (int filter_num, float boost)
	{	
		filter_data[filter_num].eq_filter.SetBoost(boost);
		
		// Example at window_scale_y 1: boost 6 gives (int)(6 * 9.83) = 59, so y = 207 - 59 - 10 =
		// 138; a positive boost moves the dot up.
		int boost_offset= (int) (boost * graph_scale_y * window_scale_y);
		
		float y = (float)coord_y_offset -  (float) boost_offset  - dot_height/2;
		filter_data[filter_num].SetY((int) y );
	}
	
	public void FilterUpdateY (int filter_num)
	{	float boost= filter_data[filter_num].eq_filter.GetBoost();
		int boost_offset= (int) (boost * graph_scale_y * window_scale_y);
		
		float y = (float)coord_y_offset -  (float) boost_offset  - dot_height/2;
		filter_data[filter_num].SetY((int) y );
	}
	
	protected void onDraw (Canvas canvas) {
	
		float y_screen, scaled_y;
	    double filter_y;
	    int check_y;
		
	    // Float of an integer division; with a 420-pixel height this is 210, three pixels below
	    // the 0 dB row at 207, and each filled curve starts and ends on it.
	    float middle_line=window_height/2;  //horizontal center
		// Reset every frame so the composite starts as a flat 0 dB line; disabled bands add
		// nothing.
		Arrays.fill(composite_y, coord_y_offset);	//set composite data to the 0 dB row

		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
    	paint.setAntiAlias(true);
    	float  coord_x=0;
		
    	//graph individual filters

   		for (int i=0;i<filter_data.length;i++) 
    	{	if (filter_data[i]!=null) if (filter_data[i].eq_filter.GetEnabled() == true) 
    		{
	
    			// Coefficients are refreshed on every draw, so boost, Q or frequency changes made
    			// on the DspEqFilter show on the next frame.
    			filter_data[i].UpdateCoefficients();
    			paint.setColor(filter_data[i].graph_color);
	
    			//1. establish path
    			path.reset();
    			path.moveTo(graph_x_min*window_scale_x, middle_line);		//start point
        		//2. add data points
			    for (int x=20;x<number_data_point;x+=5) 
			    	{	    	 
			    		// Sampled every fifth hertz from 20 to 19995; the dB value is subtracted
			    		// from coord_y_offset so that boosts rise above the 0 dB row.
			    		filter_y= ComputeGraphYValue(i, (double) x);	//compute gain Y value
			    		scaled_y= (float) filter_y * graph_scale_y  * window_scale_y;
			    		y_screen=  scaled_y;
			    		y_screen = coord_y_offset -  y_screen;   //shift by dc offset, vertically flip
			    		// Same log mapping as SetFreq, truncated to whole drawing units before
			    		// scaling.
			    		coord_x= (int) ((100.9719798 * Math.log(x)) - 246.3892554); //adjust by window scaling factor
			    		coord_x*= window_scale_x;
			    				
			    		path.lineTo(coord_x, y_screen);					//add point to line
				   		
			    		//add points to composite graph		    		
	   					check_y= (int) y_screen;
	    				// The first band writes its absolute screen y, and later bands add their
	    				// offset from the 0 dB row. Example: two bands each 59 pixels up from row
	    				// 207 give 148, then 148 - 59 = 89.
	    				if (i==0) composite_y[x]=check_y;
	    				else 
	    				{	check_y= (int) (y_screen - (float) coord_y_offset);  
	    					composite_y[x]+=check_y;
	    				}
			    	}
	   			// Drops back to the start row and returns to the left edge so the fill closes over
	   			// the area between the curve and that row.
	   			path.lineTo(coord_x, middle_line);
	   			path.lineTo(graph_x_min*window_scale_x, middle_line);
	   			
	       		//3. draw path
	    		canvas.drawPath(path, paint);
			    // The dot is drawn after the fill so it sits on top of its curve.
			    canvas.drawBitmap(filter_data[i].GetBitMap(), filter_data[i].GetX(),filter_data[i].GetY(), null );  //draw dot
				filter_data[i].data_changed=false;
				
    		}  //if filter enabled
   	}	//for each filter
    	
    	   	
	    //DRAW COMPOSITE GRAPH
		paint.setStrokeWidth(3);
		// Stroke rather than fill, so the composite shows as a line over the filled bands.
		paint.setStyle(Paint.Style.STROKE);
    	paint.setAntiAlias(true);
    	paint.setColor(getResources().getColor(R.color.graph_composite)); 
    	paint.setStrokeWidth(2);
    	float coord_y;
    
   		path.reset(); 
   		// Like the band paths it starts on middle_line, so the first segment runs from there to
   		// the composite value at 20 Hz.
   		path.moveTo(graph_x_min*window_scale_x, middle_line);		//start point
   		for (int x=20;x<number_data_point;x+=5) 
   		{	coord_x= (int)  ((100.9719798 * Math.log(x)) - 246.3892554); //adjust by window scaling factor, 
   			//dB resolution
   					
   			coord_x*= window_scale_x; 

   			coord_y= (float) composite_y[x];  //already adjusted for offset and scale
   			
	   		path.lineTo(coord_x, coord_y);					//add point to line
		}
   		canvas.drawPath(path, paint);
		super.onDraw(canvas);
 	}


//COMPUTE Y VALUE OF FREQUENCY RESPONSE /////////////////////////////////////
  //uses a1,a2, b0,b1,b2 coefficients 
	 private double ComputeGraphYValue (int filter_num, double frequency)
	 {
		//2.computer y-value
		double  num_mag_squared= 0;
		double  denom_mag_squared, sin_theta;
		double ratio, squared, output_y_value;
		// sin(pi f / fs), the sine of half the digital angle; at 1000 Hz and 48000 Hz this is
		// sin(0.06545) = 0.0654.
		sin_theta= Math.sin(frequency* 2.0 * Math.PI / (filter_data[filter_num].sample_rate * 2));    //should be 48K, 1-24k range
		
		// Numerator of the biquad's squared magnitude in terms of s = sin_theta squared:
		// (b0+b1+b2)^2 - 4(b0b1 + 4b0b2 + b1b2)s + 16 b0 b2 s^2.
		double temp2= filter_data[filter_num].b0+filter_data[filter_num].b1+filter_data[filter_num].b2;
		temp2= temp2*temp2;
		double temp3=  filter_data[filter_num].b0*filter_data[filter_num].b1;
		double temp4= 4.0 *filter_data[filter_num].b0 *filter_data[filter_num].b2;
		double temp5=  filter_data[filter_num].b1*filter_data[filter_num].b2;
		double temp6=  temp3+temp4+temp5;
		temp6= temp6 * 4.0 * sin_theta *sin_theta;
		double temp7=  filter_data[filter_num].b0*16.0*filter_data[filter_num].b2;
		temp7= temp7 * sin_theta *sin_theta *sin_theta *sin_theta;
		num_mag_squared =  temp2 -temp6 +temp7;
		
		// Denominator in the same form, with a leading coefficient of 1: (1+a1+a2)^2 - 4(a1a2 +
		// 4a2 + a1)s + 16 a2 s^2.
		temp2=  1.0 + filter_data[filter_num].a1+filter_data[filter_num].a2;
		temp2= temp2*temp2;
		temp3=  filter_data[filter_num].a1*filter_data[filter_num].a2;
		temp4= 4.0 *filter_data[filter_num].a2;
		temp5=  filter_data[filter_num].a1;
		temp6=  temp3+temp4+temp5;
		temp6= temp6 * 4.0 * sin_theta *sin_theta;
		temp7=  filter_data[filter_num].a2*16.0;
		temp7= temp7 * sin_theta *sin_theta *sin_theta *sin_theta;
		denom_mag_squared=temp2-temp6+temp7;
		
		
		// The square root of the power ratio, then 20 log10, gives gain in dB: a ratio of 4 gives
		// 20*log10(2) = 6.02 dB, and equal numerator and denominator give 0 dB.
		ratio= num_mag_squared / denom_mag_squared;
		squared= Math.sqrt(ratio);
		output_y_value= Math.log10(squared);
		output_y_value= 20.0* output_y_value;	//gives value in dB
		return output_y_value;
	} ////End-ComputeGraphYValue////
}
