/*
 * Runs the graphic equalizer screen for five output channels, each with fifteen bands and a gain.
 * Channels from index 4 on use only their first seven bands. One set of on-screen sliders and
 * value texts shows whichever channel is selected. The per-channel data lives in eqGains and in
 * the filter arrays, and slider touches or picks from a value list update it. Changes are copied
 * onto slave channels of the selected master's group and sent to the device through MainActivity.
 * The same data is written to and read back from XML, and while the widgets are being refreshed in
 * code, updating_sliders keeps touch handling from sending anything. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, dismisses the progress bar that flattening
 * shows.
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

public class FragmentEqSettings_LC extends CScreenNavigation
        implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, IPostExecuteInterface {
    

    /**
     * Taken from the hosting activity in onCreate, so the activity must already hold its service
     * by then.
     */
    private DspService dspService;
    /**
     * One command object is reused; its data bytes are overwritten before each send.
     */
    private DspCommand dsp_flatten_eq_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ);

    private MainActivity m_main_Activity;

    private View myView;
    private TextView TextNoOutputsAssigned;
    private LinearLayout layoutEqControls;

    private ConstraintLayout ViewGain;
    private CwSlider SliderEqGain;
    private ArrayAdapter<String> gainValueArray;
    private ArrayAdapter<String> eqBoostArray;
    private TextView TextGain;
    private ListPopupWindow valuePopUpWindow;

    private String[] gainValues;
    private String[] eqBoosts;

    private Button ButtonFlat;

    private CwSlider[] SlidersEq;
    private TextView[] EqTexts;
    private DspGain[] eqGains;
    /**
     * Indexed [channel][band]; sliderFilters[i][j].dsp_filter is the same object as
     * dspFilters[i][j], so a boost set through either array is seen by both.
     */
    private DspEqFilter[][] dspFilters;
    /**
     * Each channel row repeats the same fifteen slider and text ids, because the screen has one
     * set of band widgets that shows the selected channel.
     */
    private SliderFilter[][] sliderFilters;
    private Button[] buttonsChannel;
    private Button[] imageGroup;

    private View[] containerChannels;

    private int[] channelContainerIds = new int[]{
            R.id.containerEqLocation_1,
            R.id.containerEqLocation_2,
            R.id.containerEqLocation_3,
            R.id.containerEqLocation_4,
            R.id.containerEqLocation_5,
    };

    /**
     * Indexed by band in the same order as sliderIds and textIds; each value is handed to the
     * DspEqFilter built for that band.
     */
    private int [] eqFrequencies = new int[]{
            25, 40, 63, 100, 160,
            250, 400, 630, 1000, 1600,
            2500, 4000, 6300, 10000, 16000
    };

    private int[] channelButtonIds = new int[]{
            R.id.butEqLocation_1,
            R.id.butEqLocation_2,
            R.id.butEqLocation_3,
            R.id.butEqLocation_4,
            R.id.butEqLocation_5
    };
    private int[] GroupImageIds =new int[]{
            R.id.imageEqGroup_1,
            R.id.imageEqGroup_2,
            R.id.imageEqGroup_3,
            R.id.imageEqGroup_4,
            R.id.imageEqGroup_5,
    };
    private int[] sliderIds = new int[]{
            R.id.sliderEq1,
            R.id.sliderEq2,
            R.id.sliderEq3,
            R.id.sliderEq4,
            R.id.sliderEq5,
            R.id.sliderEq6,
            R.id.sliderEq7,
            R.id.sliderEq8,
            R.id.sliderEq9,
            R.id.sliderEq10,
            R.id.sliderEq11,
            R.id.sliderEq12,
            R.id.sliderEq13,
            R.id.sliderEq14,
            R.id.sliderEq15
    };

    private int[] textIds = new int[]{
            R.id.text_eq1_value,
            R.id.text_eq2_value,
            R.id.text_eq3_value,
            R.id.text_eq4_value,
            R.id.text_eq5_value,
            R.id.text_eq6_value,
            R.id.text_eq7_value,
            R.id.text_eq8_value,
            R.id.text_eq9_value,
            R.id.text_eq10_value,
            R.id.text_eq11_value,
            R.id.text_eq12_value,
            R.id.text_eq13_value,
            R.id.text_eq14_value,
            R.id.text_eq15_value
    };

    /**
     * True while code moves sliders and texts, so onTouch and GainChanged do not treat those moves
     * as user edits to send.
     */
    private boolean updating_sliders = false;

    /**
     * Defaults only; onCreateView and onHiddenChanged reload both counts from the activity. The
     * channel count bounds SendGain and the band count bounds the search in FindSliderFilter.
     */
    private int numberSupportedChannels =5;
    private int numberSupportedEqBands =15;

    public static FragmentEqSettings_LC newInstance()
    {
        return new FragmentEqSettings_LC();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Needs a MainActivity host; the cast fails under any other activity.
        m_main_Activity = (MainActivity) getActivity();
        dspService = m_main_Activity.dspService;

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ACK_RECEIVED");
        filter.addAction("ACTION_NAK_RECEIVED");

        // Registered before super.onCreate and removed in onDestroy, so ACK and NAK broadcasts
        // reach the receiver for the fragment's whole life.
        LocalBroadcastManager.getInstance(m_main_Activity).registerReceiver(BleStatusChangeReceiver, filter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(m_main_Activity).unregisterReceiver(BleStatusChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onPostExecute() {
        Log.i("FragmentEqSettings", "Tone Controls TEST Response");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read before inflation, although the view arrays below are always sized five and fifteen
        // whatever these counts are.
        numberSupportedChannels =m_main_Activity.GetNumberSupportedChannels();
        numberSupportedEqBands=m_main_Activity.GetNumberEqBands();


        myView = inflater.inflate(R.layout.layout_eq_settings_lc, container, false);


        if (myView != null) {
            Context context = myView.getContext();

            TextNoOutputsAssigned = myView.findViewById(R.id.textNoOutputAssigned);
            layoutEqControls = myView.findViewById(R.id.layoutEqControls);



            ButtonFlat = myView.findViewById(R.id.butEqFlat);
            ButtonFlat.setOnClickListener(this);

            containerChannels = new View[5];
            for (int i=0;i<containerChannels.length;i++) {
                containerChannels[i] = myView.findViewById(channelContainerIds[i]);
            }

            buttonsChannel = new Button [5];
            for (int i=0;i<buttonsChannel.length;i++) {
                buttonsChannel[i] = myView.findViewById(channelButtonIds[i]);
                // Labels come from the outputs fragment, so it must exist before this view is
                // created.
                buttonsChannel[i].setText(m_main_Activity.mOutputs_X_Fragment.GetLocationAbbreviation(i));
                buttonsChannel[i].setOnClickListener(this);
                }
            imageGroup = new Button [5];
            for (int i=0;i< imageGroup.length;i++) {
                imageGroup[i] = myView.findViewById(GroupImageIds[i]);
                imageGroup[i].setOnClickListener(this);
            }


            SlidersEq = new CwSlider[15];
            for (int i = 0; i<15; i++) {
                SlidersEq[i] = myView.findViewById(sliderIds[i]);
                // Band sliders cover -10 to +10, the same span as the 201 boost choices built
                // below.
                SlidersEq[i].setRange(-10, 10);
                SlidersEq[i].setDelegateOnTouchListener(this);
            }

            EqTexts = new TextView[15];
            for (int i = 0; i<15; i++) {
                EqTexts[i] = myView.findViewById(textIds[i]);
                EqTexts[i].setOnClickListener(this);

            }

            // Gain choices from +10 down to -10 in steps of 1
            DecimalFormat df = new DecimalFormat("+0.0;-0.0", DecimalFormatSymbols.getInstance(Locale.US));
            // Twenty-one entries, so the entry at position k is the gain 10 - k. For example,
            // position 0 is "+10.0", position 10 is " 0" and position 20 is "-10.0". onClick
            // relies on this order when it works out the list row to show.
            gainValues = new String[21];
            float value = 10.0f;
            for (int i = 0; i<gainValues.length; i++) {
                if (value == 0.0f) gainValues[i] = " 0";
                else gainValues[i] = df.format(value);
                value-=1.0f;
            }
            gainValueArray = new ArrayAdapter<> (context, R.layout.list_item, gainValues);

            // Boost choices from +10.0 down to -10.0 in steps of 0.1
            DecimalFormat df2 = new DecimalFormat("+0.0;-0.0", DecimalFormatSymbols.getInstance(Locale.US));
            // Counts in whole tenths and divides on output, so the value hits exactly 0 at index
            // 100 and small float errors do not pile up. Entry k is (100 - k) / 10; for example,
            // index 75 gives "+2.5".
            eqBoosts = new String[201];
            value = 100.0f;
            for (int i = 0; i<eqBoosts.length; i++) {
                if (value == 0.0f) eqBoosts[i] = " 0";
                else eqBoosts[i] = df2.format(value/10.0f);
                value-=1.0f;
            }
            eqBoostArray = new ArrayAdapter<> (context, R.layout.list_item, eqBoosts);


            // Each channel gets its gain object and fifteen band filters; each SliderFilter wraps
            // the filter just built for that channel and band.
            eqGains = new DspGain[5];
            sliderFilters = new SliderFilter[5][15];
            dspFilters = new DspEqFilter[5][15];
            for (int i = 0; i < 5; i++) {
                eqGains[i] = new DspGain(i);
                sliderFilters[i] = new SliderFilter [15];
                for (int j = 0; j <15; j++) {
                    dspFilters[i][j] = new DspEqFilter (i, j, eqFrequencies[j]);
                    sliderFilters[i][j] = new SliderFilter(sliderIds[j], dspFilters[i][j], textIds[j]);
                }
            }

            ViewGain = myView.findViewById(R.id.layoutGain);
            SliderEqGain = myView.findViewById(R.id.sliderGain);
            SliderEqGain.setRange(-10, 10);
            SliderEqGain.setValue(0.0f);
            SliderEqGain.setDecimalMultiplier(1);
            SliderEqGain.setDelegateOnTouchListener(this);

            TextGain = myView.findViewById(R.id.text_gain_value);
            TextGain.setOnClickListener(this);

            // A single popup serves both the gain list and the band list; onItemClick tells them
            // apart by the popup's anchor view.
            valuePopUpWindow = new ListPopupWindow(context);
            valuePopUpWindow.setAdapter(gainValueArray);
            valuePopUpWindow.setWidth(250);
            valuePopUpWindow.setModal(true);
            valuePopUpWindow.setOnItemClickListener(this);

            // Band and flatten controls start disabled until a channel is chosen in onClick or
            // UpdateControls runs while connected.
            EnableControls(false);

        }

        return myView;

    }

    /**
     * The values last only until onCreateView or onHiddenChanged reads the counts from the
     * activity again.
     */
    public void SetChannelsBands(int numberSupportedChannels, int numberSupportedEqBands)
    {
        this.numberSupportedChannels=numberSupportedChannels;
        this.numberSupportedEqBands=numberSupportedEqBands;

    }

    void DisplayFilterAddress(int ch, int bd)
    {
        String strDsp = dspFilters[ch][bd].toString();
        String strSlf = sliderFilters[ch][bd].toString();

        Log.i("SP CH:     " + Integer.toString(ch) + "  BD: " + Integer.toString(bd) , strDsp);
        Log.i("SLIDER CH: " + Integer.toString(ch) + "  BD: " + Integer.toString(bd) , strSlf);

    }

    /**
     * Refreshes the counts on every show or hide. When shown, it sets the graphic filter type,
     * then either shows the no-outputs message or shows each used channel's container, label and
     * group image before loading the selected channel.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {


        numberSupportedChannels =m_main_Activity.GetNumberSupportedChannels();
        numberSupportedEqBands=m_main_Activity.GetNumberEqBands();

        if (!hidden) {
            DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC, AX_DSP_TYPE.AX_DSP_440);
            if (!m_main_Activity.AnyChannelAssigned()) {
                layoutEqControls.setVisibility(View.GONE);
                TextNoOutputsAssigned.setVisibility(View.VISIBLE);
            }else {
                layoutEqControls.setVisibility(View.VISIBLE);
                TextNoOutputsAssigned.setVisibility(View.GONE);
                for (int i=0;i<buttonsChannel.length;i++) {
                    boolean used = m_main_Activity.mOutputs_X_Fragment.IsUsed(i);
                    containerChannels[i].setVisibility(used? View.VISIBLE:View.GONE);
                    if (used) {
                        buttonsChannel[i].setText(m_main_Activity.mOutputs_X_Fragment.GetLocationAbbreviation(i));
                        int pngID = m_main_Activity.mOutputs_X_Fragment.GetPngId(i);
                        // A negative id means the channel has no group picture, so the image
                        // button is hidden.
                        if (pngID >= 0) {
                            imageGroup[i].setBackgroundResource(pngID);
                            imageGroup[i].setVisibility(View.VISIBLE);
                            imageGroup[i].setZ(100);
                        }else
                            imageGroup[i].setVisibility(View.GONE);
                    }
                }
                UpdateControls();
            }
        }


    }

    /**
     * boost is in tenths, so 25 becomes 2.5. The test accepts any band below 15 on channels 0 to 3
     * and only bands below 7 on other channels. It writes the shared on-screen slider and text for
     * that band whatever channel is selected, and it sends nothing to the device.
     */
    public void SetEqBoostLevel(int ch , int bd, int boost)
    {
        if ((ch < 4 && bd < 15) || bd < 7)
        {
            SliderFilter filter = sliderFilters[ch][bd];
            float boost_float = (float)boost / 10.0f;
            SetValueTextBox((TextView) myView.findViewById(filter.text_id), boost_float);
            ((CwSlider)myView.findViewById(filter.slider_id)).setValue(boost_float);
            filter.dsp_filter.SetBoost(boost_float);
        }

    }

    /**
     * Only swaps the speaker icon to match the checked state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            buttonView.setBackgroundResource(R.drawable.speaker_icon_ax_dsp_green_25);
        }
        else {
            buttonView.setBackgroundResource(R.drawable.speaker_icon_ax_dsp_muted_w_gray2_35);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Flatten clears the selected channel's boosts locally but leaves its gain, zeroes every
        // slave in its group, then sends one command instead of fifteen band values per channel.
        // displayingProgressBar lets the receiver dismiss the progress bar on the next ACK or NAK.
        if (id == R.id.butEqFlat) {
                m_main_Activity.ProgressBarDisplay("Flattening EQ Data");
                displayingProgressBar = true;

                updating_sliders = true;

                Log.i("%%% Flatten Master", Integer.toString(selectedChannel));
                ResetEqFilters(selectedChannel, false);
                DspGroup group = m_main_Activity.mOutputs_X_Fragment.GetChannelGroup(selectedChannel);
                for (int i = 0; i < 5; i++)
                {
                    if (group.SlaveIsInGroup(i))
                    {
                        Log.i("%%%-- Flatten Slave", Integer.toString(i));
                        for (int j = 0; j < 15; j++) {
                            sliderFilters[i][j].dsp_filter.SetBoost(0.0f);
                        }
                    }
                }

                // Tell Device to flatten it all as well, no need to send all the data!
                int mask = group.GetSlaveMask();
                Log.i("%%%-- Slave Mask", Integer.toString(group.GetSlaveMask()) );
                // The data is the channel, then the 16-bit slave mask as low byte and then high
                // byte; a mask of 0x0012 gives bytes 0x12 and 0x00.
                dsp_flatten_eq_command .SetData((byte) selectedChannel, (byte) mask, (byte) (mask >> 8));
                ((MainActivity) getActivity()).dspService.SendDspCommand(dsp_flatten_eq_command);

                updating_sliders = false;

        } else if (id == R.id.text_gain_value) {

                // The gain list is as tall as the gain slider and is anchored on the gain text.
                int height = SliderEqGain.getHeight();
                valuePopUpWindow.setHeight(height);
                valuePopUpWindow.setWidth(250);
                valuePopUpWindow.setAnchorView ( TextGain);
                valuePopUpWindow.setAdapter(gainValueArray);
                valuePopUpWindow.show();

                String strVal = (String)TextGain.getText();
                // Gain text such as "+2" maps to list position 10 - 2 = 8. Moving back six rows
                // scrolls that entry into view below the top, and positions up to 6 simply start
                // at the top.
                int selection = 10 - Float.valueOf(strVal).intValue();
                if ( selection > 6) selection-=6; else selection =0;
                valuePopUpWindow.setSelection(selection);

        } else {

                // Only a band value text of the selected channel yields a filter. Channel and
                // group buttons return null and fall through to the selection branch.
                SliderFilter filter = FindSliderFilter((TextView) v);
                if (filter != null)
                {
                    String strVal2 = (String) ((TextView) myView.findViewById(filter.text_id)).getText();
                    // A text of "+2.5" gives position 100 - 25 = 75 in eqBoosts, and the popup
                    // then scrolls to row 69.
                    int selection = 100 - (int) (Float.valueOf(strVal2) * 10.0f);
                    if ( selection > 6) selection-=6; else selection =0;

                    int height = SlidersEq[0].getHeight();
                    valuePopUpWindow.setHeight(height);
                    valuePopUpWindow.setWidth(225);
                    valuePopUpWindow.setAnchorView (v);
                    valuePopUpWindow.setAdapter(eqBoostArray);
                    valuePopUpWindow.show();
                    valuePopUpWindow.setSelection(selection);
                }
                else
                {
                    // A channel button and its group image both select the same index; only that
                    // button is highlighted and every other one is reset.
                    for (int i = 0; i < buttonsChannel.length; i++) {
                        if (id == channelButtonIds[i] || id == GroupImageIds[i])
                        {
                            buttonsChannel[i].setBackgroundResource(R.drawable.but_eq_selected_inverted_510);
                            selectedChannel=i;

                        }
                        else
                            buttonsChannel[i].setBackgroundResource(R.drawable.but_eq_not_selected_inverted_510);
                        imageGroup[i].setZ(100);

                    }
                    // Loads the new channel into the shared widgets, then enables them;
                    // EnableControls still holds back band controls for a channel that is only a
                    // slave.
                    UpdateControls();
                    EnableControls(true);

                }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The anchor was set in onClick, so it shows whether the tapped row is a gain or a band
        // boost.
        int anchor_id  =valuePopUpWindow.getAnchorView().getId();
        if (anchor_id == TextGain.getId()) {
            TextGain.setText(gainValues[position]);
            // The list strings parse directly; Float.valueOf trims the leading space of the " 0"
            // entry. GainChanged then stores and sends the gain.
            float gain = Float.valueOf(gainValues[position]);
            SliderEqGain.setValue(gain);
            GainChanged(gain);
        }
        else
        {
            SliderFilter filter;
            filter = FindSliderFilter((TextView)valuePopUpWindow.getAnchorView());

            if (filter != null)
            {
                TextView tv = myView.findViewById(filter.text_id);
                if (tv != null)
                {
                    tv.setText(eqBoosts[position]);
                }
                float boost = Float.valueOf(eqBoosts[position]);
                ((CwSlider)myView.findViewById(filter.slider_id)).setValue(boost);
                filter.dsp_filter.SetBoost(boost);
                // As with a slider drag, slave channels in this master's group get the same boost
                // locally, and the filter is sent tagged with the group index.
                UpdateSlaveEqs(selectedChannel, java.util.Arrays.asList(sliderFilters[selectedChannel]).indexOf(filter), boost);
                int tg_id = m_main_Activity.mOutputs_X_Fragment.GetGroupIndex(selectedChannel);
                // The group index goes with the filter so the device can apply it to the group,
                // while UpdateSlaveEqs has already mirrored the value locally.
                m_main_Activity.SendDspEQ(filter.dsp_filter, tg_id);
            }
        }
        valuePopUpWindow.dismiss();
    }

    /**
     * Every touch event is consumed. Gain slider events send the gain on each event, and band
     * slider events send only when the rounded boost changes.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {

        boolean ignore = false;

        if (view.getId() == R.id.sliderGain) {
            CwSlider slider = (CwSlider) view;
            GainChanged(slider.getSliderValue());
            ignore = true;
        }

        if (!ignore) {
            if (!updating_sliders)
            {
                CwSlider cw_slider = (CwSlider)view;
                int slider_id = view.getId();
                // Finds the band by matching the touched slider id in the selected channel's row.
                for (int i = 0; i<15; i++)
                {
                    if (sliderFilters[selectedChannel][i].slider_id == slider_id)
                    {
                        float value = cw_slider.getSliderValue();
                        // Boosts are compared in tenths with this channel's stored boost, so moves
                        // smaller than the 0.1 step send nothing. For example, 2.47 and 2.53 both
                        // round to 25.
                        int int_value = Math.round(value * 10.0f);
                        if (Math.round(sliderFilters[selectedChannel][i].dsp_filter.GetBoost() * 10.0f) != int_value)
                        {
                            // Controls stay disabled after a send until a channel press or
                            // UpdateControls, while connected, enables them again.
                            EnableControls(false);
                            SetValueTextBox(sliderFilters[selectedChannel][i], value);
                            sliderFilters[selectedChannel][i].dsp_filter.SetBoost(value);
                            UpdateSlaveEqs(selectedChannel, i, value);
                            int tg_id = m_main_Activity.mOutputs_X_Fragment.GetGroupIndex(selectedChannel);
                            m_main_Activity.SendDspEQ(sliderFilters[selectedChannel][i].dsp_filter, tg_id);
                        }
                        break;
                    }
                }
            }
        }

        return true;
    }

    void SetValueTextBox(SliderFilter filter, float value)
    {
        TextView tv = myView.findViewById(filter.text_id);
        SetValueTextBox(tv, value);
    }

    void SetValueTextBox(TextView tv, float value)
    {
        SetValueTextBox(tv, value,1);
    }
    /**
     * Values within 0.05 of either end show as "+10" or "-10", and exact zero shows as "0".
     * Anything else is signed with one decimal, or none when num_dec is 0; for example, 9.97 gives
     * "+10" and 2.5 gives "+2.5".
     */
    void SetValueTextBox(TextView tv, float value, int num_dec)
    {
        String str;

        double f_val = (double)value;
        if ( f_val > 10.0f - 0.05f) str = "+10";
        else {
            if ( f_val < -10.0f + 0.05f) str = "-10";
            else {
                if (value  == 0.0f) str ="0";
                else str = String.format(Locale.US, num_dec > 0 ? "%+2.1f" : "%+1.0f", value);
                }
            }
        tv.setText(str);
    }


    /**
     * Ignored while updating_sliders is set. Otherwise it stores the gain on the selected channel,
     * sends it, and shows it with no decimals.
     */
    public void GainChanged(float value)
    {
        if (!updating_sliders) {
            EnableControls(false);
            eqGains[selectedChannel].SetGain(value);

            m_main_Activity.SendDspGain(eqGains[selectedChannel]);


            SetValueTextBox(TextGain, value, 0);

        }
    }

    /**
     * Acts only when the channel is a group master. It copies the band's boost into every channel
     * that is a slave of that group, without sending or redrawing, and it always returns false.
     */
    boolean UpdateSlaveEqs(int master, int band, float value)
    {
        if (m_main_Activity.mOutputs_X_Fragment.isMaster(master))
        {
            int group = m_main_Activity.mOutputs_X_Fragment.GetGroupIndex(master);
            for (int i = 0; i< 5; i++)
            {
                if (m_main_Activity.mOutputs_X_Fragment.isSlaveOfGroup(group, i))
                     sliderFilters[i][band].dsp_filter.SetBoost(value);
            }

        }
        return false;
    }


    /**
     * Pushes the selected channel's gain and boosts into the shared widgets while updating_sliders
     * is set, so the moves send nothing. Controls are enabled only when the activity reports a
     * connection.
     */
    public void UpdateControls()
    {
        updating_sliders = true;

        float gain_value = eqGains[selectedChannel].GetGain();
        SliderEqGain.setValue(gain_value);
        DecimalFormat df = new DecimalFormat("+0.0;-0.0", DecimalFormatSymbols.getInstance(Locale.US));
        // Shown with one decimal, such as "+0.0", which onClick's gain list lookup parses as 0,
        // giving row 4.
        TextGain.setText(df.format(gain_value));

        for (int i = 0; i<15; i++) {
            // Bands 7 and up of channels from index 4 are parked at zero, and their text is left
            // for EnableControls to hide.
            if (selectedChannel >=4 && i >=7)
                ((CwSlider) myView.findViewById(sliderIds[i])).setValue(0.0f);
            else {
                SliderFilter filter = sliderFilters[selectedChannel][i];
                float value = filter.dsp_filter.GetBoost();
                CwSlider slider = myView.findViewById(sliderIds[i]);
                slider.setValue(value);
                SetValueTextBox(filter, value);
            }
        }
        if (m_main_Activity.Connected())
            EnableControls(true);
        updating_sliders= false;

    }

    /**
     * Copies all fifteen boosts from one channel to another, locally only. Both lines of each step
     * write the same shared filter object.
     */
    void CopyEqFilter(int src_ch, int dst_ch)
    {
        Log.i("/@#@#@# CopyEqFilter", "Source Channel: " + src_ch);
        Log.i("/@#@#@# CopyEqFilter", "Destination Channel: " + dst_ch);
        for (int i = 0; i < 15; i++)
        {
            sliderFilters[dst_ch][i].dsp_filter.SetBoost(sliderFilters[src_ch][i].dsp_filter.GetBoost());
            dspFilters[dst_ch][i].SetBoost(dspFilters[src_ch][i].GetBoost());
            Log.i("/@#@#@# CopyEqFilter", "Source - Band: " + i + " = " +  sliderFilters[src_ch][i].dsp_filter.GetBoost());
            Log.i("/@#@#@# CopyEqFilter", "Dest - Band: " + i + " = " +  sliderFilters[dst_ch][i].dsp_filter.GetBoost());
            Log.i("/@#@#@# CopyEqFilter", "Source - Band: " + i + " = " +  dspFilters[src_ch][i].GetBoost());
            Log.i("/@#@#@# CopyEqFilter", "Dest - Band: " + i + " = " +  dspFilters[dst_ch][i].GetBoost());

        }
    }



    /**
     * Resets every channel, sending each gain and waiting for acknowledgement. It then sends one
     * flatten command for channel 0 with mask bytes 0xff and 0xff, that is every slave bit. Any
     * exception stops the loop and is only logged.
     */
    public void ResetAllEqFilters(boolean reset_gains)
    {
        Log.i("/@#@#@# EqSettings_LC", "ResetAllEqFilters");

        try
        {
            int nChannels = eqGains.length;

            DspService dsp = ((MainActivity)getActivity()).dspService;

            for (int i = 0; i < nChannels; i++)
            {
                ResetEqFilters(i, reset_gains);
                SendGain(i);
                dsp.WaitForAck();
            }
            dsp_flatten_eq_command .SetData((byte) 0, (byte) 0xff, (byte) 0xff);
            dsp.SendDspCommand(dsp_flatten_eq_command);
        }
        catch(Exception ex )
        {
            Log.d("ResetAllEqFilters", ex.getMessage());
        }

    }

    /**
     * Channels beyond eqGains are ignored. The on-screen sliders and texts are zeroed whatever
     * channel is selected, so this is meant for the channel in view or a full reset.
     */
    public void ResetEqFilters(int channel, Boolean reset_gain)
    {
        if (channel < eqGains.length)
        {

            if (reset_gain) {
                eqGains[channel].SetGain(0);
                SliderEqGain.setValue(0.0f);
            }
            for (int i = 0; i< 15; i++)
            {
                ((CwSlider)myView.findViewById(sliderIds[i])).setValue(0.0f);
                sliderFilters[channel][i].dsp_filter.SetBoost(0.0f);
                SetValueTextBox((TextView) myView.findViewById(sliderFilters[channel][i].text_id), 0.0f);
            }
        }
    }

    /**
     * Does nothing before onCreateView has built the views. The gain slider follows the request as
     * given, while band controls and flatten are enabled only for a group master or for a channel
     * that is not a slave.
     */
    public void EnableControls(Boolean bEnable)
    {
        if (SliderEqGain != null) {
            boolean enableGain = bEnable;
            if (bEnable)
                bEnable = (m_main_Activity.mOutputs_X_Fragment.isMaster(selectedChannel)|(!m_main_Activity.mOutputs_X_Fragment.isSlave(selectedChannel))) ;
            SliderEqGain.setEnabled(enableGain);
            ButtonFlat.setEnabled(bEnable);
            for (int i = 0; i< 15; i++)
            {
                // Channels from index 4 on only use the first 7 bands
                if (selectedChannel >=4 && i >=7) {
                    SlidersEq[i].setEnabled(false);
                    SlidersEq[i].setNotUsed(true);
                    EqTexts[i].setVisibility(View.INVISIBLE);
                } else {
                    SlidersEq[i].setNotUsed(false);
                    SlidersEq[i].setEnabled(bEnable);
                    EqTexts[i].setVisibility(View.VISIBLE);
                    EqTexts[i].setEnabled(bEnable);
                }
            }
        }
    }

    /**
     * Sends only when connected and for a channel below the supported count, then blocks until
     * WaitForAck returns. It always returns 0.
     */
    public int SendGain(int chan)
    {
        if (m_main_Activity.Connected()
            && (chan < numberSupportedChannels))
        {
            m_main_Activity.dspService.SetWaitingForAck(true);
            m_main_Activity.SendDspGain(eqGains[chan]);
            m_main_Activity.dspService.WaitForAck();
        }
      return 0;
    }

    /**
     * The cast truncates toward zero, so a gain of -2.7 returns -2.
     */
    public int GetGain(int channel)
    {
        return (int)eqGains[channel].GetGain();
    }

    /**
     * Sends each band of the channel one at a time and waits for each acknowledgement, skipping
     * bands 7 and up on channels from index 4. The first negative result is returned at once;
     * otherwise the results are summed.
     */
    public int SendData(int chan)
    {
        int total = 0;
        if (m_main_Activity.Connected()
            && (chan < sliderFilters.length))
        {
            for (int i = 0; i< sliderFilters[chan].length; i++)
            {
                if (chan >= 4 && i >= 7) continue;
                float boost = sliderFilters[chan][i].dsp_filter.GetBoost();
                sliderFilters[chan][i].dsp_filter.SetBoost(boost);
                m_main_Activity.dspService.SetWaitingForAck(true);
                m_main_Activity.SendDspEQ(sliderFilters[chan][i].dsp_filter);
                int result = m_main_Activity.dspService.WaitForAck();
                if (result < 0) return result;
                total += result;
            }
        }

        return total;
    }

    /**
     * Each incoming gain has the channel's gain offset subtracted before it is stored. The array
     * must not be longer than eqGains.
     */
    public void SetGains(int [] gains)
    {
        for  (int i = 0; i < gains.length; i++)
        {
            eqGains[i].SetGain(gains[i] - eqGains[i].GetGainOffset());
        }
    }

    /**
     * Searches only the first numberSupportedEqBands bands of the selected channel and returns
     * null when no text id matches.
     */
    private SliderFilter FindSliderFilter(TextView tv)
    {
        int id = tv.getId();
        for (int i = 0; i< numberSupportedEqBands; i++)
        {
            if (sliderFilters[selectedChannel][i].text_id == id)
                return sliderFilters[selectedChannel][i];
        }
        return null;
    }

    /**
     * Starts from the parser's current event. It returns false as soon as an equalizer tag is
     * typed parametric; otherwise it loads gains and boosts and returns true. Parsing stops at the
     * first closing equalizer tag, which refreshes the screen and leaves the parser on that tag.
     */
    public boolean ParseXmlData(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        int channel = 0;
        Boolean graphic_file = true;
        Boolean done = false;
        int eventType = parser.getEventType();
        while (!done)
        {
            String name = parser.getName();
            if(eventType == XmlPullParser.END_DOCUMENT)
                break;
            else {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("equalizer")) {
                            String type = parser.getAttributeValue(null, "type");
                            if (type != null && type.equalsIgnoreCase("parametric")) {
                                Log.i("EqSettings Parse XML", "THIS IS A PARA FILE");
                                graphic_file = false;
                                done = true;
                            }
                            // A graphic file sets both the filter type and the activity's EQ type
                            // before any band is read.
                            if (!done) {
                                DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC, AX_DSP_TYPE.AX_DSP_440);
                                m_main_Activity.SetEqType(EQ_TYPE.EQ_GRAPHIC);
                                Log.i("EqSettings Parse XML", "Filter Type is Graphic");
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Sets the current channel, which later band tags use; this relies on the
                        // channel element coming before its bands, as WriteXml writes them.
                        if (name.equals("channel")) {
                            channel = Integer.valueOf(parser.getAttributeValue(null, "id"));
                            String gain_str = parser.getAttributeValue(null, "gain");
                            eqGains[channel].SetGain(gain_str);
                        } else if (name.equals("band")) {
                            int band = Integer.valueOf(parser.getAttributeValue(null, "id"));
                            // Bands 7 and up on channels from index 4 are skipped, as they are
                            // everywhere else.
                            if (channel < 4 || band < 7) {
                                parser.getAttributeValue(null, "frequency");
                                float boost = Float.valueOf(parser.getAttributeValue(null, "boost"));
                                sliderFilters[channel][band].dsp_filter.SetBoost(boost);
                            }
                        }
                        if (name.equals("equalizer")) {
                            UpdateControls();
                            done = true;
                        }

                        break;
                }
                try {
                    // The parser is not advanced once done, so a parametric file leaves it on its
                    // equalizer start tag.
                    if (!done) eventType = parser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        return graphic_file;
    }


    /**
     * Writes one equalizer element per channel. Each holds a closed channel element with id and
     * gain, followed by its band elements, skipping bands 7 and up on channels from index 4.
     */
    public void WriteXml(XmlSerializer serializer) throws IOException
    {
        int num_channels = 5;
        int num_bands = 15;
        for (int i = 0; i < num_channels; i++)
        {
            serializer.startTag(null, "equalizer");
            serializer.attribute(null, "type", "graphic");
            serializer.startTag(null, "channel");
            serializer.attribute(null, "id", Integer.toString(i));
            serializer.attribute(null, "gain", Float.toString(eqGains[i].GetGain()));
            serializer.endTag(null, "channel");

            for (int j = 0; j < num_bands; j++) {
                if (i  >= 4 && j >= 7) continue;
                serializer.startTag(null, "band");
                serializer.attribute(null, "id", Integer.toString(j));
                serializer.attribute(null, "frequency", sliderFilters[i][j].dsp_filter.GetFrequencyString());
                serializer.attribute(null, "boost", Float.toString(sliderFilters[i][j].dsp_filter.GetBoost()));

                serializer.endTag(null, "band");
                }
            serializer.endTag(null, "equalizer");

        }
    }


    /**
     * Ties one band's filter to the ids of the slider and value text that show it.
     */
    private class SliderFilter
    {
        protected DspEqFilter dsp_filter;
        protected Integer slider_id;
        protected Integer text_id;

        SliderFilter(Integer slider_id, DspEqFilter filter, Integer text_id)
        {
            this.slider_id = slider_id;
            dsp_filter = filter;
            this.text_id = text_id;
        }
    }

    /**
     * Defaults to channel 0 and indexes every per-channel array. onClick changes it when a channel
     * or group button is pressed.
     */
    int selectedChannel;

    private boolean displayingProgressBar= false;

    /**
     * ACK and NAK both dismiss the progress bar only if flattening showed it; a NAK is also
     * logged.
     */
    private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
            switch (action) {
                case "ACTION_ACK_RECEIVED":
                    if (displayingProgressBar) {
                        m_main_Activity.ProgressBarDismiss();
                        displayingProgressBar = false;
                    }
                        break;
                case "ACTION_NAK_RECEIVED":
                    Log.i("FragmentEqSettings", "NAK Received");
                    if (displayingProgressBar) {
                        m_main_Activity.ProgressBarDismiss();
                        displayingProgressBar = false;
                    }
                   break;
                }
            }
        }
    };

}
