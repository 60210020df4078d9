/*
 * Shows and edits crossover settings for up to ten output channels, one DspCrossover each, and
 * each starts as a band pass from 20 Hz to 20 kHz. When the screen is shown, onHiddenChanged hides
 * unused outputs and redraws the controls for selectedChannel. Type and slope clicks change that
 * channel and send it, while slider touches preview a frequency during a drag and store and send
 * it on release. Device replies enter through SetCrossoverFilterData and the settings file through
 * ParseXmlData, both by way of SetCrossover, and WriteXml and SendData read the array back out.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Crossover screen: one DspCrossover per channel; low, band or high pass, corner frequencies on a
 * two-thumb slider (20 Hz..20 kHz, logarithmic) and the slope.
 */
public class FragmentCrossover_X extends CScreenNavigation implements View.OnClickListener, View.OnTouchListener
{

    /**
     * These three id arrays are read in step by index i from 0 to 9, so each must hold ten ids in
     * channel order.
     */
    private int [] channelContainerIds = {R.id.containerEqLocation_1,R.id.containerEqLocation_2,R.id.containerEqLocation_3,R.id.containerEqLocation_4,
            R.id.containerEqLocation_5,R.id.containerEqLocation_6,R.id.containerEqLocation_7,R.id.containerEqLocation_8,
            R.id.containerEqLocation_9,R.id.containerEqLocation_10};

    private int [] channelButtonIds = {R.id.butEqLocation_1,R.id.butEqLocation_2,R.id.butEqLocation_3,R.id.butEqLocation_4,
            R.id.butEqLocation_5,R.id.butEqLocation_6,R.id.butEqLocation_7,R.id.butEqLocation_8,
            R.id.butEqLocation_9,R.id.butEqLocation_10};

    private int [] GroupImageIds = {R.id.imageEqGroup_1,R.id.imageEqGroup_2,R.id.imageEqGroup_3,R.id.imageEqGroup_4,
            R.id.imageEqGroup_5,R.id.imageEqGroup_6,R.id.imageEqGroup_7,R.id.imageEqGroup_8,
            R.id.imageEqGroup_9,R.id.imageEqGroup_10};

    // Indexed by CROSSOVER_TYPES.value
    private int [] typeButtonIds = {R.id.butXoverLowPass, R.id.butXoverBandPass, R.id.butXoverHighPass};
    /**
     * Indexed by CROSSOVER_TYPES.value like typeButtonIds: low pass uses HORZ_SLIDER_LEFT, band
     * pass HORZ_SLIDER_BETWEEN and high pass HORZ_SLIDER_RIGHT.
     */
    private HORZ_SLIDER_TYPE [] sliderTypes = {HORZ_SLIDER_TYPE.HORZ_SLIDER_LEFT, HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN, HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT};

    // 12, 24, 36 and 48 dB/octave
    private int [] slopeButtonIds = {R.id.butXoverSlope12, R.id.butXoverSlope24, R.id.butXoverSlope36, R.id.butXoverSlope48};

    /**
     * The index is the output channel, 0..9; SetCrossover ignores any channel outside this range.
     */
    private DspCrossover[] dspCrossovers = new DspCrossover[10];

    private TextView TextNoOutputsAssigned;
    private LinearLayout layoutEqControls;
    private MainActivity m_main_Activity;

    private View[] containerChannels;
    private Button[] buttonsChannel;
    private Button[] imageGroup;
    private Button[] buttonsType;
    private Button[] buttonsSlope;

    private HorizontalSlider_2_thumb SliderXover;
    private TextView TextLowFreq;
    private TextView TextHighFreq;

    // Thumb being dragged, null between touches
    private SLIDER_VALUE movingThumb = null;

    /**
     * Index into dspCrossovers of the channel the controls edit; it stays 0 until a channel button
     * or group image is clicked.
     */
    int selectedChannel;

    DspService dspService;

    private View myView;

    public static FragmentCrossover_X newInstance()
    {
        return new FragmentCrossover_X();
    }

