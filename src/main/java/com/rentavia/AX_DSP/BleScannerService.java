/*
 * Bound Android service that runs a Bluetooth LE scan for clients that talk to it through a
 * Messenger. Clients send MSG_REGISTER with a replyTo Messenger, then MSG_START_SCAN or
 * MSG_STOP_SCAN. The handler's thread starts the scan, and a delayed runnable ends it after
 * SCAN_PERIOD. Results whose name contains the filter go back once per name as MSG_DEVICE_FOUND
 * bundles. Each state change goes out as MSG_STATE_CHANGED with the State ordinal in arg1. All
 * state is static and so shared by every instance, and onBind must run before a scan so that the
 * adapter is set.
 */
package com.rentavia.AX_DSP;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BleScannerService extends Service
{
	private final static String TAG = "BleScannerService";
	public final static String AX_E_DEVICE_TYPE = "AX-DSP-E";
	public final static String AX_M_DEVICE_TYPE = "AX-DSP-M";
	public final static String AX_DEVICE_TYPE = "AX-DSP-";
	public final static String BC_DEVICE_TYPE = "BC-DSP-";
	public final static String SCAN_DEVICE_NAME = "-DSP-";
	public final static String BC_DSP_L_DEVICE_NAME = "BC-DSP-L";
	public final static String AX_DSP_L_DEVICE_NAME = "AX-DSP-L";
	/**
	 * A device name must contain this substring to be reported. It is reset to SCAN_DEVICE_NAME on
	 * every registration, so both "AX-DSP-" and "BC-DSP-" names match.
	 */
	private static String name_filter = SCAN_DEVICE_NAME;

    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothLeScanner bluetoothLeScanner;
    private static BluetoothManager bluetoothMgr;

	// Stops scanning after 60 seconds.
	private static final long SCAN_PERIOD = 60000;
	private static List<Messenger> mClients = new LinkedList<>(); // Clients to send messages to
	/**
	 * Duplicate suppression checks values, not keys, so a second device with an already reported
	 * name is not reported.
	 */
	private static Map<String,String> mDevices = new HashMap<>();	// Scanned devices

	/**
	 * Codes 1 to 3 arrive from clients, and 4 and 5 are sent back to them.
	 */
	static final int MSG_REGISTER = 1;
	static final int MSG_START_SCAN = 2;
	static final int MSG_STOP_SCAN = 3;
	static final int MSG_STATE_CHANGED = 4;
	static final int MSG_DEVICE_FOUND = 5;

	private static long test_count = 0;
	/**
	 * Clients receive this state by ordinal, so reordering these constants changes the values
	 * sent.
	 */
	public enum	State
	{
		UNKNOWN,
		IDLE,
		SCANNING,
		DONE_SCANNING,
		BLUETOOTH_OFF,
		CONNECTED,
		DISCONNECTING
	}
	private static State mState = State.UNKNOWN;

	private static class IncomingHandler extends Handler
	{
		private WeakReference<BleScannerService> scanner_service; // service cannot be accessed from static context (this class)

		public IncomingHandler(BleScannerService service)
		{
			scanner_service = new WeakReference<>(service);
		}

		@Override	// Handle messages here
		public void handleMessage(Message msg) {
			// If the service has been garbage collected, the message is dropped without a reply.
			BleScannerService service = scanner_service.get();

			if (service != null) {
				switch (msg.what) { // Handle incoming messages here
					case MSG_REGISTER:
						// There is no duplicate check, so a client that registers twice receives
						// every broadcast twice.
						mClients.add(msg.replyTo);
						name_filter = SCAN_DEVICE_NAME;
						Log.i(TAG, "BLE Registered to scan for " + name_filter);
						break;
					case MSG_START_SCAN:
						startScan();
						Log.i(TAG, "BLE Start Scan");
						break;
					case MSG_STOP_SCAN:
						stopScan();
						Log.i(TAG, "BLE Stop Scan");
						break;
					default:
						super.handleMessage(msg);
				}

			}
		}
	}

	private static IncomingHandler mHandler;
	private static Messenger mMessenger;

	/**
	 * Each new instance overwrites the static handler and messenger, so the latest instance serves
	 * all binds.
	 */
	public BleScannerService()
	{
		mHandler = new IncomingHandler(this);
		mMessenger = new Messenger(mHandler);
	}

	@Override	// Return the interface that clients can use to interact with this component
	public IBinder onBind(Intent intent)
	{
		// The adapter is looked up here because system services need an attached Context. Before
		// any bind, startScan finds a null adapter and reports BLUETOOTH_OFF.
		bluetoothMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothMgr.getAdapter();

		return mMessenger.getBinder();
	}

	private static void stopScan()
	{
		Log.i("stopScan", ">>>>>>>>");
		if(bluetoothLeScanner!=null)
		{
			bluetoothLeScanner.stopScan(mScanCallback);
			bluetoothLeScanner.flushPendingScanResults(mScanCallback);
		}
		// DONE_SCANNING is set even when no scanner existed; clients are told unless that was
		// already the state.
		setState(State.DONE_SCANNING);
	}

	private static class BtleScanCallback extends ScanCallback
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			// Only per-advertisement results are handled; first-match and match-lost callbacks are
			// ignored.
			if(callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
			{
				String addr = result.getDevice().getAddress();
				String name = result.getDevice().getName();
				String rssi = "" + result.getRssi();

				if(name != null)
				{
					String res = addr + "; RSSI: " + rssi;
					res += "; Name: " + name + "; ";

					// Example: "BC-DSP-L" contains "-DSP-" and is reported, while unnamed devices
					// were skipped just above.
					if (name.contains(name_filter))
					{
						if (!mDevices.containsValue(name)) {
							Log.i("Found Device: ", res);
							mDevices.put(addr, name);
							Message msg = Message.obtain(null, MSG_DEVICE_FOUND);
							if (msg != null) {
								Bundle bundle = new Bundle();
								bundle.putString("KEY_DEVICE_ADDRESS", addr);
								bundle.putString("KEY_DEVICE_NAME", name);
								bundle.putString("KEY_DEVICE_RSSI", rssi);
								msg.setData(bundle);
								sendMessage(msg);
							}
						}
					}
				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			for (ScanResult sr : results)
			{
				Log.i("ScanResult - Results", sr.toString());
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			Log.e("Scan Failed", "Error Code: " + errorCode);
		}
	}

	private static BtleScanCallback mScanCallback;

	/**
	 * Runs on the handler thread, so the 2-second wait after stopping a running scan delays every
	 * queued client message.
	 */
	private static void startScan()
	{
		try
		{
			// Clearing first lets devices found in an earlier scan be reported again.
			mDevices.clear();

			if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
			{
				setState(State.BLUETOOTH_OFF);
			}
			else
			{
				bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

				if(mState == State.SCANNING)
				{
					bluetoothLeScanner.stopScan(mScanCallback);
					Thread.sleep(2000);
				}
				// Each scan gets a fresh callback, and stopScan stops whichever callback is
				// current.
				mScanCallback = new BtleScanCallback();

				setState(State.SCANNING);

				// Stops scanning after a predefined scan period.
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The timeout acts only while still SCANNING, so a scan already stopped by
						// MSG_STOP_SCAN is left alone.
						if(mState == State.SCANNING)
						{
							Log.i(">>>>>>>>", "Done Scanning");
							BleScannerService.stopScan();
						}
					}
				}, SCAN_PERIOD);

				test_count = 0;
				bluetoothLeScanner.startScan(mScanCallback);
			}
		}
		catch(Exception e)
		{
			Log.d("startScan", e.getMessage());
			// Any failure here, including an interrupted sleep, ends in DONE_SCANNING.
			setState(State.DONE_SCANNING);
		}

	}

	private static void setState(State s)
	{
		// Repeated states are not re-sent, so clients see only transitions.
		if(mState != s)
		{
			mState = s;
			Message msg = getStateMessage();
			if (msg != null)
				sendMessage(msg);
		}
	}
	private static Message getStateMessage()
	{
		Message msg = Message.obtain(null, MSG_STATE_CHANGED);
		if(msg != null) {
			// For example, SCANNING is sent as arg1 = 2.
			msg.arg1 = mState.ordinal();
		}
		return msg;
	}

	private static void sendMessage(Message msg)
	{
		// Runs backwards so removing a failed client doesn't shift entries still to be visited.
		// Each client gets its own copy, as a message can be queued only once.
		for (int i = mClients.size()-1; i >= 0; i--)
		{
			Messenger m = mClients.get(i);
			if (!sendMessage(m, Message.obtain(msg)))
			{
				mClients.remove(m);
			}
		}
	}

	/**
	 * Returns false on any failure, which makes the caller drop that client.
	 */
	private static boolean sendMessage(Messenger m, Message msg)
	{
		boolean success = false;
		try
		{
			m.send(msg);
			success = true;
		}
		catch (RemoteException e)
		{
			Log.w(TAG, "Lost connection to client", e);
		}
		catch (Exception ex)
		{
			Log.w(TAG, "Exception", ex);
		}
		return success;
	}

}
