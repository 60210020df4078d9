/*
 * Exercises the outputs, delay and levels screens end to end: taps go through Phone, and
 * assertions check the UI as well as the packets and fields recorded on the AxDsp device object.
 * Tests preset device fields before Connect so the app reads them while connecting, then inspect
 * those fields and the received packets afterwards. Reconnect drops the link, scans, picks the
 * first listed device and waits for a fresh settings read, so checks made after it show that
 * values survived a round trip through the device. Last and Sent turn packet data bytes into
 * unsigned ints for comparison. Host attaches extra screens to main_content.
 */
package com.rentavia.AX_DSP;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Outputs, delay and levels screens on the stand-in amplifier. */
@RunWith(RobolectricTestRunner.class)
public class OutputsLevelsTest
{
    private Phone phone;
    /**
     * This is the same object as phone.device, kept here so tests can write to it directly.
     */
    private AxDsp device;

    @Before
    public void Start()
    {
        phone = new Phone();
        device = phone.device;
    }

    @After
    public void Stop()
    {
        phone.Close();
    }

    private void Connect()
    {
        phone.Launch();
        assertTrue(phone.Connect());
    }

    /** Waits until the app has read the settings once more than the given count of reads. */
    private void ReadFrom(int reads)
    {
        // A GET_EQ_TYPE packet marks the start of a settings read. Waiting also for GetIsReading
        // to turn false means the read has finished, not just begun. Past 30 s the assertion
        // fails.
        assertTrue(phone.SettleUntil(() -> device.Received(DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE).size() > reads
                && !phone.activity.GetIsReading(), 30000));
    }

    /** The link drops; the user scans again (confirming if asked) and taps the amplifier. */
    private void Reconnect()
    {
        // The count is taken before Drop, so ReadFrom waits for a read that is newer than every
        // read before the drop.
        int reads = device.Received(DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE).size();
        device.Drop();
        // The app must notice the disconnection before Scan is pressed.
        assertTrue(phone.SettleUntil(() -> !phone.activity.Connected(), 5000));
        phone.Press("navButtonConnection");
        phone.Press("buttonScan");
        phone.Settle(100);
        // A confirmation dialog may or may not appear, so Yes is pressed only when it is showing.
        if (Showing("buttonYes"))
        {
            phone.Press("buttonYes");
        }
        phone.Settle(200);
        // The ":0" suffix picks the first row of the device list.
        phone.Press("listDevices:0");
        ReadFrom(reads);
    }

    private void Go(String... taps)
    {
        for (String tap : taps)
        {
            phone.Press(tap);
            phone.Settle(100);
        }
    }

    /** Data bytes of the last packet of this command, cut to n. */
    private int[] Last(DSP_COMMANDS command, int n)
    {
        List<AxDsp.Packet> packets = device.Received(command);
        // The failure message names the missing command instead of failing later on an index.
        assertFalse(command + " not received", packets.isEmpty());
        byte[] data = packets.get(packets.size() - 1).Data();
        int[] values = new int[n];
        for (int i = 0; i < n; i++)
        {
            // Masking with 0xFF reads bytes as unsigned, so 0x82 comes out as 130 rather than
            // -126.
            values[i] = data[i] & 0xFF;
        }
        return values;
    }

    /** Data bytes, cut to n, of every packet of this command, as "[a, b] [c, d]". */
    private String Sent(DSP_COMMANDS command, int n)
    {
        StringBuilder all = new StringBuilder();
        for (AxDsp.Packet packet : device.Received(command))
        {
            int[] values = new int[n];
            for (int i = 0; i < n; i++)
            {
                values[i] = packet.Data()[i] & 0xFF;
            }
            // Arrays.toString gives "[a, b]", and a single space is put only between packets. No
            // packets gives an empty string.
            all.append(all.length() > 0 ? " " : "").append(java.util.Arrays.toString(values));
        }
        return all.toString();
    }

    private boolean Showing(String id)
    {
        View view = Look(id);
        // findViewById in Look can return null, so a null view counts as not showing.
        return view != null && view.isShown();
    }

    /** The shown view with this id, else the first one in the activity. */
    private View Look(String id)
    {
        try
        {
            return phone.Find(id);
        }
        catch (IllegalArgumentException e)
        {
            // When Find rejects the id, this falls back to the first view with that id found in
            // the activity's hierarchy, which may be hidden.
            return phone.activity.findViewById(phone.IdOf(id));
        }
    }

