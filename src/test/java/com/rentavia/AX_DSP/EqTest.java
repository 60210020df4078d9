/*
 * Robolectric tests drive the graphic and parametric EQ screens through the Phone harness and
 * check the texts and enabled states they show and the packets the AxDsp device object records.
 * Connect runs a setup lambda on the device before launch so the app reads those values at
 * connect; Open also navigates to the EQ screen. A test takes a mark, the size of device.received,
 * before an action, and Since, EqWrites and LastEq look only at packets after it. Filter works a
 * filter packet's coefficients back to centre, boost and Q so tests can check the filter sent
 * without fixed byte tables.
 */
package com.rentavia.AX_DSP;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The EQ screens on the stand-in: channels, the 31-band and the 440 graphic EQ, the parametric EQ
 * and its graph, channel gain, flatten, values read from the device, and apply.
 */
@RunWith(RobolectricTestRunner.class)
public class EqTest
{
    /**
     * Set only by Connect, Open or a test itself; Close runs after every test and needs it
     * assigned.
     */
    private Phone phone;
    private AxDsp device;

    /** Group byte of a channel: the group index, this bit set for its master. */
    static final int MASTER = 0x80;

    /** Launches the app on a stand-in set up by the caller and connects, its settings read. */
    Phone Connect(Consumer<AxDsp> setup)
    {
        // The setup runs before Launch, so whatever it writes into the device is what the app
        // reads when it connects.
        phone = new Phone();
        device = phone.device;
        setup.accept(device);
        phone.Launch();
        assertTrue(phone.Connect());
        return phone;
    }

    /** Connects and opens the EQ screen. */
    Phone Open(Consumer<AxDsp> setup)
    {
        Connect(setup);
        phone.Press("navButtonEqAdjust");
        phone.Settle(200);
        return phone;
    }

    /** Saves the settings to a file and recalls it, which applies them; returns the mark before. */
    int Apply(int gains)
    {
        // Recall of the saved file is what sends the full settings; the file is saved first so
        // there is a file at row 0 to recall.
        phone.Press("navButtonConfig");
        phone.Press("buttonFileSave");
        phone.Settle(200);
        phone.Press("editFileName=apply");
        phone.Press("buttonSave");
        phone.Settle(200);
        phone.Press("buttonFileRecall");
        phone.Settle(200);
        // The mark is taken just before the recall tap, so the returned position separates the
        // apply's packets from the save's.
        int mark = device.received.size();
        phone.Press("recall_file_list:0");
        // The apply is taken as done when the last packet is SET_CAN_PAUSE with data byte 0 and
        // exactly the expected number of gain packets went out on 1922; the wait allows 60
        // seconds.
        assertTrue(phone.SettleUntil(() -> device.received.size() > mark + 1 && device.received.get(device.received.size() - 1).command == DSP_COMMANDS.DSP_COMMAND_SET_CAN_PAUSE
                && device.received.get(device.received.size() - 1).Data()[0] == 0 && Since(mark, "1922").size() == gains, 60000));
        phone.Settle(500);
        return mark;
    }

    /** The packets on a characteristic since the mark. */
    List<AxDsp.Packet> Since(int mark, String uuid)
    {
        // Keeps only those packets of the characteristic that also lie in the received list from
        // the mark on.
        List<AxDsp.Packet> packets = new java.util.ArrayList<>(device.Received(uuid));
        packets.retainAll(device.received.subList(mark, device.received.size()));
        return packets;
    }

