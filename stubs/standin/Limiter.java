/*
 * Models one limiter device on Robolectric's Bluetooth shadows, found again by address through a
 * static map that LimiterGatt queries, so a later instance with the same address replaces the
 * earlier one in that map. Connecting runs connected(), which on a later main-looper turn
 * publishes the four services and reports the connection; reads, writes and notification requests
 * then arrive through read, write and notifications. Live readings and records are computed from
 * the SystemClock time elapsed since construction, so they change only as the phone's clock
 * advances. A 50-byte write to a user slot is remembered, and a single 0x01 written to the header
 * makes that slot current, which changes the header, the name packets and the energy reference
 * used by adverts and records.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the energy limiter device, on Robolectric's Bluetooth shadows. It keeps its own
 * state (identity, user settings slots, defaults, race flags, a clock), advertises that state under
 * manufacturer id 0x0059 in the eight whitened packet types, and serves the settings, real-time,
 * logger and DFU GATT services from it. It does not speak DFU.
 */
public class Limiter {
    public static final UUID SETTINGS = UUID.fromString("049222b3-645d-51bc-4c47-68ef788d24fb");
    public static final UUID REALTIME = UUID.fromString("049222b2-645d-51bc-4c47-68ef788d23fb");
    public static final UUID LOGGER = UUID.fromString("049222b1-645d-51bc-4c47-68ef788d22fb");
    public static final UUID RECORD = UUID.fromString("04920000-645d-51bc-4c47-68ef788d23fb");
    public static final UUID DFU = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_CONTROL = UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50");
    /** User slots 0-7 are 04920008..0f, defaults 0-5 are 04920002..07, the header 04920010. */
    public static final UUID HEADER = setting(0x10);
    public static final int MANUFACTURER = 0x0059;
    static final int ADVERT_PERIOD = 100, RECORD_PERIOD = 1000;

    private static final Map<String, Limiter> byAddress = new HashMap<>();

    public final BluetoothDevice device;
    public final long id;
    public String country = "GBR1";
    public int regNumber;
    public int rssi = -60;
    public int hardware = 0x0102, firmwareMajor = 2, firmwareMinor = 5;
    /** Packet 1 byte 5: bit0 calibration, bit2 VR, bit3 CR, bit4 self-test error. */
    public int faults;
    public float battery = 87.5f;
    public boolean race, error, rampdown, limited, done, startOvervolt, endUndervolt;
    /** 50-byte settings records as Utils.getSettings lays them out. */
    public final byte[][] slots = new byte[8][], defaults = new byte[6][];
    /** The settings set in use, made so by a commit after a slot write. */
    public int current;
    private int written = -1;
    private final long started = SystemClock.elapsedRealtime();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> connections = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGatt> subscribers = new ArrayList<>();
    private byte[] dfuControl = new byte[0];
    /** The last record the logger notified. */
    public byte[] notified;
    private int packet;

    public Limiter(String address, String name, String userName, long id, int regNumber) {
        this.id = id;
        this.regNumber = regNumber;
        for (int k = 0; k < slots.length; k++)
            slots[k] = settings(k == 0 ? userName : userName + " " + (k + 1), 36000 + 1000 * k, 10.5f + k, 0.5f, k % 2, 100, 5);
        for (int k = 0; k < defaults.length; k++)
            defaults[k] = settings("Default " + (k + 1), 30000 + 2000 * k, 8f + k, 0.25f * (k + 1), 1, 50 * (k + 1), k);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        services.add(settingsService());
        services.add(service(REALTIME, BluetoothGattCharacteristic.PROPERTY_READ, RECORD));
        services.add(service(LOGGER, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, RECORD));
        services.add(service(DFU, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_INDICATE, DFU_CONTROL));
        byAddress.put(address, this);
    }

    static Limiter at(String address) {
        return byAddress.get(address);
    }

    public static UUID setting(int n) {
        return UUID.fromString(String.format("049200%02x-645d-51bc-4c47-68ef788d24fb", n));
    }

