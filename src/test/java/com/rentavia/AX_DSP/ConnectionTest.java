/*
 * Drives the app's scan, connect, password, status and disconnect flows under Robolectric by
 * pressing views through a Phone and checking both the shown text and what the AxDsp device object
 * received or logged. Each test gets a new Phone in Start, and Stop closes it. Tests usually
 * preset device fields such as password, reply, dirty or dspServiceOffered before Launch or
 * Connect, then press, settle the main looper and assert. The static helpers take the Phone as an
 * argument instead of using the field and share one press-then-settle pattern.
 */
package com.rentavia.AX_DSP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning, connecting and the connection screen, on the AX-DSP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
    private Phone phone;
    private AxDsp device;

    @Before
    public void Start()
    {
        phone = new Phone();
        // Read before Launch so a test can preset device fields such as password or chimeVolume
        // and have the app see them on its first connect.
        device = phone.device;
    }

    @After
    public void Stop()
    {
        // JUnit runs this after every test, including ones whose assertions failed.
        phone.Close();
    }

    /** Whether a shown view of any window (activity, dialog, snackbar) has text containing this. */
    static boolean Shows(Phone phone, String text)
    {
        // Returns on the first root that matches and false when Roots gives no views.
        for (View root : phone.Roots())
        {
            if (HasText(root, text))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean HasText(View view, String text)
    {
        // isShown needs the view and every ancestor visible and attached, so text in a hidden
        // layout is ignored; the match is a substring, so searching "Time Out from AX-DSP" would
        // also match "Data Time Out from AX-DSP".
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
        {
            return true;
        }
        // The instanceof test sits in the loop condition, so a plain View runs the loop zero
        // times; the search is depth-first and stops at the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (HasText(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }

    static boolean Shown(Phone phone, String id_name)
    {
        // Unlike Shows, only the activity's own view tree is searched, so dialogs are not; a null
        // from findViewById counts as not shown.
        View view = phone.activity.findViewById(phone.IdOf(id_name));
        return view != null && view.isShown();
    }

    /** Presses a nav button and lets its screen show. */
    static void Go(Phone phone, String nav_button)
    {
        phone.Press(nav_button);
        // Settling before returning lets callers assert on the new screen straight away, as the
        // tests do with VisibleScreen and Text.
        phone.Settle(100);
    }

    /** Scans from the connection screen and taps the amplifier's row. */
    static void Pick(Phone phone)
    {
        // Going to the connection screen first lets Pick start from any screen, and the same name
        // can be picked again after a failed connect.
        Go(phone, "navButtonConnection");
        phone.Press("buttonScan");
        phone.Settle(200);
        // No settle follows the tap, so callers wait for the password dialog, progress or alert
        // themselves; row 0 is the device, since the scan lists only that one.
        phone.Press("listDevices:0");
    }

    private void Connect()
    {
        phone.Launch();
        // Tests that call this go straight to controls needing a live link, so a failed connect or
        // read stops them here.
        assertTrue("connected and read", phone.Connect());
    }

    private boolean Highlighted(String nav_button)
    {
        Drawable selected = phone.activity.getDrawable(R.drawable.nav_button_selected);
        // Compares ConstantState instead of the Drawable because each getDrawable call returns a
        // new Drawable, while those from the same resource share one ConstantState.
        return phone.Find(nav_button).getBackground().getConstantState() == selected.getConstantState();
    }

    @Test
    public void ScanListsOnlyTheAmplifierAndStopsOnStopOrAfterItsPeriod()
    {
        phone.Launch();
        Go(phone, "navButtonConnection");
        phone.Press("buttonScan");
        phone.Settle(200);
        assertEquals("Scanning for AX-DSP's...", phone.Text("textConnectionStatus"));
        assertEquals("STOP", phone.Text("buttonScan"));
        AdapterView<?> list = (AdapterView<?>) phone.Find("listDevices");
        // A count of 1 with OTHER_NAME never shown checks that only the AxDsp device's row is
        // listed; each row is a Map keyed by KEY_DEVICE_NAME.
        assertEquals(1, list.getCount());
        assertEquals(device.name, ((Map<?, ?>) list.getItemAtPosition(0)).get("KEY_DEVICE_NAME"));
        assertTrue(Shows(phone, device.name));
        assertFalse(Shows(phone, AxDsp.OTHER_NAME));

        // Pressing again while scanning acts as STOP, and a manual stop reads Not Connected.
        phone.Press("buttonScan");
        phone.Settle(200);
        assertEquals("Not Connected", phone.Text("textConnectionStatus"));
        assertEquals("SCAN", phone.Text("buttonScan"));

        phone.Press("buttonScan");
        phone.Settle(200);
        assertEquals("STOP", phone.Text("buttonScan"));
        // Advances the main looper clock 61 seconds with no press; Done Scanning, unlike the Not
        // Connected of a manual stop, shows the scan ended on its own period, which must be
        // shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        phone.Settle(100);
        assertEquals("Done Scanning", phone.Text("textConnectionStatus"));
        assertEquals("SCAN", phone.Text("buttonScan"));
        // A scan alone never connects to the device.
        assertFalse(device.Connected());
    }

    @Test
    public void ScanWithBluetoothOffAsksToEnableIt()
    {
        phone.Launch();
        BluetoothAdapter adapter = ((BluetoothManager) phone.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is turned off after Launch, so the scan press itself must notice the adapter
        // is disabled.
        shadowOf(adapter).setEnabled(false);
        // Drains every activity started so far, so the next getNextStartedActivity returns only
        // what the scan press started.
        while (shadowOf(phone.app).getNextStartedActivity() != null)
        {
        }
        Go(phone, "navButtonConnection");
        phone.Press("buttonScan");
        phone.Settle(200);
        Intent asked = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        // No rows are listed while the enable request is pending.
        assertEquals(0, ((AdapterView<?>) phone.Find("listDevices")).getCount());
    }

    @Test
    public void ConnectsWithTheDefaultPasswordAndReadsEverySetting()
    {
        device.chimeVolume = 7;
        // Both values come back in the initial read and are checked at the end; delay index 0
        // appears in the field numbered 1.
        device.delay[0] = 12;
        phone.Launch();
        Pick(phone);
        // Runs the pending fragment transaction now so findFragmentByTag finds the progress dialog
        // without settling first.
        phone.activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Authorizing Connection to " + device.name, phone.Text("textConnectionStatus"));
        DialogProgress connecting = (DialogProgress) phone.activity.getSupportFragmentManager().findFragmentByTag("Progress");
        assertEquals("Connecting to AX-DSP", connecting.getArguments().getString("TITLE"));

        // The 5000 and 20000 limits only bound the wait; each SettleUntil must report that its
        // condition came true in time.
        assertTrue(phone.SettleUntil(() -> Shows(phone, "Downloading..."), 5000));
        // Notifications must be enabled on both the ACK and SEND_DATA characteristics, checked
        // against exact log lines.
        assertTrue(device.log.contains("[AX-DSP] 1921 ACK CCCD 01 00 (notifications on)"));
        assertTrue(device.log.contains("[AX-DSP] 192E SEND_DATA CCCD 01 00 (notifications on)"));
        // The password is requested exactly once, even though the default one connects with no
        // dialog.
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_GET_PASSWORD).size());
        assertEquals("Connected to " + device.name + " (" + device.rssi + ")", phone.Text("textConnectionStatus"));
        assertEquals("FragmentConfig", phone.VisibleScreen());
        // Nav buttons stay disabled while the download runs; their enabling is what the next wait
        // treats as the end of the read.
        assertFalse(phone.Find("navButtonInputs").isEnabled());

        assertTrue(phone.SettleUntil(() -> phone.Find("navButtonInputs").isEnabled(), 20000));
        assertFalse(Shows(phone, "Downloading..."));
        assertTrue(phone.Find("buttonVehicle").isEnabled());
        for (DSP_COMMANDS get : DSP_COMMANDS.values())
        {
            // Every GET_ command except DIAGNOSTICS and PARA_VALUES must be sent while connecting,
            // and those two must not, so a new GET_ value must either be read on connect or be
            // added to these exceptions.
            boolean read = get.name().startsWith("DSP_COMMAND_GET_") && get != DSP_COMMANDS.DSP_COMMAND_GET_DIAGNOSTICS
                    && get != DSP_COMMANDS.DSP_COMMAND_GET_PARA_VALUES;
            assertEquals(get.name(), read, !device.Received(get).isEmpty());
        }
        // Per-channel reads: for example, 10 channels mean 10 input-config requests and 20
        // EQ-boost requests.
        assertEquals(AxDsp.CHANNELS, device.Received(DSP_COMMANDS.DSP_COMMAND_GET_INPUT_CONFIG).size());
        assertEquals(2 * AxDsp.CHANNELS, device.Received(DSP_COMMANDS.DSP_COMMAND_GET_EQ_BOOST).size());
        // Each device-information characteristic must be read; matching by log prefix ignores any
        // value logged after the name.
        for (String characteristic : new String[] {"1911 NAME", "1912 SERIAL", "1913 BLE_FIRMWARE", "1914 BLE_HARDWARE", "1915 DSP_SOFTWARE", "1916 MANUFACTURER"})
        {
            assertTrue(characteristic, device.log.stream().anyMatch(line -> line.startsWith("[AX-DSP] read " + characteristic)));
        }
        Go(phone, "navButtonLevels");
        assertEquals("7", phone.Text("TextChimeLevel"));
        Go(phone, "navButtonDelayAdjust");
        assertEquals("12", phone.Text("editDelayValue_1"));
    }

    @Test
    public void AnotherPasswordIsAskedAndOnlyTheRightOneConnects()
    {
        // A non-default password makes the app ask for it instead of connecting straight away.
        device.password = "4321";
        phone.Launch();
        Pick(phone);
        assertTrue(phone.SettleUntil(() -> Shows(phone, "Enter Password"), 5000));
        // The "=1234" suffix on the Press name is how these tests fill editPassword with text.
        phone.Press("editPassword=1234");
        phone.Press("buttonSet");
        phone.Settle(200);
        assertTrue(Shows(phone, "Invalid Password"));
        assertFalse(phone.activity.Connected());
        // Dismissing Invalid Password must also drop the link and return to the connection screen.
        phone.Press("buttonOk");
        assertTrue(phone.SettleUntil(() -> !device.Connected(), 3000));
        assertEquals("FragmentBluetoothConnection", phone.VisibleScreen());

        Pick(phone);
        assertTrue(phone.SettleUntil(() -> Shows(phone, "Enter Password"), 5000));
        // Set starts disabled while the password field is empty.
        assertFalse(phone.Find("buttonSet").isEnabled());
        phone.Press("editPassword=4321");
        phone.Press("buttonSet");
        assertTrue(phone.SettleUntil(() -> phone.Find("navButtonInputs").isEnabled(), 20000));
        assertEquals("Connected to " + device.name + " (" + device.rssi + ")", phone.Text("textConnectionStatus"));
        assertEquals("FragmentConfig", phone.VisibleScreen());
    }

    @Test
    public void StatusFollowsTheLinkWithTheRssiInBrackets()
    {
        Connect();
        // The default name and rssi give this exact text; the bracketed number is the rssi.
        assertEquals("Connected to AX-DSP-X 0001 (-55)", phone.Text("textConnectionStatus"));
        // A later rssi must reach the status without reconnecting.
        device.SetRssi(-71);
        assertTrue(phone.SettleUntil(() -> phone.Text("textConnectionStatus").equals("Connected to AX-DSP-X 0001 (-71)"), 3000));
        // A drop from the device side resets the status and raises a Disconnected alert.
        device.Drop();
        phone.Settle(200);
        assertEquals("Not Connected", phone.Text("textConnectionStatus"));
        assertTrue(Shows(phone, "Disconnected from AX-DSP!"));
    }

    @Test
    public void DisconnectEndsTheLinkAndDisablesTheControls()
    {
        Connect();
        Go(phone, "navButtonConnection");
        phone.Press("buttonDisconnect");
        phone.Settle(200);
        assertFalse(device.Connected());
        assertEquals("Not Connected", phone.Text("textConnectionStatus"));
        assertEquals("FragmentBluetoothConnection", phone.VisibleScreen());
        assertFalse(phone.Find("navButtonInputs").isEnabled());
        assertFalse(phone.activity.findViewById(R.id.buttonVehicle).isEnabled());
        // With nothing dirty or unapplied, Disconnect acts at once with no confirm dialog.
        assertFalse(Shows(phone, "Confirm Disconnect"));
    }

    @Test
    public void ScanAndDisconnectAskFirstWhileChangesAreUnsaved()
    {
        // A dirty device makes the connect read report unsaved changes, which shows the textAlerts
        // banner right after connecting.
        device.dirty = true;
        Connect();
        assertTrue(Shown(phone, "textAlerts"));
        Go(phone, "navButtonConnection");
        phone.Press("buttonDisconnect");
        phone.Settle(100);
        assertTrue(Shows(phone, "Confirm Disconnect"));
        assertTrue(Shows(phone, phone.activity.getString(R.string.message_dirty_disconnect)));
        // Answering No keeps the link.
        phone.Press("buttonNo");
        phone.Settle(100);
        assertTrue(device.Connected());

        // With the not-applied flag also set, the scan and disconnect prompts that follow show the
        // not-applied messages although the dirty flag is still set.
        phone.activity.SetNotAppliedFlag(true);
        phone.Press("buttonScan");
        phone.Settle(100);
        assertTrue(Shows(phone, "Confirm Scan"));
        assertTrue(Shows(phone, phone.activity.getString(R.string.message_not_applied_scan)));
        phone.Press("buttonNo");
        phone.Settle(100);
        assertTrue(device.Connected());
        // No to Confirm Scan leaves the scan unstarted.
        assertEquals("SCAN", phone.Text("buttonScan"));

        phone.Press("buttonDisconnect");
        phone.Settle(100);
        assertTrue(Shows(phone, phone.activity.getString(R.string.message_not_applied_disconnect)));
        // Yes disconnects and must clear both flags and the banner.
        phone.Press("buttonYes");
        phone.Settle(200);
        assertFalse(device.Connected());
        assertEquals("Not Connected", phone.Text("textConnectionStatus"));
        assertFalse(Shown(phone, "textAlerts"));
        assertFalse(phone.activity.GetDirtyFlag() || phone.activity.GetNotAppliedFlag());
    }

    @Test
    public void NakIsReportedAndDspNotOnDisconnects()
    {
        Connect();
        // reply sets how the device answers the next command; NAK shows an alert but keeps the
        // link and leaves Identify usable.
        device.reply = AxDsp.Reply.NAK;
        phone.Press("buttonIdentify");
        phone.Settle(300);
        assertTrue(Shows(phone, "NAK received from AX-DSP"));
        assertTrue(device.Connected());
        assertTrue(phone.Find("buttonIdentify").isEnabled());

        // DSP_OFF, unlike NAK, ends the link and returns to the connection screen.
        device.reply = AxDsp.Reply.DSP_OFF;
        phone.Press("buttonIdentify");
        phone.Settle(300);
        assertTrue(Shows(phone, "DSP is not on"));
        assertFalse(device.Connected());
        assertEquals("FragmentBluetoothConnection", phone.VisibleScreen());
        assertFalse(phone.Find("navButtonInputs").isEnabled());
    }

    @Test
    public void MissedAckOrDataReplyTimesOutAndDisconnects()
    {
        Connect();
        // With no reply at all the app times out waiting for the ACK and shows both the alert
        // title and the ACK TIME OUT detail.
        device.reply = AxDsp.Reply.NONE;
        phone.Press("buttonIdentify");
        assertTrue(phone.SettleUntil(() -> Shows(phone, "Time Out from AX-DSP") && !device.Connected(), 10000));
        assertTrue(Shows(phone, "ACK TIME OUT"));
        assertFalse(device.Connected());
        assertEquals("FragmentBluetoothConnection", phone.VisibleScreen());
        phone.Press("buttonOk");
        phone.Settle(100);

        // reply is still NONE here, so the reconnect's reads end in the data timeout, and neither
        // side is left connected.
        Pick(phone);
        assertTrue(phone.SettleUntil(() -> Shows(phone, "Data Time Out from AX-DSP"), 10000));
        assertTrue(Shows(phone, "ACTION_DATA_TIME_OUT"));
        assertFalse(phone.activity.Connected());
        assertFalse(device.Connected());
    }

    @Test
    public void DeviceWithoutTheDspServiceIsInvalid()
    {
        // Without the service the device is rejected before any command, so no password request is
        // sent.
        device.dspServiceOffered = false;
        phone.Launch();
        Pick(phone);
        assertTrue(phone.SettleUntil(() -> Shows(phone, "Invalid Service"), 5000));
        assertFalse(phone.activity.Connected());
        assertEquals("FragmentBluetoothConnection", phone.VisibleScreen());
        assertTrue(device.Received(DSP_COMMANDS.DSP_COMMAND_GET_PASSWORD).isEmpty());
    }

    @Test
    public void BannerShowsOnceAChangeIsSentAndClearsOnLockDown()
    {
        Connect();
        assertFalse(Shown(phone, "textAlerts"));
        phone.Press("buttonIdentify");
        phone.Settle(200);
        // Connecting and Identify do not raise the banner; only the sent vehicle change does.
        assertFalse(Shown(phone, "textAlerts"));
        phone.Press("buttonVehicle");
        phone.Settle(300);
        phone.Press("buttonVehicleApply");
        phone.Settle(300);
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE).size());
        assertEquals("WARNING: Settings have changed - Make sure to 'Lock Down' before Exiting App", phone.Text("textAlerts"));
        phone.Press("buttonLockDown");
        // Waits for the LOCK command, then one more settle lets the banner clear after its reply.
        assertTrue(phone.SettleUntil(() -> !device.Received(DSP_COMMANDS.DSP_COMMAND_LOCK).isEmpty(), 3000));
        phone.Settle(200);
        assertFalse(Shown(phone, "textAlerts"));
    }

    @Test
    public void NavButtonsShowTheirScreensAndTheGuideOpensTheManuals()
    {
        Connect();
        // Each nav button is paired with the fragment class name it must show.
        String[][] screens = {
                {"navButtonInstruct", "FragmentInstruction"}, {"navButtonConnection", "FragmentBluetoothConnection"},
                {"navButtonConfig", "FragmentConfig"}, {"navButtonInputs", "FragmentOutputs_X"},
                {"navButtonCrossover", "FragmentCrossover_X"}, {"navButtonLevels", "FragmentLevels"},
                {"navButtonEqAdjust", "FragmentEqSettings_X"}, {"navButtonDelayAdjust", "FragmentDelayAdjustInput_X"}};
        for (String[] screen : screens)
        {
            phone.Press(screen[0]);
            phone.Settle(100);
            assertEquals(screen[1], phone.VisibleScreen());
            for (String[] other : screens)
            {
                // Only the pressed button may have the selected background; every other must not.
                assertEquals(other[0], other == screen, Highlighted(other[0]));
            }
        }
        Go(phone, "navButtonInstruct");
        phone.Press("buttonVisit_X_WebSite");
        // Manual links go out as ACTION_VIEW intents, and only the end of the URL is checked.
        Intent manual = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertTrue(manual.getDataString().endsWith("dsp-x-manual.pdf"));
        phone.Press("buttonVisit_L_WebSite");
        manual = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertTrue(manual.getDataString().endsWith("dsp-l-manual.pdf"));
    }

    @Test
    public void EqButtonPicksParametricFirstThenTheBoard()
    {
        // An L name with a parametric EQ type opens the parametric screen; after switching to
        // graphic, the same button opens the LC board screen.
        device.SetName("AX-DSP-L 0440");
        device.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal();
        Connect();
        Go(phone, "navButtonEqAdjust");
        assertEquals("FragmentParametricEQSettings", phone.VisibleScreen());
        assertTrue(Highlighted("navButtonEqAdjust"));
        Go(phone, "navButtonConfig");
        phone.Press("buttonEqType");
        phone.Settle(100);
        phone.Find("radioEqTypeGraphic").performClick();
        phone.Press("buttonOk");
        phone.Settle(300);
        Go(phone, "navButtonEqAdjust");
        assertEquals("FragmentEqSettings_LC", phone.VisibleScreen());
    }

    @Test
    public void DeviceKindFollowsTheAdvertisedName()
    {
        // Without the DSP service each pick ends at Invalid Service, so the loop tries every name
        // with no full connect; type, app type and channel count are already set by then.
        device.dspServiceOffered = false;
        phone.Launch();
        String[][] kinds = {
                {"AX-DSP-X 0001", "AX_DSP_420", "APP_TYPE_AX"}, {"AX-DSP-M 0002", "AX_DSP_420", "APP_TYPE_AX_M"},
                {"AX-DSP-E 0003", "AX_DSP_420", "APP_TYPE_AX_E"}, {"AX-DSP-L 0004", "AX_DSP_440", "APP_TYPE_AX"},
                {"BC-DSP-L 0005", "AX_DSP_440", "APP_TYPE_BC"}};
        for (String[] kind : kinds)
        {
            device.SetName(kind[0]);
            Pick(phone);
            assertEquals(kind[0], phone.activity.GetAxDspType().name(), kind[1]);
            assertEquals(kind[0], MainActivity.GetAppType().name(), kind[2]);
            // 440 types support 5 channels and 420 types 10.
            assertEquals(kind[0], kind[1].equals("AX_DSP_440") ? 5 : 10, phone.activity.GetNumberSupportedChannels());
            assertTrue(phone.SettleUntil(() -> Shows(phone, "Invalid Service"), 5000));
            phone.Press("buttonOk");
            phone.Settle(100);
        }
    }

    @Test
    public void VehicleReplyKeepsItsHighByteAndMapsNoneToGeneral()
    {
        // 0x10B is 267, so reading back 0x10B shows the high byte 0x01 is kept and not cut down to
        // one byte.
        device.vehicleId = 0x10B;
        device.modelId = 2;
        Connect();
        assertEquals(0x10B, phone.activity.GetVehicleID());
        assertEquals(2, phone.activity.GetModelID());
        // Both byte sets must map to vehicle 1 and model 1, the general type named in the title.
        int[][] general = {{0, 0, 5, 0}, {1, 0, 0, 0}};
        for (int[] reply : general)
        {
            device.Notify(DSP_DATA.DSP_DATA_VEHICLE_TYPE, reply);
            phone.Settle(100);
            assertEquals(1, phone.activity.GetVehicleID());
            assertEquals(1, phone.activity.GetModelID());
        }
    }

    @Test
    public void DisconnectDuringAScanStopsItSoTheNextPressScansAgain()
    {
        phone.Launch();
        Go(phone, "navButtonConnection");
        phone.Press("buttonScan");
        phone.Settle(200);
        // Disconnect with no link must still stop a running scan, so the button reads SCAN again.
        phone.Press("buttonDisconnect");
        phone.Settle(200);
        assertEquals("SCAN", phone.Text("buttonScan"));
        phone.Press("buttonScan");
        phone.Settle(200);
        assertEquals("Scanning for AX-DSP's...", phone.Text("textConnectionStatus"));
        assertEquals("STOP", phone.Text("buttonScan"));
    }

    private static long Timers()
    {
        // Counts live threads with java.util.Timer's default names, such as Timer-0 and Timer-1.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void ReopenedAppLeavesNoScanReceiverOrTimerBehind()
    {
        phone.Launch();
        Go(phone, "navButtonConnection");
        phone.Press("buttonScan");
        phone.Settle(200);
        long timers = Timers();
        // Stops Robolectric from calling onServiceDisconnected on unbind, so that teardown
        // callback plays no part in what is checked after the relaunch.
        shadowOf(phone.app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Destroys the activity mid-scan; the relaunch must add no Timer thread and leave no scan
        // callback registered.
        phone.controller.pause().stop().destroy();
        phone.Launch();
        assertEquals(timers, Timers());
        assertTrue(phone.Connect());
        BluetoothAdapter adapter = ((BluetoothManager) phone.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals("Connected to " + device.name + " (" + device.rssi + ")", phone.Text("textConnectionStatus"));
    }
}
