/*
 * Lists scanned devices and lets the user scan, disconnect or pick a device to connect to. Scan
 * and disconnect presses first ask for confirmation while settings are dirty or not applied, and
 * the result returns through onDialogConfirmClick. Picking a device stops the scan, sets the DSP
 * and app types from the device name, then asks the host for the device password. The stored
 * password is either accepted directly or checked against what the user enters before the activity
 * is marked connected. The host must implement IBluetoothActionListener, and clicked_button_id
 * carries the pending action from onClick to onDialogConfirmClick.
 */
package com.rentavia.AX_DSP;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentBluetoothConnection extends CScreenNavigation implements AdapterView.OnItemClickListener, IDialogPasswordListener,
                                                                            View.OnClickListener, IDialogConfirmListener {
    private MainActivity mainActivity;
    private IBluetoothActionListener bluetoothActionListener;
    private AbsListView device_list;
    /**
     * Backs the list adapter; each row maps KEY_DEVICE_NAME, KEY_DEVICE_ADDRESS and
     * KEY_DEVICE_RSSI to strings.
     */
    private List<Map<String, String>> m_devices = new ArrayList<Map<String, String>>();
    private ListAdapter device_list_adapter;
    /**
     * When the device reports this password, SetPassword connects without showing the password
     * dialog.
     */
    private final String DEFAULT_DEVICE_PASSWORD = "0000";

    private Button scanButton;
    private Button disconnectButton;
    /**
     * True while a scan runs; the scan button then reads STOP and a second press stops it.
     */
    private boolean scanning;
    /**
     * Id of the last pressed button, or -1 once a device was picked for password checking;
     * onDialogConfirmClick reads it because the confirm dialog result carries no view.
     */
    private int clicked_button_id;
    /**
     * Holds the password given to SetPassword; onPasswordDialogClick compares the entered text
     * with it.
     */
    private String devicePassword = "1234";
    private boolean waitingForPasswordFromDevice = false;
    public String deviceMacAddress = "";
    public String deviceName = "";

    public FragmentBluetoothConnection() {

    }

    public static FragmentBluetoothConnection newInstance () {
        return new FragmentBluetoothConnection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_bluetooth_connection, container, false);
        if (view != null) {
            // Binds each row map to the list layout through the activity's KEYS and IDS arrays.
            device_list_adapter= new SimpleAdapter(getActivity(), m_devices,
                                                   R.layout.layout_list_textview,
                                                   MainActivity.KEYS,
                                                   MainActivity.IDS);

            device_list = view.findViewById(R.id.listDevices);
            device_list.setAdapter(device_list_adapter);
            device_list.setOnItemClickListener(this);

            scanButton = view.findViewById(R.id.buttonScan);
            scanButton.setOnClickListener(this);
            scanning = false;

            disconnectButton = view.findViewById(R.id.buttonDisconnect);
            disconnectButton.setOnClickListener(this);
        }
        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // The views are null if this runs before onCreateView, so each button is checked first;
        // both buttons are enabled only while Bluetooth is on.
        if (scanButton != null)
            scanButton.setEnabled(mainActivity.BluetoothIsEnabled());
        if (disconnectButton != null)
            disconnectButton.setEnabled(mainActivity.BluetoothIsEnabled());

        // if become visible after being hidden clear all the devices
        if (hidden == false) {
            // Each time the screen is shown again, it starts with an empty device list.
            ClearDeviceList();
        }
    }

    @Override
    public void onClick(View view) {
        DialogConfirm dialogConfirm;

        clicked_button_id = view.getId();
        // With dirty or unapplied settings the user must confirm first; otherwise the action runs
        // at once as a confirmed click.
        if ((mainActivity.GetDirtyFlag() == true) || (mainActivity.GetNotAppliedFlag() == true)) {
            String message = "?";
            String title = "?";
            String button_label = "";

            if (clicked_button_id == R.id.buttonScan) {
                // An unapplied change takes precedence over a dirty one when the message is
                // picked.
                if (mainActivity.GetNotAppliedFlag() == true) {
                    message = getString(R.string.message_not_applied_scan);
                }
                else if (mainActivity.GetDirtyFlag() == true) {
                    message = getString(R.string.message_dirty_scan);
                }
                title = getString(R.string.title_confirm_scan);
                button_label = getString(R.string.label_scan);
            }
            else if (clicked_button_id == R.id.buttonDisconnect) {
                if (mainActivity.GetNotAppliedFlag() == true) {
                    message = getString(R.string.message_not_applied_disconnect);
                }
                else if (mainActivity.GetDirtyFlag() == true) {
                    message = getString(R.string.message_dirty_disconnect);
                }
                title = getString(R.string.title_confirm_disconnect);
                button_label = getString(R.string.label_disconnect);
            }

            dialogConfirm = DialogConfirm.newInstance(title, message, "Cancel", button_label);
            // Targeting this fragment sends the dialog result back to onDialogConfirmClick.
            dialogConfirm.setTargetFragment(this, 0);
            dialogConfirm.show(getFragmentManager(), "confirm");
        }
        else {
            onDialogConfirmClick(true);
        }
    }

    @Override
    public void onDialogConfirmClick(boolean valid) {
        // A cancelled dialog does nothing and leaves both flags set.
        if (valid == true) {
            if (clicked_button_id == R.id.buttonScan) {
                // The button toggles: the first press disconnects and starts a scan, and the next
                // press stops it and disconnects.
                if (scanning == false) {
                    scanning = true;
                    EnableScanButton(false);
                    mainActivity.Disconnect();
                    mainActivity.startScan();
                }
                else {
                    mainActivity.stopScan();
                    scanning = false;
                    EnableScanButton(true);
                    mainActivity.Disconnect();
                }
            }
            else if (clicked_button_id == R.id.buttonDisconnect) {
                // A running scan is stopped too, so the next scan press starts a new one.
                if (scanning == true) mainActivity.stopScan();
                mainActivity.Disconnect();
                UpdateScanState(true);
            }
            else if (clicked_button_id == -1) {
                mainActivity.UpdateConnectionStatus(" ", false);
                mainActivity.ProgressBarDismiss();
                mainActivity.Disconnect();
            }

            // Any confirmed action drops the pending changes, so both flags are cleared.
            mainActivity.SetDirtyFlag(false);
            mainActivity.SetNotAppliedFlag(false);
        }
    }

    /**
     * state true means idle; for example, UpdateScanState(true) sets scanning to false and the
     * label to SCAN.
     */
    public void UpdateScanState(boolean state) {
        scanning = !state;
        EnableScanButton(state);
    }

    /**
     * Only the label changes; false shows STOP, which a running scan uses.
     */
    private void EnableScanButton(boolean scan ) {
        if (scan == false) {
            scanButton.setText("STOP");
        }
        else {
            scanButton.setText("SCAN");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
            try {
                bluetoothActionListener = (IBluetoothActionListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException (activity.toString() + " must implement OnFragmentInteractionListener") ;
            }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detaching are ignored by the null checks in onItemClick and
        // onPasswordDialogClick.
        bluetoothActionListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Picking a device stops any scan and resets the button before connecting.
        if (bluetoothActionListener != null) {
            Map<String, String> item;
            mainActivity.SetConnectionType (CONNECTION_TYPE.CONNECT_PASSWORD_VALIDATE);
            mainActivity.stopScan();
            mainActivity.CancelScanCallback(); // premature callback from stop scan, kill it
            UpdateScanState(true);

            // The row maps come from AddDevice, so the same keys give the name and address.
            item = (Map<String, String>) device_list.getItemAtPosition(position);
            deviceMacAddress = item.get("KEY_DEVICE_ADDRESS");
            deviceName = item.get("KEY_DEVICE_NAME");

            mainActivity.SetDeviceName(deviceName);
            //
            // Set Application Type and DSP Type based on "name" of unit connected
            //
            if (deviceName.contains("AX-DSP-M")) {
                mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_420);
                mainActivity.SetAppType(APP_TYPE.APP_TYPE_AX_M);
            }
            else if (deviceName.contains("AX-DSP-E")) {
                mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_420);
                mainActivity.SetAppType(APP_TYPE.APP_TYPE_AX_E);
            }
            else if ((deviceName.contains("AX-DSP-L")) || (deviceName.contains("BC-DSP-L"))) {
                mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_440);
                if (deviceName.contains("BC-DSP-")) {
                    mainActivity.SetAppType(APP_TYPE.APP_TYPE_BC);
                }
                else {
                    mainActivity.SetAppType(APP_TYPE.APP_TYPE_AX);
                }
            }
            else { // default connection to 420
                mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_420);
                if (deviceName.contains("BC-DSP-")) {
                    mainActivity.SetAppType(APP_TYPE.APP_TYPE_BC);
                }
                else {
                    mainActivity.SetAppType(APP_TYPE.APP_TYPE_AX);
                }
            }

            // The type was set to password validation above, so this test picks the password path.
            if (mainActivity.GetConnectionType() == CONNECTION_TYPE.CONNECT_PASSWORD_VALIDATE) {
                Log.i("PASSWORD_VALIDATE", "Starting Authorization");
                mainActivity.UpdateConnectionStatus("Authorizing Connection to " + item.get("KEY_DEVICE_NAME"), false);
                mainActivity.ProgressBarDisplay("Connecting to AX-DSP");
                // The listener call runs on a new thread so the click handler returns at once;
                // marking clicked_button_id as -1 routes a later confirm to the reset path.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        clicked_button_id = -1;
                        waitingForPasswordFromDevice = true;
                        bluetoothActionListener.onPasswordGet (deviceMacAddress); // get device password via callback to MainActivity
                    }
                }).start();
            }
            else {
                // Connects by MAC address without any password step.
                ConnectToAXDSP();
            }
        }
    }

    public String GetPassword() {
        return devicePassword;
    }

    /**
     * Example: "0000" is passed on as if the user had typed it, so the comparison matches and the
     * device connects; any other value opens the password dialog.
     */
    public void SetPassword(String password) {
        devicePassword = password;

        // the default password connects without asking the user
        if (devicePassword.equals(DEFAULT_DEVICE_PASSWORD) == true) {
            onPasswordDialogClick(true, devicePassword);
        }
        else {
            ValidatePassword();
        }
    }

    public void ValidatePassword() {
        // The dialog cannot be dismissed without a button, and its result comes back to
        // onPasswordDialogClick through the target fragment.
        DialogPassword dialogPassword = new DialogPassword();
        dialogPassword.setCancelable(false);
        dialogPassword.setTargetFragment(this, 0);
        dialogPassword.SetType(DialogPassword.PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_ENTER);
        dialogPassword.show(getFragmentManager(), "Password");
    }

    //
    // The entered password is compared with the password received from the AX-DSP.
    //
    @Override
    public void onPasswordDialogClick(boolean ok_pressed, String password) {
        if (ok_pressed == true) {
            if (bluetoothActionListener != null) {
                // On a match the configuration screen is shown, the DSP status is requested and
                // the activity is marked connected.
                if (password.equals(devicePassword)) {
                    mainActivity.DisplayConfigurationScreen();
                    mainActivity.GetDspStatus();
                    mainActivity.UpdateConnectionStatus("Connected to " + deviceName, true);
                    mainActivity.SetConnected (true);
                }
                else {
                    // A wrong password only shows an alert and clears the status text; the user
                    // must pick the device again to retry.
                    DialogAlert dialogAlert = DialogAlert.newInstance("Invalid Password", "Password is not valid for this device");
                    dialogAlert.show(getFragmentManager(), "alert");
                    dialogAlert.setTargetFragment(this, 0);
                    mainActivity.UpdateConnectionStatus(" ", false);
                }
            }
        }
        else {
            // Cancelling the dialog abandons the connection: the status is cleared, the progress
            // bar removed and the link dropped.
            mainActivity.UpdateConnectionStatus(" ", false);
            mainActivity.ProgressBarDismiss();

            mainActivity.Disconnect();
        }
    }


    /**
     * Uses bluetoothActionListener without a null check; its only caller, onItemClick, has already
     * checked it.
     */
    private void ConnectToAXDSP() {
        bluetoothActionListener.onConnect(deviceMacAddress);
        mainActivity.UpdateConnectionStatus("Connecting to " + deviceName, false);
    }






    /**
     * The host activity implements this; onAttach enforces it.
     */
    public interface IBluetoothActionListener {
        public void onPasswordGet(String address); // passes device MAC Address, gets the password
        public void onConnect (String address); // connect to the BLE selected by MAC address
    }

    /**
     * The activity may call this before onCreateView, so the views are checked; setting the
     * adapter again makes the list redraw from m_devices.
     */
    public void ClearDeviceList() {
        m_devices.clear();
        if (device_list != null && device_list_adapter != null) { // may have been called before created
            device_list.setAdapter(device_list_adapter);
        }
    }

    /**
     * Needs onCreateView to have run, since device_list is used unchecked. Each call adds a row,
     * even for an address that is already listed.
     */
    public void AddDevice(String name, String MAC_address, String rssi) {
        Map<String, String> datum;
        if (name != null) { // some devices have no name, only report ones that do
            datum = new HashMap<String, String>();
            datum.put ("KEY_DEVICE_NAME", name);
            datum.put ("KEY_DEVICE_ADDRESS", MAC_address);
            datum.put ("KEY_DEVICE_RSSI", rssi);
            m_devices.add(datum);
        }
        // The list is redrawn even when a nameless device was skipped.
        device_list.setAdapter(device_list_adapter);
    }
}