    public static byte[] settings(String name, long energyReference, float currentLimit, float rtis, int rampMode, int rampDown, int ltis) {
        return le(50).put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 32)).putInt((int) energyReference)
                .putFloat(currentLimit).putFloat(rtis).putShort((short) rampMode).putShort((short) rampDown)
                .putShort((short) ltis).array();
    }

    /** Starts advertising: one packet every 100 ms, the eight types in turn, to every matching scan. */
    public void advertise() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertData(packet)), rssi,
                        SystemClock.elapsedRealtimeNanos());
                packet = (packet + 1) % 8;
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (scanner != null) {
                    ShadowBluetoothLeScanner shadow = shadowOf(scanner);
                    for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans()))
                        if (matches(scan.scanFilters(), result) && scan.scanCallback() != null)
                            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                handler.postDelayed(this, ADVERT_PERIOD);
            }
        }, ADVERT_PERIOD);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters)
            if (filter.matches(result)) return true;
        return false;
    }

    /** Goes out of range: every connection reports a disconnection. */
    public void dropConnection() {
        for (BluetoothGatt gatt : connections)
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        subscribers.clear();
    }

    /** Comes back in range: the phone's stack, asked to connect automatically, reconnects. */
    public void reconnect() {
        for (BluetoothGatt gatt : connections)
            shadowOf(gatt).notifyConnection(device.getAddress());
    }

    private void connected(BluetoothGatt gatt) {
        connections.add(gatt);
        handler.post(() -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService service : services)
                shadow.addDiscoverableService(service);
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** The advert's manufacturer data for one packet type: the type byte, then the whitened packet. */
    public byte[] manufacturerData(int type) {
        byte[] decoded;
        switch (type) {
            case 0:
                decoded = le(11).put((byte) 0).putInt((int) id).put(country.getBytes(StandardCharsets.US_ASCII), 0, 4)
                        .putShort((short) regNumber).array();
                break;
            case 1:
                int status = (race ? 1 : 0) | (error ? 2 : 0) | (limited ? 3 : 0) | (startOvervolt ? 4 : 0) | (endUndervolt ? 8 : 0);
                decoded = le(12).put((byte) 0).putShort((short) hardware).put((byte) firmwareMinor).put((byte) firmwareMajor)
                        .put((byte) faults).putFloat(battery).put((byte) current).put((byte) status).array();
                break;
            case 2:
                decoded = le(9).put((byte) 0).putFloat(energy() / 3600).putFloat(reference() / 3600f).array();
                break;
            case 3:
                decoded = le(9).put((byte) 0).putFloat(voltage()).putFloat(averageCurrent()).array();
                break;
            case 4:
                decoded = le(9).put((byte) 0).putFloat(capacity()).putFloat(consumption()).array();
                break;
            default:
                // The user name in three 11-byte pieces: 32 bytes and the ending 0.
                byte[] name = Arrays.copyOf(slots[current], 33);
                name[32] = 0;
                decoded = le(12).put((byte) 0).put(name, 11 * (type - 5), 11).array();
        }
        // Whitening, as Utils.DecodeAdvData undoes it: each byte is xored with the running key
        // that the decoder builds from the raw bytes after it.
        byte[] raw = new byte[decoded.length];
        raw[0] = (byte) type;
        int key = 0;
        for (int i = raw.length - 1; i > 0; i--) {
            raw[i] = (byte) (decoded[i] ^ key);
            if (i + 1 < raw.length) key ^= raw[i + 1] & 0xFF;
        }
        return raw;
    }

    private byte[] advertData(int type) {
        byte[] data = manufacturerData(type);
        String name = device.getName();
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = le(3 + (nameBytes.length > 0 ? 2 + nameBytes.length : 0) + 4 + data.length);
        ad.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        if (nameBytes.length > 0) ad.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        ad.put((byte) (3 + data.length)).put((byte) 0xFF).putShort((short) MANUFACTURER).put(data);
        return ad.array();
    }

    /** Seconds since the limiter was switched on, by the phone's clock. */
    private float seconds() {
        return (SystemClock.elapsedRealtime() - started) / 1000f;
    }

    private float voltage() { return 8.4f - 0.01f * seconds(); }

    private float currentNow() { return 2f + (((long) seconds()) % 10) * 0.1f; }

    private float averageCurrent() { return 2.45f; }

    private float capacity() { return averageCurrent() * seconds() / 3.6f; }

    /** Energy used so far, in Ws. */
    private float energy() { return voltage() * averageCurrent() * seconds(); }

    private long reference() { return ByteBuffer.wrap(slots[current], 32, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL; }

    private float consumption() { return energy() / reference() * 100; }

    /** The 68-byte real-time record at this moment. */
    public byte[] record() {
        float s = seconds();
        return le(68).putInt((int) (SystemClock.elapsedRealtime() - started)).putFloat(voltage()).putFloat(currentNow())
                .putFloat(averageCurrent()).putFloat(capacity()).putFloat(energy()).putFloat(25f + 0.1f * s)
                .putFloat(consumption()).putInt(3000 + 10 * (int) s).putFloat(30f + 0.05f * s).putFloat(31f + 0.05f * s)
                .putFloat(12.5f + 0.1f * s).putFloat(0).putFloat(0).putFloat(0).putFloat(0)
                .put((byte) (race ? 1 : 0)).put((byte) (rampdown ? 1 : 0)).put((byte) (limited ? 1 : 0)).put((byte) (done ? 1 : 0))
                .array();
    }

    /** The header: the current set's user name, country and registration number. */
    public byte[] header() {
        byte[] name = Arrays.copyOf(slots[current], 32);
        return le(70).put(name).put(new byte[32]).put(country.getBytes(StandardCharsets.US_ASCII), 0, 4)
                .putShort((short) regNumber).array();
    }

    byte[] read(UUID characteristic) {
        if (characteristic.equals(RECORD)) return record();
        if (characteristic.equals(HEADER)) return header();
        if (characteristic.equals(DFU_CONTROL)) return dfuControl;
        int n = Integer.parseInt(characteristic.toString().substring(6, 8), 16);
        return (n >= 8 ? slots[n - 8] : defaults[n - 2]).clone();
    }

    /** A slot write is stored; 0x01 on the header commits it, making that slot the current set. */
    void write(UUID characteristic, byte[] value) {
        if (characteristic.equals(DFU_CONTROL)) {
            dfuControl = value.clone();
        } else if (characteristic.equals(HEADER)) {
            if (value.length == 1 && value[0] == 1 && written >= 0) current = written;
        } else {
            int n = Integer.parseInt(characteristic.toString().substring(6, 8), 16);
            if (n >= 8 && n <= 0x0f && value.length == 50) {
                slots[n - 8] = value.clone();
                written = n - 8;
            }
        }
    }

    /** The logger notifies a real-time record each second while the app has it enabled. */
    void notifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (!characteristic.getService().getUuid().equals(LOGGER)) return;
        if (!enable) {
            subscribers.remove(gatt);
        } else if (!subscribers.contains(gatt)) {
            subscribers.add(gatt);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!subscribers.contains(gatt)) return;
                    byte[] value = record();
                    notified = value;
                    characteristic.setValue(value);
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                    handler.postDelayed(this, RECORD_PERIOD);
                }
            }, RECORD_PERIOD);
        }
    }

    private static BluetoothGattService service(UUID uuid, int properties, UUID characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(characteristic, properties, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private static BluetoothGattService settingsService() {
        BluetoothGattService service = new BluetoothGattService(SETTINGS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n = 0x02; n <= 0x10; n++)
            service.addCharacteristic(new BluetoothGattCharacteristic(setting(n), BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ
                    | BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
