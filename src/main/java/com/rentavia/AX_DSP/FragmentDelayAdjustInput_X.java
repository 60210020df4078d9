/*
 * Shows one delay row per output channel (ten rows at most) and lets the user tap a row's value to
 * enter a new one on a numeric keypad dialog. After each entry, every channel's value is pushed to
 * the DSP. onClick records the tapped channel in editing_channel. The keypad callback writes its
 * result into that channel and calls SendData, which reads all ten value boxes and blocks for an
 * acknowledgement. onHiddenChanged chooses which rows are visible from the activity's channel
 * count and the outputs fragment's used flags. ParseXmlData and WriteXml load and save the same
 * boxes as speaker_delay elements with channel and distance attributes.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FragmentDelayAdjustInput_X extends CScreenNavigation implements View.OnClickListener, IDialogNumericKeypadListener {

	/**
	 * Passed to the numeric keypad dialog in onClick and checked nowhere else, so values loaded by
	 * ParseXmlData or SetDelayData are not limited by it.
	 */
	final int MAX_DELAY_INCHES = 99;
	/**
	 * Starts at 10 and is reloaded from MainActivity at the start of onHiddenChanged, ParseXmlData
	 * and WriteXml. It limits which rows are shown, which channels a parsed element may set and
	 * how many elements are written.
	 */
	private int  numberSupportedChannels = 10;
	private LinearLayout[]  LayoutDelays;
	private TextView[]      TextDelayNames;
	private TextView[]      TextDelayValues;
	private TextView        TextNoOutputsAssigned;
	private TextView        TextTitle;
	private TextView        TextInstructions;
	private MainActivity mainActivity;

	/**
	 * The three id tables are parallel, with index i being channel i in each. onCreateView sizes
	 * and fills all three view arrays by layoutIds.length, so every table must keep the same
	 * length.
	 */
	final private 	int[] layoutIds = {
			R.id.layoutDelay_1, R.id.layoutDelay_2, R.id.layoutDelay_3,
			R.id.layoutDelay_4, R.id.layoutDelay_5, R.id.layoutDelay_6,
			R.id.layoutDelay_7, R.id.layoutDelay_8, R.id.layoutDelay_9,
			R.id.layoutDelay_10};

	final private 	int[] delayNameIds = {
			R.id.textDelayName_1, R.id.textDelayName_2, R.id.textDelayName_3,
			R.id.textDelayName_4, R.id.textDelayName_5, R.id.textDelayName_6,
			R.id.textDelayName_7, R.id.textDelayName_8, R.id.textDelayName_9,
			R.id.textDelayName_10};

	final private 	int[] delayValueIds = {
			R.id.editDelayValue_1, R.id.editDelayValue_2, R.id.editDelayValue_3,
			R.id.editDelayValue_4, R.id.editDelayValue_5, R.id.editDelayValue_6,
			R.id.editDelayValue_7, R.id.editDelayValue_8, R.id.editDelayValue_9,
			R.id.editDelayValue_10};

	/**
	 * Index of the channel whose value the open keypad will replace; set in onClick and read in
	 * onDialogNumericKeypadClick.
	 */
	private int editing_channel;

	public static FragmentDelayAdjustInput_X newInstance() {
		return new FragmentDelayAdjustInput_X();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		mainActivity       = (MainActivity) getActivity();
		View view =  inflater.inflate(R.layout.layout_delay_adjust_input_x, container, false);

		if(view != null) {
			TextNoOutputsAssigned    = view.findViewById(R.id.textNoOutputAssigned);
			TextTitle				 = view.findViewById(R.id.textTitle);
			TextInstructions         = view.findViewById(R.id.txtDelayInstructions);
			LayoutDelays	        = new LinearLayout[layoutIds.length];
			TextDelayNames	        = new TextView[layoutIds.length];
			TextDelayValues	        = new TextView[layoutIds.length];

			for (int i = 0; i < layoutIds.length; i++) {
				LayoutDelays[i]    = view.findViewById(layoutIds[i]);
				TextDelayNames[i]  = view.findViewById(delayNameIds[i]);
				TextDelayValues[i] = view.findViewById(delayValueIds[i]);
				TextDelayValues[i].setOnClickListener(this);
			}
			editing_channel = 0;
			// Value boxes start disabled and stay so until EnableControls(true) is called.
			EnableControls(false);
		}
		return view;
	}

	/**
	 * Empty text counts as 0, so a blank box is sent and reopened as 0; any other non-numeric text
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	int GetDelayValue (TextView editBox ) {

		String delay_str = editBox.getText().toString();
		
		if( delay_str.isEmpty() )
			delay_str = "0";
		
		return Integer.parseInt(delay_str);
	}

	@Override
	public void onHiddenChanged (boolean hidden) {
		super.onHiddenChanged (hidden);
		// Runs on both hide and show, since hidden is not tested, so the channel count is reloaded
		// each time.
		numberSupportedChannels = mainActivity.GetNumberSupportedChannels();


		if( !mainActivity.AnyChannelAssigned() ) {
			// No channels defined for output.  No point in displaying controls for output delay
			for (int i = 0; i < LayoutDelays.length; i++)
				LayoutDelays[i].setVisibility(View.GONE);
			TextNoOutputsAssigned.setVisibility(View.VISIBLE);
			TextTitle.setVisibility(View.GONE);
			TextInstructions.setVisibility(View.GONE);

		} else {

			TextNoOutputsAssigned.setVisibility(View.GONE);
			TextTitle.setVisibility(View.VISIBLE);
			TextInstructions.setVisibility(View.VISIBLE);

			// Example with 6 supported channels: rows 6 to 9 are hidden outright, and rows 0 to 5
			// get their location name and are shown only where the outputs fragment reports the
			// channel as used.
			for (int i = 0; i < TextDelayValues.length; i++) {
				if (i >= numberSupportedChannels) {
					LayoutDelays[i].setVisibility(View.GONE);
				} else {
					TextDelayNames[i].setText(mainActivity.mOutputs_X_Fragment.GetLocationName(i));

					if (mainActivity.mOutputs_X_Fragment.IsUsed(i))
						LayoutDelays[i].setVisibility(View.VISIBLE);
					else
						LayoutDelays[i].setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Writes delays[i] into box i, so the array may hold at most ten entries; a shorter array
	 * leaves the remaining boxes as they were.
	 */
	public void SetDelayData( int delays[] ) {
		for( int i = 0; i < delays.length; i++ ) {
			TextDelayValues[i].setText(String.valueOf(delays[i]));
		}
	}

	@Override
	public void onClick(View v) {
		boolean found = false;
		int channel = 0;
		int id = v.getId();
		Log.i("FragmentDelayAdjust", "onClick: "+id);

		// Linear search over the value-box ids. After the loop, channel is the matching index, or
		// delayValueIds.length when nothing matched, which is the case found guards against.
		for( channel = 0; channel < delayValueIds.length; channel++ ) {
			if( id == delayValueIds[ channel] ) {
				found = true;
				break;
			}
		}

		if( found ) {
			editing_channel = channel;

			// Going through GetDelayValue makes an empty box appear as "0" in the keypad.
			String cur_value = String.valueOf(GetDelayValue(TextDelayValues[channel]));
			DialogNumericKeypad numericKeypad = DialogNumericKeypad.newInstance( cur_value  , MAX_DELAY_INCHES, 0, 0);
			// Setting the target fragment lets the dialog report back through
			// onDialogNumericKeypadClick.
			numericKeypad.setTargetFragment(this, 0 );
			numericKeypad.show(getFragmentManager(), "Enter Data");
		}
	}

	@Override
	public void onDialogNumericKeypadClick(String result) {
		Log.i("FragmentDelayAdjust", "keypad done: "+result );
		// The result string is stored as-is in the channel chosen by the last onClick, and then
		// all channels are sent together.
		TextDelayValues[editing_channel].setText(result);
		SendData();
	}

	public void EnableControls( Boolean enabled ) {
		for (int i = 0; i < TextDelayValues.length; i++) {
			TextDelayValues[i].setEnabled (enabled);
		}
	}



	public int SendData() {
		MainActivity mainActivity = (MainActivity) getActivity();
		int Result = 0;


		// When not connected, nothing is sent and 0 is returned.
		if( mainActivity.Connected() ) {
			DspService dspService = this.mainActivity.GetDspService();

			// All ten boxes are read, including rows hidden by onHiddenChanged, and packed in
			// channel order into one DspDelay_X.
			int cur_value[] = new int[ TextDelayValues.length];

			for( int i = 0; i < TextDelayValues.length; i++ ) {
				cur_value[i] = GetDelayValue(TextDelayValues[i] );
			}

			DspDelay_X dspDelay = new DspDelay_X( cur_value );
			// The service is marked as awaiting an ack before the send, and the value returned by
			// WaitForAck becomes this method's result.
			mainActivity.dspService.SetWaitingForAck(true);
			dspService.SendDspDelay(dspDelay);
			Result = mainActivity.dspService.WaitForAck();
		}

		return Result;
	}

	public void ParseXmlData (XmlPullParser parser) {
		try {
			int eventType = parser.getEventType();
			boolean done = false;

			numberSupportedChannels = mainActivity.GetNumberSupportedChannels();

			// Consumes events from the parser's current position until END_DOCUMENT or the first
			// closing speaker_delay tag, so one call loads one channel. eventType is tested before
			// name.equals, so the null name of non-tag events is never dereferenced.
			while (!done) {
				int channel;
				String name = parser.getName();

				if( eventType == XmlPullParser.END_DOCUMENT ) {
					break;
				} else if ((eventType == XmlPullParser.END_TAG) && name.equals("speaker_delay")) {
					String delay   = null;
					String channel_str = null;

					// A missing or empty distance gives 0, and a missing channel gives channel 0;
					// for example, channel "3" with distance "" sets box 3 to "0".
					delay       = parser.getAttributeValue(null, "distance");

					int delay_value = 0;
					if( delay != null ) {
						if( delay.length() > 0 )
							delay_value = Integer.valueOf(delay);
					}

					channel_str = parser.getAttributeValue(null, "channel");
					channel = 0;
					if( channel_str != null )
						channel = Integer.valueOf( channel_str );


					// A channel outside 0 to numberSupportedChannels-1 is skipped, but it still
					// ends the loop.
					if( channel >= 0  && channel < numberSupportedChannels ) {
						TextDelayValues[channel].setText(Integer.toString(delay_value));
					}
					done = true;
				}

				eventType = parser.next();
			}


		}
		 catch (Exception e) {
			 // Any exception, such as one from a non-numeric attribute, is logged and ends the
			 // parse for this call.
			 Log.d("ParseXmlData", e.getMessage());
		}
	}
	public void WriteXml( XmlSerializer xmlSerializer ) throws IOException {
		numberSupportedChannels = mainActivity.GetNumberSupportedChannels();
		// Writes one element per supported channel with the box text unparsed, so an empty box is
		// saved as an empty distance, which ParseXmlData reads back as 0.
		for( int i = 0; i < numberSupportedChannels; i++ ) {
			xmlSerializer.startTag(null, "speaker_delay");
			xmlSerializer.attribute(null, "channel" ,   Integer.toString( i ) );
			xmlSerializer.attribute(null, "distance" ,  TextDelayValues[i].getText().toString());
			xmlSerializer.endTag(null, "speaker_delay");
		}
	}
}
