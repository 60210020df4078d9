/*
 * Runs a bound Android service that connects to one BLE peripheral over GATT, turns GATT callbacks
 * into local broadcasts, and sends DSP settings by writing characteristics of one custom service.
 * A client binds through LocalBinder, calls initialize, then connect; once connected, the callback
 * starts service discovery, and EnableDspServiceNotification then turns on notifications for the
 * ack and data characteristics. Writes and reads arm one of three waits (ack, data, descriptor)
 * that are kept in volatile fields and guarded by a single shared Timer. Notifications, read
 * results and that timer clear the waits, while WaitForAck, WaitForData and WaitForDescriptorWrite
 * poll them every 10 ms. EQ filter and crossover sends are split into chained writes, and each
 * next part is written from onCharacteristicWrite.
 */
package com.rentavia.AX_DSP;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DspService extends Service {
	private final static String TAG = DspService.class.getSimpleName();

	/**
	 * Set through SetMainActivity; every Send method except the null-gatt paths calls SetDirtyFlag
	 * on it, so it must be set before any send.
	 */
	private MainActivity m_main_Activity;
	public final static String ACTION_GATT_CONNECTED            = "ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED         = "ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED  = "ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE            = "ACTION_DATA_AVAILABLE";
	public final static String ACTION_DSP_DATA_AVAILABLE        = "ACTION_DSP_DATA_AVAILABLE";
	public final static String ACTION_ACK_RECEIVED              = "ACTION_ACK_RECEIVED";
	public final static String ACTION_NAK_RECEIVED              = "ACTION_NAK_RECEIVED";
	public final static String ACTION_NAK_INVALID_VEHICLE       = "ACTION_ACK_INVALID_VEHICLE";
	public final static String ACTION_NAK_DSP_NOT_ON            = "ACTION_NAK_DSP_NOT_ON";
	public final static String ACTION_RSSI_UPDATE               = "ACTION_RSSI_UPDATE";
	public final static String ACTION_CONNECTION_COMPLETE       = "SERVICE_DISCOVERY_COMPLETE";
	public final static String ACTION_DSP_DATA_READ_COMPLETE    = "ACTION_DSP_DATA_READ_COMPLETE";
	public final static String ACTION_COMM_ERROR                = "ACTION_COMM_ERROR";
	public final static String	ACTION_CHARACTERISTIC_ERROR     = "ACTION_CHARACTERISTIC_ERROR";
	public final static String	ACTION_DEVICE_NOT_AX_DSP        = "ACTION_DEVICE_NOT_AX_DSP";
	public final static String	ACTION_ACK_TIME_OUT             = "ACTION_ACK_TIME_OUT";
	public final static String	ACTION_DATA_TIME_OUT            = "ACTION_DATA_TIME_OUT";

	/**
	 * Extra keys: the characteristic form of broadcastUpdate fills BLE_UUID, BLE_VALUE and
	 * BLE_BYTES, and the string form fills EXTRA_DATA.
	 */
	public final static String	BLE_UUID                        = "BLE_UUID";
	public final static String	BLE_VALUE                       = "BLE_VALUE";
	public final static String	BLE_BYTES                       = "BLE_BYTES";
	public final static String	EXTRA_DATA                      = "EXTRA_DATA";
 
	
	/**
	 * Service whose characteristics, the six UUIDs below, are read by
	 * GetGenericAccessCharacteristic and stored by ReadGenericAccessReceiver.
	 */
	private static final UUID GENERIC_ACCESS_UUID             = UUID.fromString("1bad1910-978b-11e6-ae22-56b6b6499611");
	public static final UUID DSP386_NAME_UUID                 = UUID.fromString("1bad1911-978b-11e6-ae22-56b6b6499611");
	public static final UUID DSP386_SERIAL_NUMBER_UUID        = UUID.fromString("1bad1912-978b-11e6-ae22-56b6b6499611");
	public static final UUID BLUE_NRG_FIRMWARE_VERSION_UUID   = UUID.fromString("1bad1913-978b-11e6-ae22-56b6b6499611");
	public static final UUID BLUE_NRG_HARDWARE_VERSION_UUID   = UUID.fromString("1bad1914-978b-11e6-ae22-56b6b6499611");
	public static final UUID DSP386_SOFTWARE_VERSION_UUID     = UUID.fromString("1bad1915-978b-11e6-ae22-56b6b6499611");
	public static final UUID DSP386_MANUF_NAME_UUID           = UUID.fromString("1bad1916-978b-11e6-ae22-56b6b6499611");
	private static final UUID CCCD                            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");  //Client characteristic configuration descriptor uuid

	/**
	 * Service holding every characteristic the Send methods write; of its characteristics, only
	 * DSP_ACK_UUID and DSP_SEND_DATA_UUID get notifications enabled.
	 */
	private static final UUID DSP_SERVICE_UUID                = UUID.fromString("1bad1920-978b-11e6-ae22-56b6b6499611"); 
	private static final UUID DSP_ACK_UUID                    = UUID.fromString("1bad1921-978b-11e6-ae22-56b6b6499611"); 
	private static final UUID DSP_GAIN_UUID                   = UUID.fromString("1bad1922-978b-11e6-ae22-56b6b6499611");
	private static final UUID DSP_EQ_CHANNEL_UUID             = UUID.fromString("1bad1925-978b-11e6-ae22-56b6b6499611");
	private static final UUID DSP_EQ_FILTER_UUID              = UUID.fromString("1bad1926-978b-11e6-ae22-56b6b6499611");
	private static final UUID DSP_INPUT_DATA_UUID             = UUID.fromString("1bad1927-978b-11e6-ae22-56b6b6499611");
	private static final UUID DSP_DELAY_UUID                  = UUID.fromString("1bad192C-978b-11e6-ae22-56b6b6499611");
	private static final UUID DSP_COMMAND_UUID                = UUID.fromString("1bad192D-978b-11e6-ae22-56b6b6499611");  //characteristic for sending various commands 
	private static final UUID DSP_SEND_DATA_UUID              = UUID.fromString("1bad192E-978b-11e6-ae22-56b6b6499611");  //characteristic notifying DSP data
	/**
	 * Written in order 1, 2, 3 with crossover data parts 0, 1 and 2, the later two from
	 * onCharacteristicWrite.
	 */
	private static final UUID DSP_XOVER_UUID_1                = UUID.fromString("1bad1930-978b-11e6-ae22-56b6b6499611"); 
	private static final UUID DSP_XOVER_UUID_2                = UUID.fromString("1bad1931-978b-11e6-ae22-56b6b6499611");
	private static final UUID DSP_XOVER_UUID_3                = UUID.fromString("1bad1932-978b-11e6-ae22-56b6b6499611");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Milliseconds; this is the default timeout for ack and descriptor waits, while data waits
	 * default to 6000.
	 */
	private final int MAX_ACK_TIME                   = 8000;
	/**
	 * Last RSSI from a successful read, or 0 after a failed one; it stays 0 before any read
	 * completes.
	 */
	private int connected_rssi                       = 0;
	private Handler mHandler;
	/**
	 * All waits start as RECEIVED, so a Wait method called before any send returns at once. These
	 * fields are volatile because GATT callback and timer threads write them while another thread
	 * polls them.
	 */
	private volatile DSP_ACK_STATE waiting_for_ack   = DSP_ACK_STATE.DSP_ACK_STATE_RECEIVED;
	private volatile boolean waiting_for_descriptor_write = false;
	private volatile DSP_ACK_STATE waiting_for_data  = DSP_ACK_STATE.DSP_ACK_STATE_RECEIVED;
	private BluetoothDevice connected_device         = null;
	private String axdsp_board_number;
	private String axdsp_manuf_name;
	private String axdsp_software_version;
	private String axdsp_serial_number;
	private String ble_hardware_version;
	private String ble_firmware_version;
	/**
	 * Remembered so onCharacteristicWrite can build the next part of a chained send; each new send
	 * overwrites it.
	 */
	private DspEqFilter sending_filter;
	private DspCrossover sending_crossover;

	/**
	 * One timer for all three wait kinds: arming or clearing any wait cancels whatever timer is
	 * running, even one guarding a different kind of wait.
	 */
	private Timer	commTimer;

	private static final int STATE_DISCONNECTED              = 0;
	private static final int STATE_CONNECTING                = 1;
	private static final int STATE_CONNECTED                 = 2;
	
	/**
	 * Tells CheckCommTask which wait to expire when the timer fires.
	 */
	enum COMM_TIMER_TYPE {
	   	COMM_TIMER_ACK, COMM_TIMER_DATA, COMM_TIMER_DESCRIPT
	}
	Handler	commTimerHandler;
	Looper	commTimerLooper;
	HandlerThread	commTimerThread;
	COMM_TIMER_TYPE	commTimerType;

	/**
	 * A new Timer is made each time because a cancelled java.util.Timer cannot schedule again.
	 * commTimer is assigned before the task is built, because the task captures it. Example:
	 * SetWaitingForAck(true) arms an ACK timer of 8000 ms.
	 */
	void StartCommTimer(COMM_TIMER_TYPE comm_timer_type, int wait_time) {
		try {
			commTimer				= new Timer();
			commTimerType		= comm_timer_type;
			TimerTask timerTask		= new CheckCommTask();
			commTimer.schedule(timerTask, wait_time);
		}
		catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * Fires only if no reply cleared the wait first. Ack and data waits become ERROR, so
	 * WaitForAck and WaitForData return -1. A descriptor wait is simply cleared, and is reported
	 * only if it was still pending. The task then cancels its own Timer, so that Timer's thread
	 * ends once the task runs.
	 */
	class CheckCommTask extends TimerTask
	{
		/**
		 * Captured at construction, so it is the Timer that schedules this task even if a later
		 * StartCommTimer replaces commTimer.
		 */
		private final Timer own_timer = commTimer;

		@Override
		public void run()
		{
			try {
				// Read when the task fires, not when it is scheduled, so it reflects the type set
				// by the most recent StartCommTimer.
				switch(commTimerType)
				{
					case COMM_TIMER_DESCRIPT: 
						if (waiting_for_descriptor_write) {
							waiting_for_descriptor_write = false;
							broadcastUpdate(ACTION_ACK_TIME_OUT, "Waiting for Descriptor Write");
							try {
								Thread.sleep(2);
							}
							catch (Exception e) {
								e.getMessage();
							}
						}
						break;
					case COMM_TIMER_DATA:
						waiting_for_data = DSP_ACK_STATE.DSP_ACK_STATE_ERROR;
						broadcastUpdate(ACTION_DATA_TIME_OUT, "Waiting for DATA");
						Log.i("%%%%----> ","WaitingForData Timed Out ");
						try {
							Thread.sleep(20);
						}
						catch (Exception e) {
							e.getMessage();
						}
						break;
					case COMM_TIMER_ACK:
						waiting_for_ack = DSP_ACK_STATE.DSP_ACK_STATE_ERROR;
						broadcastUpdate(ACTION_ACK_TIME_OUT, "Waiting for ACK");
						try {
							Thread.sleep(20);
						}
						catch (Exception e) {
							e.getMessage();
						}
						break;
				}
				own_timer.cancel();
			}
			catch (Exception e) {
				e.getMessage();
			}
		}
	}

	/**
	 * Hands in-process clients this service instance after they bind.
	 */
	public class LocalBinder extends Binder {
		DspService getService() {
			return DspService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Broadcasts a disconnect before closing the GATT, so receivers learn of it even though close
	 * triggers no callback here.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		broadcastUpdate(ACTION_GATT_DISCONNECTED);
		// LocalBroadcastManager.getInstance returns one instance per application, so this reaches
		// the receiver registered with the context given to initialize.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ReadGenericAccessReceiver);
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Reuses an existing BluetoothManager but re-reads the adapter each time, and returns false if
	 * either is unavailable. It must run before any SetWaiting method, because those use mHandler.
	 */
	public boolean initialize(Context con) {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		// The no-argument Handler binds to the calling thread's Looper, so the caller needs one,
		// such as the main thread.
		mHandler = new Handler();
		LocalBroadcastManager.getInstance(con).registerReceiver(ReadGenericAccessReceiver,
	    		  DspService.CreateIntentFilters());
		return true;
	}

	/**
	 * Stores device-information strings from generic-access reads and ends the data wait those
	 * reads arm. LocalBroadcastManager delivers on the main looper, so a WaitForData on the main
	 * thread for such a read can only end by timeout.
	 */
	private final BroadcastReceiver ReadGenericAccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context con, Intent intent) {
			// ACTION_DATA_AVAILABLE is the only action in the filter; the comparison uses each
			// UUID's string form, and an unknown UUID stores nothing.
			if (intent.getAction().equals(DspService.ACTION_DATA_AVAILABLE)) {
		        String uuid_str = intent.getExtras().getString(BLE_UUID);
		        String ble_val_str  = intent.getExtras().getString(BLE_VALUE);
				if (uuid_str != null) {
					if (uuid_str.equals(String.valueOf(DSP386_MANUF_NAME_UUID))) {
						axdsp_manuf_name = ble_val_str;
					}
					else if (uuid_str.equals(String.valueOf(DSP386_NAME_UUID))) {
						axdsp_board_number = ble_val_str;
						// Besides storing the name, this passes it to MainActivity's static
						// board-type setting.
						MainActivity.SetBoardType(axdsp_board_number);
					}
					else if (uuid_str.equals(String.valueOf(DSP386_SOFTWARE_VERSION_UUID))) {
						axdsp_software_version = ble_val_str;
					}
					else if (uuid_str.equals(String.valueOf(DSP386_SERIAL_NUMBER_UUID))) {
						axdsp_serial_number = ble_val_str;
					}
					else if (uuid_str.equals(String.valueOf(BLUE_NRG_FIRMWARE_VERSION_UUID))) {
						ble_firmware_version = ble_val_str;
					}
					else if (uuid_str.equals(String.valueOf(BLUE_NRG_HARDWARE_VERSION_UUID))) {
						ble_hardware_version = ble_val_str;
					}
				}
				// Runs for every ACTION_DATA_AVAILABLE, even with a null or unknown UUID, so any
				// read result ends the pending data wait.
				SetWaitingForData(false);
			}
		}
	};
	
	public void SetMainActivity(MainActivity main_activity) {
		m_main_Activity = main_activity;
	}

	public String GetAxdspManufName() {
		return(axdsp_manuf_name);
	}

	public String GetAxdspSoftwareVersion() {
		return(axdsp_software_version);
	}

	public String GetAxdspSerialNumber() {
		return(axdsp_serial_number);
	}

	public String GetBleHardwareVersion() {
		return(ble_hardware_version);
	}

	public String GetBleFirmwareVersion() {
		return(ble_firmware_version);
	}

	private static IntentFilter CreateIntentFilters() {
	    final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(DspService.ACTION_DATA_AVAILABLE);
	    return (intentFilter);
	}

	/**
	 * Asks the BluetoothManager for the live GATT state instead of tracking callbacks; it is false
	 * before the first connect or initialize.
	 */
	public boolean isConnected() {
		if((connected_device == null) || (mBluetoothManager == null))
			return false;
		int connection_state = mBluetoothManager.getConnectionState(connected_device, BluetoothProfile.GATT);
		if (connection_state == BluetoothProfile.STATE_CONNECTED)
			return true;
		else
			return false;
	}

	/**
	 * Runs on Bluetooth binder threads, which is why it changes the volatile wait fields polled
	 * elsewhere.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		List<BluetoothGattService> services;
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery starts right after the broadcast, and its result comes back through
			// onServicesDiscovered; other states, such as connecting, are ignored.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				mBluetoothGatt.discoverServices();
				Log.i(TAG, "Connected");
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
				Log.i(TAG, "Disconnected");
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// A failed read zeroes the stored RSSI, but the broadcast below still carries the
			// value passed to the callback.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				connected_rssi = rssi;
			}
			else
				connected_rssi = 0;
			broadcastUpdate(ACTION_RSSI_UPDATE, Integer.toString(rssi));
		};

		@Override       // New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only success is broadcast; a failed discovery is only logged, so a client waiting
			// for ACTION_GATT_SERVICES_DISCOVERED gets nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "onServicesDiscovered - mBluetoothGatt = "+String.valueOf(mBluetoothGatt));
				services = gatt.getServices();
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
			else {
				Log.i(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status){
			// Any descriptor write completion clears the wait, whatever its status, and releases
			// WaitForDescriptorWrite.
			SetWaitingForDescriptorWrite(false);
		}

		@Override
	    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Drives the chained sends; only successful writes move the chain on, so a failed part
			// stops it and the ack timer armed by the send decides the outcome. Example: a
			// crossover writes XOVER_1 part 0, then XOVER_2 part 1 here, then XOVER_3 part 2;
			// success on XOVER_3 matches no branch and the chain ends.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				UUID char_uuid = characteristic.getUuid();
				BluetoothGattService service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
				if (service == null) {
					broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
					return;
				}
				// An EQ send writes the channel characteristic first, then the filter data saved
				// in sending_filter.
				if (char_uuid.compareTo(DSP_EQ_CHANNEL_UUID) == 0) {
					BluetoothGattCharacteristic eq_filter_Characteristic = service.getCharacteristic(DSP_EQ_FILTER_UUID);
					if(eq_filter_Characteristic != null) {
						eq_filter_Characteristic.setValue(sending_filter.GetFilterData());
						mBluetoothGatt.writeCharacteristic(eq_filter_Characteristic);
					}
				}
				else if (char_uuid.compareTo(DSP_XOVER_UUID_1) == 0) {
					BluetoothGattCharacteristic xover_2 = service.getCharacteristic(DSP_XOVER_UUID_2);
					if(xover_2 != null) {
						xover_2.setValue(sending_crossover.GetCrossoverData(1));
						mBluetoothGatt.writeCharacteristic(xover_2);
					}
				}
				else if (char_uuid.compareTo(DSP_XOVER_UUID_2) == 0) {
					BluetoothGattCharacteristic xover_3 = service.getCharacteristic(DSP_XOVER_UUID_3);
					if(xover_3 != null) {
						xover_3.setValue(sending_crossover.GetCrossoverData(2));
						mBluetoothGatt.writeCharacteristic(xover_3);
					}
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Forwards the value as ACTION_DATA_AVAILABLE with UUID, string and bytes;
			// ReadGenericAccessReceiver in this service picks it up. Failed reads broadcast
			// nothing, so their data wait ends by timeout.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					Intent local_intent = new Intent();
					local_intent.putExtra("UUID", characteristic.getUuid().toString());
					byte[] byte_array = characteristic.getValue();
					local_intent.putExtra("DATA", new String(byte_array, StandardCharsets.UTF_8));
					broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
				}
				catch (Exception e) {
					Log.i(TAG, "onCharacteristicRead", e);
				}
			}
		}

		@Override
		// Characteristic notification
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The wait is cleared before classifying, so a NAK also releases WaitForAck with 10
			// rather than -1. The first byte selects the action: 1 means ACK, 0x10 invalid
			// vehicle, 0x11 DSP not on, and anything else, such as 0x02, a generic NAK.
			if (characteristic.getUuid().equals(DSP_ACK_UUID)) {
				SetWaitingForAck(false);
				byte[] ackNak;
				ackNak = characteristic.getValue();
				if (ackNak[0] == 1) {
					broadcastUpdate(ACTION_ACK_RECEIVED, characteristic);
				}
				else if (ackNak[0] == 0x10) {
					broadcastUpdate(ACTION_NAK_INVALID_VEHICLE, characteristic);
				}
				else if (ackNak[0] == 0x11) {
					broadcastUpdate(ACTION_NAK_DSP_NOT_ON, characteristic);
				}
				else {
					Log.i("onCharacteristicChanged", "Comm Error");
					broadcastUpdate(ACTION_NAK_RECEIVED, characteristic);
				}
			}
			else if (characteristic.getUuid().equals(DSP_SEND_DATA_UUID)) {
				// Reply to a GetDspData command; it ends the data wait and passes the raw bytes on
				// in BLE_BYTES.
				SetWaitingForData(false);
				broadcastUpdate(ACTION_DSP_DATA_AVAILABLE, characteristic);
			}
		}
	};

	  private void broadcastUpdate(final String action) {
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	  }

	  /**
	   * BLE_VALUE decodes the value as a string from offset 0, while BLE_BYTES keeps the raw bytes
	   * for binary replies.
	   */
	  private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		  Intent intent = new Intent(action);
		  intent.putExtra(BLE_UUID, characteristic.getUuid().toString());
		  intent.putExtra(BLE_VALUE, characteristic.getStringValue(0));
		  intent.putExtra(BLE_BYTES, characteristic.getValue());
		  LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	  }

	  private void broadcastUpdate(final String action, final String extraData) {
		  Intent intent = new Intent(action);
		  intent.putExtra(EXTRA_DATA, extraData);
		  LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	  }

	  private DSP_ACK_STATE WaitingForAck() {
		  return (waiting_for_ack);
	  }

	  /**
	   * Returns 10 when a reply cleared the wait and -1 when the timer marked it ERROR. Example:
	   * an ack after 300 ms makes the loop exit within about 10 ms with 10; no ack within 8000 ms
	   * gives -1.
	   */
	  public int WaitForAck() {
		  int retval = 10;
		  while (WaitingForAck() == DSP_ACK_STATE.DSP_ACK_STATE_WAITING) 
		  {
			  try {
				  Thread.sleep(10);
			  }
			  catch(InterruptedException e) {
				  e.printStackTrace();
			  }
		  }
		  if (WaitingForAck() == DSP_ACK_STATE.DSP_ACK_STATE_ERROR) {
			  retval = -1;
		  }
	      return (retval);
	  }

	  public void SetWaitingForAck(final Boolean start_waiting) {
		SetWaitingForAck(start_waiting, MAX_ACK_TIME);
	  }

	  /**
	   * Any running timer is cancelled and, when start_waiting is true, a new one is started.
	   * Passing false cancels the timer, so no timeout fires after a reply.
	   */
	  public void SetWaitingForAck(final Boolean start_waiting, final int max_wait_time) {
		  // Drops every callback and message queued on mHandler, which needs initialize to have
		  // run.
		  mHandler.removeCallbacksAndMessages(null);
		  waiting_for_ack = start_waiting ? DSP_ACK_STATE.DSP_ACK_STATE_WAITING : DSP_ACK_STATE.DSP_ACK_STATE_RECEIVED;

		  // Cancels the running timer whatever wait it guards, so a late timeout cannot overwrite
		  // the new state.
		  if (commTimer	!= null)	{
			  commTimer.cancel();
		  }
		  if (start_waiting) {
			  StartCommTimer(COMM_TIMER_TYPE.COMM_TIMER_ACK, max_wait_time);
		  }
	  }
	  
	  
		  
	  private DSP_ACK_STATE WaitingForData() {
		  return (waiting_for_data);
	  }

	  /**
	   * Same contract as WaitForAck but for data replies: it returns 10 after a reply, or -1 after
	   * the data timer fires.
	   */
	  public int WaitForData() {
		  int retval = 10;
		  while (WaitingForData() == DSP_ACK_STATE.DSP_ACK_STATE_WAITING) 
		  {
			  try {
				  Thread.sleep(10);
			  }
			  catch(InterruptedException e) {
				  e.printStackTrace();
			  }
		  }
		  if (WaitingForData() == DSP_ACK_STATE.DSP_ACK_STATE_ERROR) {
			  retval = -1;
		  }
	      return (retval);
	  }

	  /**
	   * Data waits default to 6000 ms.
	   */
	  void SetWaitingForData(final Boolean start_waiting) {
		SetWaitingForData(start_waiting, 6000);
	  }

	  private void SetWaitingForData(final Boolean start_waiting, String id) {
		SetWaitingForData(start_waiting, 6000, id);
	  }

	  private void SetWaitingForData(final Boolean start_waiting, final int max_wait_time) {
		SetWaitingForData(start_waiting, max_wait_time, " ");
	  }

	  /**
	   * The id only appears in the caller's intent and in no state here; the logic mirrors
	   * SetWaitingForAck but for waiting_for_data.
	   */
	  private void SetWaitingForData(final Boolean start_waiting, final int max_wait_time, String id) {
			Log.i("%%%%---->", "SetWaitingForData: state: "+ start_waiting +"  max_wait_time: "+ max_wait_time);
		  mHandler.removeCallbacksAndMessages(null);
		  waiting_for_data = start_waiting ? DSP_ACK_STATE.DSP_ACK_STATE_WAITING : DSP_ACK_STATE.DSP_ACK_STATE_RECEIVED;
		  if (commTimer	!= null)	{
			  commTimer.cancel();
		  }
		  if (start_waiting) {
			  StartCommTimer(COMM_TIMER_TYPE.COMM_TIMER_DATA, max_wait_time);
		  }
	  }

	  private boolean WaitingDescriptorWrite() {
		  return (waiting_for_descriptor_write);
	  }

	  /**
	   * Returns nothing: it ends when onDescriptorWrite or the descriptor timer clears the flag,
	   * and cannot tell which.
	   */
	  public void WaitForDescriptorWrite() {
		  while (WaitingDescriptorWrite()) 
		  {
			  try {
				  Thread.sleep(10);
			  }
			  catch(InterruptedException e) {
				  e.printStackTrace();
			  }
		  }
	  }

	  private void SetWaitingForDescriptorWrite(final Boolean start_waiting) {
		  SetWaitingForDescriptorWrite(start_waiting, MAX_ACK_TIME);
	  }

	  /**
	   * Same timer handling as the other waits, using the boolean flag instead of DSP_ACK_STATE.
	   */
	  private void SetWaitingForDescriptorWrite(final Boolean start_waiting, final int max_wait_time) {
			mHandler.removeCallbacksAndMessages(null);
			waiting_for_descriptor_write = start_waiting;
			if (commTimer	!= null)	{
				commTimer.cancel();
			}
			if (start_waiting) {
				StartCommTimer(COMM_TIMER_TYPE.COMM_TIMER_DESCRIPT, max_wait_time);
			}
		}

	/**
	 * Returns true once a connection attempt is started, not when it succeeds; the outcome comes
	 * later through onConnectionStateChange.
	 */
	public boolean connect(final String address)
	{
		boolean retval = true; 
		if (mBluetoothAdapter == null || address == null) {
			Log.i(TAG, "BluetoothAdapter not initialized or unspecified address.");
			retval = false;
		}
		// Previously connected device.  Try to reconnect.
		else if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.i(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				return(true);
			} else {
				// A failed reconnect returns false without falling back to a new connectGatt,
				// because retval gates that block.
				retval = false;
			}
		}

		if (retval)
		{
			connected_device = mBluetoothAdapter.getRemoteDevice(address); 

			if (connected_device == null) {
				Log.i(TAG, "Device not found.  Unable to connect.");
				retval = false;
			}
			if (retval) {
				// We want to directly connect to the device, so we are setting the autoConnect
				// parameter to false.
				mBluetoothGatt = connected_device.connectGatt(this, false, mGattCallback);
				Log.i(TAG, "Trying to create a new connection.");
				mBluetoothDeviceAddress = address;
			}
		}
		return(retval);
	}

	/**
	 * Calls disconnect only if the manager reports any LE device connected over GATT; the state
	 * change then arrives through onConnectionStateChange.
	 */
	public void disconnect() {
		Log.i(TAG, "disconnect");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		boolean is_connected = false;
		List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
		for (int j = 0; j < devices.size(); ++j) {
			BluetoothDevice device = devices.get(j);
			if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
				is_connected = true;
			}
		}
		if (is_connected) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Clearing the address makes the next connect build a new GATT instead of reusing this closed
	 * one.
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		Log.i(TAG, "mBluetoothGatt closed");
		mBluetoothDeviceAddress = null;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * The result arrives asynchronously in onReadRemoteRssi, which updates connected_rssi and
	 * broadcasts ACTION_RSSI_UPDATE.
	 */
	public void ReadConnectedRssi() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.readRemoteRssi();
	}

	public int GetConnectedRssi() {
		return (connected_rssi);
	}

	String GetConnectedRssiString() {	
		return (Integer.toString(GetConnectedRssi()));
	}

	private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Blocks the caller through two descriptor writes, one after another, because Android GATT
	 * runs one operation at a time. Each waits up to 8000 ms. If the service or either
	 * characteristic is missing, it broadcasts ACTION_DEVICE_NOT_AX_DSP and never sends
	 * ACTION_CONNECTION_COMPLETE.
	 */
	public void EnableDspServiceNotification() {
		BluetoothGattService service;

		if (mBluetoothGatt == null)
		{
			broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
		}
		else
		{
			service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
			if (service == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
				return;
			}

			BluetoothGattCharacteristic characteristic = service.getCharacteristic(DSP_ACK_UUID);
			if (characteristic == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
				return;
			}

			// Armed before the write: if armed after it, a fast onDescriptorWrite could clear the
			// flag first, then be overwritten with true and left to run to the timeout.
			SetWaitingForDescriptorWrite(true);
			mBluetoothGatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
			WaitForDescriptorWrite();

			// If the data characteristic is missing, the method returns with this wait still
			// armed, and the descriptor timer clears it after 8000 ms.
			SetWaitingForDescriptorWrite(true);
			BluetoothGattCharacteristic characteristic2 = service.getCharacteristic(DSP_SEND_DATA_UUID);
			if (characteristic2 == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
				return;
			}

			mBluetoothGatt.setCharacteristicNotification(characteristic2, true);
			BluetoothGattDescriptor descriptor2 = characteristic2.getDescriptor(CCCD);
			descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor2);
			WaitForDescriptorWrite();

			broadcastUpdate(ACTION_CONNECTION_COMPLETE);
		}
	}
	
	/**
	 * Reads one generic-access characteristic and arms a 6000 ms data wait; the value arrives
	 * through onCharacteristicRead and ReadGenericAccessReceiver, and the caller can block on
	 * WaitForData.
	 */
	public void GetGenericAccessCharacteristic(UUID char_uuid) {
		if (mBluetoothGatt != null)
		{
			BluetoothGattService service = mBluetoothGatt.getService(GENERIC_ACCESS_UUID);
			if (service == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
			}
			else {
				SetWaitingForData(true, char_uuid.toString());
				BluetoothGattCharacteristic access_Characteristic = service.getCharacteristic(char_uuid);
				if (access_Characteristic != null) {
					readCharacteristic(access_Characteristic);
				}
				else {
					SetWaitingForData(false);
					// Reports the first 18 characters of the UUID, its first three
					// hyphen-separated groups.
					broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, char_uuid.toString().substring(0, 18));
				}
			}
		}
	}

	/**
	 * Writes a request command; the device answers with a notification on DSP_SEND_DATA_UUID that
	 * ends the 6000 ms data wait. This method does not block, and callers pair it with
	 * WaitForData.
	 */
	public void GetDspData(DspCommand get_dsp_cmd) {
		BluetoothGattService service;

		if(mBluetoothGatt == null) {
			Log.i(TAG, "mBluetoothGatt = null");
		}
		else {
			service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
			if (service == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
				return;
			}
			BluetoothGattCharacteristic dsp_cmd_char = service.getCharacteristic(DSP_COMMAND_UUID);
			if (dsp_cmd_char != null) {
				SetWaitingForData(true, 6000, get_dsp_cmd.GetIdString());
				dsp_cmd_char.setValue(get_dsp_cmd.GetCommandData());
				mBluetoothGatt.writeCharacteristic(dsp_cmd_char);
			}
			else {
				SetWaitingForData(false);
				broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, "Command");
			}
		}
	}
	
	/**
	 * Arms an 8000 ms ack wait before the write but does not block; any exception is swallowed, so
	 * a failure leaves only the timer to report it.
	 */
	public void SendDspGain(DspGain dsp_gain) {
		BluetoothGattService service;
		try {
			if (mBluetoothGatt == null) {
				Log.i(TAG, "mBluetoothGatt = null");
			}
			else {
				service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
				if (service == null) {
					broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
					return;
				}
				BluetoothGattCharacteristic gain_Characteristic = service.getCharacteristic(DSP_GAIN_UUID);
				if (gain_Characteristic != null) {
					SetWaitingForAck(true);
					gain_Characteristic.setValue(dsp_gain.GetGainData());
					mBluetoothGatt.writeCharacteristic(gain_Characteristic);
					m_main_Activity.SetDirtyFlag(true);
					Log.i("&&** DspService", "SendDspGain: " + dsp_gain.GetGain());
				}
				else {
					SetWaitingForAck(false);
					broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, "Gain");
				}
			}
		}
		catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * mBluetoothGatt must be non-null here, so connect must have created it and close must not
	 * have run yet; the ack wait is armed but not awaited.
	 */
	public void SendDspDelay(DspDelay dsp_delay) {
		BluetoothGattService service;
		service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
		if (service == null) {
			broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
			return;
		}
		BluetoothGattCharacteristic delay_Characteristic = service.getCharacteristic(DSP_DELAY_UUID);
		if (delay_Characteristic != null) {
			SetWaitingForAck(true);
			delay_Characteristic.setValue(dsp_delay.GetDelayData());
			mBluetoothGatt.writeCharacteristic(delay_Characteristic);
			m_main_Activity.SetDirtyFlag(true);
		}
		else {
			SetWaitingForAck(false);
			broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, "Delay");
		}
	}

	/**
	 * Same flow as the DspDelay overload, writing DspDelay_X data to the same delay
	 * characteristic.
	 */
	public void SendDspDelay(DspDelay_X dsp_delay) {
		BluetoothGattService service;
		service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
		if (service == null) {
			broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
			return;
		}
		BluetoothGattCharacteristic delay_Characteristic = service.getCharacteristic(DSP_DELAY_UUID);
		if (delay_Characteristic != null) {
			SetWaitingForAck(true);
			delay_Characteristic.setValue(dsp_delay.GetDelayData());
			mBluetoothGatt.writeCharacteristic(delay_Characteristic);
			m_main_Activity.SetDirtyFlag(true);
		}
		else {
			SetWaitingForAck(false);
			broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, "Delay");
		}
	}

	/**
	 * Uses the default 8000 ms ack timeout.
	 */
	public void SendDspCommand(DspCommand dsp_command) {
		SendDspCommand(dsp_command, MAX_ACK_TIME);
	}

	/**
	 * Unlike the other sends, this one blocks the caller in WaitForAck until an ack, a NAK or the
	 * timeout, and ignores the result. With no GATT it only clears the ack wait.
	 */
	public void SendDspCommand(DspCommand dsp_command, int max_wait_time) {
		BluetoothGattService service;
		if (mBluetoothGatt == null) {
			SetWaitingForAck(false);
		}
		else {
			service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
			if (service == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
				return;
			}
			BluetoothGattCharacteristic command_Characteristic = service.getCharacteristic(DSP_COMMAND_UUID);
			if (command_Characteristic != null) {
				SetWaitingForAck(true, max_wait_time);
				command_Characteristic.setValue(dsp_command.GetCommandData());
				mBluetoothGatt.writeCharacteristic(command_Characteristic);
				WaitForAck();
				// Identify and lock commands do not mark settings as changed; every other command
				// sets the dirty flag whatever the ack outcome.
				if ((dsp_command.GetCommand() != DSP_COMMANDS.DSP_COMMAND_IDENTIFY) &&
					(dsp_command.GetCommand() != DSP_COMMANDS.DSP_COMMAND_LOCK)){
					m_main_Activity.SetDirtyFlag(true);
				}
			}
			else {
				SetWaitingForAck(false);
				broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, "Command");
			}
		}
	}

	public void SendDspEqFilter(DspEqFilter dsp_eq_filter) {
		SendDspEqFilter(dsp_eq_filter, 0);
	}
	
	/**
	 * Starts a two-part chain: the channel data goes out here, and onCharacteristicWrite follows
	 * it with the filter data. slave_channels is passed to GetChannelData, and the single-argument
	 * overload passes 0.
	 */
	public void SendDspEqFilter(DspEqFilter dsp_eq_filter, int slave_channels) {
		BluetoothGattService service = null;
		
		try {
			// Stored before the write so the write callback finds the matching filter.
			sending_filter = dsp_eq_filter;
			if (mBluetoothGatt != null) {
				service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
			}
			if (mBluetoothGatt == null || service == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
				return;
			}
		
			BluetoothGattCharacteristic eq_channel_Characteristic = service.getCharacteristic(DSP_EQ_CHANNEL_UUID);
			if (eq_channel_Characteristic != null) {
				eq_channel_Characteristic.setValue(dsp_eq_filter.GetChannelData(slave_channels));
				SetWaitingForAck(true);
				// If the write cannot be queued, the ack wait is cleared at once; the dirty flag
				// is still set below.
				if (!mBluetoothGatt.writeCharacteristic(eq_channel_Characteristic)) {
					Log.e("SendDspEqFilter", "Write Error");
					SetWaitingForAck(false);
				}
				m_main_Activity.SetDirtyFlag(true);
			}
			else {
				SetWaitingForAck(false);
				broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, "EQ");
			}
		}
		catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * Starts a three-part chain: part 0 goes out here, and onCharacteristicWrite sends parts 1 and
	 * 2. One 8000 ms ack wait covers the whole chain.
	 */
	public void SendDspCrossover(DspCrossover xover) {
		BluetoothGattService service;
		Log.i("SendDspCrossover", Integer.toString(xover.GetFrequency()));
		if (mBluetoothGatt != null) {
			// Armed before the service lookup, so a missing service returns with the wait still
			// armed and lets the timer report ERROR.
			SetWaitingForAck(true);
			sending_crossover = xover;
			service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
			if (service == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
				return;
			}
			// The data format is set to 32 or 24 from MainActivity's setting before part 0 is
			// taken from xover.
			if (MainActivity.FilterIs32Bit()) {
				xover.SetFilterDataFormat(32);
			}
			else {
				xover.SetFilterDataFormat(24);
			}
			BluetoothGattCharacteristic xover_Characteristic = service.getCharacteristic(DSP_XOVER_UUID_1);
			if(xover_Characteristic != null) {
				xover_Characteristic.setValue(xover.GetCrossoverData(0));
				mBluetoothGatt.writeCharacteristic(xover_Characteristic);
				m_main_Activity.SetDirtyFlag(true);
			}
			else {
				SetWaitingForAck(false);
				broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, "Xover");
			}
		}
	}
	
	/**
	 * Writes raw input bytes without arming an ack wait; only the missing-characteristic branch
	 * touches the ack state, and clearing it there also cancels any running timer.
	 */
	public void SendDspInput(byte[] input_cmd) {
		BluetoothGattService service;
		if (mBluetoothGatt != null) {
			service = mBluetoothGatt.getService(DSP_SERVICE_UUID);
			if (service == null) {
				broadcastUpdate(ACTION_DEVICE_NOT_AX_DSP);
				return;
			}
			BluetoothGattCharacteristic input_Characteristic = service.getCharacteristic(DSP_INPUT_DATA_UUID);
			if(input_Characteristic != null) {
				input_Characteristic.setValue(input_cmd);
				mBluetoothGatt.writeCharacteristic(input_Characteristic);
				m_main_Activity.SetDirtyFlag(true);
			}
			else {
				SetWaitingForAck(false);
				broadcastUpdate(ACTION_CHARACTERISTIC_ERROR, "Input");
			}
		}
	}
}
