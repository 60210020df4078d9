/*
 * Robolectric tests drive the crossover screen through the Phone harness and check what it shows
 * and what the AxDsp device object records. Each test writes per-channel crossover values into the
 * device arrays before Open launches, connects and navigates, so the app reads them at connect.
 * Expected packets come from DspCrossover through Built and are compared with the newest packet on
 * each of the characteristics 1930, 1931 and 1932. Touch turns fractions of the slider's size into
 * touch events, and Apply runs TaskSendData and waits for its callback. Stop closes the phone
 * after every test.
 */
package com.rentavia.AX_DSP;

import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The crossover screen on the AX-DSP stand-in: read, type, frequencies, slope, apply, save and recall. */
@RunWith(RobolectricTestRunner.class)
public class CrossoverTest
{
    /**
     * These ordinals are stored as device type codes and also index the button and slider-mode
     * arrays in the type test, so those arrays must follow the enum's order.
     */
    private static final int LP = CROSSOVER_TYPES.CROSSOVER_LOW_PASS.ordinal();
    private static final int BP = CROSSOVER_TYPES.CROSSOVER_BAND_PASS.ordinal();
    private static final int HP = CROSSOVER_TYPES.CROSSOVER_HIGH_PASS.ordinal();

    private Phone phone;
    private AxDsp device;

    @Before
    public void Start()
    {
        phone = new Phone();
        device = phone.device;
        // The name and board are set before launch so the app sees them on connect; this board
        // string gives 32-bit coefficients, which is why most expected packets are built with 32
        // bits.
        device.SetName("AX-DSP-X 0042");
        device.board = "2574900042";
    }

    @After
    public void Stop()
    {
        phone.Close();
    }

    /**
     * Every screen test calls this after setting device values, because the values are read during
     * Connect; the settle lets the screen's posted work run before any assertion.
     */
    private void Open()
    {
        phone.Launch();
        assertTrue(phone.Connect());
        phone.Press("navButtonCrossover");
        phone.Settle(100);
    }

    private HorizontalSlider_2_thumb Slider()
    {
        // The cast holds only while the crossover screen is open; before Open the lookup has no
        // slider to return.
        return (HorizontalSlider_2_thumb) phone.Find("sliderXover");
    }

    /**
     * Two drawables with the same constant state come from the same resource, so this is true only
     * for a button drawn with the selected background.
     */
    private boolean Selected(String id)
    {
        return phone.Find(id).getBackground().getConstantState()
                == phone.activity.getDrawable(R.drawable.but_eq_selected_inverted_510).getConstantState();
    }

    /**
     * The slope is in dB per octave (12 to 48) while the device stores sections 1 to 4, so a
     * device slope of 3 is built here as 36; bits picks 24- or 32-bit coefficient words.
     */
    private static byte[][] Built(int ch, int type, int low, int high, int slope, int bits)
    {
        DspCrossover xover = new DspCrossover(ch, CROSSOVER_TYPES.values()[type], low, high);
        xover.SetSlope(slope);
        xover.SetFilterDataFormat(bits);
        return new byte[][] {xover.GetCrossoverData(0), xover.GetCrossoverData(1), xover.GetCrossoverData(2)};
    }

    /**
     * Only the newest packet on each part is compared, so earlier sends in the same test do not
     * matter, and each characteristic must have at least one packet.
     */
    private void AssertLastSent(byte[][] expected)
    {
        for (int part = 0; part < 3; part++)
        {
            List<AxDsp.Packet> packets = device.Received("193" + part);
            assertArrayEquals("part " + part, expected[part], packets.get(packets.size() - 1).bytes);
        }
    }