    @After
    public void Close()
    {
        phone.Close();
        // The filter type is static in DspEqFilter; tests on a 440 or parametric device change it,
        // so it is put back to graphic on the 420 for the next test.
        DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC, AX_DSP_TYPE.AX_DSP_420);
    }

    static int Le16(byte[] b, int i)
    {
        // Unsigned little-endian: bytes 0x04, 0x02 give 0x0204. Callers cast to short where the
        // field is signed.
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static int Le32(byte[] b, int i)
    {
        // The high half shifted by 16 lands in the sign bit of the int, so the result is a signed
        // 32-bit word.
        return Le16(b, i) | Le16(b, i + 2) << 16;
    }

    /**
     * The peaking filter a 1926 packet (24- or 32-bit words) describes at 48 kHz: {centre
     * frequency, boost in dB, Q}, worked back from its coefficients.
     */
    static double[] Filter(byte[] packet, boolean bits32)
    {
        double[] w = new double[5];
        for (int word = 0; word < 5; word++)
        {
            // A 32-bit word is a signed high half shifted 16 plus the low half shifted 1, scaled
            // by 2^30; a 24-bit word is a plain signed 32-bit value scaled by 2^24.
            w[word] = bits32 ? (((long) (short) Le16(packet, word * 4 + 2) << 16) | ((long) Le16(packet, word * 4) << 1)) / (double) (1L << 30)
                    : Le32(packet, word * 4) / (double) (1 << 24);
        }
        // A1, A2, B0, B1, B2; the 32-bit packet carries B2, B1, A2, A1, B0.
        double a1 = bits32 ? w[3] : w[0], a2 = bits32 ? w[2] : w[1], b0 = bits32 ? w[4] : w[2], b2 = bits32 ? w[0] : w[4];
        // With the feedback coefficients stored sign-inverted and normalised, a1 = 2cosω/a0 and b0
        // + b2 = 2/a0, so their ratio is cosω.
        double omega = Math.acos(a1 / (b0 + b2));
        // For a peaking filter (1 + a2)/(1 - a2) leaves α/A, and b0·(1 + α/A) - 1 leaves αA.
        double alpha_over_a = (1 + a2) / (1 - a2);
        double alpha_times_a = b0 * (1 + alpha_over_a) - 1;
        // Frequency is ω × 48000 / 2π; αA/(α/A) = A², so 20·log10 of it is the boost in dB; Q =
        // sinω / (2α) with α = √(αA · α/A).
        return new double[] {omega * 48000 / (2 * Math.PI), 20 * Math.log10(alpha_times_a / alpha_over_a),
                Math.sin(omega) / (2 * Math.sqrt(alpha_times_a * alpha_over_a))};
    }

    static void AssertFilter(double f0, double boost, double q, AxDsp.Packet packet, boolean bits32)
    {
        // The 0.02 tolerance is absolute for all three values, so a 1000 Hz centre must come back
        // within 0.02 Hz.
        assertArrayEquals(new double[] {f0, boost, q}, Filter(packet.bytes, bits32), 0.02);
    }

    /**
     * The paths the parametric graph draws, in drawing order: {colour, y farthest from the 0 dB
     * line, x there} each.
     */
    List<int[]> GraphPaths()
    {
        View graph = View("viewParametricGraph");
        // Drawing into a bitmap canvas lets the legacy canvas shadow record each path with its
        // paint, in order.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<int[]> paths = new java.util.ArrayList<>();
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++)
        {
            // The 0 dB line sits at 206/420 of the view height.
            float zero = graph.getHeight() * 206 / 420f;
            // Each path starts at the zero line with x 0, so a path that never leaves that line
            // reports {colour, zero, 0}.
            int[] path = {drawn.getDrawnPathPaint(i).getColor(), Math.round(zero), 0};
            for (ShadowPath.Point point : ((ShadowLegacyPath) Shadow.extract(drawn.getDrawnPath(i))).getPoints())
            {
                // Only a point farther from the line replaces the kept one, so the first of
                // equally distant points wins.
                if (Math.abs(point.getY() - zero) > Math.abs(path[1] - zero))
                {
                    path[1] = Math.round(point.getY());
                    path[2] = Math.round(point.getX());
                }
            }
            paths.add(path);
        }
        return paths;
    }

    int Colour(int id)
    {
        return phone.activity.getColor(id);
    }

    /** The last 1925 packet since the mark, and the 1926 after it. */
    AxDsp.Packet[] LastEq(int mark)
    {
        List<AxDsp.Packet> writes = EqWrites(mark);
        // Assumes the last write since the mark is a 1926 packet preceded by its 1925.
        return new AxDsp.Packet[] {writes.get(writes.size() - 2), writes.get(writes.size() - 1)};
    }

    void Keypad(String... keys)
    {
        // The first settle lets the keypad appear, the second lets the entered value be stored and
        // sent.
        phone.Settle(100);
        for (String key : keys)
        {
            phone.Press("button_" + key);
        }
        phone.Settle(100);
    }

    /** The boost a 1925 packet carries, in dB. */
    static float Boost(AxDsp.Packet packet)
    {
        // Signed tenths of a dB at byte 12: 25 reads as 2.5 and -30 as -3.0.
        return (short) Le16(packet.bytes, 12) / 10f;
    }

    /** The EQ writes since the mark: 1925 and 1926 packets, in order. */
    List<AxDsp.Packet> EqWrites(int mark)
    {
        List<AxDsp.Packet> writes = new java.util.ArrayList<>(device.received.subList(mark, device.received.size()));
        // Every other characteristic is dropped, keeping 1925 and 1926 packets in send order.
        writes.removeIf(packet -> !packet.uuid.equals("1925") && !packet.uuid.equals("1926"));
        return writes;
    }

    void assertDrawn(int drawable, String view)
    {
        assertEquals(view, phone.activity.getDrawable(drawable).getConstantState(), View(view).getBackground().getConstantState());
    }

    /** A view of the screen shown. */
    View View(String id)
    {
        // Only the visible navigation screen is searched, so a view with the same id in another
        // fragment is never returned; with no such screen this throws.
        for (androidx.fragment.app.Fragment screen : phone.activity.getSupportFragmentManager().getFragments())
        {
            if (screen instanceof CScreenNavigation && screen.isVisible())
            {
                return screen.getView().findViewById(phone.IdOf(id));
            }
        }
        throw new IllegalStateException("no screen");
    }

    String Text(String id)
    {
        return ((TextView) View(id)).getText().toString();
    }

    /** The value a slider shows once drawn. */
    float Value(String slider)
    {
        CwSlider view = (CwSlider) View(slider);
        // The value is read after a draw into a throwaway bitmap, since the slider yields it once
        // drawn.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return view.getSliderValue();
    }

    /** The list a tap popped up. */
    AbsListView PopupList()
    {
        List<View> roots = phone.Roots();
        // The popup is the newest root window; the loop descends through first children until it
        // reaches the list, so the list must sit on that first-child chain.
        View view = roots.get(roots.size() - 1);
        while (!(view instanceof AbsListView))
        {
            view = ((android.view.ViewGroup) view).getChildAt(0);
        }
        return (AbsListView) view;
    }

    @Test
    public void OnlyAssignedChannelsShowAndTappingOneLoadsItsGainAndBands()
    {
        Open(d -> {
            // Channel index 3 is location 4, hidden as unassigned; group 1 with the master bit
            // (0x81) on channel 0 and plain group 1 on channel 1 give the master and slave icons,
            // and ungrouped channel 2 shows none.
            d.position[3] = 0;
            d.group[0] = 1 | MASTER;
            d.group[1] = 1;
            // Gain 3 shows as +3.0, and a boost of 25 tenths on band index 4 shows on the fifth
            // slider as +2.5.
            d.gain[1] = 3;
            d.boost[1][4] = 25;
        });
        assertEquals("FragmentEqSettings_X", phone.VisibleScreen());
        assertEquals(View.GONE, View("containerEqLocation_4").getVisibility());
        assertEquals("FL", Text("butEqLocation_1"));
        assertEquals("FLT", Text("butEqLocation_3"));
        assertDrawn(R.drawable.icon_master_gray, "imageEqGroup_1");
        assertDrawn(R.drawable.icon_slave_gray, "imageEqGroup_2");
        assertEquals(View.INVISIBLE, View("imageEqGroup_3").getVisibility());

        phone.Press("butEqLocation_2");
        assertDrawn(R.drawable.but_eq_selected_inverted_510, "butEqLocation_2");
        assertDrawn(R.drawable.but_eq_not_selected_inverted_510, "butEqLocation_1");
        assertEquals("+3.0", Text("text_gain_value"));
        assertEquals("+2.5", Text("text_eq5_value"));
        assertEquals(2.5f, Value("sliderEq5"), 0.15f);
        assertEquals("0", Text("text_eq4_value"));

        // Values the device sends later show on the open screen.
        device.Notify(DSP_DATA.DSP_DATA_EQ_BOOST, 1, 10, 1, -30);
        // One gain byte per channel; channel 1's 16 shows as +6.0, so the raw byte is read as dB
        // plus 10, and 10 means 0 dB.
        device.Notify(DSP_DATA.DSP_DATA_EQ_GAIN, 10, 16, 10, 10, 10, 10, 10, 10, 10, 10);
        phone.Settle(100);
        assertEquals("-3.0", Text("text_eq11_value"));
        assertEquals("+6.0", Text("text_gain_value"));
        // A gain or boost packet for another band leaves band 5's value as it was.
        assertEquals("+2.5", Text("text_eq5_value"));
    }

    @Test
    public void NoAssignedOutputShowsOnlyTheNotice()
    {
        // With every position 0 no channel is assigned, and the screen shows only the notice.
        Open(d -> java.util.Arrays.fill(d.position, 0));
        assertTrue(phone.Find("textNoOutputAssigned").isShown());
        assertFalse(View("layoutEqControls").isShown());
    }

    @Test
    public void DraggingABandSendsChannelThenFilterWithTheGroupMaskAndLocksUntilTheAck()
    {
        Open(d -> {
            d.group[0] = 1 | MASTER;
            d.group[2] = 1;
            d.group[9] = 1;
        });
        phone.Press("butEqLocation_1");
        int mark = device.received.size();
        phone.Press("sliderEq18@0.75");
        // Until the ack both the moved slider and the other bands are disabled; the settle lets
        // the ack arrive.
        assertFalse(View("sliderEq18").isEnabled());
        assertFalse(View("sliderEq2").isEnabled());
        phone.Settle(100);
        assertTrue(View("sliderEq18").isEnabled());

        List<AxDsp.Packet> writes = EqWrites(mark);
        float boost = Boost(writes.get(0));
        assertTrue(boost > 4 && boost < 6);
        String shown = String.format(Locale.US, "%+2.1f", boost);
        assertEquals(shown, Text("text_eq18_value"));
        assertEquals("1925", writes.get(0).uuid);
        assertEquals("1926", writes.get(1).uuid);
        // One band move sends exactly a 1925 packet and then a 1926 packet.
        assertEquals(2, writes.size());
        byte[] channel = writes.get(0).bytes;
        assertEquals(0, Le16(channel, 0));
        assertEquals(17, Le16(channel, 2));
        // The group mask has a bit per slave: channels 2 and 9 give 1<<2 | 1<<9 = 0x0204.
        assertEquals(0x0204, Le16(channel, 6));
        // Slider 18 is band index 17, a 1000 Hz filter with Q 4.31 in 24-bit words.
        AssertFilter(1000, boost, 4.31, writes.get(1), false);
        assertEquals(Math.round(boost * 10), device.boost[2][17]);
        assertEquals(Math.round(boost * 10), device.boost[9][17]);
        // Channel 1 is outside the group, so the master's move leaves its band at 0.
        assertEquals(0, device.boost[1][17]);

        // The slave's bands are locked and show what the master set; its gain stays free.
        phone.Press("butEqLocation_3");
        assertEquals(shown, Text("text_eq18_value"));
        assertFalse(View("sliderEq18").isEnabled());
        assertFalse(View("butEqFlat").isEnabled());
        assertTrue(View("sliderGain").isEnabled());
    }

    @Test
    public void ThirtyTwoBitBoardsEditOnlyTheFirstFifteenBandsOfChannelsNineAndTen()
    {
        // This board gives 32-bit filter words, and on location 9 only the first fifteen bands
        // stay editable.
        Open(d -> d.board = "257490-0001");
        phone.Press("butEqLocation_9");
        assertFalse(View("sliderEq16").isEnabled());
        assertEquals(View.INVISIBLE, View("text_eq16_value").getVisibility());
        assertTrue(View("sliderEq15").isEnabled());

        int mark = device.received.size();
        phone.Press("sliderEq15@0.25");
        List<AxDsp.Packet> writes = EqWrites(mark);
        float boost = Boost(writes.get(0));
        // Location 9 is channel index 8; band 15 is a 500 Hz filter with Q 2.145 in 32-bit words.
        assertEquals(8, Le16(writes.get(0).bytes, 0));
        AssertFilter(500, boost, 2.145, writes.get(1), true);

        phone.Settle(100);
        phone.Press("butEqLocation_8");
        assertTrue(View("sliderEq16").isEnabled());
        assertEquals(View.VISIBLE, View("text_eq16_value").getVisibility());
    }

    @Test
    public void GainSliderAndGainListSendTheGainPacketAndShowTheValue()
    {
        Open(d -> d.gain[2] = 2);
        phone.Press("butEqLocation_3");
        assertEquals("+2.0", Text("text_gain_value"));

        int mark = device.received.size();
        phone.Press("sliderGain@0.25");
        float gain = device.gain[2];
        // A gain set from the slider is a whole number of dB, here between -6 and -4 for a press
        // at 0.25 of its length.
        assertTrue(gain <= -4 && gain >= -6);
        List<AxDsp.Packet> sent = Since(mark, "1922");
        assertEquals(1, sent.size());
        // The gain packet is 8 bytes with the channel in the first one.
        assertEquals(8, sent.get(0).bytes.length);
        assertEquals(2, sent.get(0).bytes[0]);
        assertEquals(Math.round(gain), gain, 1e-4);
        assertEquals(String.format(Locale.US, "%+2.1f", gain), Text("text_gain_value"));
        phone.Settle(100);

        // The list of gains opens a few rows above the value shown, and a pick is stored and sent.
        phone.Press("text_gain_value");
        phone.Settle(100);
        int first = PopupList().getFirstVisiblePosition();
        // The list opens with the current gain six rows below the first visible one.
        assertEquals(String.format(Locale.US, "%+2.1f", gain), PopupList().getItemAtPosition(first + 6));
        mark = device.received.size();
        // Row 75 of the list is +2.5; the pick is sent once and stays after switching channels
        // away and back.
        phone.Press("text_gain_value:75");
        phone.Settle(100);
        assertEquals(1, Since(mark, "1922").size());
        assertEquals(2.5f, device.gain[2], 1e-4);
        assertEquals("+2.5", Text("text_gain_value"));
        phone.Press("butEqLocation_1");
        phone.Press("butEqLocation_3");
        assertEquals("+2.5", Text("text_gain_value"));
    }

    @Test
    public void FlatZeroesTheChannelAndItsSlavesWithTheProgressShownUntilTheAck()
    {
        Open(d -> {
            d.group[0] = 1 | MASTER;
            d.group[2] = 1;
            d.group[9] = 1;
            for (int ch = 0; ch < 10; ch++)
            {
                // Band index 3 (slider 4) starts at +3.0 on every channel, so both the flattened
                // channels and the untouched one can be told apart.
                d.boost[ch][3] = 30;
            }
        });
        phone.Press("butEqLocation_1");
        assertEquals("+3.0", Text("text_eq4_value"));
        int mark = device.received.size();
        phone.Press("butEqFlat");
        phone.activity.getSupportFragmentManager().executePendingTransactions();
        androidx.fragment.app.DialogFragment progress = (androidx.fragment.app.DialogFragment) phone.activity.getSupportFragmentManager().findFragmentByTag("Progress");
        // The progress dialog shows as soon as the flatten is pressed and is gone once the ack has
        // been handled.
        assertTrue(progress.getDialog().isShowing());
        assertEquals("Flattening EQ Data", ((TextView) progress.getDialog().findViewById(R.id.progress_title)).getText().toString());
        phone.Settle(100);
        assertFalse(progress.getDialog() != null && progress.getDialog().isShowing());

        AxDsp.Packet flatten = device.received.get(mark);
        assertEquals(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ, flatten.command);
        // The flatten data is a 0 followed by the slave mask 0x0204, low byte first.
        assertArrayEquals(new byte[] {0, 0x04, 0x02}, java.util.Arrays.copyOf(flatten.Data(), 3));
        assertEquals("0", Text("text_eq4_value"));
        assertEquals(0, device.boost[2][3]);
        assertEquals(0, device.boost[9][3]);
        phone.Press("butEqLocation_3");
        assertEquals("0", Text("text_eq4_value"));
        phone.Press("butEqLocation_2");
        // Channel 1 is outside the group and keeps its +3.0.
        assertEquals("+3.0", Text("text_eq4_value"));
    }

    @Test
    public void The440EditsFiveChannelsOfFifteenBandsAndPicksBoostsAndGainsFromLists()
    {
        Open(d -> {
            // This name selects the 440 screen; -40 tenths on band index 6 of channel index 4
            // shows as -4.0 on location 5, whose eighth band is not editable.
            d.SetName("AX-DSP-L 0001");
            d.boost[4][6] = -40;
        });
        assertEquals("FragmentEqSettings_LC", phone.VisibleScreen());
        phone.Press("butEqLocation_5");
        assertEquals("-4.0", Text("text_eq7_value"));
        assertTrue(View("sliderEq7").isEnabled());
        assertFalse(View("sliderEq8").isEnabled());
        assertEquals(View.INVISIBLE, View("text_eq8_value").getVisibility());

        phone.Press("butEqLocation_1");
        int mark = device.received.size();
        phone.Press("sliderEq9@0.75");
        List<AxDsp.Packet> writes = EqWrites(mark);
        float boost = Boost(writes.get(0));
        assertEquals(String.format(Locale.US, "%+2.1f", boost), Text("text_eq9_value"));
        // Slider 9 is band index 8 at byte 2, a 1000 Hz filter with Q 2.145 in 32-bit words.
        assertEquals(8, Le16(writes.get(0).bytes, 2));
        AssertFilter(1000, boost, 2.145, writes.get(1), true);
        phone.Settle(100);

        phone.Press("text_eq4_value");
        phone.Settle(100);
        // The boost list for a band at 0 opens at row 94, and row 75 gives +2.5, stored as 25
        // tenths on channel 0 band index 3.
        assertEquals(94, PopupList().getFirstVisiblePosition());
        mark = device.received.size();
        phone.Press("text_eq4_value:75");
        phone.Settle(100);
        assertEquals("+2.5", Text("text_eq4_value"));
        assertEquals(25, (short) Le16(EqWrites(mark).get(0).bytes, 12));
        assertEquals(25, device.boost[0][3]);

        phone.Press("text_gain_value");
        phone.Settle(100);
        // The gain list opens at row 4, and row 13 gives -3 dB.
        assertEquals(4, PopupList().getFirstVisiblePosition());
        phone.Press("text_gain_value:13");
        phone.Settle(100);
        assertEquals(-3f, device.gain[0], 1e-4);
        assertEquals(-3f, Float.parseFloat(Text("text_gain_value")), 1e-4);
    }

    @Test
    public void ApplyFlattensAllChannelsThenSendsEveryBandAndEveryGain()
    {
        Connect(d -> {
            d.boost[9][30] = 15;
            d.gain[9] = -4;
        });
        int mark = Apply(10);
        List<AxDsp.Packet> flatten = device.Received(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ);
        // Applying flattens every channel at once: mask 0xFFFF after the leading 0.
        assertArrayEquals(new byte[] {0, (byte) 0xFF, (byte) 0xFF}, java.util.Arrays.copyOf(flatten.get(flatten.size() - 1).Data(), 3));
        List<AxDsp.Packet> writes = EqWrites(mark);
        // 10 channels × 31 bands, each a 1925 and a 1926 packet, in channel-then-band order: write
        // i is channel i / 62, band i / 2 % 31.
        assertEquals(2 * 10 * 31, writes.size());
        for (int i = 0; i < writes.size(); i += 2)
        {
            assertEquals("1925", writes.get(i).uuid);
            assertEquals("1926", writes.get(i + 1).uuid);
            assertEquals(i / 62, Le16(writes.get(i).bytes, 0));
            assertEquals(i / 2 % 31, Le16(writes.get(i).bytes, 2));
        }
        // The last band sent is channel 9, band index 30, whose 15 tenths read as 1.5 dB.
        assertEquals(1.5f, Boost(writes.get(writes.size() - 2)), 1e-4);
        List<AxDsp.Packet> gains = Since(mark, "1922");
        assertEquals(10, gains.size());
        assertEquals(9, gains.get(9).bytes[0]);
        assertEquals(-4f, device.gain[9], 1e-4);
        // The gains go out only after the last EQ write.
        assertTrue(device.received.indexOf(gains.get(0)) > device.received.indexOf(writes.get(writes.size() - 1)));
    }

    @Test
    public void ApplyOnA440BeforeItsEqScreenIsOpenedSendsItsFiveChannels()
    {
        Connect(d -> d.SetName("AX-DSP-L 0001"));
        int mark = Apply(5);
        List<AxDsp.Packet> writes = EqWrites(mark);
        // A 440 sends four channels of 15 bands and a fifth of 7, so the last write is channel 4,
        // band index 6.
        assertEquals(2 * (4 * 15 + 7), writes.size());
        assertEquals(4, Le16(writes.get(writes.size() - 2).bytes, 0));
        assertEquals(6, Le16(writes.get(writes.size() - 2).bytes, 2));
        assertEquals(5, Since(mark, "1922").size());
    }

    @Test
    public void ParametricSlidersSendTheFilterWithTheGroupMaskAndTheGraphDrawsIt()
    {
        Open(d -> {
            d.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal();
            d.group[0] = 1 | MASTER;
            d.group[1] = 1;
        });
        assertEquals("FragmentParametricEQSettings", phone.VisibleScreen());
        phone.Press("butEqLocation_1");
        int mark = device.received.size();
        phone.Press("sliderParamGain_3@0.8");
        AxDsp.Packet[] sent = LastEq(mark);
        float gain = Math.round(Filter(sent[1].bytes, false)[1] * 10) / 10f;
        assertTrue(gain > 8 && gain < 14);
        assertEquals(gain, Boost(sent[0]), 0.11);
        assertEquals(String.format(Locale.US, "%+2.1f", gain), Text("textParamGain_3"));
        assertEquals(0, Le16(sent[0].bytes, 0));
        // Slider 3 is filter index 2, sent as a bandpass type with the mask 0x0002 for slave
        // channel 1 and a 1000 Hz centre at byte 10, Q 1.0.
        assertEquals(2, Le16(sent[0].bytes, 2));
        assertEquals(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS.getIdCode(), sent[0].bytes[8]);
        assertEquals(0x0002, Le16(sent[0].bytes, 6));
        assertEquals(1000, Le16(sent[0].bytes, 10));
        AssertFilter(1000, gain, 1.0, sent[1], false);
        assertEquals((short) Le16(sent[0].bytes, 12), device.paraGain[1][2]);

        mark = device.received.size();
        phone.Press("sliderParamQ_3@0.3");
        sent = LastEq(mark);
        double q = Filter(sent[1].bytes, false)[2];
        assertTrue(q > 2 && q < 4);
        assertEquals(String.format(Locale.US, "%2.1f", q), Text("textParamQ_3"));
        // Q goes as tenths in byte 9; the 0.001 keeps a value such as 24.9999 from truncating to
        // 24.
        assertEquals((int) (q * 10 + 0.001), sent[0].bytes[9]);

        mark = device.received.size();
        phone.Press("sliderParamFreq_3@0.5");
        sent = LastEq(mark);
        int frequency = Le16(sent[0].bytes, 10);
        assertTrue(frequency > 3000 && frequency < 5000);
        // The frequency shows in kHz with two decimals: 3450 Hz shows as 3.45.
        assertEquals(String.format(Locale.US, "%d.%02d", frequency / 1000, frequency % 1000 / 10), Text("textParamFreq_3"));
        assertEquals("KHz", Text("textParamFreqLabel_3"));
        AssertFilter(frequency, gain, q, sent[1], false);

        // The graph fills the boosted filter's curve in its colour under the composite, its peak
        // at the filter's frequency (log scale) and height (0 dB at 206/420, 18 dB per 177/420).
        View graph = View("viewParametricGraph");
        List<int[]> paths = GraphPaths();
        assertEquals(2, paths.size());
        assertEquals(Colour(R.color.graph_orange), paths.get(0)[0]);
        assertEquals(Colour(R.color.graph_composite), paths.get(1)[0]);
        float height = graph.getHeight() / 420f;
        // Height is 206 - gain × 177 / 18 in units of height/420, e.g. 12 dB gives 88; the
        // composite peaks at the same height.
        assertEquals((206 - gain * 177 / 18) * height, paths.get(0)[1], 2);
        assertEquals(paths.get(0)[1], paths.get(1)[1], 2);
        // x is ln(f) × 100.97 - 246.39 in units of width/790; 1000 Hz gives about 451.
        assertEquals((Math.log(frequency) * 100.97 - 246.39) * graph.getWidth() / 790, paths.get(0)[2], 3);

        phone.Press("sliderParamGain_2@0.2");
        paths = GraphPaths();
        // A cut on filter 2 is drawn first in red below the zero line, then the orange boost, then
        // the composite.
        assertEquals(Colour(R.color.graph_red), paths.get(0)[0]);
        assertTrue(paths.get(0)[1] > 206 * height);
        assertEquals(Colour(R.color.graph_orange), paths.get(1)[0]);
        assertEquals(3, paths.size());

        // The slave shows the master's filters with its controls locked.
        phone.Press("butEqLocation_2");
        assertEquals(String.format(Locale.US, "%+2.1f", gain), Text("textParamGain_3"));
        assertFalse(View("sliderParamGain_3").isEnabled());
    }

    @Test
    public void ParametricSwitchTakesAFilterOutAndShowHideFoldsItsControls()
    {
        Open(d -> d.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal());
        phone.Press("butEqLocation_1");
        phone.Press("sliderParamGain_2@0.9");
        assertEquals(Colour(R.color.graph_red), GraphPaths().get(0)[0]);
        int mark = device.received.size();
        phone.Press("switchParaFilterInOut_2");
        AxDsp.Packet[] sent = LastEq(mark);
        // The switch sends filter index 1 with byte 5 set to 1 and greys out that filter's
        // controls only; with no filter active the graph draws only one path.
        assertEquals(1, Le16(sent[0].bytes, 2));
        assertEquals(1, sent[0].bytes[5]);
        assertEquals(1, device.paraDisabled[0][1]);
        assertFalse(View("sliderParamGain_2").isEnabled());
        assertFalse(View("textParamFreq_2").isEnabled());
        assertTrue(View("sliderParamGain_1").isEnabled());
        assertEquals(1, GraphPaths().size());

        phone.Press("buttonParaMinMax_2");
        // Folding hides the controls and swaps the button to the max drawable, and unfolding
        // restores both.
        assertEquals(View.GONE, View("layoutParametricControls_2").getVisibility());
        assertDrawn(R.drawable.max, "buttonParaMinMax_2");
        phone.Press("buttonParaMinMax_2");
        assertEquals(View.VISIBLE, View("layoutParametricControls_2").getVisibility());
        assertDrawn(R.drawable.min, "buttonParaMinMax_2");
    }

    @Test
    public void ParametricKeypadSetsFrequencyQGainAndTheChannelGain()
    {
        Open(d -> d.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal());
        phone.Press("butEqLocation_1");
        phone.Press("textParamFreq_4");
        Keypad("clear", "3", "0", "0", "0", "enter");
        // 3000 Hz entered shows as 3.00 in kHz, and Q 2.5 is stored as 25 tenths.
        assertEquals("3.00", Text("textParamFreq_4"));
        phone.Press("textParamQ_4");
        Keypad("clear", "2", "decimal_point", "5", "enter");
        assertEquals("2.5", Text("textParamQ_4"));
        int mark = device.received.size();
        phone.Press("textParamGain_4");
        Keypad("clear", "6", "enter");
        assertEquals("+6.0", Text("textParamGain_4"));
        AxDsp.Packet[] sent = LastEq(mark);
        // Slider 4 is filter index 3; the gain entry sends the filter with the frequency and Q
        // typed before it.
        assertEquals(3, Le16(sent[0].bytes, 2));
        AssertFilter(3000, 6, 2.5, sent[1], false);
        assertEquals(25, device.paraQ[0][3]);

        mark = device.received.size();
        phone.Press("textChannelGain");
        Keypad("clear", "4", "enter");
        // The channel gain shows without decimals and goes out as one 1922 packet.
        assertEquals("+4", Text("textChannelGain"));
        assertEquals(1, Since(mark, "1922").size());
        assertEquals(4f, device.gain[0], 1e-4);
    }

    @Test
    public void ParametricValuesReadFromTheDeviceShowWhenTheChannelIsTapped()
    {
        Open(d -> d.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal());
        phone.Press("butEqLocation_1");
        // Channel 1, filter index 2, flag byte 1, Q 25 tenths, frequency 3000 and gain -100
        // tenths, the last two little-endian; the flag shows as an unchecked switch.
        device.Notify(DSP_DATA.DSP_DATA_EQ_PARA_VALUES, 1, 2, 1, 25, 3000 & 0xFF, 3000 >> 8, -100 & 0xFF, -100 >> 8);
        // Channel 1's gain byte 13 shows as +3.
        device.Notify(DSP_DATA.DSP_DATA_EQ_GAIN, 10, 13, 10, 10, 10, 10, 10, 10, 10, 10);
        phone.Settle(100);
        phone.Press("butEqLocation_2");
        assertEquals("3.00", Text("textParamFreq_3"));
        assertEquals("2.5", Text("textParamQ_3"));
        assertEquals("-10.0", Text("textParamGain_3"));
        assertFalse(((android.widget.Checkable) View("switchParaFilterInOut_3")).isChecked());
        assertEquals("+3", Text("textChannelGain"));
    }

    @Test
    public void ParametricFlatResetsTheChannelAndItsSlaves()
    {
        Open(d -> {
            d.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal();
            d.group[0] = 1 | MASTER;
            d.group[1] = 1;
        });
        phone.Press("butEqLocation_1");
        phone.Press("sliderParamGain_1@0.9");
        phone.Press("sliderParamFreq_1@0.9");
        phone.Settle(100);
        int mark = device.received.size();
        phone.Press("butParaFlat");
        phone.activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(((androidx.fragment.app.DialogFragment) phone.activity.getSupportFragmentManager().findFragmentByTag("Progress")).getDialog().isShowing());
        phone.Settle(100);
        assertEquals(null, phone.activity.getSupportFragmentManager().findFragmentByTag("Progress"));
        AxDsp.Packet flatten = device.received.get(mark);
        assertEquals(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ, flatten.command);
        // The parametric flatten carries the mask 0x0002 for slave channel 1.
        assertArrayEquals(new byte[] {0, 0x02, 0x00}, java.util.Arrays.copyOf(flatten.Data(), 3));
        assertEquals("+0.0", Text("textParamGain_1"));
        // A reset filter 1 shows 0 dB at 100 Hz, on the master and on its slave.
        assertEquals("100", Text("textParamFreq_1"));
        phone.Press("butEqLocation_2");
        assertEquals("+0.0", Text("textParamGain_1"));
        assertEquals("100", Text("textParamFreq_1"));
    }

    @Test
    public void SwitchingToParametricResetsEveryChannelAndFlattensThemAll()
    {
        Connect(d -> { });
        phone.Press("navButtonConfig");
        phone.Press("buttonEqType");
        phone.Settle(100);
        // A radio button has no click listener, so it is clicked here rather than through Press.
        phone.Find("radioEqTypeParametric").performClick();
        int mark = device.received.size();
        phone.Press("buttonOk");
        phone.Settle(100);
        assertEquals(1, device.eqType);
        // Switching sends a gain for all ten channels and flattens every one, mask 0xFFFF.
        assertEquals(10, Since(mark, "1922").size());
        List<AxDsp.Packet> flatten = device.Received(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ);
        assertArrayEquals(new byte[] {0, (byte) 0xFF, (byte) 0xFF}, java.util.Arrays.copyOf(flatten.get(flatten.size() - 1).Data(), 3));
        phone.Press("navButtonEqAdjust");
        phone.Settle(100);
        phone.Press("butEqLocation_10");
        // After the switch channel 10's fifth filter shows the default Q 1.0 and the channel gain
        // +0.
        assertEquals("1.0", Text("textParamQ_5"));
        assertEquals("+0", Text("textChannelGain"));
    }

    @Test
    public void ParametricApplySendsEveryFilterEachAfterTheAckOfTheLast() throws Exception
    {
        Connect(d -> d.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal());
        int mark = Apply(10);
        List<AxDsp.Packet> writes = EqWrites(mark);
        assertEquals(2 * 10 * 5, writes.size());
        for (int i = 0; i < writes.size(); i += 2)
        {
            // 10 channels × 5 filters, each a 1925 and a 1926 packet: write i is channel i / 10,
            // filter i / 2 % 5, with type byte 1.
            assertEquals(i / 10, Le16(writes.get(i).bytes, 0));
            assertEquals(i / 2 % 5, Le16(writes.get(i).bytes, 2));
            assertEquals(1, writes.get(i).bytes[8]);
        }
        assertEquals(10, Since(mark, "1922").size());

        // The device falls silent after a few filters: no filter follows the first one unanswered.
        Thread silence = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            // The reply turns silent once the 1926 count reaches the first apply's 50 plus 4, i.e.
            // during the second apply.
            while (device.Received("1926").size() < writes.size() / 2 + 4 && System.currentTimeMillis() < end)
            {
                Thread.yield();
            }
            device.reply = AxDsp.Reply.NONE;
        });
        silence.start();
        phone.Press("buttonFileRecall");
        phone.Settle(200);
        int second = device.received.size();
        phone.Press("recall_file_list:0");
        silence.join(30000);
        phone.Settle(1000);
        // Acks are restored so the app can finish or disconnect; the wait ends on either.
        device.reply = AxDsp.Reply.ACK;
        assertTrue(phone.SettleUntil(() -> !device.Connected() || device.received.get(device.received.size() - 1).command == DSP_COMMANDS.DSP_COMMAND_SET_CAN_PAUSE, 15000));
        phone.Settle(500);
        int unanswered = 0;
        // Finds the first 1926 log line followed by a line ending in no answer; from there on no
        // 1925 line may appear.
        while (!(device.log.get(unanswered).contains("1926 EQ_FILTER") && device.log.get(unanswered + 1).endsWith("(no answer)")))
        {
            unanswered++;
        }
        List<String> log = device.log.subList(unanswered, device.log.size());
        assertFalse(String.join("\n", log), log.stream().anyMatch(line -> line.contains("1925 EQ_CHANNEL")));
        // A stopped apply sends no gains.
        assertEquals(0, Since(second, "1922").size());
    }

    @Test
    public void EachChannelSendsItsOwnBandMovesAlsoToTheValueItHadBeforeAFlatten()
    {
        Open(d -> { });
        phone.Press("butEqLocation_1");
        phone.Press("sliderEq5@0.75");
        phone.Settle(100);
        assertTrue(device.boost[0][4] > 0);
        phone.Press("butEqLocation_2");
        phone.Press("sliderEq5@0.75");
        phone.Settle(100);
        // Channel 1 sends the same value as channel 0; a move is sent for each channel even when
        // the value matches another's.
        assertEquals(device.boost[0][4], device.boost[1][4]);
        phone.Press("butEqFlat");
        phone.Settle(100);
        assertEquals(0, device.boost[1][4]);
        phone.Press("sliderEq5@0.75");
        phone.Settle(100);
        // After a flatten, moving back to the value held before it must still be sent.
        assertEquals(device.boost[0][4], device.boost[1][4]);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void InACommaDecimalLocaleTheGainListStillOpensAndItsPickIsSent()
    {
        // In this locale the list rows show comma decimals, yet row 75 must still be read as +2.5.
        Open(d -> d.gain[0] = -2);
        phone.Press("butEqLocation_1");
        phone.Press("text_gain_value");
        phone.Settle(100);
        phone.Press("text_gain_value:75");
        phone.Settle(100);
        assertEquals(2.5f, device.gain[0], 1e-4);
        assertEquals("+2.5", Text("text_gain_value"));
    }

    /** In a comma-decimal locale too, as the lists read back the values they show. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void The440BoostListOnAMasterSetsItsSlavesAndEachChannelSendsItsOwnMoves()
    {
        Open(d -> {
            d.SetName("AX-DSP-L 0001");
            d.group[0] = 1 | MASTER;
            d.group[1] = 1;
        });
        phone.Press("butEqLocation_1");
        phone.Press("text_eq4_value");
        phone.Settle(100);
        phone.Press("text_eq4_value:75");
        phone.Settle(100);
        // The master's pick of +2.5 lands on slave channel 1 as 25 tenths.
        assertEquals(25, device.boost[1][3]);
        phone.Press("butEqLocation_2");
        assertEquals("+2.5", Text("text_eq4_value"));

        phone.Press("butEqLocation_1");
        phone.Press("sliderEq9@0.75");
        phone.Settle(100);
        assertTrue(device.boost[0][8] > 0);
        phone.Press("butEqLocation_3");
        phone.Press("sliderEq9@0.75");
        phone.Settle(100);
        // Slider 9 moved on the ungrouped channel 2 sends its own value, matching channel 0's.
        assertEquals(device.boost[0][8], device.boost[2][8]);
    }

    @Test
    public void ClosingTheAppLeavesNoEqScreenListeningForAcks()
    {
        phone = new Phone();
        phone.Launch();
        phone.Close();
        phone.controller = null;
        // The manager's private receiver map is read by reflection; no class named for the EQ
        // settings screen may remain registered after Close.
        for (Object receiver : ((java.util.Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(phone.app), "mReceivers")).keySet())
        {
            assertFalse(receiver.getClass().getName(), receiver.getClass().getName().toLowerCase(Locale.ROOT).contains("eqsettings"));
        }
    }
}