    private String Text(String id)
    {
        return ((TextView) phone.Find(id)).getText().toString();
    }

    private boolean Checked(String id)
    {
        return ((CompoundButton) Look(id)).isChecked();
    }

    private boolean Shown(String id)
    {
        return Look(id).isShown();
    }

    private boolean Enabled(String id)
    {
        return Look(id).isEnabled();
    }

    /** The delay screen's title (dialogs have views of that id too). */
    private boolean DelayTitleShown()
    {
        // The search starts from the delay fragment's own root, so a dialog's textTitle can't be
        // picked up instead.
        return phone.activity.mDelayAdjust_X_Fragment.getView().findViewById(R.id.textTitle).isShown();
    }

    /** Whether the view shows this drawable as its background. */
    private boolean Icon(String id, int drawable)
    {
        View view = Look(id);
        // Drawable instances are compared through their constant state, because getDrawable
        // returns a new instance each time. A hidden view fails the check before its background is
        // looked at.
        return view.isShown() && view.getBackground().getConstantState() == phone.activity.getDrawable(drawable).getConstantState();
    }

    private String Selected(String spinner)
    {
        return ((Spinner) Look(spinner)).getSelectedItem().toString();
    }

    // ---- outputs

    @Test
    public void LocationIsSentAndNamesTheDelayRowAndEqButton()
    {
        Connect();
        // The ":3" picks spinner item 3. The packet {5, 3, 0, 3} starts with the zero-based output
        // 5 for row 6 and carries location 3.
        Go("navButtonInputs", "Spinner_Location_6:3");
        assertArrayEquals(new int[] {5, 3, 0, 3}, Last(DSP_COMMANDS.DSP_COMMAND_SET_SPEAKER_LOCATION, 4));
        assertEquals(3, device.position[5]);
        assertEquals("Front Left Tweeter", Selected("Spinner_Location_6"));
        Go("navButtonDelayAdjust");
        assertEquals("Front Left Tweeter", Text("textDelayName_6"));
        Go("navButtonEqAdjust");
        assertEquals("FLT", Text("butEqLocation_6"));

        Go("navButtonInputs", "Spinner_Location_7:0");
        assertArrayEquals(new int[] {6, 0, 0, 0}, Last(DSP_COMMANDS.DSP_COMMAND_SET_SPEAKER_LOCATION, 4));
        // Location 0 ("Not Used") disables that row's mute, invert and group controls, while the
        // used row 6 stays enabled.
        assertFalse(Enabled("Check_Mute_7") || Enabled("Check_Invert_7") || Enabled("Spinner_Group_7"));
        assertTrue(Enabled("Check_Mute_6") && Enabled("Spinner_Group_6"));
        Go("navButtonDelayAdjust");
        // An unused output also drops out of the delay screen.
        assertFalse(Shown("layoutDelay_7"));

        Reconnect();
        Go("navButtonInputs");
        // After the reconnect, both spinners show what the device sent back, not what the UI had
        // kept.
        assertEquals("Front Left Tweeter", Selected("Spinner_Location_6"));
        assertEquals("Not Used", Selected("Spinner_Location_7"));
    }

    @Test
    public void GroupsMakeMasterAndSlaveCopyTheEqAndBreakUpWithTheMaster()
    {
        // A boost of 30 on output 1 should show as "+3.0" on output 2's EQ once output 2 joins its
        // group as a slave.
        device.boost[0][0] = 30;
        Connect();
        Go("navButtonInputs", "Spinner_Group_1:2", "Spinner_Group_2:2");
        // Output 1, the first to pick group 2, gets 0x82 = 130 (the high bit plus group 2) as
        // master. Output 2 gets plain 2 as a slave.
        assertTrue(Sent(DSP_COMMANDS.DSP_COMMAND_SET_GROUP, 2).endsWith("[0, 130] [1, 2]"));
        assertEquals(0x82, device.group[0]);
        assertEquals(0x02, device.group[1]);
        assertTrue(Icon("Icon_Group_1", R.drawable.icon_master_red));
        assertTrue(Icon("Icon_Group_2", R.drawable.icon_slave_red));
        assertFalse(Shown("Icon_Group_3"));
        Go("navButtonEqAdjust", "butEqLocation_2");
        assertEquals("+3.0", Text("text_eq1_value"));

        // Clearing first means Sent afterwards shows only the packets caused by breaking up the
        // group.
        device.received.clear();
        Go("navButtonInputs", "Spinner_Group_1:0");
        // Taking the master out of the group also sends [1, 0] for its slave, so both group bytes
        // end at 0 and both icons hide.
        assertTrue(Sent(DSP_COMMANDS.DSP_COMMAND_SET_GROUP, 2).contains("[1, 0]"));
        assertEquals(0, device.group[0]);
        assertEquals(0, device.group[1]);
        assertEquals("None", Selected("Spinner_Group_2"));
        assertFalse(Shown("Icon_Group_1") || Shown("Icon_Group_2"));
    }