    /**
     * Both positions are fractions of the slider view; in band-pass mode the tests touch at 0.75
     * of the height to grab the lower thumb and at 0.25 for the upper one.
     */
    private void Touch(int action, float along, float across)
    {
        View slider = Slider();
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                along * slider.getWidth(), across * slider.getHeight(), 0);
        slider.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched and is not read afterwards.
        event.recycle();
    }

    /**
     * The slope here is the section count 1 to 4, not dB, and the values only reach the screen if
     * set before Open.
     */
    private void SetDeviceCrossover(int ch, int type, int low, int high, int sections)
    {
        device.xoverType[ch] = type;
        device.xoverLow[ch] = low;
        device.xoverHigh[ch] = high;
        device.xoverSlope[ch] = sections;
    }

    @Test
    public void OpenShowsTheChannelsInUseAndEachChannelsCrossoverAsRead()
    {
        // Each channel gets a different type, so tapping its button must switch slider mode,
        // frequency texts and slope highlight together.
        SetDeviceCrossover(0, LP, 2500, 20000, 3);
        SetDeviceCrossover(1, HP, 20, 300, 1);
        SetDeviceCrossover(2, BP, 120, 4000, 4);
        // Channel index 3 is location 4, so marking it unused hides container 4 while container 3
        // stays shown.
        device.position[3] = DspInput.SPEAKER_POSITIONS.NOT_USED.value;
        Open();

        assertEquals("FragmentCrossover_X", phone.VisibleScreen());
        assertEquals("FL", phone.Text("butEqLocation_1"));
        assertTrue(phone.Find("containerEqLocation_3").isShown());
        assertFalse(phone.activity.findViewById(R.id.containerEqLocation_4).isShown());
        assertEquals(HORZ_SLIDER_TYPE.HORZ_SLIDER_LEFT, Slider().GetSliderType());
        assertEquals("2500 Hz", phone.Text("textXoverLowFreq"));
        // A low-pass filter has no upper edge to show, so the high-frequency text stays empty.
        assertEquals("", phone.Text("textXoverHighFreq"));
        assertTrue(Selected("butXoverLowPass") && Selected("butXoverSlope36"));

        // Pressing another location must move the selection highlight, as the last check on
        // location 2 confirms.
        phone.Press("butEqLocation_2");
        assertEquals(HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT, Slider().GetSliderType());
        assertEquals("300 Hz", phone.Text("textXoverHighFreq"));
        assertTrue(Selected("butEqLocation_2") && Selected("butXoverHighPass") && Selected("butXoverSlope12"));

        phone.Press("butEqLocation_3");
        assertEquals(HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN, Slider().GetSliderType());
        assertEquals("120 Hz", phone.Text("textXoverLowFreq"));
        assertEquals("4000 Hz", phone.Text("textXoverHighFreq"));
        assertTrue(Selected("butXoverBandPass") && Selected("butXoverSlope48") && !Selected("butEqLocation_2"));
    }

    @Test
    public void ReadRulesTypeFallbackAndDefaultSlope()
    {
        Open();
        // Channel 0, high-pass, low 0x01F4 = 500 and high 0x0BB8 = 3000 big-endian; with no slope
        // byte the slope shown is 24.
        device.Notify(DSP_DATA.DSP_DATA_CROSSOVER_DATA, 0, HP, 0x01, 0xF4, 0x0B, 0xB8);
        phone.Settle(100);
        assertEquals("3000 Hz", phone.Text("textXoverHighFreq"));
        assertTrue(Selected("butXoverHighPass") && Selected("butXoverSlope24"));

        // Type 7 is past the last ordinal and falls back to low-pass; 0x03E8 = 1000 and 0x4E20 =
        // 20000, and the slope byte 1 selects 12.
        device.Notify(DSP_DATA.DSP_DATA_CROSSOVER_DATA, 0, 7, 0x03, 0xE8, 0x4E, 0x20, 1);
        phone.Settle(100);
        assertEquals("1000 Hz", phone.Text("textXoverLowFreq"));
        assertTrue(Selected("butXoverLowPass") && Selected("butXoverSlope12"));
    }

    @Test
    public void TypeButtonsSwitchTheSliderModeAndSendTheCrossoverOnceAcked()
    {
        SetDeviceCrossover(0, BP, 200, 2000, 2);
        Open();
        String[] buttons = {"butXoverLowPass", "butXoverBandPass", "butXoverHighPass"};
        HORZ_SLIDER_TYPE[] modes = {HORZ_SLIDER_TYPE.HORZ_SLIDER_LEFT, HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN, HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT};
        // The device starts on band-pass, so the order low, high, band makes every press a real
        // change of type.
        for (int type : new int[] {LP, HP, BP})
        {
            int before = device.Received("1930").size();
            phone.Press(buttons[type]);
            // Until the device answers, the slope buttons and the slider stay disabled; the settle
            // lets the ack arrive and re-enable them.
            assertFalse(phone.Find("butXoverSlope12").isEnabled());
            assertFalse(Slider().isEnabled());
            phone.Settle(100);
            assertTrue(phone.Find(buttons[type]).isEnabled() && Slider().isEnabled());
            // Exactly one new 1930 packet per press: the type is sent once, not again after the
            // ack.
            assertEquals(before + 1, device.Received("1930").size());
            // The slope stays 24 because the device holds 2 sections, and the frequencies are
            // unchanged by a type switch.
            AssertLastSent(Built(0, type, 200, 2000, 24, 32));
            assertEquals(type, device.xoverType[0]);
            assertEquals(modes[type], Slider().GetSliderType());
            assertTrue(Selected(buttons[type]));
        }
    }

    @Test
    public void TwentyFourBitBoardsGetTwentyFourBitCoefficients()
    {
        // With this board string FilterIs32Bit is false, so the expected packet is built with
        // 24-bit words.
        device.board = "DSP386-0042";
        Open();
        phone.Press("butXoverHighPass");
        phone.Settle(100);
        assertFalse(MainActivity.FilterIs32Bit());
        // The device was not set up, so the packet carries its starting values of 20 Hz and 20000
        // Hz.
        AssertLastSent(Built(0, HP, 20, 20000, 24, 24));
    }

    @Test
    public void DraggingAThumbShowsItsFrequencyAndSendsItOnRelease()
    {
        SetDeviceCrossover(0, BP, 100, 10000, 2);
        Open();
        int sent = device.Received("1930").size();
        // Dragging the lower thumb from 0.3 to 0.5 of the width should show a frequency between
        // 500 and 800 Hz.
        Touch(MotionEvent.ACTION_DOWN, 0.3f, 0.75f);
        Touch(MotionEvent.ACTION_MOVE, 0.5f, 0.75f);
        String shown = phone.Text("textXoverLowFreq");
        int hz = Integer.parseInt(shown.replace(" Hz", ""));
        assertTrue(shown, hz > 500 && hz < 800);
        // While the finger is down nothing is sent; the count of 1930 packets is unchanged until
        // release.
        assertEquals(sent, device.Received("1930").size());
        Touch(MotionEvent.ACTION_UP, 0.5f, 0.75f);
        phone.Settle(100);
        assertEquals(hz, device.xoverLow[0]);
        assertEquals(10000, device.xoverHigh[0]);
        AssertLastSent(Built(0, BP, hz, 10000, 24, 32));

        // A tap on the upper row at 0.2 of the width lands left of the lower thumb; afterwards the
        // two stay at least 10 Hz apart and both texts match what the device stored.
        Touch(MotionEvent.ACTION_DOWN, 0.2f, 0.25f);
        Touch(MotionEvent.ACTION_UP, 0.2f, 0.25f);
        phone.Settle(100);
        assertTrue(device.xoverLow[0] < device.xoverHigh[0] - 9);
        assertEquals(device.xoverHigh[0] + " Hz", phone.Text("textXoverHighFreq"));
        assertEquals(device.xoverLow[0] + " Hz", phone.Text("textXoverLowFreq"));

        // In high-pass mode the single thumb is on the lower row, and a touch at 0.9 of the width
        // sets the high frequency above 5000 Hz.
        phone.Press("butXoverHighPass");
        phone.Settle(100);
        Touch(MotionEvent.ACTION_DOWN, 0.9f, 0.75f);
        Touch(MotionEvent.ACTION_UP, 0.9f, 0.75f);
        phone.Settle(100);
        assertTrue(device.xoverHigh[0] > 5000);
        assertEquals(device.xoverHigh[0] + " Hz", phone.Text("textXoverHighFreq"));
    }

    @Test
    public void SliderKeepsTheThumbsApartAndOnTheBar()
    {
        Open();
        phone.Press("butXoverBandPass");
        phone.Settle(100);
        HorizontalSlider_2_thumb slider = Slider();
        // The private bar width and thumb offset are read so touches can be aimed in bar
        // coordinates: view x = bar position + offset.
        int width = ReflectionHelpers.getField(slider, "slider_width");
        int offset = ReflectionHelpers.getField(slider, "thumb_offset");
        Touch(MotionEvent.ACTION_DOWN, 0.5f, 0.75f);
        Touch(MotionEvent.ACTION_UP, 0.5f, 0.75f);
        phone.Settle(100);
        int lower = ReflectionHelpers.getField(slider, "lowerThumbPosition");
        // The upper thumb is pressed 5 px right of the lower one; the slider must open the gap to
        // exactly MIN_BANDWIDTH, pushing the lower thumb if needed.
        Touch(MotionEvent.ACTION_DOWN, (lower + 5f + offset) / slider.getWidth(), 0.25f);
        int upper = ReflectionHelpers.getField(slider, "upperThumbPosition");
        lower = ReflectionHelpers.getField(slider, "lowerThumbPosition");
        assertEquals(HorizontalSlider_2_thumb.MIN_BANDWIDTH, upper - lower);
        Touch(MotionEvent.ACTION_UP, 0.5f, 0.25f);
        phone.Settle(100);

        // Pressing 5 px short of the bar's end must not place the upper thumb beyond slider_width.
        Touch(MotionEvent.ACTION_DOWN, (width - 5f + offset) / slider.getWidth(), 0.75f);
        upper = ReflectionHelpers.getField(slider, "upperThumbPosition");
        assertTrue(upper + " > " + width, upper <= width);
        Touch(MotionEvent.ACTION_UP, 0.99f, 0.75f);
    }

    @Test
    public void EachSlopeIsSentAsDspCrossoverBuildsIt()
    {
        SetDeviceCrossover(0, LP, 800, 20000, 2);
        Open();
        int[] slopes = {12, 24, 36, 48};
        // The device starts at 2 sections (24 dB), so walking from 48 down to 12 makes the first
        // press a change; slope 12 × (i + 1) is stored as i + 1 sections, e.g. 48 as 4.
        for (int i = slopes.length - 1; i >= 0; i--)
        {
            phone.Press("butXoverSlope" + slopes[i]);
            phone.Settle(100);
            AssertLastSent(Built(0, LP, 800, 20000, slopes[i], 32));
            assertEquals(i + 1, device.xoverSlope[0]);
            assertTrue(Selected("butXoverSlope" + slopes[i]));
        }
    }

    private void Apply()
    {
        // The one-element array lets the callback lambda set a flag the wait can read; the apply
        // may take up to 40 seconds.
        boolean[] done = {false};
        TaskSendData task = new TaskSendData(phone.activity);
        task.SetPostCallBeck(() -> done[0] = true);
        task.execute();
        assertTrue(phone.SettleUntil(() -> done[0], 40000));
    }

    @Test
    public void ApplySendsEveryChannelsCrossoverWaitingForEachAck()
    {
        // Types cycle over the three ordinals, slopes over 1 to 4 sections, and frequencies differ
        // per channel, so a channel sent with another's values would fail.
        for (int ch = 0; ch < 10; ch++)
        {
            SetDeviceCrossover(ch, ch % 3, 100 + ch, 5000 + ch, 1 + ch % 4);
        }
        Open();
        // Resetting the device and clearing its log after the screen has read the values means
        // everything checked afterwards came from the apply.
        device.Defaults();
        device.received.clear();
        Apply();
        List<AxDsp.Packet> sent = device.received;
        int at = 0;
        for (int ch = 0; ch < 10; ch++)
        {
            assertEquals(ch % 3, device.xoverType[ch]);
            assertEquals(100 + ch, device.xoverLow[ch]);
            assertEquals(5000 + ch, device.xoverHigh[ch]);
            assertEquals(1 + ch % 4, device.xoverSlope[ch]);
            // Other packets may come between channels, so the scan skips ahead to the next 1930
            // packet, whose first byte must be the channel.
            while (!sent.get(at).uuid.equals("1930"))
            {
                at++;
            }
            assertEquals(ch, sent.get(at).bytes[0]);
            assertArrayEquals(Built(ch, ch % 3, 100 + ch, 5000 + ch, 12 + 12 * (ch % 4), 32)[0], sent.get(at).bytes);
            // The three parts of one channel must go back to back in the order 1930, 1931, 1932
            // before the next channel starts.
            assertEquals("1931", sent.get(at + 1).uuid);
            assertEquals("1932", sent.get(at + 2).uuid);
            at += 3;
        }
    }

    @Test
    public void AMissedCrossoverAckStopsTheApply()
    {
        Open();
        // Setting the reply inside add decides the answer to a packet as it is recorded: a 1930
        // packet for channel 3 gets no answer, every other 1930 or 192D packet an ack.
        ReflectionHelpers.setField(device, "received", new CopyOnWriteArrayList<AxDsp.Packet>()
        {
            @Override
            public boolean add(AxDsp.Packet packet)
            {
                if (packet.uuid.equals("1930") || packet.uuid.equals("192D"))
                {
                    device.reply = packet.uuid.equals("1930") && packet.bytes[0] == 3 ? AxDsp.Reply.NONE : AxDsp.Reply.ACK;
                }
                return super.add(packet);
            }
        });
        Apply();
        List<AxDsp.Packet> crossovers = device.Received("1930");
        // The apply stops at channel 3: no later crossover, and nothing on 1927 or 1925 follows.
        assertEquals(3, crossovers.get(crossovers.size() - 1).bytes[0]);
        assertTrue(device.Received("1927").isEmpty());
        assertTrue(device.Received("1925").isEmpty());
        // A missed ack disconnects the activity and brings up the screen titled Communications.
        assertFalse(phone.activity.Connected());
        assertEquals("Communications", ((android.widget.TextView) phone.Find("textTitle")).getText().toString());
    }

    @Test
    public void WrittenCrossoversReadBackIntoTheSameValues() throws Exception
    {
        SetDeviceCrossover(0, HP, 20, 150, 4);
        SetDeviceCrossover(5, LP, 3150, 20000, 1);
        SetDeviceCrossover(9, BP, 45, 12000, 3);
        Open();
        // Channel 5 was set with 1 section, which the XML writes as slope 12 in dB.
        String saved = Xml(phone.activity);
        assertTrue(saved, saved.contains("<crossover channel=\"5\" type=\"0\" low_frequency=\"3150\" high_frequency=\"20000\" slope=\"12\""));

        // Channel 0 is changed away from its saved high-pass 48 values, so reading the XML back
        // must visibly restore them.
        phone.Press("butXoverLowPass");
        phone.Press("butXoverSlope12");
        phone.Settle(100);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(saved));
        // Each crossover start tag is handed to the activity with the parser positioned on that
        // tag.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("crossover"))
            {
                phone.activity.CrossoverFragmentParseXML(parser);
            }
        }
        phone.Settle(50);
        // A second write must match the first exactly, so every channel survives the round trip.
        assertEquals(saved, Xml(phone.activity));
        assertEquals("150 Hz", phone.Text("textXoverHighFreq"));
        assertTrue(Selected("butXoverHighPass") && Selected("butXoverSlope48"));
    }

    private static String Xml(MainActivity activity) throws Exception
    {
        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        // The single root element keeps the output well formed while the activity writes one
        // crossover element per channel.
        serializer.startTag(null, "ax_dsp");
        activity.CrossoverFragmentWriteXML(serializer);
        serializer.endTag(null, "ax_dsp");
        // Without the flush the writer may hold none of the serialized text.
        serializer.flush();
        return out.toString();
    }

    @Test
    public void UpperThumbNearTheLeftEndPushesTheLowerOneNoFurtherThanTheBar()
    {
        Open();
        phone.Press("butXoverBandPass");
        phone.Settle(100);
        HorizontalSlider_2_thumb slider = Slider();
        int offset = ReflectionHelpers.getField(slider, "thumb_offset");
        // The upper thumb is pressed 4 px from the left end of the bar; the lower thumb it pushes
        // must stop at 0, not go negative.
        Touch(MotionEvent.ACTION_DOWN, (offset + 4f) / slider.getWidth(), 0.25f);
        int lower = ReflectionHelpers.getField(slider, "lowerThumbPosition");
        assertTrue(lower + " < 0", lower >= 0);
        Touch(MotionEvent.ACTION_UP, (offset + 4f) / slider.getWidth(), 0.25f);
    }
}
