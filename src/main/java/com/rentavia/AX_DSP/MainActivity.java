/*
 * Main screen of an Android app that controls an AX-DSP audio processor over Bluetooth LE: it
 * binds a scanner service and a DSP service, hosts every settings screen as a fragment shown one
 * at a time, and routes device traffic between them. Scan requests and results travel as Messenger
 * messages to and from BleScannerService, while connection events and device data arrive as local
 * broadcasts decoded in BleStatusChangeReceiver, which pushes each packet's values into the
 * fragment that owns them. Fragments call back into the public methods here to send commands
 * through dspService, read device capabilities and show progress or alert dialogs. Device type, EQ
 * type and connection flags are held here and decide which EQ fragment is shown, saved to XML or
 * loaded from XML. dspService stays null until the bind started in onCreate completes, so every
 * call that uses it depends on that connection having been made.
 */
package com.rentavia.AX_DSP;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends FragmentActivity
        implements FragmentBluetoothConnection.IBluetoothActionListener, View.OnClickListener {

    static final int HAS_NO_OE_AMP = 1;
    private final static String TAG = "AX-DSP";
    /**
     * Set from the fine-location permission result; EnableControls forces every fragment's
     * controls off while this is false.
     */
    private boolean bluetooth_enabled = false;
    /**
     * Set from the external-storage write permission result and only reported through
     * FileSaveIsEnabled; nothing in this class checks it before writing.
     */
    private boolean file_save_enabled = false;
    /**
     * Request code passed when asking the user to resolve disabled location settings in
     * EnableLocation.
     */
    private final int REQUEST_LOCATION = 199;
    /**
     * Mirrors the device's dirty flag (DATA_DIRTY_FLAG packets) and, through UpdateAlertMessage,
     * shows the "Lock Down" warning banner.
     */
    private boolean dirty_flag = false;
    /**
     * Takes priority over dirty_flag in the alert banner, so the "Recalled but not Applied"
     * warning hides the dirty warning while both are set.
     */
    private boolean not_applied = false;
    private boolean reading_data = false;
    /**
     * While true, a GATT disconnect does not overwrite the status text, so "Scanning for
     * AX-DSP's..." stays visible during a scan.
     */
    private boolean scanning_for_devices = false;
    /**
     * Set once state is saved or the activity is being destroyed; the disconnect handler then
     * skips switching screens, because a fragment transaction committed after state saving throws
     * IllegalStateException.
     */
    private boolean mShuttingDown = false;
    /**
     * Null until BleScannerService is bound and this client has been registered with it; reset to
     * null when registration fails or the service disconnects.
     */
    private Messenger mScannerService = null;
    private DialogProgress progress_dialog;
    private DialogProgressCountUpDown progress_dialog_countUpDown;
    private Handler scanHandler;
    private Context my_context;
    private View mainContentView;
    /**
     * Recreated in every onStart; GetVehicleTypeStream reads from it, so it must not be used
     * before the first onStart.
     */
    public VehicleTypeFile vehicleTypeFile = null;
    /**
     * The KEY_DEVICE_* names are the bundle keys BleScannerService uses in MSG_DEVICE_FOUND
     * messages, read back in IncomingHandler.
     */
    public final static String
            KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    public final static String
            KEY_DEVICE_ADDRESS = "KEY_DEVICE_ADDRESS";
    public final static String
            KEY_DEVICE_RSSI = "KEY_DEVICE_RSSI";
    public final static String[] KEYS = new String[]{
            KEY_DEVICE_NAME, "KEY_MAC_ADDRESS", KEY_DEVICE_RSSI};
    public final static String
            KEY_FILE_NAME = "KEY_FILE_NAME";
    public final static String[] KEY_FILE_NAMES = new String[]{KEY_FILE_NAME};
    public final static int[] IDS = new int[]{android.R.id.text1};
    private final static int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE = 2;
    public DspService dspService = null;
    /**
     * Chooses what SERVICE_DISCOVERY_COMPLETE does: request the device password first, or treat
     * the link as ready at once.
     */
    private CONNECTION_TYPE connectionType = CONNECTION_TYPE.CONNECT_NORMAL;
    /**
     * Static, so the device type is shared by every instance and survives activity recreation
     * within the same process; SetBoardType reads it.
     */
    private static AX_DSP_TYPE ax_dsp_type = AX_DSP_TYPE.AX_DSP_420;
    /**
     * The defaults of 10 channels and 31 bands match the AX_DSP_420 default type; SetAxDspType
     * changes both together.
     */
    private int numberSupportedChannels = 10;
    private int numberSupportedEqBands = 31;
    /**
     * Becomes true the first time a valid EQ type packet arrives and is never set back to false in
     * this class.
     */
    private boolean supports_parametric = false;
    private EQ_TYPE eqType = EQ_TYPE.EQ_GRAPHIC;
    private static APP_TYPE app_type = APP_TYPE.APP_TYPE_AX;
    private boolean turn_tick_volume_supported = false;
    /**
     * Cleared on every non-empty data packet and set only by a DSP_DATA_UNKNOWN packet, so it
     * reflects just the most recent packet.
     */
    private boolean unknowm_get_cmd = false;
    private boolean vehicle_supports_turn_ticks = false;
    /**
     * Static and only ever set to true, so once a 32-bit board has been seen it stays reported for
     * the rest of the process.
     */
    private static boolean filter_is_32bit = false;

    /**
     * The stored name is shown in the status bar as "Connected to <name>" when connection
     * completes and on each RSSI update.
     */
    public void SetDeviceName(String deviceName) {
        connected_to_name = deviceName;
    }

    public String GetDeviceName() {
        return connected_to_name;
    }

    /**
     * Derives the channel and band counts from the type: AX_DSP_440 gives 5 channels and 15 bands,
     * any other type 10 channels and 31 bands.
     */
    public void SetAxDspType(AX_DSP_TYPE thisType) {
        ax_dsp_type = thisType;
        numberSupportedChannels = ax_dsp_type == AX_DSP_TYPE.AX_DSP_440 ? 5 : 10;
        numberSupportedEqBands = ax_dsp_type == AX_DSP_TYPE.AX_DSP_440 ? 15 : 31;
    }

    public AX_DSP_TYPE GetAxDspType() {
        return ax_dsp_type;
    }

    public void SetAppType(APP_TYPE thisAppType) {
        app_type = thisAppType;
    }

    public static APP_TYPE GetAppType() {
        return app_type;
    }

    /**
     * Marks filters as 32-bit when the device is an AX_DSP_440 or the board name starts with
     * either of two fixed prefixes; it reads the static device type, so SetAxDspType must run
     * first for the 440 case to count.
     */
    public static void SetBoardType(String board_name) {
        if(ax_dsp_type.equals(AX_DSP_TYPE.AX_DSP_440) ||
                board_name.startsWith("257490") ||
                board_name.startsWith("257496"))
        {
            filter_is_32bit =  true;
        }
    }

    public static boolean FilterIs32Bit() {
        return filter_is_32bit;
    }

    public void SetTurnTickVolumeSupported(boolean value) {
        turn_tick_volume_supported = value;
    }

    public boolean GetTurnTickVolumeSupported() {
        return turn_tick_volume_supported;
    }

    /**
     * True only when the last non-empty data packet carried the DSP_DATA_UNKNOWN id, meaning the
     * device did not recognise the preceding request.
     */
    public boolean GetCommandWasUnknown() {
        return unknowm_get_cmd;
    }

    public int GetNumberSupportedChannels() {
        return numberSupportedChannels;
    }

    public int GetNumberEqBands() {
        return numberSupportedEqBands;
    }

    public void SetEqType(EQ_TYPE thisEqType) {
        eqType = thisEqType;
    }

    public EQ_TYPE GetEqType() {
        return eqType;
    }
    /**
     * Delegates to the configuration fragment and returns whatever status that fragment reports
     * for sending the EQ type.
     */
    public int SendEqType()
    {
        return mConfigurationFragment.SendEqType();
    }

    public void SetSupportsParametric(boolean isSupported) {
        supports_parametric = isSupported;
    }

    public boolean GetSupportsParametric() {
        return supports_parametric;
    }

    /**
     * Clears bit 0 and every bit above the low byte, then accepts 10 to 19; for example 11 becomes
     * 10 and is accepted, 19 becomes 18 and is accepted, 21 becomes 20 and is rejected, and 266
     * (0x10A) becomes 10 and is accepted.
     */
    public void SetVehicleSupportsTurnTicks(int vehicle_id) {
        vehicle_supports_turn_ticks = false;
        // Masking with 0xfe makes each odd id behave like the even id below it and drops the high
        // byte.
        vehicle_id &= 0xfe;
        if((vehicle_id >= 10) && (vehicle_id < 20)) {
            vehicle_supports_turn_ticks = true;
        }
    }

    public boolean GetVehicleSupportsTurnTicks() {
        return vehicle_supports_turn_ticks;
    }

    public boolean EqIsParametric() {return(eqType == EQ_TYPE.EQ_PARAMETRIC);}

    /**
     * Sends a flatten-EQ command carrying the slave mask in one byte and the offset as two bytes,
     * low byte first; an offset of 0x0123 goes out as 0x23 then 0x01, and anything above 16 bits
     * or a mask above 8 bits is cut off.
     */
    public
    void DspFlattenEq(int slave_mask, int master_slave_eq_offset)
    {
        DspCommand dsp_cmd = new DspCommand(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ);
        dsp_cmd.SetData((byte)slave_mask, (byte)master_slave_eq_offset, (byte)(master_slave_eq_offset>>8));
        dspService.SendDspCommand(dsp_cmd);
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mConnection = new ServiceConnection() {

        // Wraps the scanner binder in a Messenger and registers this activity so the service can
        // send state changes and found devices back.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // A fresh binding starts in UNKNOWN so stateChanged does not see a CONNECTED state
            // left from an earlier binding.
            mState = BleScannerService.State.UNKNOWN;
            mScannerService = new Messenger(service);
            try {
                // register this client with the scanner service
                Message msg = Message.obtain(null, BleScannerService.MSG_REGISTER);
                // Setting replyTo to mMessenger is what lets BleScannerService reply; without it
                // no scan results would reach IncomingHandler.
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mScannerService.send(msg);
                } else {
                    mScannerService = null;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error connecting to BleScannerService", e);
                mScannerService = null;
            }
        }

        // After this, stopScan and startScan would be sending to a null messenger, so scanning
        // needs a new binding.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mScannerService = null;
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mDspConnection = new ServiceConnection() {

        // DspService runs in this process, so the binder is cast to its LocalBinder to get the
        // service object directly.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            dspService = ((DspService.LocalBinder) service).getService();
            Log.d(TAG, "onServiceConnected mService= " + dspService);
            // A failed initialize is only logged; the service reference is kept and given this
            // activity regardless.
            if (!dspService.initialize(my_context)) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            SetFragmentDspServices();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the RSSI timer stop polling, since UpdateRssiTask
            // checks dspService for null.
            dspService = null;
            SetFragmentDspServices();
        }

    };

    private String connected_to_name;
    private GoogleApiClient googleApiClient;
    private BleScannerService.State mState;
     private final FragmentInstruction mSetupInstructionFragment = FragmentInstruction.newInstance();
    private final FragmentBluetoothConnection mBluetoothConnectionFragment = FragmentBluetoothConnection.newInstance();
    protected final FragmentConfig mConfigurationFragment = FragmentConfig.newInstance();
    protected final FragmentCrossover_X mCrossover_X_Fragment = FragmentCrossover_X.newInstance();
    protected final FragmentEqSettings_X mEqualizer_X_Fragment = FragmentEqSettings_X.newInstance();
    protected final FragmentEqSettings_LC mEqualizer_LC_Fragment = FragmentEqSettings_LC.newInstance();
    protected final FragmentParametricEQSettings mParametric_EQ_Fragment = FragmentParametricEQSettings.newInstance();
    protected final FragmentDelayAdjustInput_X mDelayAdjust_X_Fragment = FragmentDelayAdjustInput_X.newInstance();
    protected final FragmentLevels mLevelsFragment = FragmentLevels.newInstance();
    public final FragmentOutputs_X mOutputs_X_Fragment = FragmentOutputs_X.newInstance();
    private boolean connected = false;
    private final ArrayList<CScreenNavigation> screen_fragments = new ArrayList<>();
    private TextView textStatusConnection;
    private TextView textAlertMessage;

    private Button nav_button_instruct;
    private Button nav_button_scan;
    private Button nav_button_config;
    private Button nav_button_inputs;
    private Button nav_button_crossover;
    private Button nav_button_levels;
    private Button nav_button_eq_adjust;
    private Button nav_button_delay_adjust;

    /**
     * Decodes every local broadcast from the DSP and scanner layers; LocalBroadcastManager
     * delivers on the main thread, so each case can touch views and fragments directly.
     */
    private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action != null) {
                // The extras bundle is fetched once and used by the cases that read EXTRA_DATA or
                // BLE_BYTES.
                Bundle bundle = intent.getExtras();

                switch (action) {
                    case "SERVICE_DISCOVERY_COMPLETE":
                        Log.i("BroadcastReceiver", "<<<<<<<<< AX-DSP Connection Complete");
                        // In password mode the device password is requested and the link is not
                        // marked connected here; the reply arrives later as a DATA_PASSWORD packet
                        // handed to the connection fragment.
                        if (connectionType == CONNECTION_TYPE.CONNECT_PASSWORD_VALIDATE) {
                            Log.i("DSP_CMD_GET_PASSWORD", "Start");
                            DspCommand dspCommand = new DspCommand(DSP_COMMANDS.DSP_COMMAND_GET_PASSWORD);
                            dspService.GetDspData(dspCommand);
                            // Blocks on the device reply and then pauses 20 ms, all on the main
                            // thread, before logging the end of the request.
                            dspService.WaitForData();
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                Log.d("BleStatusChangeReceiver", e.getMessage());
                            }
                            Log.i("DSP_CMD_GET_PASSWORD", "End");
                        } else if (connectionType == CONNECTION_TYPE.CONNECT_NORMAL) {
                            Log.i("NO PASSWORD", "--");
                            UpdateConnectionStatus("Connected to " + connected_to_name, true);
                            connected = true;
                            switchScreen(mConfigurationFragment);
                            mConfigurationFragment.ConnectionComplete();
                        }
                        break;

                    case "ACTION_GATT_CONNECTED":
                        Log.i("BroadcastReceiver", "DspService Connected");
                        Log.i("Main.onReceive", "ACTION_GATT_CONNECTED");
                        break;
                    case "ACTION_RSSI_UPDATE":
                        UpdateConnectionStatus("Connected to " + connected_to_name, true);
                        break;
                    // A disconnect tears the session down: status text, progress dialog, connected
                    // flag, screen, then the service's GATT resources.
                    case "ACTION_GATT_DISCONNECTED":
                        Log.i("BroadcastReceiver", "DspService Disconnected");
                        if (!scanning_for_devices)
                            UpdateConnectionStatus("Not Connected", false);
                        ProgressBarDismiss();
                        connected = false;
                        // Switching screens is skipped during shutdown because a fragment
                        // transaction after state saving would throw.
                        if (!mShuttingDown)
                            switchScreen(mBluetoothConnectionFragment);
                        if (dspService != null) {
                            dspService.close();
                        }

                        // If the screen is not on... don't expose Alert Dialog.
                        if (getWindow().getDecorView().isShown()) {
                            // Shown only when the window is on screen; CommErrorReceived also
                            // disconnects again and switches to the connection screen.
                            CommErrorReceived("AX-DSP DISCONNECTED");
                        }

                        break;

                    case "ACTION_ACK_TIME_OUT":
                        // The extra only labels the log line; when it is absent "?" is logged
                        // instead.
                        String dataString = bundle.getString("EXTRA_DATA");
                        if(dataString == null)
                            dataString = "?";
                        Log.i("BroadcastReceiver", "Timed Out waiting for ACK - " + dataString);
                        ShowSnackbar(mainContentView,"Time Out from AX-DSP", Snackbar.LENGTH_LONG);
                        // Any ACK timeout ends the session through CommErrorReceived, which
                        // disconnects and disables the controls.
                        CommErrorReceived("ACK TIME OUT");
                        break;

                    case "ACTION_DATA_TIME_OUT":
                        Log.i("BroadcastReceiver", "Timed Out waiting for Data");
                        ShowSnackbar(mainContentView, "Data Time Out from AX-DSP", Snackbar.LENGTH_SHORT);
                        CommErrorReceived("ACTION_DATA_TIME_OUT");
                        break;

                    // Notifications must be enabled before the device can push data; the first
                    // RSSI read follows so the status bar shows a signal value.
                    case "ACTION_GATT_SERVICES_DISCOVERED":
                        Log.i("BroadcastReceiver", ">>>>>>>>> Services Discovered");
                        dspService.EnableDspServiceNotification();
                        // After Services are discovered and notifications are set - read Rssi
                        dspService.ReadConnectedRssi();
                        break;

                    // The device rejected the chosen vehicle, so the configuration fragment falls
                    // back to vehicle id 1 with model id 1.
                    case "ACTION_ACK_INVALID_VEHICLE":
                        Log.i("BroadcastReceiver", "Invalid Vehicle Type");
                        DialogAlert alert_dialog2 = DialogAlert.newInstance("Invalid Vehicle", "Selected Vehicle is not supported.\rDefaulting to 'General'");
                        alert_dialog2.show(getSupportFragmentManager().beginTransaction(), "alert");
                        // set vehicle id for "General" Vehicle
                        mConfigurationFragment.SetVehicleID(1, 1);
                        break;

                    // ACK and NAK both re-enable the controls, so a rejected command still leaves
                    // the screen usable; NAK also shows a snackbar.
                    case "ACTION_ACK_RECEIVED":
                        Log.i("BroadcastReceiver", "ACK Received");
                        EnableControls(true);
                        break;

                    case "ACTION_NAK_RECEIVED":
                        Log.i("BroadcastReceiver", "NAK Received");
                        ShowSnackbar(mainContentView, "NAK received from AX-DSP", Snackbar.LENGTH_SHORT);
                        EnableControls(true);
                        break;

                    // The DSP core reported it is off, so the session is dropped, both warning
                    // flags are cleared and the configuration fragment is told the pending work is
                    // over before the user is asked to reconnect.
                    case "ACTION_NAK_DSP_NOT_ON":
                        Log.w("BroadcastReceiver", "NAK DSP NOT ON Received");
                        switchScreen(mBluetoothConnectionFragment);
                        dspService.disconnect();
                        SetDirtyFlag(false);
                        SetNotAppliedFlag(false);
                        mConfigurationFragment.onPostExecute();
                        DialogAlert nak_alert_dialog = DialogAlert.newInstance("DSP is not on", "DSP is not initialized.... reconnect to AX-DSP! ");
                        nak_alert_dialog.show(getSupportFragmentManager().beginTransaction(), "alert");
                        break;

                    // End of a bulk read: the progress dialog opened for the read is closed and
                    // the controls come back.
                    case "ACTION_DSP_DATA_READ_COMPLETE":
                        Log.i("BroadcastReceiver", "ACTION_DSP_DATA_READ_COMPLETE");
                        ProgressBarDismiss();
                        EnableControls(true);
                        break;

                    // Each packet starts with a DSP_DATA id byte followed by its fields; every
                    // branch checks the length it needs before indexing, and a packet with an
                    // unmatched id is ignored.
                    case "ACTION_DSP_DATA_AVAILABLE":
                        final byte[] data = bundle.getByteArray("BLE_BYTES");

                        if (data != null && data.length > 0) {
                            unknowm_get_cmd = false;

                            // The password is the bytes after the id up to the first zero byte or
                            // the end of the packet, each byte taken as one character.
                            if (data[0] == DSP_DATA.DATA_PASSWORD.getIdCode()) {
                                String pw = "";
                                int i = 1;
                                for (; i < data.length; i++) {
                                    if (data[i] == 0)
                                        break;
                                    pw += (char) data[i];
                                }
                                mBluetoothConnectionFragment.SetPassword(pw);
                            } else if (data[0] == DSP_DATA.DATA_DIRTY_FLAG.getIdCode() && data.length > 1) {
                                SetDirtyFlag(data[1] == 1);
                            } else if (data[0] == DSP_DATA.DATA_DSP_ON_STATUS.getIdCode() && data.length > 1) {
                                int dsp_is_on = data[1];
                                mConfigurationFragment.UpdateDspIsOnState(dsp_is_on);
                            } else if (data[0] == DSP_DATA.DSP_DATA_VEHICLE_TYPE.getIdCode() && data.length > 4) {
                                int vehicle_id = ((data[2] & 0xFF) << 8) | ((int) data[1] & 0xFF);
                                int model_id = ((int) data[4] << 8) | ((int) data[3] & 0xFF);
                                // map 0 vehicle_id as 1 (General)
                                if (vehicle_id == 0 || (vehicle_id == 1 && model_id == 0)) {
                                    vehicle_id = 1;
                                    model_id = 1;
                                }
                                mConfigurationFragment.SetVehicleID(vehicle_id, model_id);
                                Log.i("DSP_DATA_AVAILABLE", "vehicle_id = " + vehicle_id + " model_id model_id" + model_id);
                            } else if (data[0] == DSP_DATA.DSP_DATA_AMP_TURN_ON.getIdCode() && data.length > 1) {
                                int turn_on = data[1];
                                int amp_delay = 0;
                                if (data.length > 3) {
                                    // For example bytes 0x32, 0x00 give 50 tenths, which is 5
                                    // seconds; 0x96, 0x00 gives 150 tenths, 15 seconds, which is
                                    // outside 0 to 10 and becomes 0.
                                    amp_delay = ((int) data[3] & 0xff) * 256 + ((int) data[2] & 0xff);
                                    amp_delay /= 10;    // units are tenths of seconds - we want seconds
                                    if ((amp_delay < 0) || (amp_delay > 10)) amp_delay = 0;
                                }
                                Log.i("%_%_%_", "amp_turn_on_delay: " + amp_delay);
                                mLevelsFragment.SetAmpTurnOnState(turn_on, amp_delay);
                            } else if (data[0] == DSP_DATA.DSP_DATA_INPUT_CONFIG.getIdCode() && data.length > 3) {
                                int channel = data[1];
                                int source_input = data[2];
                                int groupIndex = data[3];
                                boolean mutedOnLoss = false;
                                boolean signalSensing = false;
                                if (data.length > 4) {
                                    mutedOnLoss = (data[4] == 1);
                                    signalSensing = (data.length > 5) && (data[5] == 1);
                                }
                                mOutputs_X_Fragment.SetData(channel, source_input, groupIndex, mutedOnLoss, signalSensing);
                                Log.i("%%%-- DATA_INPUT_CONFIG", "Channel: " + channel + "  groupIndex:" + groupIndex);
                            } else if (data[0] == DSP_DATA.DSP_DATA_CLIPPING_LEVEL.getIdCode() && data.length > 2) {
                                int channel = data[1];
                                int level = 1; // Low as Default
                                if ((data[2] >= 1) && (data[2] <= 10))
                                    level = data[2];
                                mLevelsFragment.SetClippingLevel(channel, level);
                            } else if (data[0] == DSP_DATA.DSP_DATA_CHIME_VOLUME.getIdCode() && data.length > 1) {
                                int volume = data[1];
                                mLevelsFragment.SetChimeVolume(volume);
                            } else if (data[0] == DSP_DATA.DSP_DATA_TURN_TICK_VOLUME.getIdCode() && data.length > 1) {
                                int volume = data[1];
                                mLevelsFragment.SetTurnTickVolume(volume);
                            } else if (data[0] == DSP_DATA.DSP_DATA_CROSSOVER_DATA.getIdCode() && data.length > 6) {
                                int channel = data[1];
                                int filter_type = 0;
                                if ((data[2] >= 0) && (data[2] <= 2))
                                    filter_type = data[2];
                                CROSSOVER_TYPES crossover_type = CROSSOVER_TYPES.values()[filter_type];
                                int lowPass = ((int) data[3] & 0xff)*256 + ((int) data[4] & 0xff);
                                int highPass = ((int) data[5] & 0xff)*256 + ((int) data[6] & 0xff);
                                // Packets without byte 7 get a default slope of 2.
                                int slope = 2;
                                if(data.length > 7)
                                    slope = data[7];
                                mCrossover_X_Fragment.SetCrossoverFilterData(channel, crossover_type, lowPass, highPass, slope);
                            } else if (data[0] == DSP_DATA.DSP_DATA_EQ_TYPE.getIdCode() && data.length > 1) {
                                int new_eq_type = data[1];
                                Log.i("%%%%---->", "BleStatusChangeReceiver - data[1] = " + data[1]);
                                if (new_eq_type >= 0 && new_eq_type < EQ_TYPE.values().length) {
                                    // if eq_type has been supplied --parametric must be supported
                                    SetSupportsParametric(true);
                                    SetEqType(EQ_TYPE.values()[new_eq_type]);
                                }
                                Log.i("%%%%---->", "BleStatusChangeReceiver - eq_type = " + GetEqType());
                            } else if (data[0] == DSP_DATA.DSP_DATA_EQ_PARA_VALUES.getIdCode() && data.length > 6) {
                                int channel = data[1];
                                int filter = data[2];
                                boolean eqEnabled = (data[3] != 1);
                                float qVal = data[4] / 10.f;
                                int frequency = ((int) data[5] & 0xff) + ((int) data[6] & 0xff) * 256;
                                float gainVal = 0.0f;   // if none specified --set to zero
                                // Gain is signed little-endian tenths of a dB: the low byte is
                                // read unsigned and the high byte signed, so 0x38, 0xFF give 56 -
                                // 256 = -200, that is -20.0 dB.
                                if (data.length >= 9)
                                    gainVal = (((int) data[7] & 0xff) + ((int) data[8]) * 256) / 10.f;
                                mParametric_EQ_Fragment.setData(channel, filter, eqEnabled, qVal, frequency, gainVal);
                                Log.i("@#@#@# ParaFilter", "channel: " + channel + "  Filter: " + filter + "  Enabled: " + eqEnabled + "  Q: " + qVal + "  freq: " + frequency + "  Gain: " + gainVal);
                            } else if (data[0] == DSP_DATA.DSP_DATA_EQ_GAIN.getIdCode()) {
                                // handle each type of AX DSP separately
                                if(GetAxDspType() == AX_DSP_TYPE.AX_DSP_440) {
                                    // The 440 packet carries 5 gains and the others 10; gains
                                    // missing from a short packet stay 0, and the parametric
                                    // fragment receives the same array as the graphic one.
                                    int num_leds = 5;
                                    int eq[] = new int[num_leds];
                                    for(int i = 0; i < num_leds && i + 1 < data.length; i++) {
                                        eq[i] = data[i + 1];
                                        Log.i("&&&&- EQ Gain " + i, Integer.toString(eq[i]));
                                    }
                                    mEqualizer_LC_Fragment.SetGains(eq);

                                    mEqualizer_LC_Fragment.UpdateControls();
                                    mParametric_EQ_Fragment.SetGains(eq);
                                    mParametric_EQ_Fragment.UpdateControls();
                                } else {
                                    int eq[] = new int[10];
                                    for(int i = 0; i < 10 && i + 1 < data.length; i++) {
                                        eq[i] = data[i + 1];
                                        Log.i("&&&&- EQ Gain " + i, Integer.toString(eq[i]));
                                    }
                                    mEqualizer_X_Fragment.SetGains(eq);
                                    mEqualizer_X_Fragment.UpdateControls();
                                    mParametric_EQ_Fragment.SetGains(eq);
                                    mParametric_EQ_Fragment.UpdateControls();
                                }
                            } else if (data[0] == DSP_DATA.DSP_DATA_EQ_BOOST.getIdCode() && data.length > 3) {
                                // Bytes 1-3 give channel, first band and band count; the boost
                                // values start at byte 4, one per band, and the loop stops early
                                // if the packet is shorter than the count.
                                int channel = data[1];
                                int first_band = data[2];
                                int number_bands = data[3];
                                int last_channel = GetNumberSupportedChannels() - 1;
                                // handle each type of AX DSP separately
                                if(GetAxDspType() == AX_DSP_TYPE.AX_DSP_420) {
                                    // first_band advances with each value, so after the loop it
                                    // holds the band after the last one written.
                                    for (int i = 0; i < number_bands && i + 4 < data.length; i++, first_band++) {
                                        Log.i("EQ Boost " + channel, "Band: " + first_band + "  Boost: " + data[i + 4]);
                                        mEqualizer_X_Fragment.SetEqBoostLevel(channel, first_band, data[i + 4]);
                                    }
                                    // Controls are refreshed only after the last channel's run
                                    // ends at band 31; for example channel 9 with first band 16
                                    // and 15 bands ends at 31 on a 10-channel device.
                                    if ((channel == last_channel) && (first_band == 31)) {
                                        mEqualizer_X_Fragment.UpdateControls();
                                    }
                                } else {
                                    for (int i = 0; i < number_bands && i + 4 < data.length; i++, first_band++) {
                                        Log.i("EQ Boost " + first_band, Byte.toString(data[i + 4]));
                                        mEqualizer_LC_Fragment.SetEqBoostLevel(channel, first_band, data[i + 4]);
                                    }
                                    // Here the refresh waits until the final first_band equals the
                                    // band count, which holds for a run starting at band 0, such
                                    // as 0 plus 15 bands giving 15.
                                    if ((channel == last_channel) && (first_band == number_bands)){
                                        mEqualizer_LC_Fragment.UpdateControls();
                                    }
                                }
                            } else if (data[0] == DSP_DATA.DSP_DATA_DELAY.getIdCode()) {
                                // One unsigned byte per channel starting at byte 1; values above
                                // 99 become 0, so 0xC8 (200) is stored as 0, and channels missing
                                // from a short packet stay 0.
                                int delays[] = new int[GetNumberSupportedChannels()];
                                for (int channel = 0, i = 1; channel < delays.length && i < data.length; channel++, i++) {
                                    int delay = data[i] & 0xFF;
                                    if(delay > 99) delay = 0;
                                    delays[channel] = delay;
                                }
                                mDelayAdjust_X_Fragment.SetDelayData(delays);
                            } else if ( data[0] == DSP_DATA.DSP_DATA_UNKNOWN.getIdCode()){
                                // Only this id sets the flag; since the flag was cleared at the
                                // top of this case, it reports just this packet.
                                unknowm_get_cmd = true;
                            }
                        }
                        break;

                    // The dialog shows the first byte of EXTRA_DATA as the error type, or 0 when
                    // there is none, and the controls are disabled rather than re-enabled.
                    case "ACTION_COMM_ERROR":
                        Log.i("BroadcastReceiver", "Comm Error");
                        byte[] comm_error_data = bundle.getByteArray("EXTRA_DATA");
                        DialogAlert comm_err_alert = DialogAlert.newInstance("Communications Error", "Type: " + (comm_error_data != null ? comm_error_data[0] : 0));
                        comm_err_alert.show(getSupportFragmentManager().beginTransaction(), "alert");
                        EnableControls(false);
                        break;
                    // The connected peripheral does not offer the DSP service, so the session is
                    // marked disconnected and the user is returned to the connection screen with
                    // controls off.
                    case "ACTION_DEVICE_NOT_AX_DSP":
                        Log.i("BroadcastReceiver", "Device does not support AX-DSP");
                        switchScreen(mBluetoothConnectionFragment);
                        DialogAlert dsp_error_alert = DialogAlert.newInstance("Communications Error", "Invalid Service");
                        dsp_error_alert.show(getSupportFragmentManager().beginTransaction(), "alert");
                        connected = false;
                        switchScreen(mBluetoothConnectionFragment);
                        EnableControls(false);
                        break;
                    // Failures while reading the message or showing the dialog are only logged,
                    // and the controls are re-enabled in either case.
                    case "ACTION_CHARACTERISTIC_ERROR":
                        Log.i("BroadcastReceiver", "Characteristic error");
                        try {
                            String message = bundle.getString("EXTRA_DATA");
                            if (message != null) {
                                DialogAlert ch_err_alert = DialogAlert.newInstance("Data Error", "Type: " + message);
                                ch_err_alert.show(getSupportFragmentManager().beginTransaction(), "alert");
                            }
                        } catch (Exception e) {
                            Log.e("DspService", "ACTION_CHARACTERISTIC_ERROR");
                        }
                        EnableControls(true);
                        break;
                }
            }
        }
    };

    /**
     * Any dialog shown here uses the tag "alert", the same tag the receiver uses for its own
     * alerts.
     */
    public void DisplayAlert(String title, String message) {
        DialogAlert alert_dialog = DialogAlert.newInstance(title, message);
        alert_dialog.show(getSupportFragmentManager().beginTransaction(), "alert");
    }

    /**
     * Registers the fragment for navigation lookup and links it to its nav button; when newAdd is
     * false the fragment is only hidden, assuming it is already in the container.
     */
    private void AddFragment(FragmentTransaction ft, CScreenNavigation newFragment, Integer NavigationButton, Boolean newAdd) {

        newFragment.SetNavigationButton(NavigationButton);
        // Each call appends, so adding the same set twice would register each fragment twice in
        // screen_fragments.
        screen_fragments.add(newFragment);
        if (newAdd) ft.add(R.id.main_content, newFragment, "Fragment");
        ft.hide(newFragment);
    }

    /**
     * All screens go into R.id.main_content in one transaction and start hidden; only the
     * instruction screen is shown and its button highlighted.
     */
    private void AddFragments(Boolean newAdd) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        AddFragment(ft, mSetupInstructionFragment, R.id.navButtonInstruct, newAdd);
        AddFragment(ft, mBluetoothConnectionFragment, R.id.navButtonConnection, newAdd);
        AddFragment(ft, mConfigurationFragment, R.id.navButtonConfig, newAdd);
        AddFragment(ft, mDelayAdjust_X_Fragment, R.id.navButtonDelayAdjust, newAdd);
        AddFragment(ft, mLevelsFragment, R.id.navButtonLevels, newAdd);
        AddFragment(ft, mCrossover_X_Fragment, R.id.navButtonCrossover, newAdd);
        AddFragment(ft, mOutputs_X_Fragment, R.id.navButtonInputs, newAdd);

        // These three EQ screens share one nav button; onClick decides which of them to show from
        // the EQ type and the device type.
        AddFragment(ft, mEqualizer_LC_Fragment, R.id.navButtonEqAdjust, newAdd);
        AddFragment(ft, mEqualizer_X_Fragment, R.id.navButtonEqAdjust, newAdd);
        AddFragment(ft, mParametric_EQ_Fragment, R.id.navButtonEqAdjust, newAdd);

        ft.show(mSetupInstructionFragment);
        ft.commit();
        findViewById(R.id.navButtonInstruct).setBackgroundResource(R.drawable.nav_button_selected);
        BuildScreenNavigation();
    }

    @Override
    protected void onStop() {
        Log.i("--->","onStop");
        super.onStop();
    }

    /**
     * A new VehicleTypeFile is built on each start, so vehicle type data is reloaded whenever the
     * activity returns to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("--->","onStart");
        vehicleTypeFile = new VehicleTypeFile(this,true);
    }

    /**
     * Order matters here: views and fragments must exist before the services bind, because the DSP
     * connection callback hands this activity to the service and broadcasts may then refer to
     * fragments and views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        my_context = this;

        mainContentView = findViewById(R.id.main_content);

        nav_button_instruct     = findViewById(R.id.navButtonInstruct);
        nav_button_instruct.setOnClickListener(this);
        nav_button_scan         = findViewById(R.id.navButtonConnection);
        nav_button_scan.setOnClickListener(this);
        nav_button_config       = findViewById(R.id.navButtonConfig);
        nav_button_config.setOnClickListener(this);
        nav_button_inputs       = findViewById(R.id.navButtonInputs);
        nav_button_inputs.setOnClickListener(this);
        nav_button_crossover    = findViewById(R.id.navButtonCrossover);
        nav_button_crossover.setOnClickListener(this);
        nav_button_levels       = findViewById(R.id.navButtonLevels);
        nav_button_levels.setOnClickListener(this);
        nav_button_eq_adjust    = findViewById(R.id.navButtonEqAdjust);
        nav_button_eq_adjust.setOnClickListener(this);
        nav_button_delay_adjust = findViewById(R.id.navButtonDelayAdjust);
        nav_button_delay_adjust.setOnClickListener(this);

        textStatusConnection = findViewById(R.id.textConnectionStatus);
        textStatusConnection.setOnClickListener(this);
        textAlertMessage = findViewById(R.id.textAlerts);
        textAlertMessage.setVisibility(View.INVISIBLE);

        // Both flags are cleared first so the alert banner starts hidden.
        SetDirtyFlag(false);
        SetNotAppliedFlag(false);

        Intent gattServiceIntent  = new Intent(this, BleScannerService.class);
        Intent gattDspServiceIntent  = new Intent(this, DspService.class);

        // true adds the fragments to the container; only this call is made here, including after
        // recreation.
        AddFragments(true);
        scanHandler = new Handler();

        mShuttingDown = false;
        // Both bindings complete asynchronously through mConnection and mDspConnection; dspService
        // is null until the second one arrives.
        bindService(gattServiceIntent, mConnection, BIND_AUTO_CREATE);
        bindService(gattDspServiceIntent, mDspConnection, BIND_AUTO_CREATE);
        // The receiver is registered only for the actions in makeGattUpdateIntentFilter and is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(BleStatusChangeReceiver, makeGattUpdateIntentFilter());

        // Request handler running on its own background thread
        InitializeGuiHandler();

        // Below API 23 permissions are granted at install, so both capabilities are enabled
        // without asking.
        if (Build.VERSION.SDK_INT < 23) {
            bluetooth_enabled = true;
            file_save_enabled = true;
        } else {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                bluetooth_enabled = true;
            } else {
                // An explanation dialog is shown first; the system permission prompt is requested
                // only when that dialog is dismissed, and the result arrives in
                // onRequestPermissionsResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertboxDialog);
                builder.setMessage("You must grant Location Access so this App\ncan scan for AX-DSP's.\n\nClick the 'ALLOW' button on the next Pop-up.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    }
                });
                AlertDialog dialog = builder.show();
                TextView messageText = dialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
            // The storage check runs independently, so both explanation dialogs can be open at the
            // same time.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                file_save_enabled = true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertboxDialog);
                builder.setMessage("You must grant Memory Write Access so this App\ncan store Settings Data on your device.\n\nClick the 'ALLOW' button on the next Pop-up.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXT_STORAGE);
                    }
                });
                AlertDialog dialog = builder.show();
                TextView messageText = dialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
        }

        // At this point connected is false, so every settings button except instruction, scan and
        // configuration starts disabled.
        EnableNavButtons();
        // The RSSI timer starts right away but only reads while a device is connected.
        StartRssiReader();
    }

    /**
     * Each request code updates its own flag; an empty result array, as when the prompt is
     * cancelled, counts as a denial and shows the matching notice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse position permission granted");
                    bluetooth_enabled = true;
                } else {
                    bluetooth_enabled = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertboxDialog);
                    builder.setMessage("Since position access has not been granted, this App will not be able to scan for AX-DSP's.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.show();
                    TextView messageText = dialog.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXT_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "External write to storage permission granted");
                    file_save_enabled = true;
                } else {
                    file_save_enabled = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertboxDialog);
                    builder.setMessage("Since Memory Write Access has not been granted, this App will not be able to store Settings Data on your device.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.show();
                    TextView messageText = dialog.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                }
                break;
            }
        }
    }

    public void SetConnected(boolean newConnected) {
        connected = newConnected;
    }

    public boolean Connected() {
        return connected;
    }

    public void SetConnectionType(CONNECTION_TYPE conn_type) {
        connectionType = conn_type;
    }

    public CONNECTION_TYPE GetConnectionType() {
        return connectionType;
    }

    Timer rssiTimer;
    /**
     * The first run is immediate and later runs come every 1500 ms on the Timer's own thread, not
     * the main thread; onDestroy cancels it.
     */
    void StartRssiReader() {
        rssiTimer = new Timer();
        TimerTask updateRssi;
        updateRssi = new UpdateRssiTask();
        rssiTimer.scheduleAtFixedRate(updateRssi, 0, 1500);
    }

    /**
     * Reads RSSI only while connected and bound; the value comes back as an ACTION_RSSI_UPDATE
     * broadcast, whose handler refreshes the status text.
     */
    class UpdateRssiTask extends TimerTask {
        @Override
        public void run() {
            if(connected && (dspService != null)) {dspService.ReadConnectedRssi();}
        }
    }

    /**
     * Tapping the status text only brings it to the front; each nav button switches to its screen.
     */
    @Override
    public void onClick(View view) {

        int buttonId = view.getId();

        if(buttonId == textStatusConnection.getId()) {
            textStatusConnection.bringToFront();
        }

        else if (buttonId == nav_button_instruct.getId()) {
            switchScreen(mSetupInstructionFragment);
        } else if (buttonId == nav_button_scan.getId()) {
            switchScreen(mBluetoothConnectionFragment);
        } else if (buttonId == nav_button_config.getId()) {
            switchScreen(mConfigurationFragment);
        } else if (buttonId == nav_button_inputs.getId()) {
            switchScreen(mOutputs_X_Fragment);
        } else if (buttonId == nav_button_crossover.getId()) {
            switchScreen(mCrossover_X_Fragment);
        } else if (buttonId == nav_button_levels.getId()) {
            switchScreen(mLevelsFragment);
        } else if (buttonId == nav_button_eq_adjust.getId()) {
            // The EQ button picks the parametric screen first, then the 440 screen, otherwise the
            // 31-band screen; the same order is used when saving EQ data and when reading gains.
            if(eqType == EQ_TYPE.EQ_PARAMETRIC)
                switchScreen(mParametric_EQ_Fragment);
            else if(GetAxDspType() == AX_DSP_TYPE.AX_DSP_440)
                switchScreen(mEqualizer_LC_Fragment);
            else
                switchScreen(mEqualizer_X_Fragment);
        } else if (buttonId == nav_button_delay_adjust.getId()) {
            switchScreen(mDelayAdjust_X_Fragment);
        }

    }

    /**
     * Lists every action the receiver handles; an action not listed here never reaches
     * BleStatusChangeReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_RSSI_UPDATE");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_DSP_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_ACK_RECEIVED");
        intentFilter.addAction("ACTION_NAK_RECEIVED");
        intentFilter.addAction("ACTION_ACK_INVALID_VEHICLE");
        intentFilter.addAction("ACTION_NAK_DSP_NOT_ON");
        intentFilter.addAction("ACTION_ACK_TIME_OUT");
        intentFilter.addAction("ACTION_DATA_TIME_OUT");
        intentFilter.addAction("ACTION_DSP_DATA_READ_COMPLETE");
        intentFilter.addAction("ACTION_COMM_ERROR");
        intentFilter.addAction("ACTION_DEVICE_NOT_AX_DSP");
        intentFilter.addAction("ACTION_CHARACTERISTIC_ERROR");
        intentFilter.addAction("SERVICE_DISCOVERY_COMPLETE");
        return intentFilter;
    }

    Handler requestHandler;
    /**
     * Starts a separate HandlerThread so work posted to requestHandler runs off the main thread;
     * onDestroy quits its looper.
     */
    void InitializeGuiHandler()
    {
        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        requestHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Returns true without adding any items, so the options menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * After state is saved, screen switches from the disconnect broadcast are suppressed because
     * fragment commits would now throw.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mShuttingDown = true;
    }

    public void DisplayConfigurationScreen() {
        switchScreen(mConfigurationFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The device is disconnected before unbinding, since dspService may stop once unbound; the
     * receiver, RSSI timer and handler thread are then released.
     */
    @Override
    protected void onDestroy() {

        mShuttingDown = true;
        if (dspService != null) {
            dspService.disconnect();
        }
        unbindService(mConnection);
        unbindService(mDspConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(BleStatusChangeReceiver);
        rssiTimer.cancel();
        requestHandler.getLooper().quit();

        super.onDestroy();
    }

    /**
     * Gives the DSP service a reference to this activity so its callbacks can reach back here.
     */
    private void SetFragmentDspServices() {
        dspService.SetMainActivity(this);
    }

    /**
     * The XML helpers forward the serializer or parser to the fragment that owns the data; I/O and
     * parse errors are only printed, so a failure leaves the document partly written or partly
     * read.
     */
    void CrossoverFragmentWriteXML(XmlSerializer xmlSerializer) {
        try {
            mCrossover_X_Fragment.WriteXml(xmlSerializer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void CrossoverFragmentParseXML(XmlPullParser parser) {
        try {
            mCrossover_X_Fragment.ParseXmlData(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one EQ block is written, chosen in the same order as the EQ screen: parametric, then
     * 440, then 31-band.
     */
    void EqualizerFragmentWriteXML(XmlSerializer xmlSerializer) {
        try {
            if(eqType == EQ_TYPE.EQ_PARAMETRIC) {
                mParametric_EQ_Fragment.WriteXml(xmlSerializer);
            }
            else if(ax_dsp_type == AX_DSP_TYPE.AX_DSP_440) {
                mEqualizer_LC_Fragment.WriteXml(xmlSerializer);
            }
            else {
                mEqualizer_X_Fragment.WriteXml(xmlSerializer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reading tries the graphic EQ for the device type first and falls back to the parametric
     * fragment when that returns false, so a file saved from either EQ kind can be loaded.
     */
    void EqualizerFragmentParseXML(XmlPullParser parser) {
        try {
            if(ax_dsp_type == AX_DSP_TYPE.AX_DSP_440) {
                if(!mEqualizer_LC_Fragment.ParseXmlData(parser)) {
                    mParametric_EQ_Fragment.ParseXmlData(parser);
                }
            }
            else {
                if(!mEqualizer_X_Fragment.ParseXmlData(parser)) {
                    mParametric_EQ_Fragment.ParseXmlData(parser);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void InputFragmentWriteXML(XmlSerializer xmlSerializer)
    {
        try {
            mOutputs_X_Fragment.WriteXml(xmlSerializer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void InputFragmentParseXML(XmlPullParser parser) {
        try {
            mOutputs_X_Fragment.ParseXmlData(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void DelayFragmentWriteXML(XmlSerializer xmlSerializer)
    {
        try {
            mDelayAdjust_X_Fragment.WriteXml(xmlSerializer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other parse helpers, this one catches nothing, so exceptions from the delay
     * fragment propagate to the caller.
     */
    void DelayFragmentParseXML(XmlPullParser parser) {
        mDelayAdjust_X_Fragment.ParseXmlData(parser);
    }

    /**
     * Any open progress dialog is closed first, so at most one title-only dialog is tracked; the
     * dialog cannot be cancelled by the user and stays until ProgressBarDismiss.
     */
    public void ProgressBarDisplay(String title) {
        ProgressBarDismiss();
        progress_dialog = new DialogProgress();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        progress_dialog.setArguments(args);
        progress_dialog.setCancelable(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        progress_dialog.show(ft, "Progress");
        Log.i("++++ProgressBarDisplay", title);
    }

    /**
     * Closes both kinds of progress dialog and clears their references; errors from dismissing are
     * caught and discarded.
     */
    public void ProgressBarDismiss() {
        try {
            if (progress_dialog != null) {
                progress_dialog.dismiss();
                progress_dialog = null;
            }
            if (progress_dialog_countUpDown != null) {
                progress_dialog_countUpDown.dismiss();
                progress_dialog_countUpDown = null;
            }
        } catch(Exception e) {
            e.getMessage();
        }
    }

    /**
     * The duration is passed as a string under "TIME"; without a "DIRECTION" argument the dialog
     * counts down.
     */
    public void DisplayProgressCountdownDialog(String message, int seconds) {
        progress_dialog_countUpDown = new DialogProgressCountUpDown();
        Bundle args = new Bundle();
        args.putString("TITLE", message);
        args.putString("TIME", Integer.toString(seconds));
        progress_dialog_countUpDown.setArguments(args);
        progress_dialog_countUpDown.setCancelable(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        progress_dialog_countUpDown.show(ft, "DisplayProgress");
    }

    /**
     * Same as the countdown dialog but with DIRECTION "UP"; neither variant closes a dialog
     * already open first.
     */
    public void DisplayProgressCountupDialog(String message, int seconds) {
        progress_dialog_countUpDown = new DialogProgressCountUpDown();
        Bundle args = new Bundle();
        args.putString("TITLE", message);
        args.putString("TIME", Integer.toString(seconds));
        args.putString("DIRECTION", "UP");
        progress_dialog_countUpDown.setArguments(args);
        progress_dialog_countUpDown.setCancelable(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        progress_dialog_countUpDown.show(ft, "DisplayProgress");
    }

    /**
     * The counts match SetAxDspType: 5 channels and 15 bands for the 440 screen, 10 and 31 for the
     * other.
     */
    public void SetEqChannelsBands() {
        if(ax_dsp_type == AX_DSP_TYPE.AX_DSP_440)
            mEqualizer_LC_Fragment.SetChannelsBands(5, 15);
        else
            mEqualizer_X_Fragment.SetChannelsBands(10, 31);
    }

    public void GetDspStatus() {
        mConfigurationFragment.GetDspStatus();
    }

    /**
     * When rssiValue is true the current RSSI from dspService is appended in brackets, for example
     * "Connected to X (-60)", so the service must be bound.
     */
    public void UpdateConnectionStatus(String message, boolean rssiValue) {
        String newMessage = message;
        if(rssiValue) {
            String rssi = " (" + dspService.GetConnectedRssi() + ")";
            newMessage = message + rssi;
        }
        textStatusConnection.setText(newMessage);
    }

    /**
     * Disconnects first, disables the controls, then shows the alert with the connection fragment
     * as its target and moves to that screen.
     */
    public void CommErrorReceived(String message) {
        dspService.disconnect();
        EnableControls(false);
        DialogAlert alert_dialog = DialogAlert.newInstance("Communications", "Disconnected from AX-DSP!\n"+message);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        alert_dialog.setTargetFragment(mBluetoothConnectionFragment, 0);
        alert_dialog.show(ft, "alert");
        switchScreen(mBluetoothConnectionFragment);
    }

    /**
     * Only the settings buttons depend on the connection; instruction, scan and configuration stay
     * enabled.
     */
    private void EnableNavButtons() {
        nav_button_inputs.setEnabled(connected);
        nav_button_crossover.setEnabled(connected);
        nav_button_levels.setEnabled(connected);
        nav_button_eq_adjust.setEnabled(connected);
        nav_button_delay_adjust.setEnabled(connected);
    }
    /**
     * Nav buttons follow the connected flag rather than enable, and without location permission
     * every fragment is disabled regardless of enable.
     */
    private void EnableControls(Boolean enable) {
        EnableNavButtons();
        if(!bluetooth_enabled) enable = false;
        mConfigurationFragment.EnableControls(enable);
        mCrossover_X_Fragment.EnableControls(enable);
        mEqualizer_X_Fragment.EnableControls(enable);
        mParametric_EQ_Fragment.EnableControls(enable);
        mEqualizer_LC_Fragment.EnableControls(enable);
        mDelayAdjust_X_Fragment.EnableControls(enable);
        mLevelsFragment.EnableControls(enable);
        mOutputs_X_Fragment.EnableControls(enable);
    }

    public DspService GetDspService() {
        return dspService;
    }

    public void SendDspEQ(DspEqFilter eq_filter) {
        dspService.SendDspEqFilter(eq_filter);
    }

    /**
     * The channel's group is looked up in the outputs fragment to get the mask passed with the
     * filter.
     */
    public void SendDspEQ(DspEqFilter eq_filter, int channel)
    {
            DspGroup group = mOutputs_X_Fragment.GetGroup(channel);
            // The filter is sent with the slave mask of the channel's group, so the group's slave
            // channels get it too.
            dspService.SendDspEqFilter(eq_filter, group.GetSlaveMask());
    }

    public void SendDspGain(DspGain dsp_gain) {
        dspService.SendDspGain(dsp_gain);
    }

    /**
     * Reads from the EQ fragment chosen in the same order as the EQ screen; GetDspChannelGain
     * below does exactly the same.
     */
    public int GetGain(int band) {
        return eqType == EQ_TYPE.EQ_PARAMETRIC?
                mParametric_EQ_Fragment.GetGain(band)
                :
                ax_dsp_type == AX_DSP_TYPE.AX_DSP_440?
                mEqualizer_LC_Fragment.GetGain(band)
                    :
                mEqualizer_X_Fragment.GetGain(band);
    }

    /**
     * Asks the active EQ fragment, chosen as in GetGain, to send the given channel's gain.
     */
    public void SendDspChannelGain(int channel) {
        if(eqType == EQ_TYPE.EQ_PARAMETRIC) {
            mParametric_EQ_Fragment.SendGain(channel);
        }
        else if (ax_dsp_type == AX_DSP_TYPE.AX_DSP_440) {
            mEqualizer_LC_Fragment.SendGain(channel);
        }
        else {
            mEqualizer_X_Fragment.SendGain(channel);
        }
    }

    public int GetDspChannelGain(int band) {
        return eqType == EQ_TYPE.EQ_PARAMETRIC?
                mParametric_EQ_Fragment.GetGain(band)
                :
                ax_dsp_type == AX_DSP_TYPE.AX_DSP_440?
                        mEqualizer_LC_Fragment.GetGain(band)
                        :
                        mEqualizer_X_Fragment.GetGain(band);
    }

    /**
     * Runs only once per activity: after the client exists, later calls return at once, even if
     * location is still off.
     */
    private void EnableLocation() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                        }

                        // A suspended connection is retried at once by calling connect again.
                        @Override
                        public void onConnectionSuspended(int i) {
                            googleApiClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            Log.d("Location error", "Location error " + connectionResult.getErrorCode());
                        }
                    }).build();
            googleApiClient.connect();

            // The request asks for high accuracy with a 30 s interval and 5 s fastest interval; it
            // is used only to check location settings, not to receive locations.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            // Forces the system dialog to offer turning location on even when the user has
            // declined before.
            builder.setAlwaysShow(true);

            Task<LocationSettingsResponse> task =
                    LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
            task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    ShowSnackbar(mainContentView, "addOnSuccessListener", 20);
                }
            });
            // A resolvable failure starts the system dialog with REQUEST_LOCATION; any error while
            // starting it is discarded, and the result reaches onActivityResult, which only calls
            // super.
            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ShowSnackbar(mainContentView, "addOnFailureListener", 20);
                    if (e instanceof ResolvableApiException) {
                        // ask the user to turn on location
                        try {
                            ((ResolvableApiException) e).startResolutionForResult(MainActivity.this, REQUEST_LOCATION);
                        } catch (Exception resolutionException) {
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both callbacks just open the GATT connection; what follows is decided by connectionType when
     * SERVICE_DISCOVERY_COMPLETE arrives.
     */
    @Override
    public void onConnect(String address) {
        dspService.connect(address);
    }

    @Override
    public void onPasswordGet(String address) {
        dspService.connect(address);
    }

    /**
     * Unlike the broadcast path, this marks the session disconnected and disables controls right
     * away instead of waiting for ACTION_GATT_DISCONNECTED.
     */
    public void Disconnect() {
        dspService.disconnect();
        UpdateConnectionStatus("Not Connected", false);
        connected = false;
        EnableControls(false);
    }

    /**
     * Clears the scanning flag before sending MSG_STOP_SCAN; losing the service connection unbinds
     * it, so later scans need a new binding.
     */
    public void stopScan() {
        scanning_for_devices = false;
        // stop scanning request
        Message msg = Message.obtain(null, BleScannerService.MSG_STOP_SCAN);
        if (msg != null) {
            try {
                mScannerService.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to service", e);
                unbindService(mConnection);
            }
        }
    }

    /**
     * The device list is cleared before MSG_START_SCAN so results from this scan alone are listed;
     * the status text changes only once the message was sent.
     */
    public void startScan() {
        scanning_for_devices = true;
        mBluetoothConnectionFragment.ClearDeviceList();
        // start scanning request
        Message msg = Message.obtain(null, BleScannerService.MSG_START_SCAN);
        if (msg != null) {
            try {
                mScannerService.send(msg);
                UpdateConnectionStatus("Scanning for AX-DSP\'s...", false);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to service", e);
                unbindService(mConnection);
            }
        }
    }

    public void CancelScanCallback() {

        scanHandler.removeCallbacks(null);
    }

    /**
     * Holds the activity weakly so queued scanner messages do not keep a destroyed activity alive;
     * messages arriving after it is collected are ignored.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        public IncomingHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null) {
                Bundle bundle;

                switch (msg.what) {
                    case BleScannerService.MSG_STATE_CHANGED:
                        // arg1 carries the ordinal of a BleScannerService.State value.
                        activity.stateChanged(BleScannerService.State.values()[msg.arg1]);
                        break;

                    case BleScannerService.MSG_DEVICE_FOUND:
                        bundle = msg.getData();
                        // Devices are added only when the bundle has a name key; address and RSSI
                        // are passed as they are, possibly null.
                        if (bundle != null && bundle.containsKey(KEY_DEVICE_NAME)) {

                            String key_device_name = bundle.getString(KEY_DEVICE_NAME);
                            String key_device_address = bundle.getString(KEY_DEVICE_ADDRESS);
                            String key_device_rssi = bundle.getString(KEY_DEVICE_RSSI);
                            activity.mBluetoothConnectionFragment.AddDevice(key_device_name,key_device_address,key_device_rssi);
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Passed as replyTo when registering, so BleScannerService's replies are handled by
     * IncomingHandler on the thread that constructed this activity.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private void stateChanged(BleScannerService.State state) {

        // Remembers whether the previous state was CONNECTED so IDLE can tell a dropped connection
        // from a plain stop.
        boolean wasConnected = (mState == BleScannerService.State.CONNECTED);
        mState = state;
        switch (mState) {
            case SCANNING:
                scanning_for_devices = true;
                break;
            // "Done Scanning" is shown only if this client started the scan, so a scan that ended
            // after stopScan leaves the status text alone.
            case DONE_SCANNING:
                if (scanning_for_devices) {
                    UpdateConnectionStatus("Done Scanning", false);
                    mBluetoothConnectionFragment.UpdateScanState(true);
                }
                break;
            // Bluetooth being off launches the system enable prompt; no result is handled here.
            case BLUETOOTH_OFF:
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableIntent);
                break;
            // Returns to the connection screen only when IDLE follows CONNECTED.
            case IDLE:
                if (wasConnected) {
                    scanning_for_devices = false;
                    switchScreen(mBluetoothConnectionFragment);
                }
                break;
            case CONNECTED:
                scanning_for_devices = false;
                scanHandler.removeCallbacks(null);
                break;
            case DISCONNECTING:
                scanning_for_devices = false;
                switchScreen(mBluetoothConnectionFragment);
                break;
        }
    }

    public boolean BluetoothIsEnabled() {
        return bluetooth_enabled;
    }

    public boolean FileSaveIsEnabled() {
        return file_save_enabled;
    }

    public String GetVehicleManufacturerString() {
        return mConfigurationFragment.GetVehicleManufacturerString();
    }

    public String GetVehicleModelString() {
        return mConfigurationFragment.GetVehicleModelString();
    }

    public boolean GetVehicleHasOE_Amp() {
        return mConfigurationFragment.GetVehicleHasOE_Amp();
    }

    public int GetVehicleID() {
        return mConfigurationFragment.GetVehicleID();
    }

    public int GetModelID() {
        return mConfigurationFragment.GetModelID();
    }

    /**
     * Both flag setters refresh the banner immediately, so callers need no separate update call.
     */
    public void SetNotAppliedFlag(boolean flag_state)
    {
        not_applied = flag_state;
        UpdateAlertMessage();
    }

    public boolean GetNotAppliedFlag()
    {
        return not_applied;
    }

    public void SetDirtyFlag(boolean new_dirty_flag) {
        dirty_flag = new_dirty_flag;
        UpdateAlertMessage();
    }

    public boolean GetDirtyFlag() {
        return dirty_flag;
    }

    public void SetIsReading(boolean is_reading) {
        reading_data = is_reading;
    }

    public boolean GetIsReading() {
        return reading_data;
    }

    /**
     * The update is posted to the UI thread so the flags can be set from any thread; not_applied
     * is checked first and the banner hides only when both flags are false.
     */
    private void UpdateAlertMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(not_applied) {
                    textAlertMessage.setText("WARNING: Data has been Recalled but not Applied");
                    textAlertMessage.setVisibility(View.VISIBLE);
                }
                else if (dirty_flag) {
                    textAlertMessage.setText(
                            "WARNING: Settings have changed - Make sure to \'Lock Down\' before Exiting App");
                    textAlertMessage.setVisibility(View.VISIBLE);
                }
                else {
                    textAlertMessage.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Depends on vehicleTypeFile having been created in onStart.
     */
    public InputStream GetVehicleTypeStream() {
        return vehicleTypeFile.GetInputStream();
    }

    public Activity getActivity()
    {
        return this;
    }

    public void ShowSnackbar(View view, String message, int duration) {
        Snackbar.make(view, message, duration).show();
    }

    public boolean AnyChannelAssigned() {
        return mOutputs_X_Fragment.AnyChannelAssigned();
    }

    /**
     * Returns only the size bits of screenLayout, to compare with the
     * Configuration.SCREENLAYOUT_SIZE_* values.
     */
    public int GetScreenSizeInt() {
        return ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK));
    }

    private void BuildScreenNavigation() {
    }

    /**
     * Swaps nav button highlights and hides the visible fragment while showing the target; any
     * exception is caught and discarded, leaving the current screen in place.
     */
    private void switchScreen(CScreenNavigation navigationTo) {
        try {
            CScreenNavigation currentScreen = getVisibleFragment();

            // Choosing the screen already visible does nothing, so the highlight and the location
            // check are not repeated.
            if (!navigationTo.equals(currentScreen)) {
                // un-highlight the previous nav button
                final Button nav_button = findViewById(currentScreen.GetNavigationButton());
                if (nav_button != null) {
                    nav_button.setBackgroundResource(R.drawable.nav_button_not_selected);
                }

                // highlight the newly enabled screen button
                final Button enableButton = findViewById(navigationTo.GetNavigationButton());
                if (enableButton != null) {
                    enableButton.setBackgroundResource(R.drawable.nav_button_selected);
                }

                getSupportFragmentManager().beginTransaction().hide(currentScreen).show(navigationTo).commit();

                // Opening the connection screen with GPS off asks for location, which scanning
                // needs here; EnableLocation acts only on its first call.
                if (navigationTo == mBluetoothConnectionFragment) {
                    LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        EnableLocation();
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Scans in registration order and returns the first visible fragment; if none is visible it
     * returns the last one registered, and null only when none have been added.
     */
    private CScreenNavigation getVisibleFragment() {
        CScreenNavigation visibleFragment = null;
        for (int index = 0; index < screen_fragments.size(); index++) {
            visibleFragment = screen_fragments.get(index);
            if (visibleFragment.isVisible())
                break;
        }
        return visibleFragment;
    }
}