    @Test
    public void MuteAndInvertAreSentAndReadBack()
    {
        Connect();
        Go("navButtonInputs", "Check_Mute_3", "Check_Invert_4");
        assertArrayEquals(new int[] {2, 1}, Last(DSP_COMMANDS.DSP_COMMAND_SET_MUTE_SW, 2));
        assertArrayEquals(new int[] {3, 1}, Last(DSP_COMMANDS.DSP_COMMAND_SET_INVERT_SW, 2));
        Go("Check_Invert_4");
        assertArrayEquals(new int[] {3, 0}, Last(DSP_COMMANDS.DSP_COMMAND_SET_INVERT_SW, 2));
        Go("Check_Invert_4");

        Reconnect();
        Go("navButtonInputs");
        assertTrue(Checked("Check_Mute_3") && Checked("Check_Invert_4"));
        assertFalse(Checked("Check_Mute_4") || Checked("Check_Invert_3"));
        assertEquals(1, device.mute[2]);
        assertEquals(1, device.invert[3]);
    }

    @Test
    public void OutputsReadFromTheDeviceShow()
    {
        device.position[0] = DspInput.SPEAKER_POSITIONS.SUBWOOFER.value;
        device.position[9] = 0;
        device.group[0] = 3;
        // Output 2 holds 0x83, the high bit with group 3, so it is the master with an orange icon,
        // and its spinner shows group 3 as "Right Front". Output 1 holds plain 3 and is its slave.
        device.group[1] = 0x83;
        device.mute[1] = 1;
        device.invert[0] = 1;
        Connect();
        Go("navButtonInputs");
        assertEquals("Subwoofer", Selected("Spinner_Location_1"));
        assertEquals("Not Used", Selected("Spinner_Location_10"));
        assertEquals("Right Front", Selected("Spinner_Group_2"));
        assertTrue(Icon("Icon_Group_1", R.drawable.icon_slave_orange));
        assertTrue(Icon("Icon_Group_2", R.drawable.icon_master_orange));
        assertTrue(Checked("Check_Mute_2") && Checked("Check_Invert_1"));
        assertFalse(Checked("Check_Mute_1") || Checked("Check_Invert_2"));
        // Position 0 on output 10 makes it "Not Used", so its mute is disabled.
        assertFalse(Enabled("Check_Mute_10"));
        assertTrue(Enabled("Check_Mute_9"));
    }

    // ---- delay

    @Test
    public void DelayKeypadSendsTheTenDelaysAndReadsBack()
    {
        Connect();
        Go("navButtonDelayAdjust", "editDelayValue_2");
        assertEquals("Range: 0 \u2014 99", Text("textRange"));
        Go("button_4", "button_2", "button_enter");
        assertFalse(Showing("button_enter"));
        assertEquals("42", Text("editDelayValue_2"));
        List<AxDsp.Packet> delays = device.Received("192C");
        // One "192C" packet carries all ten delays, one byte per output, with only output 2 set to
        // 42.
        assertArrayEquals(new byte[] {0, 42, 0, 0, 0, 0, 0, 0, 0, 0}, delays.get(delays.size() - 1).bytes);
        Go("editDelayValue_2", "button_9", "button_9", "button_9");
        // Typing 9, 9, 9 shows "99", because the two-digit field drops the oldest digit and stays
        // within 0–99.
        assertEquals("99", Text("textData"));
        Go("button_enter");
        assertEquals(99, device.delay[1]);

        Reconnect();
        Go("navButtonDelayAdjust");
        assertEquals("99", Text("editDelayValue_2"));
    }

