/*
 * Drives the app under Robolectric through its vehicle list download and the configuration screen.
 * Each test checks both what the screens show and what packets the AxDsp device object receives.
 * Each test gets a fresh Phone in Start and closes it in Stop, and most first call Connect, which
 * launches, connects, reads the device and opens the configuration screen. Helpers read and pick
 * spinner items, open the About dialog and fetch a command's last packet. Waits use Settle or
 * SettleUntil with a time limit so the app's background work can finish.
 */
package com.rentavia.AX_DSP;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rentavia.AX_DSP.ConnectionTest.Go;
import static com.rentavia.AX_DSP.ConnectionTest.Pick;
import static com.rentavia.AX_DSP.ConnectionTest.Shown;
import static com.rentavia.AX_DSP.ConnectionTest.Shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The vehicle list and the configuration screen's jobs, on the AX-DSP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
    /**
     * Bytes of the list file under stubs/ftp, read once when the class loads. The path is relative
     * to the working directory, and a read failure becomes an IllegalStateException, which fails
     * every test in the class.
     */
    private static final byte[] SERVED = ReadServed();

    private static byte[] ReadServed()
    {
        try
        {
            return Files.readAllBytes(new File("stubs/ftp/vehicle_types.xml").toPath());
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private Phone phone;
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

    /**
     * Fails the test at once unless the connection and the first read both succeed.
     */
    private void Connect()
    {
        phone.Launch();
        assertTrue("connected and read", phone.Connect());
        Go(phone, "navButtonConfig");
    }

    /**
     * A missing or unreadable file yields an empty array, so a polling caller sees a mismatch and
     * keeps waiting instead of failing on the exception.
     */
    private byte[] VehicleList()
    {
        try
        {
            return Files.readAllBytes(new File(phone.app.getFilesDir(), "vehicle_types.xml").toPath());
        }
        catch (java.io.IOException e)
        {
            return new byte[0];
        }
    }

    /**
     * True only once the app's copy matches the served bytes exactly, polled for up to 5000 ms; a
     * partial file does not count.
     */
    private boolean Downloaded()
    {
        return phone.SettleUntil(() -> Arrays.equals(SERVED, VehicleList()), 5000);
    }

    private List<String> Items(String spinner_id)
    {
        Spinner spinner = (Spinner) phone.Find(spinner_id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
        {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /**
     * The item must be in the list, and its index becomes the position in the "id:position" form
     * that Press uses to select a spinner item.
     */
    private void Choose(String spinner_id, String item)
    {
        int position = Items(spinner_id).indexOf(item);
        assertTrue(item, position >= 0);
        phone.Press(spinner_id + ":" + position);
        phone.Settle(200);
    }

    private void Click(String id_name)
    {
        phone.Find(id_name).performClick();
        phone.Settle(100);
    }

    /**
     * Returns the app, vehicle and device texts joined by newlines in that order. It then closes
     * the dialog, so the next step starts from the screen beneath.
     */
    private String About()
    {
        phone.Press("buttonAbout");
        phone.Settle(300);
        String text = ((TextView) phone.Find("about_app")).getText() + "\n" + ((TextView) phone.Find("about_vehicle")).getText()
                + "\n" + ((TextView) phone.Find("about_386")).getText();
        phone.Press("buttonOK");
        phone.Settle(100);
        return text;
    }

    /**
     * Data of the newest packet for that command; with no such packet, get(-1) throws and the test
     * errors.
     */
    private byte[] LastData(DSP_COMMANDS command)
    {
        List<AxDsp.Packet> packets = device.Received(command);
        return packets.get(packets.size() - 1).Data();
    }

    /**
     * Leaves the vehicle dialog closed after Apply, with the OE amp radios as the chosen model
     * sets them.
     */
    private void ApplyVehicle(String manufacturer, String model)
    {
        phone.Press("buttonVehicle");
        phone.Settle(300);
        Choose("spinManufacturer", manufacturer);
        Choose("spinModel", model);
        phone.Press("buttonVehicleApply");
        phone.Settle(300);
    }

    /**
     * The launch alone starts the download. About then reports list version 1.1 marked as
     * downloaded, and no alert about a missing internet connection appears.
     */
    @Test
    public void VehicleListIsDownloadedAtStartAndAboutShowsItsVersion()
    {
        phone.Launch();
        assertTrue(Downloaded());
        Go(phone, "navButtonConfig");
        String about = About();
        assertTrue(about, about.contains("Vehicle Data Version: 1.1"));
        assertTrue(about, about.contains("(Downloaded)"));
        assertFalse(Shows(phone, "No Internet Connection"));
    }

    /**
     * With the server stopped, the alert shows within 5 s, and the file in the files directory
     * stays byte for byte the copy from the assets. About reports it as version 1.0 "(Default)".
     */
    @Test
    public void WithoutTheServerTheShippedListStaysAndNoInternetShows() throws Exception
    {
        VehicleListServer.Stop();
        phone.Launch();
        assertTrue(phone.SettleUntil(() -> Shows(phone, "No Internet Connection"), 5000));
        try (InputStream shipped = phone.app.getAssets().open("vehicle_types.xml"))
        {
            assertArrayEquals(shipped.readAllBytes(), VehicleList());
        }
        phone.Press("buttonOk");
        Go(phone, "navButtonConfig");
        String about = About();
        assertTrue(about, about.contains("Vehicle Data Version: 1.0"));
        assertTrue(about, about.contains("(Default)"));
    }

    /**
     * The manufacturer list starts with " General", leading space included. After a manufacturer,
     * a model and the no-amp radio are chosen, Apply closes the dialog and sends vehicle id 11 and
     * model id 1 in the first four bytes of the vehicle packet. The device stores both ids, the
     * alerts text appears and About shows the pair as 11-1.
     */
    @Test
    public void VehicleIsChosenByMakeAndModelAndApplied()
    {
        Connect();
        phone.Press("buttonVehicle");
        phone.Settle(300);
        assertTrue(Shows(phone, "Select Vehicle"));
        assertEquals(Arrays.asList(" General", "Cadillac", "Chevrolet", "Ford", "Harley", "Ram"), Items("spinManufacturer"));
        Choose("spinManufacturer", "Chevrolet");
        assertEquals(Arrays.asList("Malibu", "Silverado - 2014-2018"), Items("spinModel"));
        Choose("spinModel", "Silverado - 2014-2018");
        Click("radioWithoutOeAmp");
        phone.Press("buttonVehicleApply");
        phone.Settle(300);
        assertFalse(Shows(phone, "Select Vehicle"));
        assertArrayEquals(new byte[] {11, 0, 1, 0}, Arrays.copyOf(LastData(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE), 4));
        assertEquals(11, device.vehicleId);
        assertEquals(1, device.modelId);
        assertTrue(Shown(phone, "textAlerts"));
        String about = About();
        assertTrue(about, about.contains("Type: Chevrolet Silverado - 2014-2018 (11-1)\nHas OE Amp: No"));
    }

    /**
     * For a manufacturer with a single model, both radios are disabled, with the with-amp radio
     * checked and labelled from the list. A model whose choice is fixed to no amp disables and
     * checks the no-amp radio, and other models enable the with-amp radio with the list's label,
     * or "With OE Amp" when none is given. Applying the same model with the amp sends vehicle id
     * 10 instead of 11. The turn tick volume then shows on the levels screen, but not after
     * vehicle id 20.
     */
    @Test
    public void OeAmpRadiosAndTurnTicksFollowTheListsRules()
    {
        Connect();
        phone.Press("buttonVehicle");
        phone.Settle(300);
        Choose("spinManufacturer", "Cadillac");
        assertEquals(Arrays.asList("Escalade - 2015-2020"), Items("spinModel"));
        assertFalse(phone.Find("radioWithOeAmp").isEnabled() || phone.Find("radioWithoutOeAmp").isEnabled());
        assertTrue(((TextView) phone.Find("radioWithOeAmp")).getText().equals("UQA or UQG"));
        assertTrue(((android.widget.RadioButton) phone.Find("radioWithOeAmp")).isChecked());
        Choose("spinManufacturer", "Chevrolet");
        Choose("spinModel", "Malibu");
        assertFalse(phone.Find("radioWithoutOeAmp").isEnabled());
        assertTrue(((android.widget.RadioButton) phone.Find("radioWithoutOeAmp")).isChecked());
        Choose("spinModel", "Silverado - 2014-2018");
        assertTrue(phone.Find("radioWithOeAmp").isEnabled());
        assertEquals("STZ, UQS, or Y91", ((TextView) phone.Find("radioWithOeAmp")).getText().toString());
        Choose("spinManufacturer", "Ford");
        assertTrue(phone.Find("radioWithOeAmp").isEnabled());
        assertEquals("With OE Amp", ((TextView) phone.Find("radioWithOeAmp")).getText().toString());
        Choose("spinManufacturer", "Chevrolet");
        Choose("spinModel", "Silverado - 2014-2018");
        Click("radioWithOeAmp");
        phone.Press("buttonVehicleApply");
        phone.Settle(300);
        assertArrayEquals(new byte[] {10, 0, 1, 0}, Arrays.copyOf(LastData(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE), 4));
        Go(phone, "navButtonLevels");
        assertTrue(Shown(phone, "layoutTurnTickVolume"));

        Go(phone, "navButtonConfig");
        ApplyVehicle("Cadillac", "Escalade - 2015-2020");
        assertArrayEquals(new byte[] {20, 0, 1, 0}, Arrays.copyOf(LastData(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE), 4));
        Go(phone, "navButtonLevels");
        assertFalse(Shown(phone, "layoutTurnTickVolume"));
    }

    /**
     * Two taps on the title change nothing. The third turns it red, and once the manufacturer is
     * picked again its model list gains a model. Cancel closes the dialog without any vehicle
     * packet.
     */
    @Test
    public void HiddenVehiclesShowAfterThreeTitleTapsAndCancelSendsNothing()
    {
        Connect();
        phone.Press("buttonVehicle");
        phone.Settle(300);
        Choose("spinManufacturer", "Ford");
        assertEquals(Arrays.asList("F-150 - 2015-2020"), Items("spinModel"));
        phone.Press("vehicle_select_title");
        phone.Press("vehicle_select_title");
        phone.Settle(100);
        assertEquals(Arrays.asList("F-150 - 2015-2020"), Items("spinModel"));
        phone.Press("vehicle_select_title");
        phone.Settle(200);
        assertEquals(Color.RED, ((TextView) phone.Find("vehicle_select_title")).getCurrentTextColor());
        Choose("spinManufacturer", "Ford");
        assertEquals(Arrays.asList("F-150 - 2015-2020", "Mustang - 2015-2020"), Items("spinModel"));
        phone.Press("buttonVehicleCancel");
        phone.Settle(200);
        assertFalse(Shows(phone, "Select Vehicle"));
        assertTrue(device.Received(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE).isEmpty());
    }

    /**
     * An INVALID_VEHICLE reply leads to exactly one send, an alert and vehicle 1-1 in About. The
     * reply is set back to ACK before About is opened.
     */
    @Test
    public void InvalidVehicleAnswerFallsBackToGeneral()
    {
        Connect();
        device.reply = AxDsp.Reply.INVALID_VEHICLE;
        ApplyVehicle("Ford", "F-150 - 2015-2020");
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE).size());
        assertTrue(Shows(phone, "Invalid Vehicle"));
        phone.Press("buttonOk");
        device.reply = AxDsp.Reply.ACK;
        String about = About();
        assertTrue(about, about.contains("Type:  General All Vehicles (1-1)"));
    }

    /**
     * Switches the app type on the same activity and shows the dialog directly, with " General"
     * and "All Vehicles" as arguments and the configuration fragment as target. For each type it
     * checks the manufacturer list and one manufacturer's models.
     */
    @Test
    public void EachKindOfAppListsItsOwnVehicles()
    {
        phone.Launch();
        assertTrue(Downloaded());
        Object[][] kinds = {
                {APP_TYPE.APP_TYPE_AX, Arrays.asList(" General", "Cadillac", "Chevrolet", "Ford", "Harley", "Ram"), "Harley", Arrays.asList("Touring - 2014-2023")},
                {APP_TYPE.APP_TYPE_AX_M, Arrays.asList("Jeep"), "Jeep", Arrays.asList("Wrangler - 2018-2023")},
                {APP_TYPE.APP_TYPE_AX_E, Arrays.asList(" General", "Cadillac"), "Cadillac", Arrays.asList("CT6 - 2019-2020")},
                {APP_TYPE.APP_TYPE_BC, Arrays.asList("Harley"), "Harley", Arrays.asList("Softail - 2018-2023", "Touring - 2014-2023")}};
        for (Object[] kind : kinds)
        {
            phone.activity.SetAppType((APP_TYPE) kind[0]);
            DialogVehicleSelect dialog = new DialogVehicleSelect();
            Bundle args = new Bundle();
            args.putString("manufacturer", " General");
            args.putString("model", "All Vehicles");
            dialog.setArguments(args);
            dialog.setTargetFragment(phone.activity.mConfigurationFragment, 0);
            dialog.show(phone.activity.getSupportFragmentManager(), "Vehicle Select");
            phone.Settle(300);
            assertEquals(kind[0].toString(), kind[1], Items("spinManufacturer"));
            Choose("spinManufacturer", (String) kind[2]);
            assertEquals(kind[0].toString(), kind[3], Items("spinModel"));
            phone.Press("buttonVehicleCancel");
            phone.Settle(100);
        }
    }

    /**
     * GetVehicleTypeInfo maps a vehicle id and model id to manufacturer, model, OE amp flag and a
     * fourth string. An unknown vehicle id, or a known one with an unknown model id, gives "?",
     * "?", "false", "0". GetModelOrdinal maps the names and the amp flag back to the id pair, and
     * a model absent from the list gives 1 and 0. Each lookup opens a new asset stream because the
     * call consumes it.
     */
    @Test
    public void VehicleIdsAndNamesRoundTripThroughTheList() throws Exception
    {
        Object[][] ids = {
                {1, 1, " General", "All Vehicles", "false", "0"}, {11, 1, "Chevrolet", "Silverado - 2014-2018", "false", "0"},
                {10, 1, "Chevrolet", "Silverado - 2014-2018", "true", "0"}, {20, 1, "Cadillac", "Escalade - 2015-2020", "true", "2"},
                {13, 2, "Chevrolet", "Malibu", "false", "1"}, {99, 1, "?", "?", "false", "0"}, {11, 2, "?", "?", "false", "0"}};
        for (Object[] id : ids)
        {
            try (InputStream list = phone.app.getAssets().open("vehicle_types.xml"))
            {
                assertEquals(id[0] + "-" + id[1], Arrays.asList(id).subList(2, 6), DialogVehicleSelect.GetVehicleTypeInfo(list, (int) id[0], (int) id[1]));
            }
        }
        Object[][] names = {
                {"Chevrolet", "Silverado - 2014-2018", false, 11, 1}, {"Chevrolet", "Silverado - 2014-2018", true, 10, 1},
                {"Cadillac", "CT6 - 2019-2020", false, 22, 2}, {"Ford", "Focus", true, 1, 0}};
        for (Object[] name : names)
        {
            try (InputStream list = phone.app.getAssets().open("vehicle_types.xml"))
            {
                assertEquals(name[0] + " " + name[1], Arrays.asList(name[3], name[4]),
                        DialogVehicleSelect.GetModelOrdinal(list, (String) name[0], (String) name[1], (boolean) name[2]));
            }
        }
    }

    /**
     * Cancel after picking parametric sends no type packet. Ok sends type 1 and shows the progress
     * text, then sends one "1922" packet per device channel and one flatten command. The flatten
     * clears the gain planted at paraGain[3][2], and the EQ button then opens the parametric
     * screen.
     */
    @Test
    public void EqTypeChangesTheEqScreenAndResetsItsFiltersOnTheDevice()
    {
        Connect();
        assertTrue(Shown(phone, "buttonEqType"));
        phone.Press("buttonEqType");
        phone.Settle(200);
        Click("radioEqTypeParametric");
        phone.Press("buttonCancel");
        phone.Settle(200);
        assertTrue(device.Received(DSP_COMMANDS.DSP_COMMAND_SET_EQ_TYPE).isEmpty());

        phone.Press("buttonEqType");
        phone.Settle(200);
        Click("radioEqTypeParametric");
        device.paraGain[3][2] = 45;
        phone.Press("buttonOk");
        phone.Settle(300);
        assertEquals(1, LastData(DSP_COMMANDS.DSP_COMMAND_SET_EQ_TYPE)[0]);
        assertEquals(EQ_TYPE.EQ_PARAMETRIC.ordinal(), device.eqType);
        assertTrue(Shows(phone, "Changing Equalizer Type to Parametric"));
        assertEquals(AxDsp.CHANNELS, device.Received("1922").size());
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ).size());
        assertEquals(0, device.paraGain[3][2]);
        Go(phone, "navButtonEqAdjust");
        assertEquals("FragmentParametricEQSettings", phone.VisibleScreen());
    }

    /**
     * When the device treats GET_EQ_TYPE as unknown, the EQ type button stays hidden and the EQ
     * button opens FragmentEqSettings_X.
     */
    @Test
    public void EqTypeShowsOnlyWhenTheDeviceAnswersIt()
    {
        device.unknown.add(DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE);
        Connect();
        assertFalse(Shown(phone, "buttonEqType"));
        Go(phone, "navButtonEqAdjust");
        assertEquals("FragmentEqSettings_X", phone.VisibleScreen());
    }

    /**
     * With the device sending no replies, the lock packet goes unanswered, and after 1.1 s the
     * countdown reads 38 to 40 with the alerts text hidden. Calling the device's private
     * Acknowledge through reflection then closes the dialog within 2 s, and the link stays up.
     */
    @Test
    public void LockDownCountsDownAndClosesOnTheAck()
    {
        device.dirty = true;
        Connect();
        assertTrue(Shown(phone, "textAlerts"));
        device.reply = AxDsp.Reply.NONE;
        phone.Press("buttonLockDown");
        phone.Settle(1100);
        assertTrue(Shows(phone, "Locking Down Data"));
        int seconds_left = Integer.parseInt(((TextView) phone.Find("countdown_text")).getText().toString());
        assertTrue(seconds_left > 37 && seconds_left <= 40);
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_LOCK).size());
        assertFalse(Shown(phone, "textAlerts"));
        device.reply = AxDsp.Reply.ACK;
        ReflectionHelpers.callInstanceMethod(device, "Acknowledge");
        assertTrue(phone.SettleUntil(() -> !Shows(phone, "Locking Down Data"), 2000));
        assertTrue(device.Connected());
    }

    /**
     * Identify sends one packet and shows the chime text; with the default device name the
     * clear-phones row stays hidden.
     */
    @Test
    public void IdentifyPlaysTheChime()
    {
        Connect();
        phone.Press("buttonIdentify");
        phone.Settle(200);
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_IDENTIFY).size());
        assertTrue(Shows(phone, "Chime is Playing"));
        assertFalse(Shown(phone, "layoutClearPhones"));
    }

    /**
     * No sends nothing. Yes sends one reset, after which the app asks for the vehicle type a
     * second time. Once the vehicle button is enabled and the download text is gone, About shows
     * 1-1 instead of the preset vehicle 11.
     */
    @Test
    public void SetDefaultsAsksThenResetsAndReadsAgain()
    {
        device.vehicleId = 11;
        Connect();
        phone.Press("buttonSetDefaults");
        phone.Settle(200);
        assertTrue(Shows(phone, "Reset to Factory Default Settings?"));
        phone.Press("buttonNo");
        phone.Settle(200);
        assertTrue(device.Received(DSP_COMMANDS.DSP_COMMAND_RESET).isEmpty());

        phone.Press("buttonSetDefaults");
        phone.Settle(200);
        phone.Press("buttonYes");
        assertTrue(phone.SettleUntil(() -> device.Received(DSP_COMMANDS.DSP_COMMAND_GET_VEHICLE_TYPE).size() == 2, 10000));
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_RESET).size());
        assertTrue(phone.SettleUntil(() -> phone.Find("buttonVehicle").isEnabled() && !Shows(phone, "Downloading..."), 10000));
        String about = About();
        assertTrue(about, about.contains("Type:  General All Vehicles (1-1)"));
    }

    /**
     * Set stays disabled until something is typed; "editPassword=2468" types into the field. The
     * new password goes out in the packet and the device keeps it. After a disconnect and a new
     * pick, the password prompt accepts it, and the inputs button is enabled within 20 s.
     */
    @Test
    public void SetPasswordChangesWhatTheNextConnectAsks()
    {
        Connect();
        phone.Press("buttonSetPassword");
        phone.Settle(200);
        assertTrue(Shows(phone, "Enter New Password"));
        assertFalse(phone.Find("buttonSet").isEnabled());
        phone.Press("editPassword=2468");
        assertTrue(phone.Find("buttonSet").isEnabled());
        phone.Press("buttonSet");
        phone.Settle(200);
        assertEquals("2468", new String(LastData(DSP_COMMANDS.DSP_COMMAND_SET_PASSWORD), StandardCharsets.US_ASCII).trim());
        assertEquals("2468", device.password);

        Go(phone, "navButtonConnection");
        phone.Press("buttonDisconnect");
        phone.Settle(100);
        phone.Press("buttonYes");
        phone.Settle(200);
        Pick(phone);
        assertTrue(phone.SettleUntil(() -> Shows(phone, "Enter Password"), 5000));
        phone.Press("editPassword=2468");
        phone.Press("buttonSet");
        assertTrue(phone.SettleUntil(() -> phone.Find("navButtonInputs").isEnabled(), 20000));
    }

    /**
     * Of the three entries, only the two confirmed with Set are sent. The last one, "12", arrives
     * as its two ASCII bytes followed by zeros in the first eight bytes, so nothing of the longer
     * entry before it remains.
     */
    @Test
    public void PasswordDialogSendsOnlyOnSetAndOnlyWhatWasTyped()
    {
        Connect();
        String[][] entries = {{"12345678", "buttonSet"}, {"12", "buttonSet"}, {"99", "buttonCancel"}};
        for (String[] entry : entries)
        {
            phone.Press("buttonSetPassword");
            phone.Settle(200);
            phone.Press("editPassword=" + entry[0]);
            phone.Press(entry[1]);
            phone.Settle(200);
        }
        assertEquals(2, device.Received(DSP_COMMANDS.DSP_COMMAND_SET_PASSWORD).size());
        assertArrayEquals(new byte[] {'1', '2', 0, 0, 0, 0, 0, 0}, Arrays.copyOf(LastData(DSP_COMMANDS.DSP_COMMAND_SET_PASSWORD), 8));
        assertEquals("12", device.password);
    }

    /**
     * For a device whose name ends in 0440, the clear-phones row shows. It sends one clear command
     * and stays enabled afterwards, and the row is hidden again once the device is disconnected.
     */
    @Test
    public void ClearPhoneListOnlyOnAConnected440()
    {
        device.SetName("AX-DSP-L 0440");
        Connect();
        assertTrue(Shown(phone, "layoutClearPhones"));
        phone.Press("buttonClearPhones");
        phone.Settle(300);
        assertEquals(1, device.Received(DSP_COMMANDS.DSP_COMMAND_CLEAR_PHONE_LIST).size());
        assertEquals(1, device.phoneListClears);
        assertTrue(phone.Find("buttonClearPhones").isEnabled());
        Go(phone, "navButtonConnection");
        phone.Press("buttonDisconnect");
        phone.Settle(100);
        phone.Press("buttonYes");
        phone.Settle(200);
        Go(phone, "navButtonConfig");
        assertFalse(Shown(phone, "layoutClearPhones"));
    }

    /**
     * Before connecting, About shows the app name, the version and SDK from BuildConfig, list
     * version 1.1 and a "Not Connected" line for each device text. After connecting, it shows
     * vehicle 20-1 with the OE amp and the device fields set at the start.
     */
    @Test
    public void AboutShowsTheAppAndWhenConnectedTheDevice()
    {
        device.board = "257490-0002";
        device.dspSoftware = "3.2";
        device.bleHardware = "H2";
        device.bleFirmware = "F7";
        device.vehicleId = 20;
        phone.Launch();
        assertTrue(Downloaded());
        Go(phone, "navButtonConfig");
        String about = About();
        assertTrue(about, about.contains("Name: AX-DSP\nVersion: " + BuildConfig.VERSION_NAME + "\nSDK: " + BuildConfig.COMPILE_SDK_VERSION
                + "\nVehicle Data Version: 1.1\nUpdated: "));
        assertTrue(about, about.endsWith("(Downloaded)\nNot Connected to an AX-DSP\nNot Connected to an AX-DSP"));

        assertTrue(phone.Connect());
        Go(phone, "navButtonConfig");
        about = About();
        assertTrue(about, about.contains("Type: Cadillac Escalade - 2015-2020 (20-1)\nHas OE Amp: Yes"));
        assertTrue(about, about.contains("Model - Address: AX-DSP-X 0001\nVersion: 3.2\nFilter: 32\nBLE\n    HW Version: H2\n    FW Version: F7"));
    }

    /**
     * Four taps on the vehicle info row send nothing, and the fifth starts polling, with more than
     * two requests within 3 s. Ids show in hex and decimal, so 11 reads "#0B (11)", the two wider
     * fields show four hex digits, such as 0xA5 as "#00A5", and each flag shows 0 or 1. After
     * Drop, the count taken at 500 ms is unchanged 600 ms later, so polling has stopped.
     */
    @Test
    public void DiagnosticsPollTheDeviceUntilTheLinkDrops()
    {
        device.vehicleId = 11;
        device.diagCan = 0xA5;
        device.diagAmpOnIn = 0x0102;
        device.diagBits = 0b1011;
        Connect();
        phone.Press("buttonAbout");
        phone.Settle(300);
        for (int tap = 0; tap < 4; tap++)
        {
            phone.Press("layoutVehicleInfo");
        }
        phone.Settle(200);
        assertTrue(device.Received(DSP_COMMANDS.DSP_COMMAND_GET_DIAGNOSTICS).isEmpty());
        phone.Press("layoutVehicleInfo");
        assertTrue(phone.SettleUntil(() -> device.Received(DSP_COMMANDS.DSP_COMMAND_GET_DIAGNOSTICS).size() > 2, 3000));
        String[][] shown = {{"textVehicleId", "#0B (11)"}, {"textModelId", "#01 (1)"}, {"textCanActive", "#00A5"}, {"textInputSignal", "1"},
                {"textAmpOnIn", "#0102"}, {"textDspInit", "1"}, {"textRapActive", "1"}, {"textSsMute", "0"}, {"textAmpOnOut", "1"}};
        for (String[] text : shown)
        {
            assertEquals(text[0], text[1], ((TextView) phone.Find(text[0])).getText().toString());
        }
        device.Drop();
        phone.Settle(500);
        int polls = device.Received(DSP_COMMANDS.DSP_COMMAND_GET_DIAGNOSTICS).size();
        phone.Settle(600);
        assertEquals(polls, device.Received(DSP_COMMANDS.DSP_COMMAND_GET_DIAGNOSTICS).size());
    }

    /**
     * A configuration file cut off inside its first element, recalled from the list, raises the
     * file error alert. After OK, no reset is sent and the device stays connected.
     */
    @Test
    public void FileErrorAlertLeavesTheDeviceAlone() throws Exception
    {
        Connect();
        File folder = phone.activity.getExternalFilesDir("/AX_DSP_X/");
        try (FileOutputStream out = new FileOutputStream(new File(folder, "broken.xml")))
        {
            out.write("<ax_dsp><configuration".getBytes(StandardCharsets.US_ASCII));
        }
        phone.Press("buttonFileRecall");
        phone.Settle(200);
        phone.Press("recall_file_list:0");
        phone.Settle(200);
        assertTrue(Shows(phone, "Configuration File Error"));
        phone.Press("buttonOk");
        phone.Settle(500);
        assertTrue(device.Received(DSP_COMMANDS.DSP_COMMAND_RESET).isEmpty());
        assertTrue(device.Connected());
    }

    /**
     * Rewrites the downloaded copy so its version element has a separate closing tag and minor 2.
     * About then reads 1.2 and an update time that starts with today's date as MM/dd/yyyy followed
     * by a comma.
     */
    @Test
    public void AboutShowsTheDownloadTimeAndTheVersionOfAnElementWithItsOwnClosingTag() throws Exception
    {
        phone.Launch();
        assertTrue(Downloaded());
        String list = new String(SERVED, StandardCharsets.UTF_8).replace("<version major=\"1\" minor=\"1\"/>", "<version major=\"1\" minor=\"2\"></version>");
        Files.write(new File(phone.app.getFilesDir(), "vehicle_types.xml").toPath(), list.getBytes(StandardCharsets.UTF_8));
        Go(phone, "navButtonConfig");
        String about = About();
        assertTrue(about, about.contains("Vehicle Data Version: 1.2\n"));
        String today = new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date());
        assertTrue(about, about.contains("Updated: " + today + ", "));
    }
}