    public FragmentCrossover_X()
    {
        for(int i = 0; i < dspCrossovers.length; i++)
            dspCrossovers[i] = new DspCrossover(i, CROSSOVER_TYPES.CROSSOVER_BAND_PASS, 20, 20000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Output names, group images and the service all come from MainActivity, so the fragment
        // must be attached to that activity.
        m_main_Activity = (MainActivity) getActivity();

        myView = inflater.inflate(R.layout.layout_crossover_x, container, false);

        if (myView != null)
        {

            TextNoOutputsAssigned = myView.findViewById(R.id.textNoOutputAssigned);
            layoutEqControls = myView.findViewById(R.id.layoutEqControls);

            containerChannels = new View[10];
            buttonsChannel = new Button[10];
            imageGroup = new Button[10];
            for(int i = 0; i < 10; i++)
            {
                containerChannels[i] = myView.findViewById(channelContainerIds[i]);
                buttonsChannel[i] = myView.findViewById(channelButtonIds[i]);
                // Labels start with the current location abbreviations, and onHiddenChanged
                // refreshes them each time the screen is shown.
                buttonsChannel[i].setText(m_main_Activity.mOutputs_X_Fragment.GetLocationAbbreviation(i));
                buttonsChannel[i].setOnClickListener(this);
                imageGroup[i] = myView.findViewById(GroupImageIds[i]);
                imageGroup[i].setOnClickListener(this);
            }

            buttonsType = new Button[typeButtonIds.length];
            for(int i = 0; i < buttonsType.length; i++)
            {
                buttonsType[i] = myView.findViewById(typeButtonIds[i]);
                buttonsType[i].setOnClickListener(this);
            }

            buttonsSlope = new Button[slopeButtonIds.length];
            for(int i = 0; i < buttonsSlope.length; i++)
            {
                buttonsSlope[i] = myView.findViewById(slopeButtonIds[i]);
                buttonsSlope[i].setOnClickListener(this);
            }

            TextLowFreq = myView.findViewById(R.id.textXoverLowFreq);
            TextHighFreq = myView.findViewById(R.id.textXoverHighFreq);

            SliderXover = myView.findViewById(R.id.sliderXover);
            SliderXover.setDelegateOnTouchListener(this);

            // Controls start disabled, and this class never calls EnableControls(true).
            EnableControls(false);
        }
        return myView;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if (!hidden)
        {

            // The service is taken again each time the screen is shown, since SendCrossover uses
            // this field.
            dspService = m_main_Activity.dspService;

            if(!m_main_Activity.AnyChannelAssigned())
            {
                layoutEqControls.setVisibility(View.GONE);
                TextNoOutputsAssigned.setVisibility(View.VISIBLE);
            }
            else
            {
                layoutEqControls.setVisibility(View.VISIBLE);
                TextNoOutputsAssigned.setVisibility(View.GONE);

                // Unused outputs collapse with GONE; used ones get a fresh label and group image.
                for(int i = 0; i < buttonsChannel.length; i++)
                {
                    boolean isUsed = m_main_Activity.mOutputs_X_Fragment.IsUsed(i);
                    containerChannels[i].setVisibility(isUsed ? View.VISIBLE : View.GONE);
                    if(isUsed)
                    {
                        buttonsChannel[i].setText(m_main_Activity.mOutputs_X_Fragment.GetLocationAbbreviation(i));
                        UpdateChannelButtonsImages(i);
                    }
                }

                UpdateControls();
            }
        }
    }

    /**
     * A negative id means the channel has no group image. INVISIBLE keeps its space in the layout,
     * and setZ(100) draws a shown image above the channel button.
     */
    private void UpdateChannelButtonsImages(int channelIndex)
    {
        int png_id = m_main_Activity.mOutputs_X_Fragment.GetPngId(channelIndex);
        if(png_id >= 0)
        {
            imageGroup[channelIndex].setBackgroundResource(png_id);
            imageGroup[channelIndex].setVisibility(View.VISIBLE);
            imageGroup[channelIndex].setZ(100);
        }
        else
            imageGroup[channelIndex].setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view)
    {

        // Type and slope clicks edit the selected channel and set send; any other click is handled
        // as a channel selection.
        int view_id = view.getId();
        boolean send = false;

        for(int i = 0; i < typeButtonIds.length; i++)
        {
            if(view_id == typeButtonIds[i])
            {
                dspCrossovers[selectedChannel].SetType(CROSSOVER_TYPES.values()[i]);
                send = true;
            }
        }
        for(int i = 0; i < slopeButtonIds.length; i++)
        {
            if(view_id == slopeButtonIds[i])
            {
                // Button index i gives (i + 1) * 12 dB/octave; the third button, index 2, gives
                // 36.
                dspCrossovers[selectedChannel].SetSlope((i + 1) * 12);
                send = true;
            }
        }

        // Only the clicked channel's button gets the selected background, and a click on a group
        // image selects its channel the same way.
        if(!send)
        {
            for(int i = 0; i < buttonsChannel.length; i++)
            {
                if (view_id == channelButtonIds[i] || view_id == GroupImageIds[i])
                {
                    buttonsChannel[i].setBackgroundResource(R.drawable.but_eq_selected_inverted_510);
                    UpdateChannelButtonsImages(i);
                    selectedChannel = i;
                }
                else
                    buttonsChannel[i].setBackgroundResource(R.drawable.but_eq_not_selected_inverted_510);
            }
        }

        // Redraws before sending, so the controls already show the edited settings.
        UpdateControls();
        if(send)
            SendCrossover();
    }

    // Slider delegate: DOWN/MOVE show the dragged thumb's frequency, UP stores and sends it
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {

        // Every event of a drag reads the selected channel's current crossover and type.
        DspCrossover xover = dspCrossovers[selectedChannel];
        CROSSOVER_TYPES type = xover.GetType();

        // A move that arrives with no thumb chosen also picks one, while a release with no drag in
        // progress is ignored.
        if(event.getAction() == MotionEvent.ACTION_DOWN || movingThumb == null)
        {
            if(event.getAction() == MotionEvent.ACTION_UP)
                return true;
            // The slider picks the thumb by row: upper thumb in the top half, lower in the bottom
            movingThumb = event.getY() < view.getHeight() / 2 ? SLIDER_VALUE.SLIDER_UPPER : SLIDER_VALUE.SLIDER_LOWER;
        }

        // A low or high pass shows one thumb, which follows a touch in either row
        SLIDER_VALUE thumb = type == CROSSOVER_TYPES.CROSSOVER_LOW_PASS ? SLIDER_VALUE.SLIDER_LOWER
                : type == CROSSOVER_TYPES.CROSSOVER_HIGH_PASS ? SLIDER_VALUE.SLIDER_UPPER : movingThumb;

        if(event.getAction() != MotionEvent.ACTION_UP)
        {
            // With one thumb shown, the dragged row's position is copied to that thumb, so it
            // follows the finger and its frequency is displayed.
            if(thumb != movingThumb)
                SliderXover.setValue(thumb, SliderXover.getSliderValue(movingThumb));
            int frequency = PositionToFrequency(SliderXover.getSliderValue(thumb));
            (thumb == SLIDER_VALUE.SLIDER_LOWER ? TextLowFreq : TextHighFreq).setText(FrequencyText(frequency));
        }
        else
        {
            // Only the release changes the DspCrossover and sends it; moves change the text alone.
            int frequency = PositionToFrequency(SliderXover.getSliderValue(thumb));
            if(thumb == SLIDER_VALUE.SLIDER_LOWER)
                xover.SetLowFrequency(frequency);
            else
                xover.SetHighFrequency(frequency);
            // Clearing the thumb makes the next touch choose again.
            movingThumb = null;

            // In band pass this keeps the low corner below the high one
            xover.SetType(type);
            // Redraws from the stored values, so the thumbs snap to the rounded frequencies.
            UpdateControls();
            SendCrossover();
        }
        return true;
    }

    // Slider position 0..1000 <-> 20 Hz..20 kHz: f = 20 * 1000^(p/1000)
    static int PositionToFrequency(float position)
    {
        // Examples: position 0 gives 20 Hz, 500 gives 20 * 31.62 = 632 Hz and 1000 gives 20000 Hz.
        return (int) Math.round(20.0 * Math.pow(1000.0, position / 1000.0));
    }

    static float FrequencyToPosition(int frequency)
    {
        // Inverse of PositionToFrequency, clamped to 0..1000. For example, 1000 Hz gives 1000 * ln
        // 50 / ln 1000 = 566.3, and 10 Hz gives a negative position that becomes 0.
        float position = (float) (1000.0 * Math.log(frequency / 20.0) / Math.log(1000.0));
        return Math.max(0, Math.min(1000, position));
    }

    static String FrequencyText(int frequency)
    {
        return frequency + " Hz";
    }

    /**
     * Sends only the selected channel's crossover.
     */
    private void SendCrossover()
    {
        EnableControls(false);
        dspService.SendDspCrossover(dspCrossovers[selectedChannel]);
    }

    public void UpdateControls()
    {

        DspCrossover xover = dspCrossovers[selectedChannel];
        CROSSOVER_TYPES type = xover.GetType();

        for(int i = 0; i < buttonsType.length; i++)
            buttonsType[i].setBackgroundResource(i == type.value ? R.drawable.but_eq_selected_inverted_510 : R.drawable.but_eq_not_selected_inverted_510);
        for(int i = 0; i < buttonsSlope.length; i++)
            buttonsSlope[i].setBackgroundResource((i + 1) * 12 == xover.GetSlope() ? R.drawable.but_eq_selected_inverted_510 : R.drawable.but_eq_not_selected_inverted_510);

        // The bar type is set before the values, and both thumbs are positioned even when only one
        // is shown.
        SliderXover.SetType(sliderTypes[type.value]);
        SliderXover.setValue(SLIDER_VALUE.SLIDER_LOWER, FrequencyToPosition(xover.GetLowFrequency()));
        SliderXover.setValue(SLIDER_VALUE.SLIDER_UPPER, FrequencyToPosition(xover.GetHighFrequency()));

        TextLowFreq.setText(FrequencyText(xover.GetLowFrequency()));
        // Low pass hides the high frequency text and high pass hides the low one; band pass shows
        // both.
        TextLowFreq.setVisibility(type != CROSSOVER_TYPES.CROSSOVER_HIGH_PASS ? View.VISIBLE : View.INVISIBLE);
        TextHighFreq.setText(FrequencyText(xover.GetHighFrequency()));
        TextHighFreq.setVisibility(type != CROSSOVER_TYPES.CROSSOVER_LOW_PASS ? View.VISIBLE : View.INVISIBLE);
    }

    public void EnableControls(Boolean enabled)
    {

        // SliderXover is null before onCreateView, and the call then changes nothing.
        if(SliderXover != null)
        {
            SliderXover.setEnabled(enabled);
            for(Button b : buttonsType)
                b.setEnabled(enabled);
            for(Button b : buttonsSlope)
                b.setEnabled(enabled);
        }
    }

    // From the device: the slope byte counts 12 dB/octave sections
    public void SetCrossoverFilterData(int channel, CROSSOVER_TYPES type, int lowHz, int highHz, int slope)
    {
        // Example: a slope byte of 3 is stored as 36 dB/octave.
        SetCrossover(channel, type, lowHz, highHz, slope * 12);
    }

    // Slope in dB/octave
    private void SetCrossover(int channel, CROSSOVER_TYPES type, int lowHz, int highHz, int slope)
    {

        if(channel >= 0 && channel < dspCrossovers.length)
        {
            // Frequencies are set before the type, so SetType works on the new pair. The view is
            // redrawn only when it exists and shows this channel.
            dspCrossovers[channel].SetLowFrequency(lowHz);
            dspCrossovers[channel].SetHighFrequency(highHz);
            dspCrossovers[channel].SetType(type);
            dspCrossovers[channel].SetSlope(slope);
            if(myView != null && channel == selectedChannel)
                UpdateControls();
        }
    }

    // Runs on the sending task's thread: no view access
    public int SendData(int channel)
    {
        int result = 0;

        // Returns 0 without sending when not connected or when the channel is past the array;
        // otherwise it returns the result of WaitForAck.
        if (m_main_Activity.Connected() && channel < dspCrossovers.length)
        {
            // The waiting flag is raised before the packet goes out.
            m_main_Activity.dspService.SetWaitingForAck(true);
            m_main_Activity.dspService.SendDspCrossover(dspCrossovers[channel]);
            result = m_main_Activity.dspService.WaitForAck();
        }
        return result;
    }

    // Called with the parser on a <crossover/> START_TAG; the parser is left there
    public void ParseXmlData(XmlPullParser parser) throws XmlPullParserException, IOException
    {

        // Each attribute is parsed as an integer. A missing or non-numeric one throws
        // NumberFormatException, and a type past the enum throws ArrayIndexOutOfBoundsException,
        // while an out-of-range channel is ignored. The slope is taken in dB/octave, as WriteXml
        // stores it.
        SetCrossover(Integer.valueOf(parser.getAttributeValue(null, "channel")),
                CROSSOVER_TYPES.values()[Integer.valueOf(parser.getAttributeValue(null, "type"))],
                Integer.valueOf(parser.getAttributeValue(null, "low_frequency")),
                Integer.valueOf(parser.getAttributeValue(null, "high_frequency")),
                Integer.valueOf(parser.getAttributeValue(null, "slope")));
    }

    public void WriteXml(XmlSerializer serializer) throws IOException
    {

        // Writes all ten channels, used or not, under the attribute names ParseXmlData reads, so
        // the file can be read back by it.
        for(int i = 0; i < dspCrossovers.length; i++)
        {
            serializer.startTag(null, "crossover");
                serializer.attribute(null, "channel", Integer.toString(i));
                serializer.attribute(null, "type", Integer.toString(dspCrossovers[i].GetType().value));
                serializer.attribute(null, "low_frequency", Integer.toString(dspCrossovers[i].GetLowFrequency()));
                serializer.attribute(null, "high_frequency", Integer.toString(dspCrossovers[i].GetHighFrequency()));
                serializer.attribute(null, "slope", Integer.toString(dspCrossovers[i].GetSlope()));
            serializer.endTag(null, "crossover");
        }
    }
}