    @Test
    public void DelaysReadFromTheDeviceShowOnTheUsedRows()
    {
        device.delay[0] = 25;
        device.delay[3] = 120;
        device.position[2] = 0;
        Connect();
        Go("navButtonDelayAdjust");
        assertEquals("Front Left", Text("textDelayName_1"));
        assertEquals("25", Text("editDelayValue_1"));
        // A read delay of 120, above the 0–99 range, is shown as "0".
        assertEquals("0", Text("editDelayValue_4"));
        // Output 3 with position 0 loses its delay row, while row 10 and the screen title stay
        // shown.
        assertFalse(Shown("layoutDelay_3"));
        assertTrue(Shown("layoutDelay_10") && DelayTitleShown());
        assertFalse(Shown("textNoOutputAssigned"));
    }

    // ---- levels

    @Test
    public void ClippingSwitchAndTriggerLevel()
    {
        Connect();
        Go("navButtonLevels", "textClippingOff");
        // Turning clipping off sends {0, 5}: the enable byte goes to 0 while the kept level 5 is
        // still sent.
        assertArrayEquals(new int[] {0, 5}, Last(DSP_COMMANDS.DSP_COMMAND_CLIPPING_LEVEL, 2));
        assertFalse(Checked("switchClippingEnable") || Enabled("sliderClippingLevel"));
        Go("switchClippingEnable");
        // Turning it back on with the switch sends the level in both bytes, {5, 5}.
        assertArrayEquals(new int[] {5, 5}, Last(DSP_COMMANDS.DSP_COMMAND_CLIPPING_LEVEL, 2));
        Go("sliderClippingLevel@0.8");
        assertEquals("8", Text("TextClippingTriggerLevel"));
        // Setting the slider at 80% gives level 8, and that level is sent in both bytes.
        assertArrayEquals(new int[] {8, 8}, Last(DSP_COMMANDS.DSP_COMMAND_CLIPPING_LEVEL, 2));
        Go("textClippingOff", "textClippingOn");
        // Going off and then on again restores {8, 8}, so the level is remembered while clipping
        // is off.
        assertArrayEquals(new int[] {8, 8}, Last(DSP_COMMANDS.DSP_COMMAND_CLIPPING_LEVEL, 2));

        Reconnect();
        Go("navButtonLevels");
        assertEquals("8", Text("TextClippingTriggerLevel"));
        assertTrue(Checked("switchClippingEnable"));
    }

    @Test
    public void ChimeVolumeIsSentAndReadBack()
    {
        Connect();
        Go("navButtonLevels", "sliderChimeVolume@0.95");
        // Setting the slider at 95% comes out as level 10.
        assertEquals("10", Text("TextChimeLevel"));
        assertArrayEquals(new int[] {10}, Last(DSP_COMMANDS.DSP_COMMAND_CHIME_VOLUME, 1));
        // With the default vehicle the turn tick row stays hidden.
        assertFalse(Shown("layoutTurnTickVolume"));

        Reconnect();
        Go("navButtonLevels");
        assertEquals("10", Text("TextChimeLevel"));
    }

    @Test
    public void TurnTickVolumeShowsWhenTheVehicleAndDeviceSupportIt()
    {
        // Vehicle 10 together with a turn tick value makes the row show with that value.
        device.vehicleId = 10;
        device.turnTickVolume = 2;
        Connect();
        Go("navButtonLevels");
        assertEquals("2", Text("TextTurnTickLevel"));
        Go("sliderTurnTickVolume@0.35");
        assertEquals("4", Text("TextTurnTickLevel"));
        assertArrayEquals(new int[] {4}, Last(DSP_COMMANDS.DSP_COMMAND_TURN_TICK_VOLUME, 1));

        // Once GET_TURN_TICK_VOLUME is added to device.unknown, the read after reconnecting leaves
        // the row hidden.
        device.unknown.add(DSP_COMMANDS.DSP_COMMAND_GET_TURN_TICK_VOLUME);
        Reconnect();
        Go("navButtonLevels");
        assertFalse(Shown("layoutTurnTickVolume"));
    }

