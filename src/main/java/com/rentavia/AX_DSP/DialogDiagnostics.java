/*
 * Shows a live diagnostics panel for the DSP. onCreateView registers a local broadcast receiver
 * and starts a TaskReadDiagnosticData, passing itself as the IPostExecuteInterface callback. Each
 * onPostExecute call checks dspService: while it is connected, it waits DIAG_READ_INTERVAL and
 * starts a new task, so reads repeat until the link drops or OK is pressed. Diagnostic packets
 * arrive separately as broadcasts and are decoded byte by byte into the text views.
 */
package com.rentavia.AX_DSP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DialogDiagnostics extends AppCompatDialogFragment implements View.OnClickListener, IPostExecuteInterface {
    private Button button_ok;
    private DspService dspService;
    private Context my_context;
    private TaskReadDiagnosticData ReadDiagnosticsData;
    private TextView textAmpOnIn;
    private TextView textAmpOnOut;
    private TextView textCanActive;
    private TextView textDspInit;
    private TextView textInputSignal;
    private TextView textModelId;
    private TextView textRapActive;
    private TextView textSsMute;
    private TextView textVehicleId;
    /**
     * Delay in milliseconds between one diagnostic read task finishing and the next starting;
     * onPostExecute sleeps for it.
     */
    private final int DIAG_READ_INTERVAL = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_diagnostics, container, false);
        textVehicleId = view.findViewById(R.id.textVehicleId);
        textModelId = view.findViewById(R.id.textModelId);
        textAmpOnIn = view.findViewById(R.id.textAmpOnIn);
        textAmpOnOut = view.findViewById(R.id.textAmpOnOut);
        textCanActive = view.findViewById(R.id.textCanActive);
        textRapActive = view.findViewById(R.id.textRapActive);
        textSsMute = view.findViewById(R.id.textSsMute);
        textInputSignal = view.findViewById(R.id.textInputSignal);
        textDspInit = view.findViewById(R.id.textDspInit);

        button_ok = view.findViewById(R.id.buttonOK);
        button_ok.setOnClickListener(this);
        // The application context is kept so onDestroy can unregister the receiver from the same
        // LocalBroadcastManager.
        my_context = getActivity().getApplicationContext();
        LocalBroadcastManager.getInstance(my_context).registerReceiver(DataReceiver, createGIntentFilter());
        // The task is built with whatever dspService holds now, so SetDspService must be called
        // before the view is created.
        ReadDiagnosticsData = new TaskReadDiagnosticData(this, this.dspService);
        ReadDiagnosticsData.execute();
        return view;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreateView so broadcasts stop updating the views of
        // a destroyed dialog.
        LocalBroadcastManager.getInstance(my_context).unregisterReceiver(DataReceiver);
    }

    @Override public void onPostExecute() {
        // Each finished read either schedules the next one or, once the service reports no
        // connection, cancels the task and closes the dialog.
        if( this.dspService.isConnected()) {
            try {
                Thread.sleep(DIAG_READ_INTERVAL);            // wait between diagnostic reads
                ReadDiagnosticsData = new TaskReadDiagnosticData(this, dspService);
                ReadDiagnosticsData.execute();
            } catch (InterruptedException e) { e.printStackTrace(); }
        } else {
            Log.e(">>>>> DISCONNECT ERROR", "onPostExecute");
            ReadDiagnosticsData.cancel(true);
            dismiss();
        }
    }


    // click callback
    @Override
    public void onClick(View v) {
        if(v.getId() == button_ok.getId()) {
            // Cancelling the running read before dismissing stops the repeating read cycle.
            ReadDiagnosticsData.cancel(true);
            dismiss();
        }
    }

    /**
     * Must be called before the dialog is shown; onCreateView and onPostExecute use the field
     * without a null check.
     */
    public void SetDspService(DspService dsp) {
        dspService = dsp;
    }

        // this callback routine gets any broadcast messages
    private final BroadcastReceiver DataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            final String action = intent.getAction();
            switch (action) {
                case "ACTION_DSP_DATA_AVAILABLE":
                    byte[] ble;
                    Bundle extras = intent.getExtras();
                    ble = extras.getByteArray("BLE_BYTES");
                    if (ble != null && ble.length >= 20) {  // ignore short packets
                        // Only packets whose first byte equals the DATA_DIAGNOSTICS ordinal are
                        // decoded; the length check above guarantees indexes 1 to 10 exist.
                        if (ble[0] == DSP_DATA.DATA_DIAGNOSTICS.ordinal()) {
                            // Fields are little-endian 16-bit values: masking with 0xFF removes
                            // Java's byte sign extension, then the high byte is shifted by 8. For
                            // example, ble[1]=0x34 and ble[2]=0x12 give vehicle 0x1234 = 4660,
                            // shown as "#34 (4660)" because the hex part keeps only the low byte.
                            Integer lo = ((int) ble[1]) & 0x00FF;
                            Integer hi = ((int) ble[2]) & 0x00FF;
                            Integer vehicle = lo | (hi << 8);
                            key = String.format("#%02X", (vehicle & 0x0FF));
                            textVehicleId.setText(key + " (" + Integer.toString(vehicle) + ")");

                            // The model ID comes from bytes 9 and 10, after the flag byte at 8,
                            // and is shown like the vehicle ID.
                            lo = ((int) ble[9]) & 0x00FF;
                            hi = ((int) ble[10]) & 0x00FF;
                            Integer model = lo | (hi << 8);
                            key = String.format("#%02X", (model & 0x0FF));
                            textModelId.setText(key + " (" + Integer.toString(model) + ")");

                            lo = ((int) ble[3]) & 0x00FF;
                            hi = ((int) ble[4]) & 0x00FF;
                            Integer can = lo | (hi << 8);
                            // Here all 16 bits are shown as four hex digits; lo=0xA5, hi=0x00
                            // displays "#00A5".
                            key = String.format("#%04X", can & 0x0FFFF);
                            textCanActive.setText(key);

                            Integer sig = ((int) ble[5]) & 0x00FF;
                            // Any nonzero input-signal byte is shown as 1.
                            String msg = (sig == 0) ? "0" : "1";
                            textInputSignal.setText(msg);

                            lo = ((int) ble[6]) & 0x00FF;
                            hi = ((int) ble[7]) & 0x00FF;
                            Integer sensor = lo | (hi << 8);
                            key = String.format("#%04X", (sensor & 0x0FFFF));
                            textAmpOnIn.setText(key);

                            // Byte 8 is a bit field: bit 0 feeds DSP init, bit 1 RAP active, bit 2
                            // SS mute, bit 3 amp-on out. Each masked result is compared with zero
                            // to show 0 or 1, so 0x05 gives init 1, RAP 0, mute 1, amp-on out 0.
                            sig = ((int) ble[8]) & 0x01;
                            msg = (sig == 0) ? "0" : "1";
                            textDspInit.setText(msg);

                            sig = ((int) ble[8]) & 0x02;
                            msg = (sig == 0) ? "0" : "1";
                            textRapActive.setText(msg);

                            sig = ((int) ble[8]) & 0x04;
                            msg = (sig == 0) ? "0" : "1";
                            textSsMute.setText(msg);

                            sig = ((int) ble[8]) & 0x08;
                            msg = (sig != 0) ? "1" : "0";
                            textAmpOnOut.setText(msg);
                        }
                    }
                    break;

                // These link failures log the action and cancel the current read task without
                // dismissing the dialog here.
                case "ACTION_GATT_DISCONNECTED":
                case "ACTION_DEVICE_NOT_AX_DSP":
                case "ACTION_DATA_TIME_OUT":
                case "ACTION_COMM_ERROR":
                    Log.e(">>>>> DISCONNECT ERROR", action);
                    ReadDiagnosticsData.cancel(true);
                    break;
            }
        }
    };

    /**
     * The actions listed here must match the case labels in DataReceiver; an action left out of
     * the filter never reaches the switch.
     */
    private static IntentFilter createGIntentFilter() {            // prepare to get broadcast messages
        final IntentFilter fi = new IntentFilter();
        fi.addAction("ACTION_DSP_DATA_AVAILABLE");
        fi.addAction("ACTION_GATT_DISCONNECTED");
        fi.addAction("ACTION_DATA_TIME_OUT");
        fi.addAction("ACTION_COMM_ERROR");
        fi.addAction("ACTION_DEVICE_NOT_AX_DSP");
        return fi;
    }
}
