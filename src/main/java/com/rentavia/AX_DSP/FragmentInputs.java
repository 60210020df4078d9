/*
 * Drives the input settings screen, where radio buttons pick the subwoofer's input source, a low
 * or high level for the front, rear and subwoofer inputs, and whether the amplifier turns on
 * always or on sense. Each click immediately sends the matching DSP command through the activity's
 * DspService and then disables every control until EnableControls(true) is called again. Whether
 * the input buttons may be enabled at all is decided in onHiddenChanged from bit 0 of the vehicle
 * ID; the decision is kept in inputControlsAreEnabled and honoured by EnableControls.
 * ParseXmlData, SetInputSource and SetInputLevel load the radio states, WriteXml saves them as
 * three elements, and SendData resends only the amp turn-on choice.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FragmentInputs extends CScreenNavigation implements View.OnTouchListener, View.OnClickListener {

	private DspService              dspService;
	private MainActivity            mainActivity;
	/**
	 * Each command object is reused: onClick and SendData overwrite its data with SetData before
	 * every send.
	 */
	private final DspCommand        input_source_command   = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_SOURCE);
	private final DspCommand        input_level_command    = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_LEVEL);
	private final DspCommand        amp_turn_on_command   = new DspCommand(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON);
	/**
	 * Mirrors the last value passed to EnableControls; onHiddenChanged uses it to decide whether
	 * the input buttons should be switched on right now.
	 */
	private boolean                 controlsAreVisible = false;
	/**
	 * Gate for the input buttons: while it is false, EnableControls changes only the two amp
	 * buttons. It starts true and is recomputed each time the screen is shown.
	 */
	private boolean                 inputControlsAreEnabled = true;


	
	// Front channel inputs   
	private RadioButton radioFrontLevelLow;
	private RadioButton radioFrontLevelHigh;			
	
	// Rear channel inputs
	private RadioButton radioRearLevelLow;
	private RadioButton radioRearLevelHigh;
	
	// Subwoofer channel input source
	
	private RadioButton radioSubWooferInputFrontRear;
	private RadioButton radioSubWooferInputSubWoofer;
	
	// Subwoofer channel inputs
	private RadioButton radioSubWooferLevelLow;
	private RadioButton radioSubWooferLevelHigh;	
	
	// Amp turn on inputs
	private RadioButton radioAmpOnAlways;
	private RadioButton radioAmpOnSense;

    private TextView    textInputDisabled;
	
	
	public static FragmentInputs newInstance() {
		return new FragmentInputs();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 
		mainActivity       = (MainActivity) getActivity();
		View view =  inflater.inflate(R.layout.layout_inputs, container, false);

		if(view != null) {
			
				
			// Sub Woofer channel inputs			
			radioSubWooferInputFrontRear = view.findViewById(R.id.radioSubWooferFrontRear);	
			radioSubWooferInputFrontRear.setOnClickListener(this);
			
			radioSubWooferInputSubWoofer = view.findViewById(R.id.radioSubWooferSubWoofer);
			radioSubWooferInputSubWoofer.setOnClickListener(this);
			
							// Front channel inputs   
			
			radioFrontLevelLow = view.findViewById(R.id.radioFrontLevelLow);
			radioFrontLevelLow.setOnClickListener(this);
			
			radioFrontLevelHigh = view.findViewById(R.id.radioFrontLevelHigh);
			radioFrontLevelHigh.setOnClickListener(this);
			
			// Rear channel inputs
						
			radioRearLevelLow = view.findViewById(R.id.radioRearLevelLow);
			radioRearLevelLow.setOnClickListener(this);
			
			radioRearLevelHigh = view.findViewById(R.id.radioRearLevelHigh);
			radioRearLevelHigh.setOnClickListener(this);
						
			// Subwoofer channel inputs
			radioSubWooferLevelLow = view.findViewById(R.id.radioSubWooferLevelLow);	
			radioSubWooferLevelLow.setOnClickListener(this);
			
			radioSubWooferLevelHigh = view.findViewById(R.id.radioSubWooferLevelHigh);	
			radioSubWooferLevelHigh.setOnClickListener(this);
			
			radioAmpOnAlways = view.findViewById(R.id.radioAmpOnAlways);
			radioAmpOnAlways.setOnClickListener(this);

			radioAmpOnSense = view.findViewById(R.id.radioAmpOnSense);
			radioAmpOnSense.setOnClickListener(this);

            textInputDisabled = view.findViewById(R.id.textInputSelectDisabled);
            // The notice starts hidden, and only onHiddenChanged shows it.
            textInputDisabled.setVisibility(View.GONE);

			// All controls start disabled.
			EnableControls(false);
		}
		return view;
	}

    @Override
    public void onHiddenChanged (boolean hidden) {
        // Acts only when the screen becomes visible.
        if( !hidden  ) {
            int id = ((MainActivity)getActivity()).GetVehicleID();
            // Input selection is only available when bit 0 of the vehicle ID is set
            if( (id & 1) == 1 || !controlsAreVisible ) {
                // All input controls are enabled when bit 0 is set
                textInputDisabled.setVisibility(View.GONE);
                // While controls are off, the notice stays hidden and
                // EnableInputControls(controlsAreVisible) passes false; with bit 0 clear a later
                // EnableControls(true) still leaves the input buttons off.
                inputControlsAreEnabled = (id & 1) == 1;
                EnableInputControls(controlsAreVisible);
            } else {
                // Reached only with bit 0 clear while controls are enabled: the notice appears and
                // the input buttons are turned off and locked.
                textInputDisabled.setVisibility(View.VISIBLE);
                inputControlsAreEnabled = false;
                EnableInputControls(false);

            }
        }
    }

	@Override
	public boolean onTouch( View view, MotionEvent event ) {
		// Returning false leaves touch events unconsumed.
		return false;
	}

	public void onClick (View view) {
		int id = view.getId();
		DspService dspService = mainActivity.GetDspService();
		
		switch( id ) {
		    case R.id.radioSubWooferFrontRear:
		    	// Source command data is the destination ordinal followed by the source ordinal;
		    	// the front/rear option sends FRONT as the source.
		    	input_source_command.SetData((byte)AUDIO_CHANNEL.SUBWOOFER.ordinal(), (byte)AUDIO_CHANNEL.FRONT.ordinal() );
				dspService.SendDspCommand(input_source_command);
		    	break;
		    case R.id.radioSubWooferSubWoofer:
		    	input_source_command.SetData((byte)AUDIO_CHANNEL.SUBWOOFER.ordinal(), (byte)AUDIO_CHANNEL.SUBWOOFER.ordinal() );
				dspService.SendDspCommand(input_source_command);
		    	break;
		    case R.id.radioFrontLevelLow:
		    	// Level command data is the channel ordinal followed by 0 for low or 1 for high.
		    	input_level_command.SetData((byte)AUDIO_CHANNEL.FRONT.ordinal(), (byte) 0 );
				dspService.SendDspCommand(input_level_command);
		    	break;
		    case R.id.radioFrontLevelHigh:
		    	input_level_command.SetData((byte)AUDIO_CHANNEL.FRONT.ordinal(), (byte) 1 );
				dspService.SendDspCommand(input_level_command);
		    	break;  
		    case R.id.radioRearLevelLow:
		    	input_level_command.SetData((byte)AUDIO_CHANNEL.REAR.ordinal(), (byte) 0 );
				dspService.SendDspCommand(input_level_command);
		    	break;
		    case R.id.radioRearLevelHigh:
		    	input_level_command.SetData((byte)AUDIO_CHANNEL.REAR.ordinal(), (byte) 1 );
				dspService.SendDspCommand(input_level_command);
		    	break;
		    case R.id.radioSubWooferLevelLow:
		    	input_level_command.SetData((byte)AUDIO_CHANNEL.SUBWOOFER.ordinal(), (byte) 0 );
				dspService.SendDspCommand(input_level_command);
		    	break;
		    case R.id.radioSubWooferLevelHigh:
		    	input_level_command.SetData((byte)AUDIO_CHANNEL.SUBWOOFER.ordinal(), (byte) 1 );
				dspService.SendDspCommand(input_level_command);
		    	break;
			case R.id.radioAmpOnAlways:
				// Amp turn-on data is 0 for always on and 1 for sense; SendData uses the same
				// mapping.
				amp_turn_on_command.SetData( (byte)0 );
				dspService.SendDspCommand( amp_turn_on_command );
				break;
			case R.id.radioAmpOnSense:
				amp_turn_on_command.SetData( (byte)1 );
				dspService.SendDspCommand(amp_turn_on_command);
				break;
			default:
				break;
		}
		// Runs after every click, including ids that match no case, so each change leaves all
		// controls disabled until EnableControls(true).
		EnableControls(false);
	}

	public void EnableControls( Boolean enabled ) {
		
		// radioAmpOnAlways is null before onCreateView, so calls made earlier change nothing, not
		// even controlsAreVisible.
		if( radioAmpOnAlways != null ) {
			controlsAreVisible = enabled;
			radioAmpOnAlways.setEnabled(enabled);
			radioAmpOnSense.setEnabled(enabled);
            // With inputControlsAreEnabled false, the input buttons keep whatever state they had;
            // they are not disabled here either.
            if( inputControlsAreEnabled )
                EnableInputControls(enabled);
		}			
	}

    public void EnableInputControls( Boolean enabled ) {

        // The null check makes calls made before the view exists do nothing.
        if( radioSubWooferInputFrontRear != null ) {
            radioSubWooferInputFrontRear.setEnabled(enabled);
            radioSubWooferInputSubWoofer.setEnabled(enabled);
            radioRearLevelLow.setEnabled(enabled);
            radioFrontLevelLow.setEnabled(enabled);
            radioFrontLevelHigh.setEnabled(enabled);
            radioRearLevelHigh.setEnabled(enabled);
            radioSubWooferLevelLow.setEnabled(enabled);
            radioSubWooferLevelHigh.setEnabled(enabled);
        }
    }


	/**
	 * Sends only the amp turn-on state, taken from whichever radio is checked, then waits for the
	 * ack. A true result only reports that a connection was present.
	 */
	public boolean SendData() {
		DspService dspService = mainActivity.GetDspService();
		boolean Result = true;

		if( mainActivity.Connected() ) {
			if (radioAmpOnAlways.isChecked()) {
				amp_turn_on_command.SetData((byte) 0);
			} else {
				amp_turn_on_command.SetData((byte) 1);
			}

			dspService.SendDspCommand(amp_turn_on_command);
			dspService.WaitForAck();
		} else {
			Result = false;
		}
		return Result;
	}


	void SetInputSource( AUDIO_CHANNEL destination, AUDIO_CHANNEL source ) {
		// Only the subwoofer has a selectable source; any source other than FRONT checks the
		// subwoofer-input radio.
		if( destination == AUDIO_CHANNEL.SUBWOOFER ) {
			if( source == AUDIO_CHANNEL.FRONT ) {
				radioSubWooferInputFrontRear.setChecked(true);
			} else {

				radioSubWooferInputSubWoofer.setChecked(true);
			}
		}
	}

	/**
	 * Level 0 checks the low radio and any other value checks high; channels other than these
	 * three are ignored.
	 */
	void SetInputLevel( AUDIO_CHANNEL channel, byte level ) {
		switch( channel ) {
			case FRONT:
				if( level == 0 ) {
					radioFrontLevelLow.setChecked(true);
				} else {
					radioFrontLevelHigh.setChecked(true);
				}
				break;
			case REAR:
				if( level == 0 ) {
					radioRearLevelLow.setChecked(true);
				} else {
					radioRearLevelHigh.setChecked(true);
				}
				break;
			case SUBWOOFER:
				if( level == 0 ) {
					radioSubWooferLevelLow.setChecked(true);
				} else {
					radioSubWooferLevelHigh.setChecked(true);
				}
				break;
			default:
				break;
		}
	}


	void SetAmpTurnOnState (int state,int override) {
		SetAmpTurnOnState(state);
	}

	void SetAmpTurnOnState (int state) {

	}

	/**
	 * Consumes events until the first closing tag named amp_turn_on, input_sources or
	 * input_levels, so one call handles one of these elements. The END_TAG test comes before
	 * name.equals, so the null name of text events is never dereferenced.
	 */
	public void ParseXmlData(XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean done = false;
		int eventType = parser.getEventType();

		while( !done ) {
			String name = parser.getName();
			if( eventType == XmlPullParser.END_TAG ) {
				if (name.equals("amp_turn_on")) {
					String state;

					// A state containing "sense" maps to 1, and anything else or a missing
					// attribute maps to 0; so WriteXml's "on_sense" gives 1 and "always_on" gives
					// 0.
					state = parser.getAttributeValue(null, "state");
					if( state != null ) {
						if( state.contains( "sense" ) )
							SetAmpTurnOnState(1);
						else
							SetAmpTurnOnState(0);
					} else {
						SetAmpTurnOnState(0);
					}
					done = true;

				} else if( name.equals("input_sources")) {
					String input;

					// sub_woofer holds an AUDIO_CHANNEL ordinal, as WriteXml writes it, and a
					// missing attribute means ordinal 0. A number outside the enum's range throws
					// ArrayIndexOutOfBoundsException, and non-numeric text throws
					// NumberFormatException, out of this method.
					input = parser.getAttributeValue(null, "sub_woofer");
					int source = 0;
					if( input != null )
						source = Integer.valueOf( input );
					SetInputSource( AUDIO_CHANNEL.SUBWOOFER, AUDIO_CHANNEL.values()[source] );
					done = true;
				} else if( name.equals("input_levels")) {
					String input;

					// Each level attribute is optional: a missing one leaves its radio unchanged,
					// a value containing "high" selects high, and anything else selects low.
					input = parser.getAttributeValue(null, "front");
					if( input != null ) {
						input.toLowerCase(Locale.US);
						if( input.contains( "high" ) )
							SetInputLevel( AUDIO_CHANNEL.FRONT, (byte)1 );
						else
							SetInputLevel( AUDIO_CHANNEL.FRONT, (byte)0 );
					}

					input = parser.getAttributeValue(null, "rear");
					if( input != null ) {
						input.toLowerCase(Locale.US);
						if( input.contains( "high" ) )
							SetInputLevel( AUDIO_CHANNEL.REAR, (byte)1 );
						else
							SetInputLevel( AUDIO_CHANNEL.REAR, (byte)0 );
					}

					input = parser.getAttributeValue(null, "sub_woofer");
					if( input != null ) {
						input.toLowerCase(Locale.US);
						if( input.contains( "high" ) )
							SetInputLevel( AUDIO_CHANNEL.SUBWOOFER, (byte)1 );
						else
							SetInputLevel( AUDIO_CHANNEL.SUBWOOFER, (byte)0 );
					}

					done = true;

				}
			}
			// Every event, matched or not, is followed by next(), so the parser ends one event
			// past the closing tag that was handled.
			eventType = parser.next();   // Skip
		}
	}

	public void WriteXml( XmlSerializer xmlSerializer) throws IOException {

		// Elements are written in the order input_sources, input_levels, amp_turn_on, each in the
		// form ParseXmlData reads. For example, with the subwoofer-input radio unchecked,
		// sub_woofer is written as FRONT's ordinal.
		xmlSerializer.startTag(null, "input_sources");
		if( radioSubWooferInputSubWoofer.isChecked() )
			xmlSerializer.attribute(null, "sub_woofer", Integer.toString(AUDIO_CHANNEL.SUBWOOFER.ordinal()));
		else
			xmlSerializer.attribute(null, "sub_woofer", Integer.toString(AUDIO_CHANNEL.FRONT.ordinal()));
		xmlSerializer.endTag(null, "input_sources");

		xmlSerializer.startTag(null, "input_levels");
		// Each level is written "high" only when its high radio is checked and "low" otherwise,
		// even if neither radio of the pair is checked.
		if( radioFrontLevelHigh.isChecked() )
			xmlSerializer.attribute(null, "front", "high" );
		else
			xmlSerializer.attribute(null, "front", "low" );
		if( radioRearLevelHigh.isChecked() )
			xmlSerializer.attribute(null, "rear", "high" );
		else
			xmlSerializer.attribute(null, "rear", "low" );
		if( radioSubWooferLevelHigh.isChecked() )
			xmlSerializer.attribute(null, "sub_woofer", "high" );
		else
			xmlSerializer.attribute(null, "sub_woofer", "low" );

		xmlSerializer.endTag(null, "input_levels");

		xmlSerializer.startTag(null, "amp_turn_on");

		if(radioAmpOnSense.isChecked() )
			xmlSerializer.attribute(null, "state", "on_sense");
		else
			xmlSerializer.attribute(null, "state", "always_on");

		xmlSerializer.endTag(null, "amp_turn_on");
	}

}