    @Test
    public void SubWooferSourceAndAmpTurnOnAreSentAndReadBack()
    {
        Connect();
        Go("navButtonLevels", "radioSubWooferFrontRear");
        // The first byte 2 marks the subwoofer input, and the second byte is the chosen source: 0
        // for front/rear and 2 for subwoofer.
        assertArrayEquals(new int[] {2, 0}, Last(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_SOURCE, 2));
        Go("radioSubWooferSubWoofer");
        assertArrayEquals(new int[] {2, 2}, Last(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_SOURCE, 2));
        Go("radioAmpOnAlways");
        assertArrayEquals(new int[] {0}, Last(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON, 1));
        Go("sliderAmpTurnOnDelay@0.35");
        assertEquals("3", Text("textAmpTurnOnDelay"));
        // The shown delay 3 goes out as 30, ten times the displayed value. Likewise a read of 40
        // shows as "4" below.
        assertArrayEquals(new int[] {30, 0}, Last(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON_DELAY, 2));

        Reconnect();
        Go("navButtonLevels");
        assertEquals("3", Text("textAmpTurnOnDelay"));
        assertTrue(Checked("radioAmpOnAlways"));
        assertEquals(AUDIO_CHANNEL.SUBWOOFER.ordinal(), device.inputSource[AUDIO_CHANNEL.SUBWOOFER.ordinal()]);
    }

    @Test
    public void LevelsReadFromTheDeviceShowAndGoBackOutInTheirUnits() throws Exception
    {
        device.chimeVolume = 7;
        device.clippingEnable = 0;
        device.clippingLevel = 3;
        device.ampTurnOn = 0;
        device.ampTurnOnDelay = 40;
        Connect();
        Go("navButtonLevels");
        assertEquals("7", Text("TextChimeLevel"));
        assertEquals("3", Text("TextClippingTriggerLevel"));
        assertEquals("4", Text("textAmpTurnOnDelay"));
        assertFalse(Checked("switchClippingEnable") || Enabled("sliderClippingLevel"));
        assertTrue(Checked("radioAmpOnAlways"));

        FragmentLevels levels = phone.activity.mLevelsFragment;
        // SendData and SendAmpData send the values just read, {0, 3} and {40, 0}, unchanged.
        levels.SendData();
        levels.SendAmpData();
        assertArrayEquals(new int[] {0, 3}, Last(DSP_COMMANDS.DSP_COMMAND_CLIPPING_LEVEL, 2));
        assertArrayEquals(new int[] {40, 0}, Last(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON_DELAY, 2));

        java.io.StringWriter file = new java.io.StringWriter();
        org.xmlpull.v1.XmlSerializer serializer = android.util.Xml.newSerializer();
        // The levels settings are written into an in-memory string, wrapped in an ax_dsp root tag.
        serializer.setOutput(file);
        serializer.startTag(null, "ax_dsp");
        levels.WriteXml(serializer);
        serializer.endTag(null, "ax_dsp");
        serializer.flush();
        // The delay and clipping state are changed after saving, so the parse below has to restore
        // them.
        Go("sliderAmpTurnOnDelay@0", "textClippingOn");
        assertArrayEquals(new int[] {0, 0}, Last(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON_DELAY, 2));
        org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
        parser.setInput(new java.io.StringReader(file.toString()));
        while (parser.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT)
        {
            // The wrapper tags are skipped, and every other start tag is handed to ParseXmlData.
            if (parser.getEventType() == org.xmlpull.v1.XmlPullParser.START_TAG && !parser.getName().equals("ax_dsp")
                    && !parser.getName().equals("input_sources") && !parser.getName().equals("SubWooferInput"))
            {
                levels.ParseXmlData(parser);
            }
        }
        assertEquals("4", Text("textAmpTurnOnDelay"));
        assertFalse(Checked("switchClippingEnable"));
        device.received.clear();
        Go("textClippingOn");
        // Turning clipping on after the restore sends {3, 3}, using level 3 from the file.
        assertArrayEquals(new int[] {3, 3}, Last(DSP_COMMANDS.DSP_COMMAND_CLIPPING_LEVEL, 2));
        levels.SendAmpData();
        assertArrayEquals(new int[] {40, 0}, Last(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON_DELAY, 2));
    }

    @Test
    public void On440ClippingSubSourceAndFiveChannelsHideAndNoOutputsHidesTheDelays()
    {
        // With this device name the app hides the clipping and subwoofer source rows and shows
        // only the first five outputs. With every position set to 0, the delay screen shows only
        // its no-outputs text.
        device.SetName("AX-DSP-L 0001");
        for (int ch = 0; ch < 10; ch++)
        {
            device.position[ch] = 0;
        }
        Connect();
        Go("navButtonLevels");
        assertFalse(Shown("layoutClippingLevel") || Shown("layoutSubWooferFrontRear"));
        assertTrue(Shown("sliderChimeVolume") && Shown("radioAmpOnSense"));
        Go("navButtonInputs");
        assertTrue(Shown("LayoutOutputs_5"));
        assertFalse(Shown("LayoutOutputs_6"));
        Go("navButtonDelayAdjust");
        assertTrue(Shown("textNoOutputAssigned"));
        assertFalse(DelayTitleShown() || Shown("layoutDelay_1"));
    }

