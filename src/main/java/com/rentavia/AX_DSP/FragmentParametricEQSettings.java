/*
 * Edits a five-band parametric equalizer for each of up to ten output channels and keeps three
 * copies in step: the DspEqFilter and DspGain model arrays, the widgets, and the graph's
 * filter_data. Slider drags arrive in onTouch and taps in onClick, and typed values come back
 * through onDialogNumericKeypadClick after onClick opens a keypad, with editing_type and
 * editing_filter_number naming the target. Each path writes the model for selectedChannel, copies
 * the change to slave channels with UpdateSlaveFilters and sends the graph's filter through
 * MainActivity, while UpdateControls pushes the model back into widgets and graph. onCreate must
 * run before onCreateView, which builds the views and model that every other method indexes.
 * ParseXmlData and WriteXml load and store the model, and the ACK/NAK receiver closes the flatten
 * progress bar.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FragmentParametricEQSettings extends CScreenNavigation implements View.OnTouchListener, View.OnClickListener, IDialogNumericKeypadListener
{
    /**
     * Fixes the first dimension of the model arrays and the length of the three channel view
     * arrays; each channel id table below holds exactly this many entries, in channel order.
     */
    private final int MAX_CHANNELS = 10;
    /**
     * Set by onClick when a keypad is opened and read by onDialogNumericKeypadClick to decide
     * which value the typed text replaces; no code sets it back to EDITING_NONE after use.
     */
    EDIT_TYPE editing_type = EDIT_TYPE.EDITING_NONE;
    /**
     * Band index 0 to 4 of the value being typed; channel-gain edits ignore it and go to
     * selectedChannel.
     */
    private int editing_filter_number = 0;
    /**
     * Index of the channel whose bands the controls and graph show; it starts at 0 and changes
     * only when a channel button or group icon is tapped.
     */
    private int selectedChannel;
    /**
     * Channel count reported by MainActivity; it bounds sending, saving and the flatten loop,
     * while MAX_CHANNELS bounds the arrays, so it must not exceed 10 or WriteXml overruns
     * channelGains.
     */
    private int numberSupportedChannels = MAX_CHANNELS;
    /**
     * Refreshed from MainActivity in onHiddenChanged and ResetAllEqFilters; while it is null the
     * edit and flatten handlers change only local state and send nothing.
     */
    DspService dspService;

    private DspEqFilter[][] parametricFilters;  // This is a 2D array of the Parametric Filters[Channel][FilterNumber]
    private DspGain channelGains[];  // Array of channel gains

    /**
     * Reused for every flatten request; SetData overwrites its channel and slave-mask bytes before
     * each send.
     */
    private final DspCommand dsp_flatten_eq_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ);

    private ViewParametricGraph viewParametricGraph;
    private TextView TextNoOutputsAssigned;
    private LinearLayout layoutEqControls;

    private View[] containerChannels;
    /**
     * The view ids for channel i sit at index i here and in the two tables that follow, which lets
     * onClick map a tapped id back to its channel.
     */
    private final int channelContainerIds[] = {
            R.id.containerEqLocation_1, R.id.containerEqLocation_2, R.id.containerEqLocation_3, R.id.containerEqLocation_4, R.id.containerEqLocation_5,
            R.id.containerEqLocation_6, R.id.containerEqLocation_7, R.id.containerEqLocation_8, R.id.containerEqLocation_9, R.id.containerEqLocation_10
    };

    private Button[] buttonsChannel;
    private final int channelButtonIds[] = {
            R.id.butEqLocation_1, R.id.butEqLocation_2, R.id.butEqLocation_3, R.id.butEqLocation_4, R.id.butEqLocation_5,
            R.id.butEqLocation_6, R.id.butEqLocation_7, R.id.butEqLocation_8, R.id.butEqLocation_9, R.id.butEqLocation_10
    };

    private Button[] imageGroup;
    private final int GroupImageIds[] = {
            R.id.imageEqGroup_1, R.id.imageEqGroup_2, R.id.imageEqGroup_3, R.id.imageEqGroup_4, R.id.imageEqGroup_5,
            R.id.imageEqGroup_6, R.id.imageEqGroup_7, R.id.imageEqGroup_8, R.id.imageEqGroup_9, R.id.imageEqGroup_10
    };

    private MainActivity mainActivity;

    /**
     * Bands per channel; each per-band id table and the three frequency tables hold this many
     * entries, index 0 being the lowest band.
     */
    public static final int NUMBER_PARA_FILTERS = 5;
    private CwSlider[] sliderQ;
    private TextView[] textParamQ;
    private final int slider_Q_ids[] = { R.id.sliderParamQ_1, R.id.sliderParamQ_2,
            R.id.sliderParamQ_3, R.id.sliderParamQ_4,
            R.id.sliderParamQ_5
    };
    private final int text_Q_Param_ids[] = { R.id.textParamQ_1, R.id.textParamQ_2, R.id.textParamQ_3,
            R.id.textParamQ_4, R.id.textParamQ_5
    };

    private CwSlider[] sliderFreq;
    private TextView[] textParamFreq;
    private TextView[] textParamFreqLabel;
    private final int slider_Freq_ids[] = { R.id.sliderParamFreq_1, R.id.sliderParamFreq_2, R.id.sliderParamFreq_3,
            R.id.sliderParamFreq_4, R.id.sliderParamFreq_5
    };
    private final int text_Freq_Param_ids[] = { R.id.textParamFreq_1, R.id.textParamFreq_2, R.id.textParamFreq_3,
            R.id.textParamFreq_4, R.id.textParamFreq_5
    };

    private final int text_Freq_Label_ids[] = { R.id.textParamFreqLabel_1, R.id.textParamFreqLabel_2, R.id.textParamFreqLabel_3,
                R.id.textParamFreqLabel_4, R.id.textParamFreqLabel_5
    };

    private HorizontalSlider[] sliderGain;
    private TextView[] textParamGain;
    private final int slider_Gain_ids[] = { R.id.sliderParamGain_1, R.id.sliderParamGain_2,
                R.id.sliderParamGain_3, R.id.sliderParamGain_4,
                R.id.sliderParamGain_5
    };
    private final int text_Gain_Param_ids[] = { R.id.textParamGain_1, R.id.textParamGain_2,
                    R.id.textParamGain_3, R.id.textParamGain_4,
                R.id.textParamGain_5
    };

    private SwitchCompat[] switchFilterInOut;
    private final int switch_Filter_in_out_ids[] = { R.id.switchParaFilterInOut_1, R.id.switchParaFilterInOut_2,
            R.id.switchParaFilterInOut_3, R.id.switchParaFilterInOut_4,
            R.id.switchParaFilterInOut_5
    };

    private LinearLayout[] layoutParaControls;
    private Button[] buttonParaMinMax;
    private final int button_para_min_max_ids [] = { R.id.buttonParaMinMax_1, R.id.buttonParaMinMax_2, R.id.buttonParaMinMax_3,
            R.id.buttonParaMinMax_4, R.id.buttonParaMinMax_5
    };

    private final int layout_para_control_ids [] = { R.id.layoutParametricControls_1, R.id.layoutParametricControls_2, R.id.layoutParametricControls_3,
            R.id.layoutParametricControls_4, R.id.layoutParametricControls_5
    };

    private final double q_slider_min = 1.0f;
    private final double q_slider_max = 100.0f;
    /**
     * Set when a flatten starts, so only the next ACK or NAK broadcast dismisses the progress bar;
     * later replies find it false and do nothing.
     */
    private boolean displayingProgressBar = false;

    /**
     * Per-band frequency limits in Hz, used as the frequency slider range and as the keypad
     * bounds; band 2, for example, spans 125 to 8000 Hz.
     */
    private final int[] lower_frequencies = {20, 40, 125, 250, 1800};
    private final int[] upper_frequencies = {500, 1000, 8000, 18000, 20000};
    /**
     * Starting frequencies in Hz used when the model is built and whenever a channel is reset;
     * band 2 restarts at 1000 Hz.
     */
    private final int[] start_frequencies = {100, 200, 1000, 2000, 6000};

    private TextView textChannelGain;
    private Button buttonFlatten;

    /**
     * Which numeric field the open keypad edits; EDITING_NONE is only the initial value.
     */
    private enum EDIT_TYPE
    {
        EDITING_NONE,
        EDITING_CHANNEL_GAIN,
        EDITING_Q,
        EDITING_FREQ,
        EDITING_GAIN
    }

    /**
     * Treats ACK and NAK alike: either reply closes the flatten progress bar if one is showing.
     * The action strings must match those added to the IntentFilter in onCreate.
     */
    private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Intents without an action return here, because a switch on a null String throws
            // NullPointerException.
            if (action == null)
                return;
            switch (action) {
                case "ACTION_ACK_RECEIVED":
                    if (displayingProgressBar)
                    {
                        mainActivity.ProgressBarDismiss();
                        displayingProgressBar = false;
                    }
                    break;
                case "ACTION_NAK_RECEIVED":
                    if (displayingProgressBar)
                    {
                        mainActivity.ProgressBarDismiss();
                        displayingProgressBar = false;
                    }
                    break;
            }
        }
    };

    public static FragmentParametricEQSettings newInstance()
    {
        return new FragmentParametricEQSettings();
    }

    /**
     * Holds the tag of layoutEqControls for the log line in onCreateView; nothing else in this
     * class reads it.
     */
    String viewTag = "";

    /**
     * Captures MainActivity first because onCreateView, onDestroy and every handler reach the
     * device and the output table through it. The receiver is registered for the fragment's whole
     * life, not only while visible, and onDestroy removes it through the same
     * LocalBroadcastManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mainActivity = (MainActivity) getActivity();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ACK_RECEIVED");
        filter.addAction("ACTION_NAK_RECEIVED");

        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(BleStatusChangeReceiver, filter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(BleStatusChangeReceiver);
        super.onDestroy();
    }

    /**
     * Binds every widget, wires this fragment as click and touch listener, then builds a fresh
     * model for all ten channels and resets the device to match. Q sliders run 1 to 100 in tenths,
     * so position 25 means Q 2.5; gain sliders run -18 to 18. Because the model is rebuilt here,
     * recreating the view discards any edited or loaded values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Read before inflating so the channel limit used by ResetAllEqFilters at the end of this
        // method is current.
        numberSupportedChannels = mainActivity.GetNumberSupportedChannels();
        View v = inflater.inflate(R.layout.layout_parametic_control, container, false);

        if(v != null)
        {
            viewParametricGraph = v.findViewById(R.id.viewParametricGraph);
            TextNoOutputsAssigned = v.findViewById(R.id.textNoOutputAssigned);
            layoutEqControls = v.findViewById(R.id.layoutEqControls);

            viewTag = (String) layoutEqControls.getTag();
            Log.i("$$$$$", "layoutEqControls.tag = " + viewTag);
            buttonFlatten = v.findViewById(R.id.butParaFlat);
            buttonFlatten.setOnClickListener(this);

            textChannelGain = v.findViewById(R.id.textChannelGain);
            textChannelGain.setOnClickListener(this);

            // All ten containers are bound even when fewer channels are supported; onHiddenChanged
            // hides the ones not in use.
            containerChannels = new View[MAX_CHANNELS];
            for(int i = 0; i < containerChannels.length; i++)
            {
                containerChannels[i] = v.findViewById(channelContainerIds[i]);
            }

            buttonsChannel = new Button[MAX_CHANNELS];
            for(int i = 0; i < buttonsChannel.length; i++)
            {
                buttonsChannel[i] = v.findViewById(channelButtonIds[i]);
                buttonsChannel[i].setText(mainActivity.mOutputs_X_Fragment.GetLocationAbbreviation(i));
                buttonsChannel[i].setOnClickListener(this);
            }

            imageGroup = new Button[MAX_CHANNELS];
            for(int i = 0; i < imageGroup.length; i++)
            {
                imageGroup[i] = v.findViewById(GroupImageIds[i]);
                imageGroup[i].setOnClickListener(this);
            }

            sliderQ = new CwSlider[NUMBER_PARA_FILTERS];
            textParamQ = new TextView[NUMBER_PARA_FILTERS];

            sliderFreq = new CwSlider[NUMBER_PARA_FILTERS];
            textParamFreq = new TextView[NUMBER_PARA_FILTERS];
            textParamFreqLabel = new TextView[NUMBER_PARA_FILTERS];

            sliderGain = new HorizontalSlider[NUMBER_PARA_FILTERS];
            textParamGain = new TextView[NUMBER_PARA_FILTERS];
            switchFilterInOut = new SwitchCompat[NUMBER_PARA_FILTERS];
            layoutParaControls = new LinearLayout[NUMBER_PARA_FILTERS];
            buttonParaMinMax = new Button[NUMBER_PARA_FILTERS];

            // One pass per band; the loop length taken from slider_Q_ids must equal
            // NUMBER_PARA_FILTERS because every array filled here was sized by that constant.
            for(int i = 0; i < slider_Q_ids.length; i++)
            {
                switchFilterInOut[i] =  v.findViewById(switch_Filter_in_out_ids[i]);
                switchFilterInOut[i].setOnClickListener(this);
                switchFilterInOut[i].setEnabled(true);

                layoutParaControls[i] = v.findViewById(layout_para_control_ids[i]);
                buttonParaMinMax[i] = v.findViewById(button_para_min_max_ids[i]);
                buttonParaMinMax[i].setOnClickListener(this);

                sliderQ[i] = v.findViewById(slider_Q_ids[i]);
                sliderQ[i].setDelegateOnTouchListener(this);
                sliderQ[i].setRange(1, 100);
                sliderQ[i].setEnabled(true);

                textParamQ[i] = v.findViewById(text_Q_Param_ids[i]);
                textParamQ[i].setOnClickListener(this);

                sliderFreq[i] = v.findViewById(slider_Freq_ids[i]);
                sliderFreq[i].setDelegateOnTouchListener(this);
                sliderFreq[i].setRange(lower_frequencies[i], upper_frequencies[i]);

                textParamFreq[i] = v.findViewById(text_Freq_Param_ids[i]);
                textParamFreq[i].setOnClickListener(this);

                textParamFreqLabel[i] = v.findViewById(text_Freq_Label_ids[i]);

                sliderGain[i] = v.findViewById(slider_Gain_ids[i]);
                sliderGain[i].setRange(-18,18);
                sliderGain[i].setDelegateOnTouchListener(this);

                textParamGain[i] = v.findViewById(text_Gain_Param_ids[i]);
                textParamGain[i].setOnClickListener(this);
            }
            // Each band starts at its start frequency with Q 1.0 and zero boost; DspGain and
            // DspEqFilter take their channel and band indexes at construction.
            parametricFilters = new DspEqFilter[MAX_CHANNELS][NUMBER_PARA_FILTERS];
            channelGains = new DspGain[MAX_CHANNELS];

            for(int i = 0; i < MAX_CHANNELS; i++)
            {
                channelGains[i] = new DspGain(i);
                for(int filter = 0; filter <NUMBER_PARA_FILTERS; filter++)
                {
                    parametricFilters[i][filter] = new DspEqFilter(i, filter, start_frequencies[filter], 1.0f, 0.0f);
                }
            }

            // Must follow the model allocation above, since ResetAllEqFilters indexes it; it also
            // pushes zero gains and a flatten-all command to the device when a service is
            // available.
            ResetAllEqFilters();
            // Enables each band's value controls only where its in/out switch is already checked.
            EnableControls(true);
        }

        return v;
    }

    /**
     * Stores device gains for as many channels as _gain holds, subtracting each channel's gain
     * offset; a reported 12 with an offset of 10 stores 2. _gain must not be longer than
     * MAX_CHANNELS, and nothing is redrawn or sent.
     */
    public void SetGains(int[] _gain)
    {
        for(int channel = 0; channel < _gain.length; channel++)
        {
            channelGains[channel].SetGain(_gain[channel] - channelGains[channel].GetGainOffset());
        }
    }

    /**
     * Writes one band of one channel into the model without redrawing or sending; the graph's
     * enabled flag for that band is set whichever channel is passed, so UpdateControls is needed
     * to show the other values.
     */
    public void setData(int channel, int filter, boolean state, float q, int freq, float gain)
    {
        parametricFilters[channel][filter].SetEnabled(state);
        viewParametricGraph.filter_data[filter].SetEnabled(state);

        parametricFilters[channel][filter].SetQ(q);
        parametricFilters[channel][filter].SetFrequency(freq);
        parametricFilters[channel][filter].SetBoost(gain);
    }

    /**
     * Runs each time the fragment is shown or hidden; the service reference is refreshed either
     * way, but the layout and controls are rebuilt only when shown. With no output assigned, only
     * the notice text is visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        dspService = mainActivity.dspService;

        if(!hidden)
        {
            if(!mainActivity.AnyChannelAssigned())
            {
                layoutEqControls.setVisibility(View.GONE);
                TextNoOutputsAssigned.setVisibility(View.VISIBLE);
            }
            else
            {
                // Sets the class-wide filter type to parametric bandpass for the current device
                // type before the model is redrawn.
                DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS, mainActivity.GetAxDspType());

                layoutEqControls.setVisibility(View.VISIBLE);
                TextNoOutputsAssigned.setVisibility(View.GONE);

                for(int channel = 0; channel < buttonsChannel.length; channel++)
                {
                    // Unused channels collapse entirely; used ones are relabelled and show a group
                    // icon only when GetPngId returns 0 or more.
                    boolean channelUsed = mainActivity.mOutputs_X_Fragment.IsUsed(channel);

                    if (channelUsed)
                    {
                        containerChannels[channel].setVisibility(View.VISIBLE);
                        buttonsChannel[channel].setText(mainActivity.mOutputs_X_Fragment.GetLocationAbbreviation(channel));
                        int png = mainActivity.mOutputs_X_Fragment.GetPngId(channel);
                        if (png >= 0)
                        {
                            imageGroup[channel].setBackgroundResource(png);
                            imageGroup[channel].setVisibility(View.VISIBLE);
                            // Raises the icon's elevation so it draws above sibling views such as
                            // the channel button.
                            imageGroup[channel].setZ(100);
                        }
                        else
                        {
                            imageGroup[channel].setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                        containerChannels[channel].setVisibility(View.GONE);
                }
                UpdateControls();
            }
        }
    }

    public void SetNumberChannels(int numberSupportedChannels)
    {
        this.numberSupportedChannels = numberSupportedChannels;
    }

    /**
     * Dispatches by view id in three stages: band widgets (min/max toggle, in/out switch and the
     * three value texts), then the channel-gain text and flatten button, and finally anything else
     * counts as a channel selection. foundMatch keeps a later stage from also running.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        boolean foundMatch = false;

        for(int i = 0; i < switchFilterInOut.length; i++)
        {
            // The min/max button only collapses or expands the band's control row and swaps its
            // icon; the model is not touched.
            if(id == button_para_min_max_ids[i])
            {
                if(layoutParaControls[i].getVisibility() == View.VISIBLE)
                {
                    layoutParaControls[i].setVisibility(View.GONE);
                    buttonParaMinMax[i].setBackgroundResource(R.drawable.max);
                }
                else
                {
                    layoutParaControls[i].setVisibility(View.VISIBLE);
                    buttonParaMinMax[i].setBackgroundResource(R.drawable.min);
                }

                foundMatch = true;
                break;
            }
            else if(id == switch_Filter_in_out_ids[i])
            {
                foundMatch = true;
                // The switch has already toggled when onClick fires, so isChecked is the new
                // state; it goes to the model, slaves, graph and the band's controls before the
                // graph's copy is sent with the channel's group index.
                boolean checked = switchFilterInOut[i].isChecked();
                parametricFilters[selectedChannel][i].SetEnabled(checked);
                UpdateSlaveFilters(selectedChannel, i);
                viewParametricGraph.filter_data[i].SetEnabled(checked);
                EnableControl(i, checked, checked);
                viewParametricGraph.postInvalidate();

                if(dspService != null)
                {
                    int groupIndex = mainActivity.mOutputs_X_Fragment.GetGroupIndex(selectedChannel);
                    mainActivity.SendDspEQ(viewParametricGraph.filter_data[i].eq_filter, groupIndex);
                }
                break;
            }
            else if(id == text_Freq_Param_ids[i])
            {
                editing_filter_number = i;
                editing_type = EDIT_TYPE.EDITING_FREQ;
                // Opens the keypad with the current frequency as a whole number and the band's
                // upper and lower limits, in that order; the reply arrives in
                // onDialogNumericKeypadClick.
                DialogNumericKeypad keypad = DialogNumericKeypad.newInstance(String.valueOf((int)parametricFilters[selectedChannel][i].GetFrequency()), upper_frequencies[i], lower_frequencies[i],0);
                keypad.setTargetFragment(this, 0);
                keypad.show(getFragmentManager(), "Enter Data");
                foundMatch = true;
                break;
            }
            else if(id == text_Q_Param_ids[i])
            {
                editing_filter_number = i;
                editing_type = EDIT_TYPE.EDITING_Q;
                float q = parametricFilters[selectedChannel][i].GetQ();
                // Q is offered signed with one decimal, such as +1.0, bounded 10.0 to 0.1,
                // matching the Q slider's 1 to 100 in tenths.
                DialogNumericKeypad keypad = DialogNumericKeypad.newInstance(String.format(Locale.US,"%+2.1f", q),10.0f, 0.1f,1);
                keypad.setTargetFragment(this, 0);
                keypad.show(getFragmentManager(), "Enter Data");
                foundMatch = true;
                break;
            }
            else if(id == text_Gain_Param_ids[i])
            {
                editing_filter_number = i;
                editing_type = EDIT_TYPE.EDITING_GAIN;
                float boost = parametricFilters[selectedChannel][i].GetBoost();
                // Boost bounds of plus and minus 18 match the gain slider range set in
                // onCreateView.
                DialogNumericKeypad keypad = DialogNumericKeypad.newInstance(String.format(Locale.US, "%+2.1f", boost),18.0f, -18.0f,1);
                keypad.setTargetFragment(this, 0);
                keypad.show(getFragmentManager(), "Enter Data");
                foundMatch = true;
                break;
            }
        }
        if(!foundMatch)
        {
            // Channel gain is offered as a signed whole number within plus and minus 10.
            if(id == textChannelGain.getId())
            {
                editing_type = EDIT_TYPE.EDITING_CHANNEL_GAIN;
                float gain = channelGains[selectedChannel].GetGain();
                DialogNumericKeypad keypad = DialogNumericKeypad.newInstance(String.format(Locale.US, "%+2.0f", gain),10,-10,0);
                keypad.setTargetFragment(this, 0);
                keypad.show(getFragmentManager(), "Enter Data");
                foundMatch = true;

            }
            else if(id == buttonFlatten.getId())
            {
                // Flatten resets the selected channel and every slave of its group to start
                // frequency, Q 1.0 and zero boost, leaving the enabled flags as they were, then
                // asks the device to do the same. The progress bar stays up until the receiver
                // sees an ACK or NAK.
                mainActivity.ProgressBarDisplay("Flattening EQ Data");
                displayingProgressBar = true;
                ResetEqFilter(selectedChannel);
                DspGroup group = mainActivity.mOutputs_X_Fragment.GetChannelGroup(selectedChannel);

                // Only channels below numberSupportedChannels are tested for group membership.
                for(int channel = 0; channel < numberSupportedChannels; channel++)
                {
                    if(group.SlaveIsInGroup(channel))
                    {
                        Log.i("%%%-- Flatten Slave", Integer.toString(channel));
                        ResetEqFilter(channel);
                    }
                }

                UpdateControls();
                int slave_mask = group.GetSlaveMask();
                Log.i("%%%-- Slave Mask", Integer.toString(group.GetSlaveMask()));

                // The command carries the channel and the low 16 bits of the slave mask, low byte
                // first; a mask of 0x0105 goes out as 0x05 then 0x01.
                dsp_flatten_eq_command.SetData((byte) selectedChannel, (byte) slave_mask, (byte) (slave_mask >> 8));
                if(dspService != null)
                {
                    dspService.SendDspCommand(dsp_flatten_eq_command);
                }
                foundMatch = true;
            }
        }
        if(!foundMatch)
        {
            // Reached for channel buttons and group icons: the tapped channel becomes
            // selectedChannel and gets the selected background, every other button the unselected
            // one. An id matching no channel leaves selectedChannel as it was but clears every
            // highlight.
            for (int i = 0; i < channelButtonIds.length; i++) {
                if (id == channelButtonIds[i] || id == GroupImageIds[i]) {
                    buttonsChannel[i].setBackgroundResource(R.drawable.but_eq_selected_inverted_510);
                    selectedChannel = i;
                } else {
                    buttonsChannel[i].setBackgroundResource(R.drawable.but_eq_not_selected_inverted_510);
                }
                imageGroup[i].setZ(100);
            }
            // Retargets each of the graph's five band entries at the new channel before
            // UpdateControls loads its values.
            for(int i = 0; i < sliderGain.length; i++)
                viewParametricGraph.filter_data[i].SetChannel(selectedChannel);
            UpdateControls();
            EnableControls(true);
        }
    }

    /**
     * Applies the typed text to whatever onClick recorded in editing_type and
     * editing_filter_number. A channel gain goes straight to the device as a DspGain; a band value
     * updates the graph entry, the model and the slaves, then sends the graph's filter with the
     * group index. UpdateControls then moves sliders and texts to the new value.
     */
    @Override
    public void onDialogNumericKeypadClick(String data)
    {
        if(editing_type == EDIT_TYPE.EDITING_CHANNEL_GAIN)
        {
            // Float.parseFloat throws NumberFormatException on text that is not a number, so the
            // keypad must return a numeric string.
            float channel_gain = Float.parseFloat(data);
            channelGains[selectedChannel].SetGain(channel_gain);

            if(dspService != null)
            {
                dspService.SendDspGain(channelGains[selectedChannel]);
            }
        }
        else
        {
            if(editing_type == EDIT_TYPE.EDITING_FREQ)
            {
                // Integer.parseInt rejects a decimal point, so frequency text must be a whole
                // number such as 1250.
                int val = Integer.parseInt(data);
                viewParametricGraph.filter_data[editing_filter_number].SetFreq(val);
                parametricFilters[selectedChannel][editing_filter_number].SetFrequency(val);
                UpdateSlaveFilters(selectedChannel, editing_filter_number);
            }
            else if(editing_type == EDIT_TYPE.EDITING_GAIN)
            {
                float gain = Float.parseFloat(data);
                Log.i("KeypadClick", Float.toString(gain));
                // Boost goes through the graph's FilterSetBoost, the same call onTouch and
                // UpdateControls use, instead of a filter_data setter.
                viewParametricGraph.FilterSetBoost(editing_filter_number, gain);
                parametricFilters[selectedChannel][editing_filter_number].SetBoost(gain);
                UpdateSlaveFilters(selectedChannel, editing_filter_number);
            }
            else if(editing_type == EDIT_TYPE.EDITING_Q)
            {
                float q = Float.parseFloat(data);
                viewParametricGraph.filter_data[editing_filter_number].SetQ(q);
                parametricFilters[selectedChannel][editing_filter_number].SetQ(q);
                UpdateSlaveFilters(selectedChannel, editing_filter_number);
            }

            if(dspService != null)
            {
                int groupIndex = mainActivity.mOutputs_X_Fragment.GetGroupIndex(selectedChannel);
                mainActivity.SendDspEQ(viewParametricGraph.filter_data[editing_filter_number].eq_filter, groupIndex);
            }
        }
        UpdateControls();
    }

    /**
     * Handles drags on the band sliders, five each for Q, boost and frequency: on ACTION_DOWN or
     * ACTION_MOVE it reads the slider and updates that band's text, graph entry, model and slaves,
     * then redraws and sends the graph's filter. ACTION_UP and other actions change nothing. It
     * returns true on every path, consuming the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        int id = view.getId();
        boolean foundMatch = false;
        int action = motionEvent.getAction();

        int i;
        // The loop breaks on a match before i is incremented, so i still names the matched band
        // when the send below uses it; without a match i ends at 5 and the early return keeps it
        // from indexing past the graph's entries.
        for(i = 0; i < slider_Q_ids.length; i++)
        {
            if(id == slider_Gain_ids[i])
            {
                if((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE))
                {
                    // The gain slider value is used as the boost directly; the text shows it
                    // signed with one decimal, such as +3.0.
                    float gain = sliderGain[i].getSliderValue();
                    String s = String.format(Locale.US, "%+2.1f", gain);
                    textParamGain[i].setText(s);
                    viewParametricGraph.FilterSetBoost(i, gain);
                    parametricFilters[selectedChannel][i].SetBoost(gain);
                    UpdateSlaveFilters(selectedChannel, i);
                    foundMatch = true;
                }
            }
            else if(id == slider_Q_ids[i])
            {
                if((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE))
                {
                    // Slider positions are tenths of Q: position 7 gives Q 0.7 and position 100
                    // gives 10.0.
                    float q = sliderQ[i].getSliderValue() / 10.0f;
                    String s = String.format(Locale.US,"%2.1f", q);
                    textParamQ[i].setText(s);
                    viewParametricGraph.filter_data[i].SetQ(q);
                    parametricFilters[selectedChannel][i].SetQ(q);
                    UpdateSlaveFilters(selectedChannel, i);
                    foundMatch = true;
                }
            }
            else if(id == slider_Freq_ids[i])
            {
                if((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE))
                {
                    // Positions are Hz within the band's limits; the graph gets both its x
                    // position and the whole-number frequency, and FormatFrequency refreshes the
                    // text.
                    double value = sliderFreq[i].getSliderValue();
                    viewParametricGraph.FilterSetX(i, (float)value);
                    viewParametricGraph.filter_data[i].SetFreq((int)value);
                    parametricFilters[selectedChannel][i].SetFrequency((float)value);
                    UpdateSlaveFilters(selectedChannel, i);
                    FormatFrequency(i, (int)value);
                    foundMatch = true;
                }
            }
            if(foundMatch)
                break;
        }

        // Nothing changed, so there is nothing to redraw or send
        if(!foundMatch)
            return(true);

        viewParametricGraph.postInvalidate();

        if(dspService != null)
        {
            int groupIndex = mainActivity.mOutputs_X_Fragment.GetGroupIndex(selectedChannel);
            mainActivity.SendDspEQ(viewParametricGraph.filter_data[i].eq_filter, groupIndex);
        }

        return(true);
    }

    /**
     * Shows a frequency in Hz below 1000, otherwise in KHz with digits cut rather than rounded:
     * two decimals below 10000 and one from 10000 up. For example 1999 shows 1.99, 1005 shows 1.00
     * and 12345 shows 12.3.
     */
    private void FormatFrequency(int filterIndex, int freq)
    {
        if(freq >= 10000)
        {
            String temp;
            temp = Integer.toString(freq / 1000) + "." + Integer.toString((freq % 1000) / 100);
            textParamFreq[filterIndex].setText(temp);
            textParamFreqLabel[filterIndex].setText("KHz");
        }
        else if(freq >= 1000)
        {
            String temp;
            temp = Integer.toString(freq / 1000) + "." + String.format(Locale.US, "%02d", (freq % 1000) / 10);
            textParamFreq[filterIndex].setText(temp);
            textParamFreqLabel[filterIndex].setText("KHz");
        }
        else
        {
            textParamFreq[filterIndex].setText(Integer.toString(freq));
            textParamFreqLabel[filterIndex].setText("Hz");
        }
    }

   /**
    * Does nothing when disconnected or when channel is at or above numberSupportedChannels;
    * otherwise it raises the service's waiting flag before the send and calls WaitForAck after it.
    * Returns 0 on every path, so WaitForAck's outcome is not passed on.
    */
   public int SendGain(int channel)
   {
       if(mainActivity.Connected() && (channel < numberSupportedChannels))
       {
           mainActivity.dspService.SetWaitingForAck(true);
           mainActivity.SendDspGain(channelGains[channel]);
           mainActivity.dspService.WaitForAck();
       }

       return 0;
   }

   /**
    * Truncates the stored gain toward zero, so -2.7 reads as -2.
    */
   public int GetGain(int channel)
   {
       return (int)channelGains[channel].GetGain();
   }

    /**
     * Sends the five bands of one channel one at a time, each followed by WaitForAck. Non-negative
     * results are summed; the first negative result stops the loop and is returned alone. When
     * disconnected or the channel is out of range, nothing is sent and 0 is returned. This sends
     * the model filter itself, with no group index.
     */
    public int SendData(int channel)
    {
        int total_success = 0;

        if(mainActivity.Connected() && (channel < numberSupportedChannels))
        {
            for(int i = 0; i < NUMBER_PARA_FILTERS; i++)
            {
                mainActivity.dspService.SetWaitingForAck(true);
                mainActivity.SendDspEQ(parametricFilters[channel][i]);
                int success = mainActivity.dspService.WaitForAck();
                if(success < 0)
                {
                    total_success = success;
                    break;
                }
                total_success += success;
            }
        }
       return total_success;
    }

    /**
     * Copies all five bands, enabled flag included, from master to slave in the model only;
     * nothing is redrawn or sent.
     */
    void CopyParametricFilters(int master, int slave)
    {
        for(int filter = 0; filter < NUMBER_PARA_FILTERS; filter++)
        {
            parametricFilters[slave][filter].SetEnabled(parametricFilters[master][filter].GetEnabled());
            parametricFilters[slave][filter].SetQ(parametricFilters[master][filter].GetQ());
            parametricFilters[slave][filter].SetFrequency(parametricFilters[master][filter].GetFrequency());
            parametricFilters[slave][filter].SetBoost(parametricFilters[master][filter].GetBoost());
            Log.i("CopyParametricFilters", "Master: " + Integer.toString(master) + " Slave: " + Integer.toString(slave));
        }
    }

    /**
     * Mirrors one band of a master channel onto every channel the output table lists as a slave of
     * its group, in the model only; for a channel that is not a master nothing changes. Callers
     * send only the master's filter with its group index. The result is false on every path.
     */
    boolean UpdateSlaveFilters(int masterChannel, int filterIndex)
    {
        if(mainActivity.mOutputs_X_Fragment.isMaster(masterChannel))
        {
            int groupIndex = mainActivity.mOutputs_X_Fragment.GetGroupIndex(masterChannel);
            for(int channel = 0; channel < MAX_CHANNELS; channel++)
            {
                if(mainActivity.mOutputs_X_Fragment.isSlaveOfGroup(groupIndex, channel))
                {
                    parametricFilters[channel][filterIndex].SetEnabled(parametricFilters[masterChannel][filterIndex].GetEnabled());
                    parametricFilters[channel][filterIndex].SetQ(parametricFilters[masterChannel][filterIndex].GetQ());
                    parametricFilters[channel][filterIndex].SetFrequency(parametricFilters[masterChannel][filterIndex].GetFrequency());
                    parametricFilters[channel][filterIndex].SetBoost(parametricFilters[masterChannel][filterIndex].GetBoost());
                    Log.i("UpdateSlaveFilters", "Master: " + Integer.toString(masterChannel) + " Slave: " + Integer.toString(channel));
                }
            }
        }
        return false;
    }

    /**
     * Copies the selected channel's gain and five bands from the model into switches, sliders,
     * texts and graph, then redraws. It calls invalidate, not postInvalidate, so it must run on
     * the UI thread.
     */
    public void UpdateControls()
    {
        UpdateChannelGainTextbox(channelGains[selectedChannel].GetGain());
        for(int filterIndex = 0; filterIndex < NUMBER_PARA_FILTERS; filterIndex++)
        {
            boolean f_enabled = parametricFilters[selectedChannel][filterIndex].GetEnabled();
            switchFilterInOut[filterIndex].setChecked(f_enabled);
            Log.i("FragParam", "UpdateControls - Enabled: " + (f_enabled?"True":"False"));

            double frequency = parametricFilters[selectedChannel][filterIndex].GetFrequency();
            UpdateFrequencySliderPosition(filterIndex, frequency);
            int _frequency = (int)frequency;
            FormatFrequency(filterIndex, _frequency);

            double q = parametricFilters[selectedChannel][filterIndex].GetQ();
            UpdateQSliderPosition(filterIndex, q);
            UpdateQTextbox(filterIndex, q);

            double g = parametricFilters[selectedChannel][filterIndex].GetBoost();
            UpdateGainSliderPosition(filterIndex, g);
            UpdateGainTextbox(filterIndex, g);

            viewParametricGraph.filter_data[filterIndex].SetEnabled(f_enabled);
            viewParametricGraph.filter_data[filterIndex].SetQ((float)q);
            viewParametricGraph.FilterSetBoost(filterIndex, (float)g);
            viewParametricGraph.FilterSetFrequency(filterIndex, _frequency);
            Log.i("FragParaUpdateControls", "Channel"+selectedChannel+"  Filter: "+ filterIndex +"  Q: " + q + "  Freq: " + frequency + "  Gain: " + g);
        }

        viewParametricGraph.invalidate();
    }

    /**
     * The slider takes whole numbers, so the boost is truncated: 2.7 places it at 2 while the text
     * shows +2.7.
     */
    public void UpdateGainSliderPosition(int filterIndex, double value)
    {
        int gain = (int)value;
        sliderGain[filterIndex].setValue(gain);
    }

    /**
     * The pattern forces a sign and one decimal: 3 shows as +3.0 and -1.5 as -1.5.
     */
    public void UpdateGainTextbox(int filterIndex, double value)
    {
        DecimalFormat format = new DecimalFormat("+0.0;-0.0");
        String temp =  format.format(value);
        textParamGain[filterIndex].setText(temp);
    }

    /**
     * Whole-number pattern with an explicit sign: 0 shows +0 and -4 shows -4.
     */
    public void UpdateChannelGainTextbox(double value)
    {
        DecimalFormat format = new DecimalFormat("+0;-0");
        String temp =  format.format(value);
        textChannelGain.setText(temp);
    }

    public void UpdateFrequencySliderPosition(int filterIndex, double value)
    {
        sliderFreq[filterIndex].setValue((int)value);
    }

    /**
     * Converts Q to tenths for the 1 to 100 slider, truncating: Q 2.55 lands at 25.
     */
    public void UpdateQSliderPosition(int filterIndex, double value)
    {
        int q = (int)(value * 10);
        sliderQ[filterIndex].setValue(q);
    }

    public void UpdateQTextbox(int filterIndex, double value)
    {
        DecimalFormat format = new DecimalFormat("0.0");
        String temp =  format.format(value);
        textParamQ[filterIndex].setText(temp);
    }

    /**
     * A channel that is a master, or not a slave, gets its value controls when both flags are
     * true; a slave that is not also a master has every control and its switch disabled, while on
     * other channels the switch stays enabled. Each call overwrites the flatten button's state, so
     * after EnableControls it follows band 4. The sliderGain check skips all of this before
     * onCreateView has bound the views.
     */
    public void EnableControl(int filterIndex, boolean filterEnabled, boolean switchEnabled)
    {
       if(sliderGain != null)
       {
           boolean notSlave = !mainActivity.mOutputs_X_Fragment.isSlave(selectedChannel);
           boolean enableControl = false;

           // Controls are editable only for an enabled filter on a channel that is not a pure slave
           if(filterEnabled && switchEnabled && (mainActivity.mOutputs_X_Fragment.isMaster(selectedChannel) | notSlave))
               enableControl = true ;

           if(!notSlave)
               switchFilterInOut[filterIndex].setEnabled(enableControl);
           else
               switchFilterInOut[filterIndex].setEnabled(true);

           buttonFlatten.setEnabled(enableControl);

           sliderGain[filterIndex].setEnabled(enableControl);
           sliderQ[filterIndex].setEnabled(enableControl);
           sliderFreq[filterIndex].setEnabled(enableControl);
           textParamFreq[filterIndex].setEnabled(enableControl);
           textParamQ[filterIndex].setEnabled(enableControl);
           textParamGain[filterIndex].setEnabled(enableControl);
       }
    }

    /**
     * Applies EnableControl to all five bands, taking each switch's current checked state as the
     * second flag.
     */
    public void EnableControls(boolean enabled)
    {
        if(sliderGain != null)
        {
            for(int i = 0; i < sliderGain.length; i++)
                EnableControl(i, enabled, switchFilterInOut[i].isChecked());
        }
    }

    /**
     * Returns every channel to start values and zero gain, sending the gain of each supported
     * channel, then one flatten command for channel 0 with every slave bit set. An exception from
     * any step is logged and ends the reset, leaving later channels and the flatten command
     * unsent.
     */
    public void ResetAllEqFilters()
    {
        Log.i("/@#@#@# EqParametric","ResetAllEqFilters");
        try
        {
            dspService = mainActivity.dspService;
            for(int channel = 0; channel < MAX_CHANNELS; channel++)
            {
                ResetEqFilter(channel);

                channelGains[channel].SetGain(0);
                SendGain(channel);
                if(dspService != null)
                    dspService.WaitForAck();
            }
            // 0xFF in both mask bytes sets all 16 slave-mask bits.
            dsp_flatten_eq_command.SetData((byte) 0, (byte) 0xFF, (byte) 0xFF);
            if(dspService != null)
            {
                dspService.SendDspCommand(dsp_flatten_eq_command);
            }
        }
        catch (Exception e)
        {
            Log.d("ResetAllEqFilters", e.getMessage());
        }
    }

    /**
     * Resets boost, Q and frequency of all five bands but keeps each band's enabled flag; an index
     * at or above MAX_CHANNELS is ignored and a negative one throws.
     */
    public void ResetEqFilter(int channel)
    {
        if(channel < MAX_CHANNELS)
        {
            for(int i = 0; i < NUMBER_PARA_FILTERS; i++)
            {
                parametricFilters[channel][i].SetBoost(0.0f);
                parametricFilters[channel][i].SetQ(1.0f);
                parametricFilters[channel][i].SetFrequency(start_frequencies[i]);
                Log.i("%%%-- ResetEqFilter", "Channel: " + channel + "  Filter: " + i);
            }
        }
    }

    /**
     * Reads one equalizer element from the parser's current event up to its end tag or the end of
     * the document, filling the model. A type of parametric selects the parametric filter type;
     * any other type stops at once and returns false, while a missing type is accepted. Channel
     * and filter values are applied on their END_TAG events, and filters go to the latest channel,
     * which starts as 0.
     */
    public boolean ParseXmlData(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int eventType = parser.getEventType();
        boolean all_is_ok = true;
        boolean done = false;
        int channel = 0;
        while (!done)
        {
            // getName is null for non-tag events; it is dereferenced only in the two tag cases
            // below.
            String name = parser.getName();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (name.equals("equalizer"))
                    {
                        String type = parser.getAttributeValue(null, "type");
                        if (type != null)
                        {
                            if (type.equalsIgnoreCase("parametric"))
                            {
                                DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS, mainActivity.GetAxDspType());
                                mainActivity.SetEqType(EQ_TYPE.EQ_PARAMETRIC);
                                Log.i("FragParaEqSettings", "Filter Type is Parametric");
                            }
                            else
                            {
                                all_is_ok = false;
                                done = true;
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equals("channel"))
                    {
                        String ch_data = parser.getAttributeValue(null, "id");
                        // Integer.valueOf throws NumberFormatException when id is absent or not a
                        // number, and an id outside 0 to 9 throws ArrayIndexOutOfBoundsException.
                        channel = Integer.valueOf(ch_data);
                        String _gain = parser.getAttributeValue(null, "gain");
                        // Gain is applied through the String overload of SetGain; without a gain
                        // attribute the channel gain becomes 0.
                        if(_gain != null)
                            channelGains[channel].SetGain(_gain);
                        else
                            channelGains[channel].SetGain((float) 0);
                    }
                    else if (name.equals("filter"))
                    {
                        String f_data = parser.getAttributeValue(null, "id");
                        int filter = Integer.valueOf(f_data);

                        String f_enabled = parser.getAttributeValue(null, "enabled");
                        // Boolean.valueOf reads an absent enabled attribute as false, whereas an
                        // absent frequency, gain or q throws.
                        parametricFilters[channel][filter].SetEnabled(Boolean.valueOf(f_enabled));

                        String f_freq = parser.getAttributeValue(null, "frequency");
                        parametricFilters[channel][filter].SetFrequency(Double.valueOf(f_freq));

                        String f_gain = parser.getAttributeValue(null, "gain");
                        parametricFilters[channel][filter].SetBoost(Float.valueOf(f_gain));

                        String f_q = parser.getAttributeValue(null, "q");
                        parametricFilters[channel][filter].SetQ(Float.valueOf(f_q));

                        Log.i("ParaSettings Parse XML", "channel: " + channel + "  Filter: " + f_data + "  enabled: " + f_enabled + "  freq: " + f_freq + "  gain: "+ f_gain + "  q: " + f_q);
                    }
                    if (name.equals("equalizer"))
                    {
                        // Reaching the equalizer end tag ends the read and refreshes the controls;
                        // the parser is left on that tag because next is not called once done.
                        done = true;
                        UpdateControls();
                    }
                    break;
                default:
                    break;
            }

            if(!done)
            {
                try {
                    // An IOException is logged and rethrown to the caller; XmlPullParserException
                    // propagates unlogged.
                    eventType = parser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
        return (all_is_ok);
    }

    /**
     * Writes one equalizer element per supported channel, each with its channel gain and five
     * filter elements, so each call of ParseXmlData consumes one of them. Frequency is truncated
     * to whole Hz; boost and Q are written signed with one decimal, such as +1.0 or -3.5, which
     * Float.valueOf reads back.
     */
    public void WriteXml(XmlSerializer serializer) throws IOException
    {
        for(int channel = 0; channel < numberSupportedChannels; channel++ )
        {
            serializer.startTag(null, "equalizer");
            serializer.attribute(null, "type", "parametric");

            serializer.startTag(null, "channel");
            serializer.attribute(null, "id", Integer.toString(channel));
            serializer.attribute(null, "gain", Float.toString(channelGains[channel].GetGain()));
            serializer.endTag(null, "channel");

            for (int filter = 0; filter < NUMBER_PARA_FILTERS; filter++)
            {
                serializer.startTag(null, "filter");
                serializer.attribute(null, "id", Integer.toString(filter));
                serializer.attribute(null, "enabled", Boolean.toString(parametricFilters[channel][filter].GetEnabled()));
                serializer.attribute(null, "frequency", Integer.toString((int)parametricFilters[channel][filter].GetFrequency()));

                float f = parametricFilters[channel][filter].GetBoost();
                String s = String.format(Locale.US, "%+2.1f", f);
                serializer.attribute(null, "gain", s);

                f = parametricFilters[channel][filter].GetQ();
                s = String.format(Locale.US,"%+2.1f",f);
                serializer.attribute(null, "q", s);
                serializer.endTag(null, "filter");
            }
            serializer.endTag(null, "equalizer");
        }
    }

}
