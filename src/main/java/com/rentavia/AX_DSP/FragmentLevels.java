/*
 * Backs the amplifier-levels settings screen of a DSP unit: clipping trigger level with an on/off
 * switch, chime and turn-tick volume, subwoofer input source, and amplifier turn-on mode and
 * delay. Slider touches and clicks update the fields and labels, fill one of the reusable command
 * packets, send it through the activity's DSP service, and then leave the controls disabled.
 * SendData and SendAmpData resend the stored values one command at a time, waiting for an
 * acknowledgement after each. WriteXml saves the same values as XML elements, and ParseXmlData
 * reads them back one element per call through the setters that update both fields and widgets.
 * Most methods dereference widgets found in onCreateView, so they need the view to exist;
 * EnableControls alone skips its work when it does not.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FragmentLevels extends CScreenNavigation implements View.OnTouchListener, View.OnClickListener, IPostExecuteInterface {
    //------------------------------------------------------------------------------------------------
    // private variables
    MainActivity mainActivity;
    //-----------------------------------------------------
    // fragment values
    private int trigger_level = 5, slider_level = 5; // default clipping level
    private byte    chime_volume_level = 10;         // default chime level
    private byte    turn_tick_volume_level = 10;     // default turn tick level
    /**
     * Turn-on delay as sent, ten times the slider position, so slider 3 gives 30.
     */
    private int     ampTurnOnDelay = 0;
    /**
     * Holds the last delay value sent, so repeated touch events at the same position send nothing.
     */
    private int     lastAmpTurnOnDelay = 0;



    //-----------------------------------------------------
    // fragment screen layout items
    private LinearLayout layoutClippingLevel;
    private SwitchCompat SwitchClippingEnable;
    private TextView TextClippingOn, TextClippingOff, TextClippingTriggerLevel, TextChimeVolume, TextTurnTickVolume;
    private CwSlider SliderClippingTriggerLevel, SliderChimeVolume, SliderTurnTickVolume;
    private LinearLayout layoutSubWooferInputFrontRear;
    private RadioButton radioSubWooferInputFrontRear, radioSubWooferInputSubWoofer;
    private RadioButton radioAmpOnAlways, radioAmpOnSense;
    private LinearLayout layoutAmpTurnOn;
    private CwSlider sliderAmpTurnOnDelay;
    private TextView textAmpTurnOnDelay;
    private LinearLayout layoutTurnTickVolume;

    // local DSP command packets
    final private DspCommand level_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_CLIPPING_LEVEL);
    final private DspCommand chime_volume_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_CHIME_VOLUME);
    final private DspCommand turn_tick_volume_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_TURN_TICK_VOLUME);
    final private DspCommand amp_turn_on_delay_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON_DELAY);
    final private DspCommand input_source_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_SOURCE);
    final private DspCommand amp_turn_on_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON);


    // private flags;
    boolean  clipping_is_enabled = false;

    //------------------------------------------------------------------------------------------------
    // Fragment Interface
    //------------------------------------------------------------------------------------------------
    public static FragmentLevels newInstance() {
        return new FragmentLevels();
    }

    //------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast needs the hosting activity to be MainActivity, which supplies the DSP service,
        // connection state and device type used by the handlers.
        mainActivity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.layout_levels, container, false);
        if ( rootView != null) {
            layoutClippingLevel = rootView.findViewById(R.id.layoutClippingLevel);
            SliderClippingTriggerLevel = rootView.findViewById(R.id.sliderClippingLevel);
            // The three level sliders run 1 to 10 and start at 1; loaded values arrive later
            // through SetClippingLevel, SetChimeVolume and SetTurnTickVolume.
            SliderClippingTriggerLevel.setRange(1, 10);
            SliderClippingTriggerLevel.setValue(1);
            // Sliders report through onTouch, while the switch, labels and radio buttons report
            // through onClick, all with this fragment as listener.
            SliderClippingTriggerLevel.setDelegateOnTouchListener(this);
            TextClippingTriggerLevel = rootView.findViewById(R.id.TextClippingTriggerLevel);
            //--------------------------------
            SwitchClippingEnable = rootView.findViewById(R.id.switchClippingEnable);
            SwitchClippingEnable.setOnClickListener(this);
            TextClippingOff = rootView.findViewById(R.id.textClippingOff);
            TextClippingOff.setOnClickListener(this);
            TextClippingOn = rootView.findViewById(R.id.textClippingOn);
            TextClippingOn.setOnClickListener(this);
            //------------------------------------------
            SliderChimeVolume = rootView.findViewById(R.id.sliderChimeVolume);
            SliderChimeVolume.setRange(1,10);
            SliderChimeVolume.setValue(1);
            SliderChimeVolume.setDelegateOnTouchListener(this);
            TextChimeVolume = rootView.findViewById(R.id.TextChimeLevel);

            //------------------------------------------
            layoutTurnTickVolume = rootView.findViewById(R.id.layoutTurnTickVolume);
            SliderTurnTickVolume = rootView.findViewById(R.id.sliderTurnTickVolume);
            SliderTurnTickVolume.setRange(1,10);
            SliderTurnTickVolume.setValue(1);
            SliderTurnTickVolume.setDelegateOnTouchListener(this);
            TextTurnTickVolume = rootView.findViewById(R.id.TextTurnTickLevel);

            //------------------------------------------
            layoutSubWooferInputFrontRear = rootView.findViewById(R.id.layoutSubWooferFrontRear);
            radioSubWooferInputFrontRear = rootView.findViewById(R.id.radioSubWooferFrontRear);
            radioSubWooferInputFrontRear.setOnClickListener(this);
            radioSubWooferInputSubWoofer = rootView.findViewById(R.id.radioSubWooferSubWoofer);
            radioSubWooferInputSubWoofer.setOnClickListener(this);
            //------------------------------------------
            radioAmpOnAlways = rootView.findViewById(R.id.radioAmpOnAlways);
            radioAmpOnAlways.setOnClickListener(this);
            radioAmpOnSense = rootView.findViewById(R.id.radioAmpOnSense);
            radioAmpOnSense.setOnClickListener(this);
            layoutAmpTurnOn = rootView.findViewById(R.id.layoutAmpTurnOn);
            textAmpTurnOnDelay = rootView.findViewById(R.id.textAmpTurnOnDelay);
            textAmpTurnOnDelay.setText("0");
            sliderAmpTurnOnDelay = rootView.findViewById(R.id.sliderAmpTurnOnDelay);
            // The delay slider runs 0 to 10, and each step is multiplied by 10 before it is sent
            // or saved.
            sliderAmpTurnOnDelay.setRange(0,10);
            sliderAmpTurnOnDelay.setValue(0);
            sliderAmpTurnOnDelay.setDelegateOnTouchListener(this);
            //----------------------------------
            EnableControls(false);
        }
        return rootView;
    }




    //------------------------------------------------------------------------------------------------
    // asynchronous DSP Stack Command Interface
    //------------------------------------------------------------------------------------------------
    public void onPostExecute()
    {
        // Called back by TaskSendCommand after the clipping command sent from onTouch; it only
        // logs.
        Log.i("FragmentLevels", "onPostExecute");
    }

    //------------------------------------------------------------------------------------------------
    // Level Screen Interface interface
    //------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Branches are chosen by comparing the view's id, or for the delay slider the view itself;
        // the level sliders return true for down and move events, and any other event falls
        // through to false.
        DspService dspService = mainActivity.GetDspService();
        int id = v.getId();
        int action = event.getAction();
        if ( id == R.id.sliderClippingLevel) {
            if (action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_MOVE) {
                EnableControls(false);
                // Example: slider at 7 with clipping on sends {7, 7} and shows 7; with clipping
                // off it sends {0, 7} and the label shows 0.
                slider_level = (int) SliderClippingTriggerLevel.getSliderValue();
                if ( clipping_is_enabled)
                    trigger_level = slider_level;
                else
                    trigger_level = 0;
                TextClippingTriggerLevel.setText(Integer.toString(trigger_level));
                byte parameters[] = new byte[2];
                parameters[0] = (byte) trigger_level;
                parameters[1] = (byte) slider_level;
                level_command.SetData(parameters, 2);
                // Unlike the other sliders, the clipping command goes through TaskSendCommand,
                // with this fragment passed so onPostExecute runs afterwards.
                new TaskSendCommand(dspService, this, level_command).execute();
                return true;
            }
        } else if ( id == SliderChimeVolume.getId()) {
            if (action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_MOVE) {
                EnableControls(false);
                // The level is stored as a byte, the form SetChimeVolume, SendData and WriteXml
                // also use.
                chime_volume_level = (byte) SliderChimeVolume.getSliderValue();
                TextChimeVolume.setText(Byte.toString(chime_volume_level));
                chime_volume_command.SetData(chime_volume_level);
                dspService.SendDspCommand(chime_volume_command);
                return true;
            }
        } else if ( id == SliderTurnTickVolume.getId()) {
            if (action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_MOVE) {
                EnableControls(false);
                turn_tick_volume_level = (byte) SliderTurnTickVolume.getSliderValue();
                TextTurnTickVolume.setText(Byte.toString(turn_tick_volume_level));
                turn_tick_volume_command.SetData(turn_tick_volume_level);
                dspService.SendDspCommand(turn_tick_volume_command);
                Log.i("FragmentLevels", "SliderTurnTickVolume = " +turn_tick_volume_level);
                return true;
            }
        } else if ( v == sliderAmpTurnOnDelay) {
            // This branch runs for every touch action, not only down and move, and always returns
            // false. The label updates even without a service; the command is sent only when the
            // service exists and the scaled delay differs from the last one sent, so staying at
            // position 4 sends 40 once.
            int delay = (int) sliderAmpTurnOnDelay.getSliderValue();
            textAmpTurnOnDelay.setText(Integer.toString(delay));
            if ( dspService != null) {
                ampTurnOnDelay = delay * 10;
                if ( lastAmpTurnOnDelay != ampTurnOnDelay) {
                    EnableControls(false);
                    lastAmpTurnOnDelay = ampTurnOnDelay;
                    amp_turn_on_delay_command.SetData(lastAmpTurnOnDelay);
                    dspService.SendDspCommand(amp_turn_on_delay_command);
                    Log.i("Amp Turn On",Integer.toString(delay));
                }
            }
        }
        return false;
    }


    //------------------------------------------------------------------------------------------------
    // Input switch handler
    //------------------------------------------------------------------------------------------------
    public void onClick(View v )
    {
        int id = v.getId();
        int parameter;
        DspService dspService = mainActivity.GetDspService();
        switch (id)
        {
            // For the switch or either label, the switch's checked state is read first, then a
            // click on the On or Off label forces the value, and the switch is set to match so
            // both stay in step.
            case R.id.switchClippingEnable:
            case R.id.textClippingOn:
            case R.id.textClippingOff:
                clipping_is_enabled = SwitchClippingEnable.isChecked();
                if ( id == R.id.textClippingOn)
                    clipping_is_enabled = true;
                else if( id == R.id.textClippingOff)
                    clipping_is_enabled = false;
                SwitchClippingEnable.setChecked(clipping_is_enabled);
                // Enabled sends the slider level in both bytes. Disabled sends 0, then the
                // level, the same byte layout as onTouch.
                if ( clipping_is_enabled ) {
                    byte params[] = new byte[2];
                    parameter = slider_level;
                    params[0] = (byte) parameter;
                    params[1] = (byte) parameter;
                    level_command.SetData(params, 2);
                    SliderClippingTriggerLevel.setEnabled(true);
                } else {
                    byte params[] = new byte[2];
                    params[0] = (byte) 0;
                    params[1] = (byte) slider_level;
                    level_command.SetData(params, 2);
                    SliderClippingTriggerLevel.setEnabled(false);
                }
                // Only the clipping case checks the connection before sending; the other cases
                // send directly.
                if(mainActivity.Connected())
                    dspService.SendDspCommand(level_command);
                break;
            case R.id.radioSubWooferFrontRear:
                // The input source packet carries two bytes as ordinals: the subwoofer channel,
                // then the channel that feeds it, front or the subwoofer itself.
                input_source_command.SetData((byte)AUDIO_CHANNEL.SUBWOOFER.ordinal(),(byte)AUDIO_CHANNEL.FRONT.ordinal());
                dspService.SendDspCommand(input_source_command);
                break;
            case R.id.radioSubWooferSubWoofer:
                input_source_command.SetData((byte)AUDIO_CHANNEL.SUBWOOFER.ordinal(),(byte)AUDIO_CHANNEL.SUBWOOFER.ordinal());
                dspService.SendDspCommand(input_source_command);
                break;
            case R.id.radioAmpOnAlways:
                // Turn-on mode byte is 0 for always on and 1 for on sense; SetAmpTurnOnState and
                // SendAmpData use the same mapping.
                amp_turn_on_command.SetData((byte)0);
                dspService.SendDspCommand(amp_turn_on_command);
                break;
            case R.id.radioAmpOnSense:
                amp_turn_on_command.SetData((byte)1);
                dspService.SendDspCommand(amp_turn_on_command);
                break;
        }
        // Every click, including ids not matched above, leaves the controls disabled.
        EnableControls(false);
    }

    //------------------------------------------------------------------------------------------------
    // File Data
    //------------------------------------------------------------------------------------------------
    public int SendAmpData()
    {
        DspService dspService = mainActivity.GetDspService();
        int status = 0;
        if ( mainActivity.Connected()) {
            if ( radioSubWooferInputFrontRear.isChecked())
                input_source_command.SetData((byte) AUDIO_CHANNEL.SUBWOOFER.ordinal(), (byte) AUDIO_CHANNEL.FRONT.ordinal());
            else
                input_source_command.SetData((byte) AUDIO_CHANNEL.SUBWOOFER.ordinal(), (byte) AUDIO_CHANNEL.SUBWOOFER.ordinal());
            dspService.SendDspCommand(input_source_command);
            status = dspService.WaitForAck();
            if ( radioAmpOnAlways.isChecked())
                amp_turn_on_command.SetData((byte) 0);
            else
                amp_turn_on_command.SetData((byte) 1);
            dspService.SendDspCommand(amp_turn_on_command);
            status = dspService.WaitForAck();
            amp_turn_on_delay_command.SetData(ampTurnOnDelay);
            dspService.SendDspCommand(amp_turn_on_delay_command);
            status = dspService.WaitForAck();
        }
        return status;
    }
    //------------------------------------------------------------------------------------------------
    void SetAmpTurnOnState(int state, int delay)
    {
        SetAmpTurnOnState(state);
        lastAmpTurnOnDelay = ampTurnOnDelay = delay * 10;
        sliderAmpTurnOnDelay.setValue(delay);
        textAmpTurnOnDelay.setText(Integer.toString(delay));
    }
    //---------------------------------------------
    void SetAmpTurnOnState(int state)
    {
        // onSense is true for a nonzero state, which checks the sense radio. Zero checks
        // always-on, matching the 0/1 sent by onClick.
        boolean onSense = state != 0;
        radioAmpOnAlways.setChecked(!onSense);
        radioAmpOnSense.setChecked(onSense);
    }

    //------------------------------------------------------------------------------------------------
    public void EnableControls(Boolean enable)
    {
        Log.d("FragmentLevels", "EnableControl");
        if ( SwitchClippingEnable != null)
        {
            // Amplifier Settings
            layoutClippingLevel.setVisibility( mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440 ? View.GONE : View.VISIBLE);
            SwitchClippingEnable.setEnabled(enable);
            TextClippingOff.setEnabled(enable);
            TextClippingOn.setEnabled(enable);
            SliderClippingTriggerLevel.setEnabled(clipping_is_enabled ? enable : false);
            boolean showTurnTickVolume = mainActivity.GetVehicleSupportsTurnTicks() && mainActivity.GetTurnTickVolumeSupported();
            layoutTurnTickVolume.setVisibility(showTurnTickVolume ? View.VISIBLE : View.GONE);
            SliderChimeVolume.setEnabled(enable);
            SliderTurnTickVolume.setEnabled(enable);
            sliderAmpTurnOnDelay.setEnabled(enable);
            radioAmpOnAlways.setEnabled(enable);
            radioAmpOnSense.setEnabled(enable);
            layoutSubWooferInputFrontRear.setVisibility(mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440 ? View.GONE : View.VISIBLE);
            radioSubWooferInputFrontRear.setEnabled(enable);
            radioSubWooferInputSubWoofer.setEnabled(enable);
        }
    }

    /**
     * Resends clipping and chime levels while connected; the clipping acknowledgement is awaited
     * but discarded, so the result is the chime acknowledgement, or 0 when disconnected. Turn-tick
     * volume is not sent here.
     */
    public int SendData()
    {
        int status = 0;
        boolean connected = ((MainActivity)getActivity()).Connected();
        if ( connected) {
            DspService dspService = mainActivity.GetDspService();
            byte params[] = new byte[2];
            trigger_level = clipping_is_enabled ? slider_level : 0;
            params[0] = (byte) trigger_level;
            params[1] = (byte) slider_level;
            level_command.SetData(params, 2);
            dspService.SendDspCommand(level_command);
            dspService.WaitForAck();
            chime_volume_command.SetData(chime_volume_level);
            dspService.SendDspCommand(chime_volume_command);
            status = dspService.WaitForAck();
        }
        return status;
    }
    //------------------------------------------------------------------------------------------------
    // Clipping Calls
    //------------------------------------------------------------------------------------------------
    void SetClippingLevel(int enabled, int level)
    {
        slider_level = level;
        if ( enabled > 0) {
            SwitchClippingEnable.setChecked(true);
            clipping_is_enabled = true;
        } else {
            SwitchClippingEnable.setChecked(false);
            clipping_is_enabled = false;
        }
        SliderClippingTriggerLevel.setValue(level);
        // The label shows the level even with clipping off, while onTouch shows 0 in that case.
        TextClippingTriggerLevel.setText(Integer.toString(level));
    }


    //------------------------------------------------------------------------------------------------
    // Chime Volume calls
    //------------------------------------------------------------------------------------------------
    public void SetChimeVolume( int level)
    {
        // The level is cast to byte first, so the slider and label show the stored byte value.
        chime_volume_level = (byte) level;
        SliderChimeVolume.setValue(chime_volume_level);
        TextChimeVolume.setText(Integer.toString(chime_volume_level));
    }
    //------------------------------------------------------------------------------------------------
    // Turn Tick Volume calls
    //------------------------------------------------------------------------------------------------
    public void SetTurnTickVolume( int level)
    {
        // Updates field, slider and label together; no command is sent.
        turn_tick_volume_level = (byte) level;
        SliderTurnTickVolume.setValue(turn_tick_volume_level);
        TextTurnTickVolume.setText(Integer.toString(turn_tick_volume_level));
    }

    //------------------------------------------------------------------------------------------------
    void SetSubWooferSource( int source)
    {
        // Only a source equal to FRONT's value checks the front/rear radio; any other value checks
        // the subwoofer radio.
        if ( source == AUDIO_CHANNEL.FRONT.value)
            radioSubWooferInputFrontRear.setChecked(true);
        else
            radioSubWooferInputSubWoofer.setChecked(true);
    }

    //------------------------------------------------------------------------------------------------
    // xml calls
    //------------------------------------------------------------------------------------------------
    public void ParseXmlData(XmlPullParser data) throws XmlPullParserException, IOException {
        boolean done = false;
        int eventType = data.getEventType();
        while ( !done)
        {
            String name = data.getName();
            if ( eventType == XmlPullParser.END_TAG)
            {
                if ( name.equals("clipping_sensitivity")) {
                    // Boolean.valueOf gives false for a missing or non-"true" attribute;
                    // trigger_level has no default, so that attribute must hold an integer.
                    clipping_is_enabled = Boolean.valueOf(data.getAttributeValue(null, "enabled"));
                    if ( clipping_is_enabled)
                        SwitchClippingEnable.setChecked(true);
                    else
                        SwitchClippingEnable.setChecked(false);
                    int level = Integer.valueOf(data.getAttributeValue(null, "trigger_level"));
                    slider_level = level;
                    trigger_level = clipping_is_enabled ? slider_level : 0;
                    TextClippingTriggerLevel.setText(Integer.toString(level));
                    SliderClippingTriggerLevel.setValue(slider_level);
                    done = true;
                } else if (name.equals("chime_volume")) {
                    int level = Integer.valueOf(data.getAttributeValue(null, "level"));
                    // Goes through SetChimeVolume so field, slider and label change together.
                    SetChimeVolume(level);
                    done = true;
                } else if (name.equals("amp_turn_on")) {
                    String param;
                    int state = 0;
                    int level = 0;
                    param = data.getAttributeValue(null, "state");
                    // Any state containing "sense", such as "on_sense", means sense mode;
                    // "always_on" or a missing attribute means always on.
                    if ( param != null && param.contains("sense"))
                        state = 1;
                    param = data.getAttributeValue(null, "level");
                    // The saved delay is ten times the slider position: "30" loads as 3, and "25"
                    // loads as 2 by integer division.
                    if ( param != null)
                        level = Integer.valueOf(param) / 10;
                    SetAmpTurnOnState(state, level);
                    done = true;
                } else if (name.equals("SubWooferInput")) {
                    String param;
                    int source = 0;
                    param = data.getAttributeValue(null, "sub_woofer");
                    if( param != null)
                        source = Integer.valueOf(param);
                    SetSubWooferSource(source);

                    done = true;
                }
            }
            eventType = data.next();
        }

    }


    /**
     * Writes clipping and chime, then an input_sources element holding SubWooferInput and
     * amp_turn_on. Clipping saves slider_level rather than the sent trigger level, so the position
     * survives while clipping is off; turn-tick volume is not written.
     */
    public void WriteXml( XmlSerializer serializer) throws IOException
    {
        serializer.startTag(null, "clipping_sensitivity");
        serializer.attribute(null, "enabled", Boolean.toString(clipping_is_enabled));
        serializer.attribute(null, "trigger_level", Integer.toString(slider_level));
        serializer.endTag(null, "clipping_sensitivity");
        serializer.startTag(null, "chime_volume");
        serializer.attribute(null, "level", Byte.toString(chime_volume_level));
        serializer.endTag(null, "chime_volume");
        serializer.startTag(null,"input_sources");
        serializer.startTag(null,"SubWooferInput");
        if ( radioSubWooferInputSubWoofer.isChecked())
            serializer.attribute(null, "sub_woofer", Integer.toString(AUDIO_CHANNEL.SUBWOOFER.ordinal()));
        else
            serializer.attribute(null, "sub_woofer", Integer.toString(AUDIO_CHANNEL.FRONT.ordinal()));
        serializer.endTag(null,"SubWooferInput");
        serializer.startTag(null, "amp_turn_on");
        if ( radioAmpOnSense.isChecked())
            serializer.attribute(null, "state", "on_sense");
        else
            serializer.attribute(null, "state", "always_on");
        // The saved delay is the scaled value, e.g. 30 for slider position 3; ParseXmlData divides
        // it by 10.
        serializer.attribute(null, "level", Integer.toString(ampTurnOnDelay));
        serializer.endTag(null, "amp_turn_on");

        serializer.endTag(null,"input_sources");
    }

}