    // ---- screens that MainActivity does not create

    private <F extends CScreenNavigation> F Host(F screen)
    {
        // commitNow attaches the view right away, so it exists before isShown is checked.
        phone.activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content, screen).commitNow();
        phone.Settle(100);
        assertTrue(screen.getView().isShown());
        return screen;
    }

    @Test
    public void OtherScreensOpenAndSendTheirCommands()
    {
        Connect();
        Host(FragmentOeDelayReading.newInstance());
        Host(FragmentOeEqualization.newInstance());
        FragmentInputs inputs = Host(FragmentInputs.newInstance());
        String[] taps = {"radioSubWooferFrontRear", "radioRearLevelHigh", "radioSubWooferLevelLow", "radioAmpOnSense"};
        for (String tap : taps)
        {
            // Controls are enabled again before each tap and checked, so a tap on a disabled
            // control can't pass without effect.
            inputs.EnableControls(true);
            assertTrue(tap, Enabled(tap));
            Go(tap);
        }
        assertArrayEquals(new int[] {2, 0}, Last(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_SOURCE, 2));
        // Setting rear to high sends [1, 1] and setting subwoofer to low sends [2, 0]. The two are
        // kept apart in order.
        assertEquals("[1, 1] [2, 0]", Sent(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_LEVEL, 2));
        assertArrayEquals(new int[] {1}, Last(DSP_COMMANDS.DSP_COMMAND_AMP_TURN_ON, 1));
        assertEquals(1, device.inputLevel[AUDIO_CHANNEL.REAR.ordinal()]);

        FragmentDelayAdjustInput delays = Host(FragmentDelayAdjustInput.newInstance());
        delays.EnableControls(true);
        // The "=36" suffix types 36 into the field. The whole twenty-byte packet is compared, with
        // 36 at index 10.
        Go("editLeftFront=36");
        List<AxDsp.Packet> sent = device.Received("192C");
        assertArrayEquals(new byte[] {0, 0, (byte) 129, 0, (byte) 129, 0, (byte) 129, 0, (byte) 129, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                sent.get(sent.size() - 1).bytes);
    }

    @Test
    public void GroupsReadAgainFromTheDeviceReplaceTheOldOnes()
    {
        device.group[3] = 0x82;
        device.group[4] = 0x02;
        Connect();
        // Groups are cleared on the device before reconnecting, so the fresh read has to replace
        // the groups first read for outputs 4 and 5.
        device.group[3] = 0;
        device.group[4] = 0;
        Reconnect();
        Go("navButtonInputs", "Spinner_Group_7:2");
        // Output 7 becomes master (0x82) of group 2 only if the old group 2 master from the first
        // read is gone.
        assertEquals(0x82, device.group[6]);
        assertTrue(Icon("Icon_Group_7", R.drawable.icon_master_red));
    }

    @Test
    public void OtherScreensKeepEachDelayAndTheVehiclesInputBlock()
    {
        device.vehicleId = 10;
        Connect();
        FragmentDelayAdjustInput delays = Host(FragmentDelayAdjustInput.newInstance());
        delays.EnableControls(true);
        int sent = device.Received("192C").size();
        Go("editLeftFront=36", "editRightFront=36");
        // Each delay edit sends its own packet, so two edits add exactly two.
        assertEquals(sent + 2, device.Received("192C").size());

        FragmentInputs inputs = Host(FragmentInputs.newInstance());
        phone.activity.getSupportFragmentManager().beginTransaction().hide(inputs).commitNow();
        phone.activity.getSupportFragmentManager().beginTransaction().show(inputs).commitNow();
        inputs.EnableControls(true);
        assertTrue(Enabled("radioAmpOnSense"));
        // After the screen is hidden and shown again with vehicle 10, amp sense can be enabled,
        // but the subwoofer source and front level stay disabled.
        assertFalse(Enabled("radioSubWooferFrontRear") || Enabled("radioFrontLevelHigh"));
    }
}
