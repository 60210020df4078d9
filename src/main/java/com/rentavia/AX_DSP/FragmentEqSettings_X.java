/*
 * Shows and edits a 31-band graphic equalizer and a gain value for each of 10 output channels.
 * Every setting is kept in per-channel DspEqFilter and DspGain objects, and one shared row of
 * sliders and value texts displays whichever channel is selected. A channel button click picks the
 * channel and UpdateControls copies its stored values onto the views; slider touches, the flat
 * button and the gain list change stored values and send them through MainActivity or DspService,
 * disabling controls until the device answers. onCreate must run before onCreateView, since it
 * stores the activity every later method uses, and ParseXmlData and WriteXml move the stored
 * values to and from preset XML.
 */
package com.rentavia.AX_DSP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FragmentEqSettings_X extends CScreenNavigation implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    // Center frequencies of the graphic EQ bands
    private int[] eqFrequencies_X = {20, 25, 31, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600,
            2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000,
            12500, 16000, 20000};

    // These are the EQ Graphic filters and resources
    private int [] channelContainerIds = {R.id.containerEqLocation_1,R.id.containerEqLocation_2,R.id.containerEqLocation_3,R.id.containerEqLocation_4,
                                    R.id.containerEqLocation_5,R.id.containerEqLocation_6,R.id.containerEqLocation_7,R.id.containerEqLocation_8,
                                        R.id.containerEqLocation_9,R.id.containerEqLocation_10};

    /**
     * Indexed by channel like channelContainerIds, so entry i is the button for channel i; onClick
     * matches a click to channel i by comparing against this array and GroupImageIds.
     */
    private int [] channelButtonIds = {R.id.butEqLocation_1,R.id.butEqLocation_2,R.id.butEqLocation_3,R.id.butEqLocation_4,
            R.id.butEqLocation_5,R.id.butEqLocation_6,R.id.butEqLocation_7,R.id.butEqLocation_8,
            R.id.butEqLocation_9,R.id.butEqLocation_10};

    /**
     * The group image over each channel button; a click on it selects the channel exactly as the
     * button does.
     */
    private int [] GroupImageIds = {R.id.imageEqGroup_1,R.id.imageEqGroup_2,R.id.imageEqGroup_3,R.id.imageEqGroup_4,
            R.id.imageEqGroup_5,R.id.imageEqGroup_6,R.id.imageEqGroup_7,R.id.imageEqGroup_8,
            R.id.imageEqGroup_9,R.id.imageEqGroup_10};

    /**
     * Indexed by band: entry i is the slider for band i and eqFrequencies_X[i] is its frequency,
     * so the order of these 31 ids must match the frequency table.
     */
    private int [] sliderIds = {R.id.sliderEq1,R.id.sliderEq2,R.id.sliderEq3,R.id.sliderEq4,R.id.sliderEq5,R.id.sliderEq6,
        R.id.sliderEq7,R.id.sliderEq8,R.id.sliderEq9,R.id.sliderEq10,R.id.sliderEq11,R.id.sliderEq12,R.id.sliderEq13,R.id.sliderEq14,R.id.sliderEq15,
            R.id.sliderEq16,R.id.sliderEq17,R.id.sliderEq18,R.id.sliderEq19,R.id.sliderEq20,R.id.sliderEq21,R.id.sliderEq22,
            R.id.sliderEq23,R.id.sliderEq24,R.id.sliderEq25,R.id.sliderEq26,R.id.sliderEq27,R.id.sliderEq28,R.id.sliderEq29,R.id.sliderEq30,R.id.sliderEq31};

    /**
     * Same band order as sliderIds; entry i shows the boost of band i as text.
     */
    private int [] textIds = {R.id.text_eq1_value,R.id.text_eq2_value,R.id.text_eq3_value,R.id.text_eq4_value,R.id.text_eq5_value,R.id.text_eq6_value,
        R.id.text_eq7_value,R.id.text_eq8_value,R.id.text_eq9_value,R.id.text_eq10_value,R.id.text_eq11_value,R.id.text_eq12_value,R.id.text_eq13_value,R.id.text_eq14_value,R.id.text_eq15_value,
        R.id.text_eq16_value,R.id.text_eq17_value,R.id.text_eq18_value,R.id.text_eq19_value,R.id.text_eq20_value,R.id.text_eq21_value,R.id.text_eq22_value,
        R.id.text_eq23_value,R.id.text_eq24_value,R.id.text_eq25_value,R.id.text_eq26_value,R.id.text_eq27_value,R.id.text_eq28_value,R.id.text_eq29_value,R.id.text_eq30_value,R.id.text_eq31_value};

    /**
     * Indexed [channel][band]; each filter object is also referenced from sliderFilters at the
     * same position, so both arrays see the same boost.
     */
    private DspEqFilter[][] dspFilters;        // Dsp filter for a Channel
    private SliderFilter[][] sliderFilters;     // EQ sliders of every channel and band

    /**
     * One gain per channel, indexed by channel; the gain slider and text show only the selected
     * channel's entry.
     */
    private DspGain[] eqGains;
    /**
     * Set while code moves sliders or flattens, so onTouch and GainChanged ignore those changes
     * and send nothing to the device.
     */
    private boolean updating_sliders = false;

    /**
     * Overwritten from MainActivity in onCreateView; the arrays are always sized 10 and 31, so
     * these counts must not exceed those sizes.
     */
    private int numberSupportedChannels = 10;
    private int numberSupportedEqBands = 31;

    /**
     * One command object reused for every flatten; SetData is called before each send to fill in
     * the channel and group mask.
     */
    private DspCommand dsp_flatten_eq_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ);


    private ConstraintLayout ViewGain;
    private CwSlider SliderEqGain;
    private TextView TextGain;
    private ArrayAdapter<String> gainValueArray;
    /**
     * 201 gain labels from +10.0 down to -10.0 in 0.1 steps, shown in the popup list; index 100 is
     * the zero entry.
     */
    private String [] gainValues;
    private ListPopupWindow valuePopUpWindow;

    /**
     * One slider and one text per band, shared by all channels; their values are rewritten
     * whenever the selected channel changes.
     */
    private CwSlider[] SlidersEq;
    private TextView[] EqTexts;


    private TextView TextNoOutputsAssigned;
    private LinearLayout layoutEqControls;
    private MainActivity m_main_Activity;

    private Button ButtonFlat;

    private View[] containerChannels;
    private Button[] buttonsChannel;
    private Button[] imageGroup;

    /**
     * Index of the channel whose values the shared sliders show; starts at 0 until a channel
     * button is clicked.
     */
    int selectedChannel;

    /**
     * True only while the flatten progress bar is up, so an ack or nak from other commands does
     * not dismiss a dialog that was never shown.
     */
    private boolean displayingProgressBar = false;
    String viewTag = "";


    /**
     * Assigned only when the fragment becomes visible in onHiddenChanged; the flat button uses it,
     * so the fragment must have been shown first.
     */
    DspService dspService;

    public static FragmentEqSettings_X newInstance() {
        return new FragmentEqSettings_X();
    }

    //**********************************
    private class SliderFilter {
        /**
         * The slider and text ids are the same for a band on every channel; only dsp_filter
         * differs, which is why onTouch searches the selected channel's row.
         */
        protected Integer slider_id;
        protected DspEqFilter dsp_filter;
        protected Integer text_id;

        SliderFilter (Integer s_id, DspEqFilter eq_filter, Integer t_id) {
            slider_id = s_id;
            dsp_filter = eq_filter;
            text_id = t_id;
        }
    }


    private View myView;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Stored here and used by onCreateView and every later method, so it must be set before
        // the view is created.
        m_main_Activity = (MainActivity) getActivity();


        // Only ack and nak broadcasts are received; both are used to close the flatten progress
        // bar.
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("ACTION_ACK_RECEIVED");
        myFilter.addAction("ACTION_NAK_RECEIVED");

        // Registered on the local broadcast manager and removed in onDestroy, so acks are heard
        // for the fragment's whole life, even while it is hidden.
        LocalBroadcastManager.getInstance(m_main_Activity).registerReceiver(BleStatusChangeReceiver,
                myFilter);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(m_main_Activity).unregisterReceiver(BleStatusChangeReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read here because MainActivity's counts are known by now; they limit how many bands
        // UpdateControls, SendData and WriteXml handle.
        numberSupportedChannels = m_main_Activity.GetNumberSupportedChannels();
        numberSupportedEqBands = m_main_Activity.GetNumberEqBands();

        myView = inflater.inflate(R.layout.layout_eq_settings_x, container, false);

        if (myView != null) {

            Context context = myView.getContext();

            TextNoOutputsAssigned = myView.findViewById(R.id.textNoOutputAssigned);

            layoutEqControls = myView.findViewById(R.id.layoutEqControls);
            // The tag is cast to String, so the layout's tag must be a string or this cast throws.
            viewTag = (String)layoutEqControls.getTag();
            Log.i("$$$$$",  "layoutEqControls.tag = " + viewTag);

            ButtonFlat = myView.findViewById(R.id.butEqFlat);
            ButtonFlat.setOnClickListener(this);


            // The channel view arrays are sized to 10 directly, not to numberSupportedChannels, so
            // every id in the id arrays must exist in the layout.
            containerChannels = new View[10];
            for(int i= 0;i < containerChannels.length;i++)
                containerChannels[i] = myView.findViewById(channelContainerIds[i]);

            buttonsChannel = new Button[10];
            for(int i= 0;i < buttonsChannel.length;i++) {
                buttonsChannel[i] = myView.findViewById(channelButtonIds[i]);
                // Labels come from the outputs fragment, so that fragment must already exist on
                // the activity when this view is created.
                buttonsChannel[i].setText(m_main_Activity.mOutputs_X_Fragment.GetLocationAbbreviation(i));
                buttonsChannel[i].setOnClickListener(this);
            }
            imageGroup = new Button[10];
            for(int i= 0;i < imageGroup.length;i++) {
                imageGroup[i] = myView.findViewById(GroupImageIds[i]);
                imageGroup[i].setOnClickListener(this);
            }


            // All 31 slider views are looked up even if fewer bands are supported; EnableControls
            // later disables some on 32-bit filters.
            SlidersEq = new CwSlider[31];

            for(int i=0; i < 31; i++) {
                SlidersEq[i] = myView.findViewById(sliderIds[i]);
                // Each band slider spans -10 to +10, the same range SetValueTextBox clamps its
                // text to.
                SlidersEq[i].setRange(-10,10);
                SlidersEq[i].setDelegateOnTouchListener(this);

            }

            EqTexts  = new TextView[31];
            for(int i=0; i < 31; i++) {
                EqTexts[i] = myView.findViewById(textIds[i]);
            }

            // Locale.US keeps '.' as the decimal separator, so Float.valueOf can parse these
            // labels back in onItemClick and onClick.
            DecimalFormat df = new DecimalFormat("+0.0;-0.0", DecimalFormatSymbols.getInstance(Locale.US));
            gainValues = new String[201];
            float decGain = 100.0f;
            for(int i = 0; i < gainValues.length; i++)
            {
                // decGain counts whole tenths as a float, so the comparison with 0 is exact; at
                // index 100 it is 0 and the label is " 0" instead of "+0.0".
                if(decGain == 0.0f)
                    gainValues[i] = " 0";
                else
                    gainValues[i] = df.format(decGain/10);
                // Walking down one tenth per row: index 0 is "+10.0", index 75 is "+2.5", index
                // 200 is "-10.0".
                decGain = decGain - 1;
            }
            // Backs the popup list opened from the gain text; row positions map to gains as 10 -
            // position / 10.
            gainValueArray = new ArrayAdapter<> (context, R.layout.list_item,gainValues);


            // Fresh state objects are made on each view creation, so any gains or boosts set
            // earlier are back to their defaults.
            eqGains = new DspGain[10];
            sliderFilters = new SliderFilter[10][31];
            dspFilters = new DspEqFilter[10][31];


            for(int j = 0; j < 10; j++) {
                eqGains[j] = new DspGain(j);
                sliderFilters[j] = new SliderFilter[31];
                for(int i = 0; i < 31; i++) {
                    dspFilters[j][i] = new DspEqFilter(j, i, eqFrequencies_X[i]);
                    // The SliderFilter and dspFilters entries share one DspEqFilter, so a boost
                    // set through either array is seen by both.
                    sliderFilters[j][i] = new SliderFilter(sliderIds[i], dspFilters[j][i], textIds[i]);
                }
            }

            ViewGain = myView.findViewById(R.id.layoutGain);

            // The gain slider sends through GainChanged in onTouch, like the band sliders but
            // without the band lookup.
            SliderEqGain = myView.findViewById(R.id.sliderGain);
            SliderEqGain.setRange(-10,10);
            SliderEqGain.setValue(0.0f);
            SliderEqGain.setDecimalMultiplier(1);
            SliderEqGain.setDelegateOnTouchListener(this);

            TextGain = myView.findViewById(R.id.text_gain_value);
            TextGain.setOnClickListener(this);

            // One popup window is reused; onClick re-anchors and reopens it each time the gain
            // text is tapped.
            valuePopUpWindow = new ListPopupWindow(context);
            valuePopUpWindow.setAdapter(gainValueArray);
            valuePopUpWindow.setWidth(250);
            valuePopUpWindow.setModal(true);
            valuePopUpWindow.setOnItemClickListener(this);

            // Controls stay disabled until a channel is picked, because no channel's values are
            // displayed yet.
            EnableControls(false);



        }
        return myView;
    }

    /**
     * onCreateView overwrites these from MainActivity, so a call made before the view is created
     * has no lasting effect.
     */
    public void SetChannelsBands(int channels, int bands)
    {
        numberSupportedChannels = channels;
        numberSupportedEqBands = bands;
    }

    void DisplayFilterAddress(int Channel, int band)    {
        String temp_string = dspFilters[Channel][band].toString();
        temp_string = sliderFilters[Channel][band].toString();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs each time the fragment is shown, refreshing channel visibility and values from the
        // outputs fragment's current assignment.
        if (!hidden) {

            // The service is fetched on every show, so the flat button always uses the activity's
            // current service.
            dspService = ((MainActivity)getActivity()).dspService;

            // Every filter is switched to graphic type, the same type ParseXmlData sets for a
            // non-parametric preset.
            DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC, AX_DSP_TYPE.AX_DSP_420);

            // With no channel assigned, only the message is shown and no controls are refreshed.
            if(!m_main_Activity.AnyChannelAssigned())
            {
                layoutEqControls.setVisibility(View.GONE);
                TextNoOutputsAssigned.setVisibility(View.VISIBLE);
            }
            else
            {
                layoutEqControls.setVisibility(View.VISIBLE);
                TextNoOutputsAssigned.setVisibility(View.GONE);

                //  Set the Channel Buttons States
                for(int i= 0;i < buttonsChannel.length;i++) {
                    boolean isUsed = m_main_Activity.mOutputs_X_Fragment.IsUsed(i);
                    // Unused channels are GONE, so they take no space in the button row.
                    containerChannels[i].setVisibility(isUsed ? View.VISIBLE : View.GONE);
                    if(isUsed)
                    {
                        buttonsChannel[i].setText(m_main_Activity.mOutputs_X_Fragment.GetLocationAbbreviation(i));
                        // The group image is updated only for used channels; hidden containers
                        // keep their old image.
                        UpdateChannelButtonsImages(i);
                    }
                }

                // Redraws the sliders and gain from the selected channel's stored values and
                // enables controls if connected.
                UpdateControls();

            }
        }
    }

    /**
     * Shows the group image over channel channelIndex when the outputs fragment gives a resource
     * id; a negative id hides it but keeps its space.
     */
    private void UpdateChannelButtonsImages(int channelIndex)
    {
        int png_id = m_main_Activity.mOutputs_X_Fragment.GetPngId(channelIndex);
        if(png_id >= 0) {
            imageGroup[channelIndex].setBackgroundResource(png_id);
            imageGroup[channelIndex].setVisibility(View.VISIBLE);
            // A high Z keeps the image drawn above the channel button it overlaps.
            imageGroup[channelIndex].setZ(100);
        }
        else
            imageGroup[channelIndex].setVisibility(View.INVISIBLE);
    }

    /**
     * Sets one band from a value in tenths, e.g. 25 gives +2.5 on the text, slider and stored
     * filter; nothing is sent to the device.
     */
    public void SetEqBoostLevel(int Channel, int BandNumber, int value) {
        SliderFilter sf = sliderFilters[Channel][BandNumber];
        float floatVal = value / 10.0f;

        // The views are the shared ones, so this shows the value even when Channel is not the
        // selected channel.
        SetValueTextBox((TextView) myView.findViewById(sf.text_id), floatVal);

        ((CwSlider) myView.findViewById(sf.slider_id)).setValue(floatVal);

        sf.dsp_filter.SetBoost(floatVal);
    }


    /**
     * Swaps the speaker icon for the on and off states of a checkable button.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            buttonView.setBackgroundResource(R.drawable.speaker_icon_ax_dsp_green_25);
        }
        else {
            buttonView.setBackgroundResource(R.drawable.speaker_icon_ax_dsp_muted_w_gray2_35);
        }
    }


    //  This is the interface for the Dialog Box controls
    //*****************************************************
    @Override
    public void onClick(View view) {

        // Three cases: the flat button, the gain text, and otherwise a channel button or group
        // image.
        int view_id = view.getId();

        if(view_id == R.id.butEqFlat)   {

            // Dismissed by BleStatusChangeReceiver when an ack or nak arrives for the flatten
            // command.
            m_main_Activity.ProgressBarDisplay("Flattening EQ Data");
            displayingProgressBar = true;

            // Suppresses onTouch and GainChanged while sliders are zeroed, so no per-band EQ sends
            // go out.
            updating_sliders = true;

            // Zeroes the selected channel's sliders, texts and stored boosts but keeps its gain
            // (endToEnd false).
            ResetEqFilters(selectedChannel, false);

            // Flatten all channels of the selected channel's group
             DspGroup g =  m_main_Activity.mOutputs_X_Fragment.GetChannelGroup(selectedChannel);
            // Every channel in the selected channel's group has its stored boosts zeroed, so later
            // displays of those channels match the device.
            for(int i = 0; i < 10; i++) {
                if(g.SlaveIsInGroup(i))
                {
                    for(int j = 0; j < numberSupportedEqBands; j++) {
                        sliderFilters[i][j].dsp_filter.SetBoost(0.0f);
                    }
                }
            }

            // The group mask has a bit per channel; it is sent as low byte then high byte, e.g.
            // 0x0203 is sent as 0x03, 0x02.
            int groupMask = g.GetSlaveMask();
            // Sent once for the whole group; the device does the flatten, rather than one EQ
            // command per band.
            dsp_flatten_eq_command.SetData((byte)selectedChannel,(byte)groupMask,(byte)(groupMask >>8));
            dspService.SendDspCommand(dsp_flatten_eq_command);

            updating_sliders = false;
        }
        else if(view_id == R.id.text_gain_value)    {
            // Displays the dialog box for picking values
            int updown_value, position = 0;
            // The popup list is made as tall as the gain slider.
            int slider_height = SliderEqGain.getHeight();
            valuePopUpWindow.setHeight(slider_height);

            // Width, anchor and adapter are set again before each show, since the same popup is
            // reused.
            valuePopUpWindow.setWidth(250);
            valuePopUpWindow.setAnchorView(TextGain);
            valuePopUpWindow.setAdapter(gainValueArray);
            valuePopUpWindow.show();

            String tgvalue = (String)TextGain.getText();
            // The gain text is read back as tenths: "+2.5" gives 25, and 100 - 25 = 75 is its row,
            // so the list opens at position 69. Float.valueOf trims the leading space of " 0", and
            // the gain text is always written with Locale.US, so a '.' separator is what is parsed
            // here.
            updown_value = (int)(Float.valueOf(tgvalue) * 10);
            updown_value = 100 - updown_value;   // row of this value in the list

            if(updown_value > 6)    // keep a few values above the current one visible
                position = updown_value -6;

            // For values within six rows of the top, position stays 0 and the list opens at its
            // start.
            valuePopUpWindow.setSelection(position);
        }

        else    {
            // Exactly one button gets the selected background: the one whose button or group image
            // matched the clicked id.
            for(int i= 0;i < buttonsChannel.length;i++) {
                // A click on either the button or its group image selects channel i.
                if (view_id == channelButtonIds[i] || view_id == GroupImageIds[i]) {
                    buttonsChannel[i].setBackgroundResource(R.drawable.but_eq_selected_inverted_510);
                    UpdateChannelButtonsImages(i);
                    selectedChannel = i;
                }
                else
                    buttonsChannel[i].setBackgroundResource(R.drawable.but_eq_not_selected_inverted_510);
            }

            // Loads the new channel's values onto the shared sliders before enabling them.
            UpdateControls();
            EnableControls(true);
        }

    }

    /**
     * Called when a row is picked in the gain popup; the position indexes gainValues directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The anchor tells which text opened the list; only the gain text is handled.
        int view_id = valuePopUpWindow.getAnchorView().getId();


        // The label is parsed back to a float, e.g. row 75 gives 2.5, which sets the slider and is
        // sent through GainChanged.
        if(view_id == TextGain.getId()) {
            TextGain.setText(gainValues[position]);
            float tvalue = Float.valueOf (gainValues[position]);
            SliderEqGain.setValue(tvalue);
            GainChanged(tvalue);
        }


        // The popup closes after any pick, handled or not.
        valuePopUpWindow.dismiss();
    }

    // Must change text field when slider moves
    //*****************************************************
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // The gain slider is handled first so it does not go through the band lookup below.
        boolean gainChanged = false;

        // GainChanged runs on every touch event on the gain slider and itself skips while
        // updating_sliders is set.
        if (view.getId() == R.id.sliderGain) {
            GainChanged(((CwSlider) view).getSliderValue());
            gainChanged = true;
        }

        // Band touches are ignored while sliders are being set by code.
        if(!gainChanged && !updating_sliders) {

            CwSlider slider = (CwSlider) view;
            int slider_id = view.getId();
            float slider_float_value;
            int int_value;

            // The touched slider's id is searched in the selected channel's row; the SliderFilter
            // found belongs to that channel.
            for (int i = 0; i < 31; i++) {
                SliderFilter sf = sliderFilters[selectedChannel][i];
                // A match on id means the touched slider controls band i of the selected channel.
                if (sf.slider_id == slider_id) {
                    slider_float_value = slider.getSliderValue();

                    // The boost is compared in whole tenths with this channel's stored boost, so
                    // 2.34 and 2.36 round to 23 and 24 and send. Moves within the same tenth send
                    // nothing, nor does a move that rounds to the value already stored.
                    int_value = Math.round(slider_float_value * 10);
                    if (Math.round(sf.dsp_filter.GetBoost() * 10) != int_value) {    // update value only if changed

                        // Controls are disabled before the EQ value is sent. MainActivity enables
                        // them again when the ack or nak arrives, as do UpdateControls and a
                        // channel button click.
                        EnableControls(false);

                        SetValueTextBox(sliderFilters[selectedChannel][i], slider_float_value);    // Display this value in the text box

                        sliderFilters[selectedChannel][i].dsp_filter.SetBoost(slider_float_value);      // update this value in the dsp filter

                        UpdateSlaveEqs(selectedChannel, i, slider_float_value);

                        int groupIndex = m_main_Activity.mOutputs_X_Fragment.GetGroupIndex(selectedChannel);
                        m_main_Activity.SendDspEQ(sliderFilters[selectedChannel][i].dsp_filter, groupIndex);

                        Log.i("Boost Value:", Float.toString(slider_float_value) + "  " + Integer.toString(int_value));

                        // Returns after the first matching band, since each slider id appears once
                        // in a row.
                        return true;
                    }
                }
            }
            // The event is consumed even when no band changed or none matched.
            return true;
        }
        return true;
    }


    /**
     * Looks up the band's text view by its stored id and writes the value there.
     */
    void SetValueTextBox (SliderFilter sf, float filter_value) {
        SetValueTextBox((TextView) myView.findViewById(sf.text_id), filter_value);
    }

    /**
     * Formats a boost or gain for display with Locale.US so the separator is always '.'.
     */
    void SetValueTextBox (TextView tv, float filter_value) {

        String text = "";
            // Values past ±9.95 show as whole ±10, e.g. 9.97 shows "+10"; otherwise one decimal
            // with sign, e.g. 2.34 shows "+2.3", and exactly 0 shows "0".
            if(filter_value > 9.95)
                text = "+10";
            else if(filter_value < -9.95)
                text = "-10";
            else if(filter_value == 0.0)
                text = "0";
            else
                text = String.format(Locale.US, "%+2.1f", filter_value);

        tv.setText(text);
    }


    /**
     * Stores a gain on the selected channel and sends it; controls are disabled until the device
     * answers.
     */
    public void GainChanged(float gainValue)
    {
        // Skipped while code is setting sliders, so UpdateControls and flattens do not resend the
        // gain.
        if(!updating_sliders) {
            EnableControls(false);
            eqGains[selectedChannel].SetGain(gainValue);
            m_main_Activity.SendDspGain(eqGains[selectedChannel]);
            SetValueTextBox(TextGain,gainValue);
        }
    }

    /**
     * Sends one channel's stored gain and blocks until the ack; returns 0 in every path.
     */
    public int SendGain(int Channel) {
        int result = 0;

        // Nothing is sent when disconnected or when Channel is past the supported count.
        if (m_main_Activity.Connected()) {

            if (Channel < numberSupportedChannels) {
                // The waiting flag is set before sending so an ack arriving right after the send
                // is not missed by WaitForAck.
                m_main_Activity.dspService.SetWaitingForAck(true);
                    m_main_Activity.SendDspGain(eqGains[Channel]);
                // result is 0 here, so the wait always runs after the send.
                if(result >= 0)  //  Pause for the set data to process
                    m_main_Activity.dspService.WaitForAck();
            }
        }
        return result;
    }

    /**
     * The stored gain is truncated to an int, e.g. 2.9 returns 2 and -2.9 returns -2.
     */
    public int GetGain(int Channel) {
        return (int)eqGains[Channel].GetGain();
    }

    // When updating EQ Bands, if Channel is Master, update its group's slaves
    // ********************************************
    boolean UpdateSlaveEqs(int Channel, int band, float new_eq_value) {

        // Only a master pushes its band value to the other channels; for other channels nothing
        // changes and false is returned.
        if (m_main_Activity.mOutputs_X_Fragment.isMaster(Channel))  {
            // Set all Slaves to the new Master value
            int groupIndex = m_main_Activity.mOutputs_X_Fragment.GetGroupIndex(Channel);
            // Each of the 10 channels that is a slave of the master's group gets the same stored
            // boost for this band.
            for(int j = 0; j < 10; j++) {
                if(m_main_Activity.mOutputs_X_Fragment.isSlaveOfGroup(groupIndex, j)) {
                    // If it is a Slave connected to this new Master value
                    sliderFilters[j][band].dsp_filter.SetBoost(new_eq_value);
                }
            }
        }
        // Always false, whatever was updated.
        return false;
    }

    /**
     * Copies the selected channel's gain and band boosts onto the shared views.
     */
    public void UpdateControls() {

        // Held for the whole refresh so setting slider values does not trigger sends.
        updating_sliders = true;

        float gain_value = eqGains[selectedChannel].GetGain();

        SliderEqGain.setValue(gain_value);

        // The gain text uses the same signed Locale.US format as the popup labels, so onClick can
        // parse it back.
        DecimalFormat df = new DecimalFormat("+0.0;-0.0", DecimalFormatSymbols.getInstance(Locale.US));
        TextGain.setText(df.format(gain_value));
        // Only the supported bands are refreshed; sliders past numberSupportedEqBands keep what
        // they showed before.
        for (int i = 0; i < numberSupportedEqBands; i++) {
            SliderFilter sf = sliderFilters[selectedChannel][i];
            float filter_value = sf.dsp_filter.GetBoost();

            CwSlider cs = myView.findViewById(sliderIds[i]);
            cs.setValue(filter_value);
            SetValueTextBox(sf,filter_value);
        }
        // Controls are enabled only while connected; otherwise they keep their current state.
        if(m_main_Activity.Connected())
            EnableControls(true);

        // Cleared last so later user touches are sent again.
        updating_sliders = false;
    }

    /**
     * Copies every band's boost from one channel to another; nothing is sent to the device.
     */
    void CopyEqFilter(int channel_src, int channel_dest) {
        Log.i("/@#@#@# CopyEqFilter","Source Channel: " + channel_src);
        Log.i("/@#@#@# CopyEqFilter","Destination Channel: " + channel_dest);
        // All 31 bands are copied regardless of numberSupportedEqBands.
        for(int i = 0; i < 31; i++) {
            sliderFilters[channel_dest][i].dsp_filter.SetBoost(sliderFilters[channel_src][i].dsp_filter.GetBoost());
            // Both arrays hold the same filter objects, so this repeats the copy into the one
            // shared filter.
            dspFilters[channel_dest][i].SetBoost(dspFilters[channel_src][i].GetBoost());
            Log.i("/@#@#@# CopyEqFilter","Source - Band: " + (i) + " = " + dspFilters[channel_src][i].GetBoost());
            Log.i("/@#@#@# CopyEqFilter","Dest - Band: " + (i) + " = " + dspFilters[channel_dest][i].GetBoost());
        }
    }

    //
    //  ******************************************************************************
    //  This method resets the frequency boost filter values to a default level
    //  ******************************************************************************
    //
    public void ResetAllEqFilters(boolean endToEnd) {
        Log.i("/@#@#@# EqSettings_X","ResetAllEqFilters");
        try {
            DspService dspService = ((MainActivity)getActivity()).dspService;

            // Channels are reset one at a time, each gain sent and its ack awaited before the next
            // channel.
            for (int i = 0; i < eqGains.length; i++) {
                ResetEqFilters(i, endToEnd);
                SendGain(i);
                // A second wait after SendGain, which has already waited for its own ack.
                dspService.WaitForAck();
            }
            // Channel 0 with mask bytes 0xff, 0xff marks every channel in the flatten command, so
            // the device flattens all of them at once.
            dsp_flatten_eq_command.SetData((byte)0,(byte)0xff,(byte)0xff);
            dspService.SendDspCommand(dsp_flatten_eq_command);

        } catch(Exception e) {
            // Any exception, from a missing activity to a failed send, ends the reset and is only
            // logged.
            Log.d("ResetAllEqFilters", e.getMessage());
        }
    }

    //
    //  ******************************************************************************
    //  This method resets the frequency boost filter value to default level
    //  ******************************************************************************
    //
    public void ResetEqFilters(int channel, boolean endToEnd) {
        // Channels past the gain array are ignored.
        if(channel < eqGains.length) {
            // endToEnd also zeroes the stored gain and the shared gain slider; without it the gain
            // is left as is.
            if (endToEnd) {
                eqGains[channel].SetGain(0);
                SliderEqGain.setValue(0.0f);
            }
            // The slider and text views are shared, so resetting any channel zeroes what is on
            // screen even when it is not the selected channel.
            for (int i = 0; i < 31; i++) {
                CwSlider cs = myView.findViewById(sliderFilters[channel][i].slider_id);
                cs.setValue(0.0f);
                sliderFilters[channel][i].dsp_filter.SetBoost(0.0f);
                SetValueTextBox((TextView) myView.findViewById(sliderFilters[channel][i].text_id), 0.0f);
            }
        }
    }


    /**
     * Enables or disables the gain slider, flat button and band sliders for the selected channel.
     */
    public void EnableControls(Boolean enabled) {

        // Does nothing until onCreateView has created the views.
        if(SliderEqGain != null) {
            // The gain slider follows the requested state; the EQ controls only for masters or ungrouped channels
            boolean gainEnabled = enabled;
            // A slave of a group cannot change its own EQ or flatten, since the master sets its
            // bands through UpdateSlaveEqs.
            if(enabled)
                enabled = m_main_Activity.mOutputs_X_Fragment.isMaster(selectedChannel) | !m_main_Activity.mOutputs_X_Fragment.isSlave(selectedChannel);

            SliderEqGain.setEnabled(gainEnabled);
            ButtonFlat.setEnabled(enabled);

            // With 32-bit filters, the last two channels support fewer bands.
            boolean set32BitChannels = MainActivity.FilterIs32Bit();
            for(int i = 0; i < 31; i++) {


                // Channels 8 and 9 keep only bands 0 to 14, i.e. 20 Hz to 500 Hz; bands 630 Hz and
                // up are disabled, marked not used and their texts hidden.
                if(set32BitChannels && selectedChannel >= 8 && i > 14 ) {
                    SlidersEq[i].setEnabled(false);
                    SlidersEq[i].setNotUsed(true);
                    EqTexts[i].setVisibility(View.INVISIBLE);
                }
                else {
                    SlidersEq[i].setNotUsed(false);
                    SlidersEq[i].setEnabled(enabled);    // Enables the Slider
                    EqTexts[i].setVisibility(View.VISIBLE);
                    EqTexts[i].setEnabled(enabled);
                }
            }
        }
    }

    //
    //  ******************************************************************************
    //  This method transmits preset DSP frequency/filter data
    //  ******************************************************************************
    //
    public int SendData(int channel) {
        // Returns 0 when disconnected or when channel is past the supported count.
        int result = 0;

        // Sends every supported band of one channel, one command per band, waiting for each ack
        // before the next.
        if (m_main_Activity.Connected() && (channel < numberSupportedChannels) ) {

            int total = 0;
            for(int j = 0; j < numberSupportedEqBands; j++) {

                float boost = sliderFilters[channel][j].dsp_filter.GetBoost();
                // Setting the boost it just read lets the filter rebuild its data from the stored
                // value before sending.
                sliderFilters[channel][j].dsp_filter.SetBoost(boost);   // re-apply the stored boost

                // Set before each send so WaitForAck sees this band's ack.
                m_main_Activity.dspService.SetWaitingForAck(true);

                m_main_Activity.SendDspEQ(sliderFilters[channel][j].dsp_filter);

                int status = m_main_Activity.dspService.WaitForAck();
                // A negative status stops the loop at that band and is returned as is; later bands
                // are not sent.
                if(status < 0)
                    return status;
                total += status;
            }
            // The sum of all band statuses, e.g. 0 when each ack returned 0.
            result = total;

        }
        return result;
    }


    /**
     * Applies gains read from the device as offsets; gains must have no more than 10 entries or
     * indexing eqGains fails.
     */
    public void SetGains(int[] gains)      // for Read from Device Data
    {
        Log.w("##### FIX CHECK","SetGains");
        for(int i = 0; i < gains.length; i++) {
            eqGains[i].SetGainFromOffset(gains[i]);
        }
    }


    /**
     * Reads one equalizer element from the parser's current position and returns false, without
     * reading values, if it is parametric.
     */
    public boolean ParseXmlData(XmlPullParser parser) throws XmlPullParserException, IOException {

        int eventType = parser.getEventType();
        boolean done = false;
        boolean success = true;

        // Band values go to the channel from the last channel end tag, so a channel's element must
        // come before its bands.
        int chNumber = 0;
        // The loop ends at end of document, at a parametric equalizer or at the first equalizer
        // end tag, leaving the parser on that event.
        while (!done) {
            String name = parser.getName();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                done = true;
            } else {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A missing type attribute is treated as graphic.
                        if(name.equals("equalizer")) {
                            String eqType = parser.getAttributeValue(null, "type");
                            // A parametric preset is rejected before any channel or band values
                            // are stored.
                            if(eqType != null && eqType.equalsIgnoreCase("parametric")) {
                                Log.i("EqSettings Parse XML", "THIS IS A PARA FILE");
                                success = false;
                                done = true;
                            }
                            else {
                                // The filter type and the activity's EQ type are switched to
                                // graphic before values are read.
                                DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC, AX_DSP_TYPE.AX_DSP_420);
                                m_main_Activity.SetEqType(EQ_TYPE.EQ_GRAPHIC);
                                Log.i("EqSettings Parse XML", "Filter Type is Graphic");
                            }
                        }

                        break;
                    // Channel and band values are read from the attributes at each element's end
                    // event.
                    case XmlPullParser.END_TAG:
                        if (name.equals("channel")) {
                            String chNumberString = parser.getAttributeValue(null, "id");
                            Log.i("EqSettings Parse XML", chNumberString);
                            // The id indexes eqGains and sliderFilters, so it must be 0 to 9; the
                            // gain string is passed as is to DspGain.
                            chNumber = Integer.valueOf(chNumberString);
                            String gainString = parser.getAttributeValue(null, "gain");
                            eqGains[chNumber].SetGain(gainString);
                        }
                        else if (name.equals("band")) {
                            int bandId = Integer.valueOf(parser.getAttributeValue(null, "id"));
                            parser.getAttributeValue(null, "frequency");
                            float boost = Float.valueOf(parser.getAttributeValue(null, "boost"));
                            sliderFilters[chNumber][bandId].dsp_filter.SetBoost(boost);
                        }
                        // Closing the equalizer shows the loaded values and ends the call.
                        if (name.equals("equalizer")) {
                            UpdateControls();
                            done = true;
                        }
                        break;
                }
            }
            // The parser is advanced only when continuing, so on return it stays on the event that
            // ended the loop.
            if(!done) {
                try {
                    eventType = parser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The IOException is rethrown after printing, so the caller sees the failure.
                    throw e;
                }
            }
        }
        // true unless a parametric equalizer was found.
        return success;
    }

    /**
     * Writes one graphic equalizer element per channel, each with a channel element for its gain
     * and one band element per supported band.
     */
    public void WriteXml(XmlSerializer serializer) throws IOException {

        // Loops over all 10 channels, not just the supported count.
        for(int j = 0; j < dspFilters.length; j++) {

            serializer.startTag(null, "equalizer");

            serializer.attribute(null, "type","graphic");

            serializer.startTag(null, "channel");    // Start tag channel
                serializer.attribute(null, "id", Integer.toString(j));
                // The gain and boosts are written with Float.toString, e.g. 2.5 as "2.5", which
                // ParseXmlData reads back with the matching parsers.
                serializer.attribute(null, "gain", Float.toString(eqGains[j].GetGain()));
            serializer.endTag(null, "channel");      //    channel

            // The channel element is written first, the order ParseXmlData needs to know which
            // channel the bands belong to.
            for(int i = 0; i < numberSupportedEqBands; i++) {
                serializer.startTag(null, "band");    // Start tag Band
                    serializer.attribute(null, "id", Integer.toString(i));
                    serializer.attribute(null, "frequency", sliderFilters[j][i].dsp_filter.GetFrequencyString());
                    serializer.attribute(null, "boost", Float.toString(sliderFilters[j][i].dsp_filter.GetBoost()));
                serializer.endTag(null, "band");      //    Band
            } // End For
            serializer.endTag(null, "equalizer");         //  equalizer
        }   // end for Channel


    }

    /**
     * Listens for the device's ack and nak broadcasts registered in onCreate.
     */
    private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an action is ignored.
            final String action = intent.getAction();
            if (action == null)
                return;
            switch (action) {

                case "ACTION_ACK_RECEIVED":
                    // An ack only closes the progress bar when the flatten put one up.
                    if(displayingProgressBar)   {
                        m_main_Activity.ProgressBarDismiss();
                        displayingProgressBar = false;
                    }
                    break;

                // A nak closes the progress bar the same way, so a refused flatten does not leave
                // it showing.
                case "ACTION_NAK_RECEIVED":
                    if(displayingProgressBar)   {
                        m_main_Activity.ProgressBarDismiss();
                        displayingProgressBar = false;
                    }
                    break;
            }

        }
    };



}
