/*
 * Install builds the device, and Advertise registers two scan results plus a connection
 * interceptor that routes connectGatt to Connect. Connect builds the GATT services, swaps the
 * app's callback for Link and posts notifyConnection on the main looper, after up to 2 s waiting
 * for the connecting thread when that thread is not the main one. Link passes every callback on to
 * the app. On a characteristic write, under the object's lock, it records a Packet, tells the app,
 * then calls Answer, which routes command writes to Get or Set and other writes to Store. Replies
 * go out through Send, which delivers only on characteristics whose CCCD write turned
 * notifications on.
 */
package com.rentavia.AX_DSP;

/*
 * Stand-in for the AX-DSP amplifier (not part of the app): the Bluetooth LE device that the app
 * scans for, connects to and sets up, played on Robolectric's Bluetooth shadows so that the app's
 * own BleScannerService, DspService and MainActivity run unchanged. Phone installs it.
 *
 * It advertises itself beside one other LE device whose name lacks "-DSP-", accepts connectGatt,
 * offers the GATT table DspService uses (service 1910: readable strings 1911..1916; service 1920:
 * notifying 1921 ACK and 192E SEND_DATA, write characteristics 1922..1932), answers each write as
 * the device would, from the app's own enums and packet layouts, and holds the settings it is sent
 * so that they read back on the next connect. Each packet it receives, and each answer, is printed
 * as "[AX-DSP] ..." with its bytes in hex, and kept in received / log.
 *
 * Settings (system properties, read on Install; the public fields of the same meaning can be set
 * from code):
 *   device.name         advertised name, default "AX-DSP-X 0001"; "AX-DSP-L ...", "AX-DSP-M ...",
 *                       "AX-DSP-E ...", "BC-DSP-L ..." are the other kinds (field name, SetName)
 *   device.password     password held, default "0000" (field password)
 *   device.board        board name read from 1911, default "DSP386-0001"; one starting "257490"
 *                       makes the app use 32-bit filters (field board)
 *   device.reply        ack (default) | nak | dsp_off | invalid_vehicle | none: what a set-command
 *                       or data write is answered with on 1921 (NAK, DSP not on 0x11, invalid
 *                       vehicle 0x10); none answers nothing at all, GET_ commands included
 *                       (field reply)
 *   device.dsp_service  true (default) | false: false leaves out the DSP service 1920
 *                       (field dspServiceOffered)
 *   device.eq_type      graphic (default) | parametric (field eqType, an EQ_TYPE ordinal)
 *   device.unknown      comma list of commands answered DSP_DATA_UNKNOWN as if not known, e.g.
 *                       GET_TURN_TICK_VOLUME (field unknown)
 *   device.rssi         RSSI in dBm, default -55 (field rssi, SetRssi)
 */

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AxDsp
{
    public enum Reply
    {
        ACK, NAK, DSP_OFF, INVALID_VEHICLE, NONE
    }

    /** One write that reached the device. */
    public static class Packet
    {
        public final String uuid;
        public final String name;
        public final DSP_COMMANDS command;
        public final byte[] bytes;

        Packet(String uuid, String name, DSP_COMMANDS command, byte[] bytes)
        {
            this.uuid = uuid;
            this.name = name;
            this.command = command;
            this.bytes = bytes;
        }

        /** The command's data bytes (after the 2-byte id), or the whole write for other characteristics. */
        public byte[] Data()
        {
            return command != null ? Arrays.copyOfRange(bytes, 2, bytes.length) : bytes;
        }

        @Override
        public String toString()
        {
            return uuid + " " + name + " " + Hex(bytes);
        }
    }

    public static final String ADDRESS = "C0:FF:EE:00:D5:01";
    public static final String OTHER_ADDRESS = "C0:FF:EE:00:00:02";
    public static final String OTHER_NAME = "LE-Tag 0002";

    /** ACK byte 0 codes as DspService.onCharacteristicChanged reads them. */
    static final int CODE_ACK = 0x01;
    static final int CODE_NAK = 0x00;
    static final int CODE_INVALID_VEHICLE = 0x10;
    static final int CODE_DSP_NOT_ON = 0x11;

    static final int GENERIC_ACCESS = 0x1910;
    static final int DSP_SERVICE = 0x1920;
    static final int ACK = 0x1921;
    static final int GAIN = 0x1922;
    static final int EQ_CHANNEL = 0x1925;
    static final int EQ_FILTER = 0x1926;
    static final int INPUT = 0x1927;
    static final int DELAY = 0x192C;
    static final int COMMAND = 0x192D;
    static final int SEND_DATA = 0x192E;
    static final int XOVER_1 = 0x1930;
    static final int XOVER_2 = 0x1931;
    static final int XOVER_3 = 0x1932;
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int CHANNELS = new DspDelay_X().GetDelayData().length;
    static final int BANDS = 31;
    static final int FILTERS = FragmentParametricEQSettings.NUMBER_PARA_FILTERS;

    private static final Map<Integer, String> NAMES = new LinkedHashMap<>();

    static
    {
        NAMES.put(0x1911, "NAME");
        NAMES.put(0x1912, "SERIAL");
        NAMES.put(0x1913, "BLE_FIRMWARE");
        NAMES.put(0x1914, "BLE_HARDWARE");
        NAMES.put(0x1915, "DSP_SOFTWARE");
        NAMES.put(0x1916, "MANUFACTURER");
        NAMES.put(ACK, "ACK");
        NAMES.put(GAIN, "GAIN");
        NAMES.put(EQ_CHANNEL, "EQ_CHANNEL");
        NAMES.put(EQ_FILTER, "EQ_FILTER");
        NAMES.put(INPUT, "INPUT");
        NAMES.put(DELAY, "DELAY");
        NAMES.put(COMMAND, "COMMAND");
        NAMES.put(SEND_DATA, "SEND_DATA");
        NAMES.put(XOVER_1, "XOVER_1");
        NAMES.put(XOVER_2, "XOVER_2");
        NAMES.put(XOVER_3, "XOVER_3");
    }

    /** The stand-in installed last. */
    public static volatile AxDsp last;

    // settings
    public volatile String name = System.getProperty("device.name", "AX-DSP-X 0001");
    public volatile String password = System.getProperty("device.password", "0000");
    public volatile String board = System.getProperty("device.board", "DSP386-0001");
    public volatile String serial = "0001";
    public volatile String bleFirmware = "1.0";
    public volatile String bleHardware = "1.0";
    public volatile String dspSoftware = "1.0";
    public volatile String maker = "AX-DSP stand-in";
    public volatile Reply reply = Reply.valueOf(System.getProperty("device.reply", "ack").toUpperCase(Locale.ROOT));
    public volatile boolean dspServiceOffered = Boolean.parseBoolean(System.getProperty("device.dsp_service", "true"));
    public volatile int rssi = Integer.parseInt(System.getProperty("device.rssi", "-55"));
    public final Set<DSP_COMMANDS> unknown = EnumSet.noneOf(DSP_COMMANDS.class);

    // state that the app sets and reads back
    public volatile int vehicleId;
    public volatile int modelId;
    public volatile boolean dirty;
    public volatile int dspOn;
    public volatile int canPause;
    public volatile int chimeVolume;
    public volatile int turnTickVolume;
    public volatile int clippingEnable;
    public volatile int clippingLevel;
    public volatile int ampTurnOn;
    /** Tenths of a second. */
    public volatile int ampTurnOnDelay;
    public volatile int eqType;
    public volatile int phoneListClears;
    public final int[] inputSource = new int[AUDIO_CHANNEL.values().length];
    public final int[] inputLevel = new int[CHANNELS];
    public final int[] location = new int[CHANNELS];
    public final int[] position = new int[CHANNELS];
    /** Group index, bit 7 set for the group's master. */
    public final int[] group = new int[CHANNELS];
    public final int[] mute = new int[CHANNELS];
    public final int[] invert = new int[CHANNELS];
    public final int[] delay = new int[CHANNELS];
    /** CROSSOVER_TYPES ordinal. */
    public final int[] xoverType = new int[CHANNELS];
    public final int[] xoverLow = new int[CHANNELS];
    public final int[] xoverHigh = new int[CHANNELS];
    /** Number of filter sections (the slope byte). */
    public final int[] xoverSlope = new int[CHANNELS];
    /** dB, without DspGain's offset. */
    public final float[] gain = new float[CHANNELS];
    /** Tenths of a dB. */
    public final int[][] boost = new int[CHANNELS][BANDS];
    public final int[][] paraDisabled = new int[CHANNELS][FILTERS];
    /** Tenths. */
    public final int[][] paraQ = new int[CHANNELS][FILTERS];
    public final int[][] paraFrequency = new int[CHANNELS][FILTERS];
    /** Tenths of a dB. */
    public final int[][] paraGain = new int[CHANNELS][FILTERS];
    public volatile byte[] lastEqFilter;
    public final byte[][] lastCrossover = new byte[3][];
    public volatile int diagCan;
    public volatile int diagInputSignal;
    public volatile int diagAmpOnIn;
    /** Bit 0 DSP init, 1 RAP active, 2 SS mute, 3 amp-on out. */
    public volatile int diagBits;

    /** Every write received, in order. */
    public final List<Packet> received = new CopyOnWriteArrayList<>();
    /** Every line printed. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private BluetoothManager manager;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadow_gatt;
    private BluetoothGattCallback app_callback;
    private BluetoothGattCharacteristic ack_characteristic;
    private BluetoothGattCharacteristic data_characteristic;
    private final List<BluetoothGattCharacteristic> notifying = new CopyOnWriteArrayList<>();

    public AxDsp()
    {
        for (String command : System.getProperty("device.unknown", "").split(","))
        {
            if (!command.trim().isEmpty())
            {
                unknown.add(DSP_COMMANDS.valueOf(command.trim().startsWith("DSP_COMMAND_") ? command.trim() : "DSP_COMMAND_" + command.trim()));
            }
        }
        eqType = EQ_TYPE.valueOf("EQ_" + System.getProperty("device.eq_type", "graphic").toUpperCase(Locale.ROOT)).ordinal();
        Defaults();
    }

    /** Makes the stand-in and one other LE device findable by the app's scan. */
    public static AxDsp Install(Context context)
    {
        AxDsp dsp = new AxDsp();
        dsp.Advertise(context);
        last = dsp;
        return dsp;
    }

    /** The settings a reset restores. */
    public synchronized void Defaults()
    {
        vehicleId = 1;
        modelId = 1;
        dirty = false;
        dspOn = 1;
        chimeVolume = 5;
        turnTickVolume = 5;
        clippingEnable = 1;
        clippingLevel = 5;
        ampTurnOn = 1;
        ampTurnOnDelay = 0;
        Arrays.fill(inputSource, AUDIO_CHANNEL.SUBWOOFER.ordinal());
        int[] start_frequencies;
        try
        {
            start_frequencies = ReflectionHelpers.getField(new FragmentParametricEQSettings(), "start_frequencies");
        }
        catch (RuntimeException e)
        {
            start_frequencies = new int[FILTERS];
            Arrays.fill(start_frequencies, 1000);
        }
        DspInput.SPEAKER_POSITIONS[] positions = DspInput.SPEAKER_POSITIONS.values();
        for (int ch = 0; ch < CHANNELS; ch++)
        {
            inputLevel[ch] = 0;
            position[ch] = positions[Math.min(ch + 1, DspInput.SPEAKER_POSITIONS.MAX_VALUE.ordinal() - 1)].value;
            location[ch] = position[ch];
            group[ch] = 0;
            mute[ch] = 0;
            invert[ch] = 0;
            delay[ch] = 0;
            xoverType[ch] = CROSSOVER_TYPES.CROSSOVER_BAND_PASS.ordinal();
            xoverLow[ch] = 20;
            xoverHigh[ch] = 20000;
            xoverSlope[ch] = new DspCrossover(ch, CROSSOVER_TYPES.CROSSOVER_BAND_PASS).GetNumberFilters();
            gain[ch] = 0;
            Arrays.fill(boost[ch], 0);
            for (int f = 0; f < FILTERS; f++)
            {
                paraDisabled[ch][f] = 0;
                paraQ[ch][f] = 10;
                paraFrequency[ch][f] = start_frequencies[f];
                paraGain[ch][f] = 0;
            }
        }
        diagCan = 0;
        diagInputSignal = 1;
        diagAmpOnIn = 0;
        diagBits = 1;
    }

    private void Advertise(Context context)
    {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadow_device = Shadow.extract(device);
        shadow_device.setName(name);
        shadow_device.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow_device.setGattConnectionInterceptor(this::Connect);
        BluetoothDevice other = adapter.getRemoteDevice(OTHER_ADDRESS);
        ShadowBluetoothDevice shadow_other = Shadow.extract(other);
        shadow_other.setName(OTHER_NAME);
        shadow_other.setType(BluetoothDevice.DEVICE_TYPE_LE);

        ShadowBluetoothAdapter shadow_adapter = Shadow.extract(adapter);
        boolean was_on = adapter.isEnabled();
        shadow_adapter.setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadow_adapter.setEnabled(was_on);
        ShadowBluetoothLeScanner shadow_scanner = Shadow.extract(scanner);
        shadow_scanner.addScanResult(new ScanResult(other, (ScanRecord) null, rssi - 20, 0L));
        shadow_scanner.addScanResult(new ScanResult(device, (ScanRecord) null, rssi, 0L));
        Print("advertising \"" + name + "\" at " + ADDRESS + " beside \"" + OTHER_NAME + "\"");
    }

    public BluetoothDevice Device()
    {
        return device;
    }

    public void SetName(String new_name)
    {
        name = new_name;
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(new_name);
    }

    public void SetRssi(int new_rssi)
    {
        rssi = new_rssi;
        if (shadow_gatt != null)
        {
            shadow_gatt.setRssi(new_rssi);
        }
    }

    public boolean Connected()
    {
        return shadow_gatt != null && shadow_gatt.isConnected();
    }

    /** The device drops the link (out of range, powered off). */
    public void Drop()
    {
        if (Connected())
        {
            Print("drops the link");
            shadow_gatt.notifyDisconnection(ADDRESS);
        }
    }

    public List<Packet> Received(DSP_COMMANDS command)
    {
        List<Packet> packets = new ArrayList<>();
        for (Packet packet : received)
        {
            if (packet.command == command)
            {
                packets.add(packet);
            }
        }
        return packets;
    }

    /** Writes received on a characteristic, by its short id, e.g. "1922". */
    public List<Packet> Received(String uuid)
    {
        List<Packet> packets = new ArrayList<>();
        for (Packet packet : received)
        {
            if (packet.uuid.equalsIgnoreCase(uuid))
            {
                packets.add(packet);
            }
        }
        return packets;
    }

    private void Connect(BluetoothGatt new_gatt)
    {
        gatt = new_gatt;
        shadow_gatt = Shadow.extract(new_gatt);
        notifying.clear();

        BluetoothGattService access = new BluetoothGattService(Uuid(GENERIC_ACCESS), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        Readable(access, DspService.DSP386_NAME_UUID, board);
        Readable(access, DspService.DSP386_SERIAL_NUMBER_UUID, serial);
        Readable(access, DspService.BLUE_NRG_FIRMWARE_VERSION_UUID, bleFirmware);
        Readable(access, DspService.BLUE_NRG_HARDWARE_VERSION_UUID, bleHardware);
        Readable(access, DspService.DSP386_SOFTWARE_VERSION_UUID, dspSoftware);
        Readable(access, DspService.DSP386_MANUF_NAME_UUID, maker);
        BluetoothGattService dsp = new BluetoothGattService(Uuid(DSP_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ack_characteristic = Notifying(dsp, ACK);
        data_characteristic = Notifying(dsp, SEND_DATA);
        for (int id : new int[] {GAIN, EQ_CHANNEL, EQ_FILTER, INPUT, DELAY, COMMAND, XOVER_1, XOVER_2, XOVER_3})
        {
            dsp.addCharacteristic(new BluetoothGattCharacteristic(Uuid(id), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        if (dspServiceOffered)
        {
            shadow_gatt.addDiscoverableService(dsp);
        }
        shadow_gatt.addDiscoverableService(access);
        shadow_gatt.setRssi(rssi);
        app_callback = shadow_gatt.getGattCallback();
        shadow_gatt.setGattCallback(new Link());
        Print("connectGatt from the app" + (dspServiceOffered ? "" : " (no DSP service offered)"));

        // The app stores the gatt only when connectGatt returns on the connecting thread.
        final Thread connecting = Thread.currentThread();
        final ShadowBluetoothGatt connected_gatt = shadow_gatt;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connecting != Thread.currentThread())
            {
                try
                {
                    connecting.join(2000);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            connected_gatt.notifyConnection(ADDRESS);
        });
    }

    private static void Readable(BluetoothGattService service, UUID uuid, String value)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
    }

    private static BluetoothGattCharacteristic Notifying(BluetoothGattService service, int id)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(Uuid(id), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The app's UUID form 1badXXXX-978b-11e6-ae22-56b6b6499611 with XXXX = id. */
    static UUID Uuid(int id)
    {
        UUID base = DspService.DSP386_NAME_UUID;
        return new UUID((base.getMostSignificantBits() & 0xFFFF0000FFFFFFFFL) | ((long) id << 32), base.getLeastSignificantBits());
    }

    static int ShortId(UUID uuid)
    {
        return (int) ((uuid.getMostSignificantBits() >>> 32) & 0xFFFF);
    }

    static String ShortName(UUID uuid)
    {
        return String.format("%04X", ShortId(uuid));
    }

    static String Hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
        {
            text.append(text.length() > 0 ? " " : "").append(String.format("%02x", b & 0xFF));
        }
        return text.toString();
    }

    private void Print(String line)
    {
        String text = "[AX-DSP] " + line;
        log.add(text);
        System.out.println(text);
    }

    private static DSP_COMMANDS Command(int id)
    {
        for (DSP_COMMANDS command : DSP_COMMANDS.values())
        {
            if (command.getIdCode() == id)
            {
                return command;
            }
        }
        return null;
    }

    /** The app's callback, wrapped: the device acts on each operation, then the app hears of it. */
    private class Link extends BluetoothGattCallback
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int new_state)
        {
            ShadowBluetoothManager shadow_manager = Shadow.extract(manager);
            if (new_state == BluetoothProfile.STATE_CONNECTED)
            {
                shadow_manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                Print("connected (rssi " + rssi + ")");
            }
            else if (new_state == BluetoothProfile.STATE_DISCONNECTED)
            {
                ShadowBluetoothManager.reset();
                Print("disconnected");
            }
            app_callback.onConnectionStateChange(g, status, new_state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            app_callback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            notifying.remove(characteristic);
            if (on)
            {
                notifying.add(characteristic);
            }
            Print(ShortName(characteristic.getUuid()) + " " + NAMES.get(ShortId(characteristic.getUuid())) + " CCCD "
                    + Hex(descriptor.getValue()) + (on ? " (notifications on)" : " (notifications off)"));
            app_callback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status)
        {
            Print("read " + ShortName(characteristic.getUuid()) + " " + NAMES.get(ShortId(characteristic.getUuid())) + " \"" + new String(value, StandardCharsets.UTF_8) + "\"");
            app_callback.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            app_callback.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            synchronized (AxDsp.this)
            {
                int id = ShortId(characteristic.getUuid());
                byte[] value = characteristic.getValue().clone();
                DSP_COMMANDS command = id == COMMAND && value.length > 1 ? Command((value[0] & 0xFF) | (value[1] & 0xFF) << 8) : null;
                Packet packet = new Packet(ShortName(characteristic.getUuid()),
                        command != null ? command.name() : id == COMMAND ? "unknown command" : NAMES.get(id), command, value);
                received.add(packet);
                Print(packet.toString());
                app_callback.onCharacteristicWrite(g, characteristic, status);
                Answer(id, command, value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
        {
            app_callback.onCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int read_rssi, int status)
        {
            app_callback.onReadRemoteRssi(g, read_rssi, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            app_callback.onDescriptorRead(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status)
        {
            app_callback.onMtuChanged(g, mtu, status);
        }
    }

    private void Answer(int id, DSP_COMMANDS command, byte[] value)
    {
        if (reply == Reply.NONE)
        {
            Print("   (no answer)");
            return;
        }
        if (id == COMMAND)
        {
            byte[] data = Arrays.copyOfRange(value, Math.min(2, value.length), Math.max(value.length, 10));
            if (command == null || unknown.contains(command))
            {
                Notify(DSP_DATA.DSP_DATA_UNKNOWN, value[0], value.length > 1 ? value[1] : 0);
            }
            else if (command.name().startsWith("DSP_COMMAND_GET_"))
            {
                Get(command, data);
            }
            else
            {
                if (reply == Reply.ACK)
                {
                    Set(command, data);
                }
                Acknowledge();
            }
            return;
        }
        if (reply == Reply.ACK)
        {
            Store(id, value);
        }
        if (id != EQ_CHANNEL && id != XOVER_1 && id != XOVER_2)
        {
            Acknowledge();
        }
    }

    private void Acknowledge()
    {
        int code = reply == Reply.ACK ? CODE_ACK
                : reply == Reply.DSP_OFF ? CODE_DSP_NOT_ON
                : reply == Reply.INVALID_VEHICLE ? CODE_INVALID_VEHICLE
                : CODE_NAK;
        Send(ack_characteristic, reply.name(), new byte[] {(byte) code});
    }

    /** Sends one DSP_DATA packet on 192E: the id, then the payload. */
    public void Notify(DSP_DATA type, int... payload)
    {
        byte[] packet = new byte[1 + payload.length];
        packet[0] = (byte) type.getIdCode();
        for (int i = 0; i < payload.length; i++)
        {
            packet[i + 1] = (byte) payload[i];
        }
        Send(data_characteristic, type.name(), packet);
    }

    private void Send(BluetoothGattCharacteristic characteristic, String what, byte[] value)
    {
        String line = "   -> " + ShortName(characteristic.getUuid()) + " " + what + " " + Hex(value);
        if (!notifying.contains(characteristic))
        {
            Print(line + " (not sent: notifications off)");
            return;
        }
        Print(line);
        characteristic.setValue(value);
        app_callback.onCharacteristicChanged(gatt, characteristic);
    }

    private static int U(byte b)
    {
        return b & 0xFF;
    }

    private static boolean Channel(int ch)
    {
        return ch >= 0 && ch < CHANNELS;
    }

    private void Get(DSP_COMMANDS command, byte[] d)
    {
        int ch = U(d[0]);
        switch (command)
        {
            case DSP_COMMAND_GET_PASSWORD:
                byte[] text = password.getBytes(StandardCharsets.US_ASCII);
                int[] chars = new int[text.length + 1];
                for (int i = 0; i < text.length; i++)
                {
                    chars[i] = text[i];
                }
                Notify(DSP_DATA.DATA_PASSWORD, chars);
                return;
            case DSP_COMMAND_GET_DIRTY_FLAG:
                Notify(DSP_DATA.DATA_DIRTY_FLAG, dirty ? 1 : 0);
                return;
            case DSP_COMMAND_GET_DSP_STATUS:
                Notify(DSP_DATA.DATA_DSP_ON_STATUS, dspOn);
                return;
            case DSP_COMMAND_GET_DIAGNOSTICS:
                int[] diagnostics = new int[19];
                diagnostics[0] = vehicleId;
                diagnostics[1] = vehicleId >> 8;
                diagnostics[2] = diagCan;
                diagnostics[3] = diagCan >> 8;
                diagnostics[4] = diagInputSignal;
                diagnostics[5] = diagAmpOnIn;
                diagnostics[6] = diagAmpOnIn >> 8;
                diagnostics[7] = diagBits;
                diagnostics[8] = modelId;
                diagnostics[9] = modelId >> 8;
                Notify(DSP_DATA.DATA_DIAGNOSTICS, diagnostics);
                return;
            case DSP_COMMAND_GET_VEHICLE_TYPE:
                Notify(DSP_DATA.DSP_DATA_VEHICLE_TYPE, vehicleId, vehicleId >> 8, modelId, modelId >> 8);
                return;
            case DSP_COMMAND_GET_CHIME_VOLUME:
                Notify(DSP_DATA.DSP_DATA_CHIME_VOLUME, chimeVolume);
                return;
            case DSP_COMMAND_GET_TURN_TICK_VOLUME:
                Notify(DSP_DATA.DSP_DATA_TURN_TICK_VOLUME, turnTickVolume);
                return;
            case DSP_COMMAND_GET_CROSSOVER_DATA:
                if (Channel(ch))
                {
                    Notify(DSP_DATA.DSP_DATA_CROSSOVER_DATA, ch, xoverType[ch], xoverLow[ch] >> 8, xoverLow[ch], xoverHigh[ch] >> 8, xoverHigh[ch], xoverSlope[ch]);
                    return;
                }
                break;
            case DSP_COMMAND_GET_INPUT_CONFIG:
                ch = U(d[0]) | U(d[1]) << 8;
                if (Channel(ch))
                {
                    Notify(DSP_DATA.DSP_DATA_INPUT_CONFIG, ch, position[ch], group[ch], mute[ch], invert[ch]);
                    return;
                }
                break;
            case DSP_COMMAND_GET_CLIPPING_LEVEL:
                Notify(DSP_DATA.DSP_DATA_CLIPPING_LEVEL, clippingEnable, clippingLevel);
                return;
            case DSP_COMMAND_GET_AMP_TURN_ON:
                Notify(DSP_DATA.DSP_DATA_AMP_TURN_ON, ampTurnOn, ampTurnOnDelay, ampTurnOnDelay >> 8);
                return;
            case DSP_COMMAND_GET_SPEAKER_DELAY:
                Notify(DSP_DATA.DSP_DATA_DELAY, delay);
                return;
            case DSP_COMMAND_GET_EQ_GAIN:
                float offset = new DspGain(0).GetGainOffset();
                int[] gains = new int[CHANNELS];
                for (int i = 0; i < CHANNELS; i++)
                {
                    gains[i] = Math.round(gain[i] + offset);
                }
                Notify(DSP_DATA.DSP_DATA_EQ_GAIN, gains);
                return;
            case DSP_COMMAND_GET_EQ_TYPE:
                Notify(DSP_DATA.DSP_DATA_EQ_TYPE, eqType);
                return;
            case DSP_COMMAND_GET_PARA_VALUES:
                int f = U(d[1]);
                if (Channel(ch) && f < FILTERS)
                {
                    Notify(DSP_DATA.DSP_DATA_EQ_PARA_VALUES, ch, f, paraDisabled[ch][f], paraQ[ch][f],
                            paraFrequency[ch][f], paraFrequency[ch][f] >> 8, paraGain[ch][f], paraGain[ch][f] >> 8);
                    return;
                }
                break;
            case DSP_COMMAND_GET_EQ_BOOST:
                int first = U(d[1]);
                int count = Math.max(0, Math.min(U(d[2]), BANDS - first));
                if (Channel(ch))
                {
                    int[] packet = new int[3 + count];
                    packet[0] = ch;
                    packet[1] = first;
                    packet[2] = count;
                    for (int i = 0; i < count; i++)
                    {
                        packet[3 + i] = boost[ch][first + i];
                    }
                    Notify(DSP_DATA.DSP_DATA_EQ_BOOST, packet);
                    return;
                }
                break;
            default:
                break;
        }
        Notify(DSP_DATA.DSP_DATA_UNKNOWN, command.getIdCode(), command.getIdCode() >> 8);
    }

    private void Set(DSP_COMMANDS command, byte[] d)
    {
        int ch = U(d[0]);
        switch (command)
        {
            case DSP_COMMAND_VEHICLE_TYPE:
                vehicleId = U(d[0]) | U(d[1]) << 8;
                modelId = U(d[2]) | U(d[3]) << 8;
                break;
            case DSP_COMMAND_SET_CAN_PAUSE:
                canPause = U(d[0]);
                break;
            case DSP_COMMAND_RESET:
                Defaults();
                break;
            case DSP_COMMAND_LOCK:
                dirty = false;
                Print("   (settings locked down)");
                return;
            case DSP_COMMAND_IDENTIFY:
                Print("   (chime plays)");
                return;
            case DSP_COMMAND_SET_PASSWORD:
                int end = 0;
                while (end < d.length && end < 8 && d[end] != 0)
                {
                    end++;
                }
                password = new String(d, 0, end, StandardCharsets.US_ASCII);
                break;
            case DSP_COMMAND_CLEAR_PHONE_LIST:
                phoneListClears++;
                break;
            case DSP_COMMAND_SET_EQ_TYPE:
                eqType = U(d[0]);
                break;
            case DSP_COMMAND_FLATTEN_EQ:
                int mask = U(d[1]) | U(d[2]) << 8;
                for (int c = 0; c < CHANNELS; c++)
                {
                    if (c == ch || (mask & (1 << c)) != 0)
                    {
                        Arrays.fill(boost[c], 0);
                        Arrays.fill(paraGain[c], 0);
                    }
                }
                break;
            case DSP_COMMAND_CLIPPING_LEVEL:
                clippingEnable = d[0] != 0 ? 1 : 0;
                clippingLevel = U(d[1]);
                break;
            case DSP_COMMAND_CHIME_VOLUME:
                chimeVolume = U(d[0]);
                break;
            case DSP_COMMAND_TURN_TICK_VOLUME:
                turnTickVolume = U(d[0]);
                break;
            case DSP_COMMAND_AMP_TURN_ON:
                ampTurnOn = U(d[0]);
                break;
            case DSP_COMMAND_AMP_TURN_ON_DELAY:
                ampTurnOnDelay = U(d[0]) | U(d[1]) << 8;
                break;
            case DSP_COMMAND_SET_INPUT_SOURCE:
                if (ch < inputSource.length)
                {
                    inputSource[ch] = U(d[1]);
                }
                break;
            case DSP_COMMAND_SET_INPUT_LEVEL:
                if (Channel(ch))
                {
                    inputLevel[ch] = U(d[1]);
                }
                break;
            case DSP_COMMAND_SET_MUTE_SW:
                if (Channel(ch))
                {
                    mute[ch] = U(d[1]);
                }
                break;
            case DSP_COMMAND_SET_INVERT_SW:
                if (Channel(ch))
                {
                    invert[ch] = U(d[1]);
                }
                break;
            case DSP_COMMAND_SET_GROUP:
                if (Channel(ch))
                {
                    group[ch] = U(d[1]);
                }
                break;
            case DSP_COMMAND_SET_SPEAKER_LOCATION:
                if (Channel(ch))
                {
                    location[ch] = U(d[1]);
                    group[ch] = (group[ch] & 0x7F) == U(d[2]) ? group[ch] : U(d[2]);
                    position[ch] = U(d[3]);
                }
                break;
            default:
                break;
        }
        dirty = true;
    }

    private void Store(int id, byte[] v)
    {
        switch (id)
        {
            case GAIN:
                DspGain reference = new DspGain(0);
                reference.SetGain(0f);
                float offset = reference.GetGainOffset();
                double unit = DspMath.toFix(Arrays.copyOfRange(reference.GetGainData(), 4, 8)) / (double) offset;
                if (Channel(U(v[0])))
                {
                    gain[U(v[0])] = (float) (DspMath.toFix(Arrays.copyOfRange(v, 4, 8)) / unit - offset);
                }
                break;
            case EQ_CHANNEL:
                int ch = U(v[0]) | U(v[1]) << 8;
                int band = U(v[2]) | U(v[3]) << 8;
                int mask = U(v[6]) | U(v[7]) << 8;
                int tenths = (short) (U(v[12]) | U(v[13]) << 8);
                boolean graphic = U(v[8]) == DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC.getIdCode();
                for (int c = 0; c < CHANNELS; c++)
                {
                    if (c != ch && (mask & (1 << c)) == 0)
                    {
                        continue;
                    }
                    if (graphic && band < BANDS)
                    {
                        boost[c][band] = tenths;
                    }
                    else if (!graphic && band < FILTERS)
                    {
                        paraDisabled[c][band] = U(v[5]);
                        paraQ[c][band] = U(v[9]);
                        paraFrequency[c][band] = U(v[10]) | U(v[11]) << 8;
                        paraGain[c][band] = tenths;
                    }
                }
                break;
            case EQ_FILTER:
                lastEqFilter = v;
                break;
            case INPUT:
                if (Channel(U(v[0])))
                {
                    location[U(v[0])] = U(v[1]);
                    group[U(v[0])] = U(v[2]);
                    mute[U(v[0])] = U(v[3]);
                    invert[U(v[0])] = U(v[4]);
                    position[U(v[0])] = U(v[5]);
                }
                break;
            case DELAY:
                if (v.length == CHANNELS)
                {
                    for (int c = 0; c < CHANNELS; c++)
                    {
                        delay[c] = U(v[c]);
                    }
                }
                break;
            case XOVER_1:
                lastCrossover[0] = v;
                if (Channel(U(v[0])))
                {
                    xoverType[U(v[0])] = U(v[1]);
                    xoverLow[U(v[0])] = U(v[2]) | U(v[3]) << 8;
                    xoverHigh[U(v[0])] = U(v[4]) | U(v[5]) << 8;
                    xoverSlope[U(v[0])] = U(v[6]);
                }
                break;
            case XOVER_2:
                lastCrossover[1] = v;
                break;
            case XOVER_3:
                lastCrossover[2] = v;
                break;
            default:
                break;
        }
        dirty = true;
    }
}
