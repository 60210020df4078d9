package com.rentavia.AX_DSP;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The graphic EQ screens (31-band and 440), channel gain, flatten and apply, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EqTest
{
    private Phone phone;
    private AxDsp device;

    static final int MASTER = 0x80;

    /** Launches the app on a stand-in set up by the caller, connects and opens the EQ screen. */
    Phone Open(Consumer<AxDsp> setup)
    {
        phone = new Phone();
        device = phone.device;
        setup.accept(device);
        phone.Launch();
        assertTrue(phone.Connect());
        assertTrue(phone.SettleUntil(() -> !device.Received(DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE).isEmpty() && !phone.activity.GetIsReading(), 30000));
        phone.Press("navButtonEqAdjust");
        phone.Settle(200);
        return phone;
    }

    @After
    public void Close()
    {
        phone.Close();
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "filter_is_32bit", false);
        DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC, AX_DSP_TYPE.AX_DSP_420);
    }

    static int Le16(byte[] b, int i)
    {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static int Le32(byte[] b, int i)
    {
        return Le16(b, i) | Le16(b, i + 2) << 16;
    }

    /** Peaking biquad at 48 kHz: {A1, A2, B0, B1, B2}, feedback terms with the DSP's sign. */
    static double[] Peaking(double f0, double q, double boost)
    {
        double ax = Math.pow(10, boost / 40.0);
        double w = 2 * Math.PI * f0 / 48000;
        double alpha = Math.sin(w) / (2 * q);
        double a0 = 1 + alpha / ax;
        return new double[] {2 * Math.cos(w) / a0, -(1 - alpha / ax) / a0,
                (1 + alpha * ax) / a0, -2 * Math.cos(w) / a0, (1 - alpha * ax) / a0};
    }

    /** The coefficients of a 1926 packet in {A1, A2, B0, B1, B2} order, 24- or 32-bit. */
    static double[] Coefficients(byte[] packet, boolean bits32)
    {
        double[] c = new double[5];
        for (int word = 0; word < 5; word++)
        {
            c[word] = bits32 ? (((long) (short) Le16(packet, word * 4 + 2) << 16) | ((long) Le16(packet, word * 4) << 1)) / (double) (1L << 30)
                    : Le32(packet, word * 4) / (double) (1 << 24);
        }
        return bits32 ? new double[] {c[3], c[2], c[4], c[1], c[0]} : c;
    }

    static void AssertCoefficients(double[] expected, double[] actual)
    {
        assertArrayEquals(expected, actual, 1e-5);
    }

    /** The boost a 1925 packet carries, in dB. */
    static float Boost(AxDsp.Packet packet)
    {
        return (short) Le16(packet.bytes, 12) / 10f;
    }

    /** The EQ writes since the mark: 1925 and 1926 packets, in order. */
    List<AxDsp.Packet> EqWrites(int mark)
    {
        List<AxDsp.Packet> writes = new java.util.ArrayList<>();
        for (AxDsp.Packet packet : device.received.subList(mark, device.received.size()))
        {
            if (packet.uuid.equals("1925") || packet.uuid.equals("1926"))
            {
                writes.add(packet);
            }
        }
        return writes;
    }

    void assertDrawn(int drawable, String view)
    {
        assertEquals(view, phone.activity.getDrawable(drawable).getConstantState(), View(view).getBackground().getConstantState());
    }

    /** A view of the screen shown. */
    View View(String id)
    {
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

    float Value(String slider)
    {
        CwSlider view = (CwSlider) View(slider);
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return view.getSliderValue();
    }

    /** The row a popped-up list opens at, and a pick from it. */
    AbsListView PopupList()
    {
        List<View> roots = phone.Roots();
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
            d.position[3] = 0;
            d.group[0] = 1 | MASTER;
            d.group[1] = 1;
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
        device.Notify(DSP_DATA.DSP_DATA_EQ_GAIN, 10, 16, 10, 10, 10, 10, 10, 10, 10, 10);
        phone.Settle(100);
        assertEquals("-3.0", Text("text_eq11_value"));
        assertEquals("+6.0", Text("text_gain_value"));
        assertEquals("+2.5", Text("text_eq5_value"));
    }

    @Test
    public void NoAssignedOutputShowsOnlyTheNotice()
    {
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
        });
        phone.Press("butEqLocation_1");
        int mark = device.received.size();
        phone.Press("sliderEq18@0.75");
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
        assertEquals(2, writes.size());
        byte[] channel = writes.get(0).bytes;
        assertEquals(0, Le16(channel, 0));
        assertEquals(17, Le16(channel, 2));
        assertEquals(0x0004, Le16(channel, 6));
        AssertCoefficients(Peaking(1000, 4.31f, boost), Coefficients(writes.get(1).bytes, false));
        assertEquals(Math.round(boost * 10), device.boost[2][17]);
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
        Open(d -> d.board = "257490-0001");
        phone.Press("butEqLocation_9");
        assertFalse(View("sliderEq16").isEnabled());
        assertEquals(View.INVISIBLE, View("text_eq16_value").getVisibility());
        assertTrue(View("sliderEq15").isEnabled());

        int mark = device.received.size();
        phone.Press("sliderEq15@0.25");
        List<AxDsp.Packet> writes = EqWrites(mark);
        float boost = Boost(writes.get(0));
        assertEquals(8, Le16(writes.get(0).bytes, 0));
        AssertCoefficients(Peaking(500, 2.145, boost), Coefficients(writes.get(1).bytes, true));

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
        assertTrue(gain <= -4 && gain >= -6);
        List<AxDsp.Packet> sent = device.Received("1922");
        assertEquals(mark, device.received.indexOf(sent.get(sent.size() - 1)));
        assertEquals(8, sent.get(sent.size() - 1).bytes.length);
        assertEquals(2, sent.get(sent.size() - 1).bytes[0]);
        assertEquals(Math.round(gain), gain, 1e-4);
        assertEquals(String.format(Locale.US, "%+2.1f", gain), Text("text_gain_value"));
        phone.Settle(100);

        // The list of gains opens a few rows above the value shown, and a pick is stored and sent.
        phone.Press("text_gain_value");
        phone.Settle(100);
        int first = PopupList().getFirstVisiblePosition();
        assertEquals(String.format(Locale.US, "%+2.1f", gain), PopupList().getItemAtPosition(first + 6));
        mark = device.received.size();
        phone.Press("text_gain_value:75");
        phone.Settle(100);
        assertEquals("+2.5", Text("text_gain_value"));
        assertEquals(1, device.Received("1922").size() - device.Received("1922").indexOf(device.received.get(mark)));
        assertEquals(2.5f, device.gain[2], 1e-4);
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
            for (int ch = 0; ch < 3; ch++)
            {
                d.boost[ch][3] = 30;
            }
        });
        phone.Press("butEqLocation_1");
        assertEquals("+3.0", Text("text_eq4_value"));
        int mark = device.received.size();
        phone.Press("butEqFlat");
        phone.activity.getSupportFragmentManager().executePendingTransactions();
        androidx.fragment.app.DialogFragment progress = (androidx.fragment.app.DialogFragment) phone.activity.getSupportFragmentManager().findFragmentByTag("Progress");
        assertTrue(progress.getDialog().isShowing());
        assertEquals("Flattening EQ Data", ((TextView) progress.getDialog().findViewById(R.id.progress_title)).getText().toString());
        phone.Settle(100);
        assertFalse(progress.getDialog() != null && progress.getDialog().isShowing());

        AxDsp.Packet flatten = device.received.get(mark);
        assertEquals(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ, flatten.command);
        assertArrayEquals(new byte[] {0, 0x04, 0x00}, java.util.Arrays.copyOf(flatten.Data(), 3));
        assertEquals("0", Text("text_eq4_value"));
        assertEquals(0, device.boost[2][3]);
        phone.Press("butEqLocation_3");
        assertEquals("0", Text("text_eq4_value"));
        phone.Press("butEqLocation_2");
        assertEquals("+3.0", Text("text_eq4_value"));
    }

    @Test
    public void The440EditsFiveChannelsOfFifteenBandsAndPicksBoostsAndGainsFromLists()
    {
        Open(d -> {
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
        assertEquals(8, Le16(writes.get(0).bytes, 2));
        AssertCoefficients(Peaking(1000, 2.145, boost), Coefficients(writes.get(1).bytes, true));
        phone.Settle(100);

        phone.Press("text_eq4_value");
        phone.Settle(100);
        assertEquals(94, PopupList().getFirstVisiblePosition());
        mark = device.received.size();
        phone.Press("text_eq4_value:75");
        phone.Settle(100);
        assertEquals("+2.5", Text("text_eq4_value"));
        assertEquals(25, (short) Le16(EqWrites(mark).get(0).bytes, 12));
        assertEquals(25, device.boost[0][3]);

        phone.Press("text_gain_value");
        phone.Settle(100);
        assertEquals(4, PopupList().getFirstVisiblePosition());
        phone.Press("text_gain_value:13");
        phone.Settle(100);
        assertEquals("-3", Text("text_gain_value"));
        assertEquals(-3f, device.gain[0], 1e-4);
    }
}
