/*
 * Exercises SAVE and RECALL on the configuration screen end to end, driving the app through a
 * fresh Phone in each test. Each test checks the XML file written to the app's external files
 * folder, or what the AxDsp device object and each screen hold after a recall. The helpers wrap
 * the press-then-settle steps: Save types a name and writes, and Pick opens the recall list and
 * presses the row for a file. Recall also captures the first count and snackbar and waits for the
 * sending dialog to close. Screens and Held take text snapshots of every screen and of the device,
 * so a save followed by a recall can be compared whole.
 */
package com.rentavia.AX_DSP;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** SAVE and RECALL on the configuration screen: the settings file, every screen and the AX-DSP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest
{
    /**
     * Built new in Start and closed in Stop, so no screen state is carried from one test to the
     * next.
     */
    private Phone phone;
    private String recall_snackbar;
    /**
     * The device object reached through phone; tests set its fields before launching and read them
     * after a send.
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

    private File Folder()
    {
        // SAVE writes to this folder and RECALL lists it, so Put and Read reach the same files the
        // screens use.
        return phone.activity.getExternalFilesDir("/AX_DSP_X/");
    }

    private void Put(String name, String content) throws Exception
    {
        // Writes UTF-8 text straight into the folder, bypassing the app, to plant a file or
        // replace one's content.
        Files.write(new File(Folder(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String Read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(Folder(), name).toPath()), StandardCharsets.UTF_8);
    }

    private String Text(String id)
    {
        return ((TextView) phone.Find(id)).getText().toString();
    }

    private boolean Shown(String id)
    {
        try
        {
            // A null from Find, or an IllegalArgumentException thrown by it, both count as not
            // shown.
            return phone.Find(id) != null;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    private void Nav(String button)
    {
        phone.Press(button);
        // Lets the app settle so the next screen is in place before anything on it is read.
        phone.Settle(50);
    }

    private void Save(String name)
    {
        Nav("navButtonConfig");
        phone.Press("buttonFileSave");
        phone.Settle(50);
        // The "id=text" form puts the name into the file name box before SAVE is pressed.
        phone.Press("editFileName=" + name);
        phone.Press("buttonSave");
        phone.Settle(50);
    }

    /** Picks the file in the RECALL list, which starts the send. */
    private void Pick(String name)
    {
        Nav("navButtonConfig");
        phone.Press("buttonFileRecall");
        phone.Settle(50);
        AdapterView<?> list = (AdapterView<?>) phone.Find("recall_file_list");
        int row = 0;
        // Walks the adapter's rows until one's KEY_FILE_NAME equals the name, so the press lands
        // on that file whatever order the list shows.
        while (!name.equals(((Map<?, ?>) list.getAdapter().getItem(row)).get("KEY_FILE_NAME")))
        {
            row++;
        }
        phone.Press("recall_file_list:" + row);
        phone.Settle(20);
    }

    /** Picks the file; returns the first count shown by the sending dialog, and keeps the short snackbar shown with it. */
    private String Recall(String name)
    {
        Pick(name);
        // Count and snackbar are read straight after the pick, before any further settling, so the
        // first count shown is caught.
        String count = Shown("countdown_text") ? Text("countdown_text") : "";
        recall_snackbar = Shown("snackbar_text") ? Text("snackbar_text") : "";
        // Fails the test if the countdown is still showing when the 60000 limit runs out.
        assertTrue(phone.SettleUntil(() -> !Shown("countdown_text"), 60000));
        return count;
    }

    private static String Tags(String xml)
    {
        StringBuilder tags = new StringBuilder();
        // Matches only a "<" directly followed by word characters, so the "<?xml" declaration and
        // closing tags are skipped: "<ax_dsp><band id=" gives "ax_dsp band ".
        Matcher tag = Pattern.compile("<(\\w+)").matcher(xml);
        while (tag.find())
        {
            tags.append(tag.group(1)).append(' ');
        }
        return tags.toString();
    }

    private static int Count(String text, String part)
    {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts: "a
        // b a" split on "a" gives three pieces, which is two matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void SaveListsTheFilesWritesEverySectionAndAsksBeforeOverwriting() throws Exception
    {
        phone.Launch();
        Nav("navButtonConfig");
        phone.Press("buttonFileSave");
        phone.Settle(50);
        assertEquals("Click on the File Name Box to create a new file", Text("file_save_title"));
        // SAVE stays disabled until a name has been typed.
        assertFalse(phone.Find("buttonSave").isEnabled());
        phone.Press("editFileName=road");
        assertTrue(phone.Find("buttonSave").isEnabled());
        phone.Press("buttonSave");
        phone.Settle(50);
        assertEquals("File 'road.xml' has been Saved", Text("snackbar_text"));
        String saved = Read("road.xml");
        String tags = Tags(saved);
        // The sections must open in this fixed order, with the per-channel speaker delays first.
        assertTrue(tags, tags.startsWith("ax_dsp configuration vehicle_type clipping_sensitivity chime_volume input_sources SubWooferInput amp_turn_on speaker_delay "));
        // Each of the ten channels gets a delay, an input, a crossover and a graphic equalizer;
        // 310 bands in all is 31 per channel.
        assertEquals(10, Count(tags, "speaker_delay "));
        assertEquals(10, Count(tags, "input_channel "));
        assertEquals(10, Count(tags, "crossover "));
        assertEquals(10, Count(saved, "<equalizer type=\"graphic\""));
        assertEquals(310, Count(tags, "band "));

        // Planting "old" under the same name makes the next SAVE offer the overwrite list and ask
        // before writing.
        Put("road.xml", "old");
        phone.Press("buttonFileSave");
        phone.Settle(50);
        assertEquals("Click on a File Name to Overwrite it\nor on the File Name Box to create a new file", Text("file_save_title"));
        phone.Press("save_file_list:0");
        assertEquals("road", Text("editFileName"));
        phone.Press("buttonSave");
        phone.Settle(50);
        assertEquals("Confirm File Overwrite", Text("textTitle"));
        phone.Press("buttonNo");
        phone.Settle(50);
        // Answering No leaves the planted content untouched.
        assertEquals("old", Read("road.xml"));
        phone.Press("buttonSave");
        phone.Settle(50);
        phone.Press("buttonYes");
        phone.Settle(50);
        // Answering Yes writes exactly what the first save wrote, and the save dialog closes.
        assertEquals(saved, Read("road.xml"));
        assertFalse(Shown("editFileName"));
    }

    /**
     * Carries one setting of each kind, for channel 0 only in the per-channel sections, so each
     * recalled value can be checked on the device and on screen.
     */
    private static final String FILE = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<ax_dsp>\n"
            + "<configuration><vehicle_type manufacturer=\"Ford\" model=\"F-150 - 2015-2020\" has_oe_amp=\"false\" /></configuration>\n"
            + "<clipping_sensitivity enabled=\"true\" trigger_level=\"8\" />\n<chime_volume level=\"3\" />\n"
            + "<input_sources><SubWooferInput sub_woofer=\"0\" />\n<amp_turn_on state=\"always_on\" level=\"0\" /></input_sources>\n"
            + "<speaker_delay channel=\"0\" distance=\"12\" />\n"
            + "<input_channel channel=\"0\" location=\"1\" group=\"0\" inverted=\"true\" muted=\"false\" master=\"false\" />\n"
            + "<crossover channel=\"0\" type=\"2\" low_frequency=\"20\" high_frequency=\"80\" slope=\"36\" />\n"
            + "<equalizer type=\"graphic\"><channel id=\"0\" gain=\"-3.0\" />\n<band id=\"4\" frequency=\"40\" boost=\"2.5\" /></equalizer>\n"
            + "</ax_dsp>";

    @Test
    public void RecallLoadsEveryScreenThenSendsItAllCountingUp() throws Exception
    {
        phone.Launch();
        assertTrue(phone.Connect());
        Put("ride.xml", FILE);
        // The sending dialog counts up, so its first count is 0.
        assertEquals("0", Recall("ride"));
        assertEquals("File 'ride.xml' has been Recalled", recall_snackbar);

        // The device holds 31 and 1 for this vehicle, 25 tenths for the 2.5 dB boost, 3 for the 36
        // dB slope, and the high pass for crossover type 2.
        assertEquals(31, device.vehicleId);
        assertEquals(1, device.modelId);
        assertEquals(1, device.clippingEnable);
        assertEquals(8, device.clippingLevel);
        assertEquals(3, device.chimeVolume);
        assertEquals(AUDIO_CHANNEL.FRONT.ordinal(), device.inputSource[AUDIO_CHANNEL.SUBWOOFER.ordinal()]);
        assertEquals(0, device.ampTurnOn);
        assertEquals(12, device.delay[0]);
        assertEquals(1, device.invert[0]);
        assertEquals(CROSSOVER_TYPES.CROSSOVER_HIGH_PASS.ordinal(), device.xoverType[0]);
        assertEquals(80, device.xoverHigh[0]);
        assertEquals(3, device.xoverSlope[0]);
        assertEquals(-3.0, device.gain[0], 0.05);
        assertEquals(25, device.boost[0][4]);

        Nav("navButtonLevels");
        assertEquals("8", Text("TextClippingTriggerLevel"));
        assertEquals("3", Text("TextChimeLevel"));
        assertTrue(((CompoundButton) phone.Find("radioSubWooferFrontRear")).isChecked());
        assertTrue(((CompoundButton) phone.Find("radioAmpOnAlways")).isChecked());
        Nav("navButtonDelayAdjust");
        assertEquals("12", Text("editDelayValue_1"));
        Nav("navButtonInputs");
        assertTrue(((CompoundButton) phone.Find("Check_Invert_1")).isChecked());
        Nav("navButtonCrossover");
        // Screen buttons count channels from 1, so file channel 0 is butEqLocation_1, and band id
        // 4 shows as text_eq5_value.
        phone.Press("butEqLocation_1");
        assertEquals("80 Hz", Text("textXoverHighFreq"));
        Nav("navButtonEqAdjust");
        phone.Press("butEqLocation_1");
        assertEquals("+2.5", Text("text_eq5_value"));
        assertEquals("-3.0", Text("text_gain_value"));
    }

    @Test
    public void EachEqFileReachesTheScreenThatTakesItWhateverTheEqType() throws Exception
    {
        // The device reports a parametric EQ before launch, which the app takes up on connect, as
        // the next assert shows.
        device.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal();
        phone.Launch();
        assertTrue(phone.Connect());
        assertEquals(EQ_TYPE.EQ_PARAMETRIC, phone.activity.GetEqType());
        Put("graphic.xml", "<ax_dsp>\n<equalizer type=\"graphic\"><channel id=\"2\" gain=\"1.0\" />\n"
                + "<band id=\"10\" frequency=\"200\" boost=\"-4.0\" /></equalizer>\n</ax_dsp>");
        Recall("graphic");
        // The graphic file switches the device to the graphic type; channel id 2 and band id 10
        // land on butEqLocation_3 and text_eq11_value, with -4.0 dB sent as -40.
        assertEquals(EQ_TYPE.EQ_GRAPHIC.ordinal(), device.eqType);
        assertEquals(-40, device.boost[2][10]);
        Nav("navButtonEqAdjust");
        assertEquals("FragmentEqSettings_X", phone.VisibleScreen());
        phone.Press("butEqLocation_3");
        assertEquals("-4.0", Text("text_eq11_value"));

        Put("para.xml", "<ax_dsp>\n<equalizer type=\"parametric\"><channel id=\"1\" gain=\"0.0\" />\n"
                + "<filter id=\"0\" enabled=\"true\" frequency=\"250\" gain=\"+6.0\" q=\"+2.0\" /></equalizer>\n</ax_dsp>");
        Recall("para");
        // The parametric file switches it back; gain +6.0 and q +2.0 arrive as 60 and 20, ten
        // times the file values, and filter 0 of channel 1 shows on butEqLocation_2 as
        // textParamFreq_1.
        assertEquals(EQ_TYPE.EQ_PARAMETRIC.ordinal(), device.eqType);
        assertEquals(250, device.paraFrequency[1][0]);
        assertEquals(60, device.paraGain[1][0]);
        assertEquals(20, device.paraQ[1][0]);
        Nav("navButtonEqAdjust");
        assertEquals("FragmentParametricEQSettings", phone.VisibleScreen());
        phone.Press("butEqLocation_2");
        assertEquals("250", Text("textParamFreq_1"));
    }

    @Test
    public void AFileThatCannotBeWrittenOrReadShowsTheFileErrorAndNothingElse() throws Exception
    {
        phone.Launch();
        assertTrue(phone.Connect());
        // Packet count before the failures, used to show that a failed recall sends nothing.
        int sent = device.received.size();
        // A directory named locked.xml sits where the file would go, so writing it fails.
        assertTrue(new File(Folder(), "locked.xml").mkdir());
        Save("locked");
        assertEquals("Configuration File Error", Text("textTitle"));
        assertEquals("Cannot Write Files", Text("textMessage"));

        // Content that is not XML, so reading it fails.
        Put("bad.xml", "not a settings file");
        phone.Press("buttonFileRecall");
        phone.Settle(50);
        phone.Press("recall_file_list:0");
        phone.Settle(200);
        assertEquals("Configuration File Error", Text("textTitle"));
        assertEquals("Cannot Read or Write Files", Text("textMessage"));
        // A failed read must not open the sending dialog, send any packet even after a further
        // wait, or leave the configuration screen.
        assertFalse(Shown("countdown_text"));
        phone.Settle(500);
        assertEquals(sent, device.received.size());
        assertEquals("FragmentConfig", phone.VisibleScreen());
    }

    /** What the screens show: texts, checks, spinner picks and slider states, channel by channel. */
    private String Screens()
    {
        StringBuilder out = new StringBuilder();
        for (String nav : new String[] {"navButtonInputs", "navButtonCrossover", "navButtonLevels", "navButtonEqAdjust", "navButtonDelayAdjust"})
        {
            Nav(nav);
            phone.Settle(50);
            out.append('\n').append(phone.VisibleScreen()).append(':');
            for (int ch = 1; ch <= 10; ch++)
            {
                // Only the crossover and EQ screens are walked channel by channel, pressing each
                // channel button shown; the other screens are dumped once, at channel 1.
                if (nav.equals("navButtonCrossover") || nav.equals("navButtonEqAdjust"))
                {
                    if (!Shown("butEqLocation_" + ch))
                    {
                        continue;
                    }
                    phone.Press("butEqLocation_" + ch);
                    phone.Settle(20);
                }
                else if (ch > 1)
                {
                    break;
                }
                for (Fragment fragment : phone.activity.getSupportFragmentManager().getFragments())
                {
                    // Only visible navigation fragments are dumped, so screens the fragment
                    // manager keeps hidden add nothing.
                    if (fragment instanceof CScreenNavigation && fragment.isVisible())
                    {
                        Dump(fragment.getView(), out);
                    }
                }
            }
        }
        return out.toString();
    }

    private void Dump(View view, StringBuilder out)
    {
        if (!view.isShown())
        {
            // A hidden view is skipped along with all its children.
            return;
        }
        // Views without an id, and textAmpTurnOnDelay, are left out; the round trip checks that
        // text on its own.
        if (view.getId() > 0 && view.getId() != R.id.textAmpTurnOnDelay)
        {
            String name = view.getResources().getResourceEntryName(view.getId());
            // CompoundButton is tested before TextView because it is a TextView subclass and must
            // report its checked state, not its label.
            if (view instanceof CompoundButton)
            {
                out.append(' ').append(name).append(((CompoundButton) view).isChecked() ? "=on" : "=off");
            }
            else if (view instanceof TextView)
            {
                out.append(' ').append(name).append('=').append(((TextView) view).getText());
            }
            else if (view instanceof Spinner)
            {
                out.append(' ').append(name).append('=').append(((Spinner) view).getSelectedItemPosition());
            }
            else if (view instanceof HorizontalSlider_2_thumb)
            {
                out.append(' ').append(name).append('=').append(((HorizontalSlider_2_thumb) view).GetSliderType());
            }
            else if (view instanceof CwSlider)
            {
                out.append(' ').append(name).append(view.isEnabled() ? "=enabled" : "=disabled");
            }
        }
        // A Spinner's child views are not walked; its selected position stands for it.
        if (view instanceof ViewGroup && !(view instanceof Spinner))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                Dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** What the stand-in holds of the settings that a file carries. */
    private String Held()
    {
        float[] gains = new float[device.gain.length];
        for (int ch = 0; ch < gains.length; ch++)
        {
            // Rounding to one decimal keeps small float differences from breaking the comparison:
            // -2.9999 becomes Math.round(-29.999) / 10 = -3.0.
            gains[ch] = Math.round(device.gain[ch] * 10) / 10f;
        }
        return device.vehicleId + "/" + device.modelId + " chime " + device.chimeVolume + " clip " + device.clippingEnable + "/" + device.clippingLevel
                + " amp " + device.ampTurnOn + " eq " + device.eqType + " sub " + device.inputSource[AUDIO_CHANNEL.SUBWOOFER.ordinal()]
                + "\nposition " + Arrays.toString(device.position) + "\ngroup " + Arrays.toString(device.group)
                + "\nmute " + Arrays.toString(device.mute) + "\ninvert " + Arrays.toString(device.invert)
                + "\ndelay " + Arrays.toString(device.delay) + "\nxover " + Arrays.toString(device.xoverType) + Arrays.toString(device.xoverLow)
                + Arrays.toString(device.xoverHigh) + Arrays.toString(device.xoverSlope)
                + "\ngain " + Arrays.toString(gains) + "\nboost " + Arrays.deepToString(device.boost);
    }

    @Test
    public void ARoundTripBringsBackEveryScreenAndTheDeviceGroupsIncluded() throws Exception
    {
        // Device values set before launch; plain is saved before Connect, and trip after it and
        // after the group and subwoofer changes below, and recalling plain must change both
        // snapshots.
        device.vehicleId = 31;
        device.clippingLevel = 7;
        device.chimeVolume = 2;
        device.ampTurnOn = 0;
        device.ampTurnOnDelay = 30;
        for (int ch = 0; ch < 10; ch++)
        {
            device.delay[ch] = 10 + ch;
            device.xoverType[ch] = ch % 3;
            device.xoverLow[ch] = 60 + ch;
            device.xoverHigh[ch] = 3000 + ch;
            device.xoverSlope[ch] = 1 + ch % 4;
            device.gain[ch] = ch - 5;
            device.boost[ch][ch] = 10 * ch - 45;
        }
        device.boost[1] = device.boost[3].clone();
        device.mute[2] = 1;
        device.invert[4] = 1;
        device.position[5] = DspInput.SPEAKER_POSITIONS.SUBWOOFER.value;
        phone.Launch();
        Save("plain");
        assertTrue(phone.Connect());
        Nav("navButtonInputs");
        // Groups for channels 4 and 2 are set to position 2 and the subwoofer input is switched,
        // after which device.group[3] must read 0x82.
        phone.Press("Spinner_Group_4:2");
        phone.Settle(100);
        phone.Press("Spinner_Group_2:2");
        Nav("navButtonLevels");
        phone.Press("radioSubWooferFrontRear");
        phone.Settle(100);
        assertEquals(0x82, device.group[3]);
        // Both snapshots are taken before trip is saved, so recalling trip must reproduce them
        // exactly.
        String screens = Screens();
        String held = Held();
        Save("trip");

        Nav("navButtonInputs");
        // Groups go back to 0 before recalling plain, so any group setting seen afterwards comes
        // from a file.
        phone.Press("Spinner_Group_2:0");
        phone.Settle(100);
        phone.Press("Spinner_Group_4:0");
        Recall("plain");
        assertNotEquals(screens, Screens());
        assertNotEquals(held, Held());

        Recall("trip");
        assertEquals(held, Held());
        assertEquals(screens, Screens());
        // The snapshot must show the channel 1 EQ slider as disabled, so the comparison covers
        // slider state and not only texts.
        assertTrue(screens, screens.contains("sliderEq1=disabled"));
        Nav("navButtonLevels");
        // The device's amp turn-on delay of 30 shows as "3" on the levels screen and is still 30
        // after the recall.
        assertEquals("3", Text("textAmpTurnOnDelay"));
        assertEquals(30, device.ampTurnOnDelay);
    }

    @Test
    public void ASendJustAfterATimeOutTimesOutTooAndTheNextConnectReads() throws Exception
    {
        phone.Launch();
        assertTrue(phone.Connect());
        Put("ride.xml", FILE);
        // Swaps the received list for one that sets the device to send no reply once the clipping
        // level packet arrives, so the send times out partway.
        ReflectionHelpers.setField(device, "received", new CopyOnWriteArrayList<AxDsp.Packet>()
        {
            @Override
            public boolean add(AxDsp.Packet packet)
            {
                if (packet.command == DSP_COMMANDS.DSP_COMMAND_CLIPPING_LEVEL)
                {
                    device.reply = AxDsp.Reply.NONE;
                }
                return super.add(packet);
            }
        });
        Pick("ride");
        // The main looper waits while the send goes on, so the time-out's disconnect cannot come before the next send.
        long end = System.currentTimeMillis() + 20000;
        // Waits in real time, for up to 20000 ms, for the chime volume packet sent after the
        // unanswered one.
        while (device.Received(DSP_COMMANDS.DSP_COMMAND_CHIME_VOLUME).isEmpty() && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        phone.Settle(9000);
        // The packet sent just after the time-out goes out once and is not sent again.
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_CHIME_VOLUME).size());
        // Every disconnect message is dismissed before the device is made to acknowledge again, so
        // the next Connect must succeed.
        while (ConnectionTest.Shows(phone, "Disconnected from AX-DSP!"))
        {
            phone.Press("buttonOk");
            phone.Settle(100);
        }
        device.reply = AxDsp.Reply.ACK;
        assertTrue(phone.Connect());
    }
}
