/*
 * Holds the app's Bluetooth LE state in one shared INSTANCE: it scans for advertisers with
 * manufacturer id 0x0059, lists them in a dialog, opens a GATT connection to the chosen one and
 * routes what the connection delivers to Utils handlers according to the current service mode. The
 * service field selects the behaviour: SCANNER fills a table from advertisement data, SETTINGS
 * chains characteristic reads into SettingsMap and runs a write, commit and read-back sequence,
 * and the other modes pass read values to BLEDataHandler. Scan and GATT callbacks post view and
 * adapter changes through the activity's runOnUiThread. Callers set service before discovery or
 * reads, because each callback reads it when it fires.
 */
package com.example.tsslimiter.Utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.example.tsslimiter.Adapters.DeviceAdapter;
import com.example.tsslimiter.Constants.constants;
import com.example.tsslimiter.Constants.constants.Services;
import com.example.tsslimiter.R;
import com.example.tsslimiter.Single;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.example.tsslimiter.Constants.constants.BLE_UUID_COMMUSERSETT_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITSETT_DEF0_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITSETT_DEF1_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITSETT_DEF2_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITSETT_DEF3_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITSETT_DEF4_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITSETT_DEF5_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITUSERSETT0_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITUSERSETT1_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITUSERSETT2_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITUSERSETT3_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITUSERSETT4_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITUSERSETT5_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITUSERSETT6_UUID;
import static com.example.tsslimiter.Constants.constants.BLE_UUID_LIMITUSERSETT7_UUID;
import static com.example.tsslimiter.Utils.Utils.BLEDataHandler;
import static com.example.tsslimiter.Utils.Utils.BLEServiceHandler;
import static com.example.tsslimiter.Utils.Utils.CreateRow;
import static com.example.tsslimiter.Utils.Utils.DecodeAdvData;
import static com.example.tsslimiter.Utils.Utils.DecodeAdvDataInt;
import static com.example.tsslimiter.Utils.Utils.ReadCharacteristic;
import static com.example.tsslimiter.Utils.Utils.UpdateRow;

public class DeviceScanUtility {

    /**
     * True from a scan start until its stop, timeout or failure; the dialog button reads it to
     * choose between stopping and rescanning.
     */
    private boolean mScanning;
    @SuppressLint("StaticFieldLeak")
    private Dialog dialog;
    private Dialog def_dialog;
    private DeviceAdapter adapter;
    /**
     * devices feeds the dialog adapter, bleDevices keeps the BluetoothDevice objects needed to
     * connect, and devname holds each listed name (or the address when the name is null) to keep
     * rows from repeating.
     */
    private ArrayList<DeviceAdapter.Device> devices;
    private ArrayList<BluetoothDevice> bleDevices;
    private ArrayList<String> devname;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Counts disconnect events; it is reset only when StartScan or StartScanLeDeviceAD builds the
     * lists for the first time.
     */
    private int count = 0;
    /**
     * Set when a connection is requested and again on each successful discovery; DisconnectGatt
     * nulls it, and RTService reads it on every poll.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Named graph series kept here so callers can look them up again with GetRTSeries.
     */
    private Map<String, LineGraphSeries<DataPoint>> RTSeries = new HashMap<>();
    private Uri uri;
    private int iterationNum = 0;
    private byte[] firmware = null;
    private BluetoothDevice bluetoothDevice = null;
    Services service;
    /**
     * General byte store shared through WriteToHashMap and GetFromHashMap.
     */
    Map<String, byte[]> hashMap = new HashMap<>();
    /**
     * Filled by the SETTINGS read chain under sett_0 to sett_7 for the user characteristics and
     * def_1 to def_6 for DEF0 to DEF5, and read by ShowSettings.
     */
    Map<String, byte[]> SettingsMap = new HashMap<>();
    private int sett = 0;
    private boolean defSett = false;
    /**
     * Bound to the main looper; removeCallbacksAndMessages(null) on it cancels any pending
     * automatic scan stop.
     */
    private Handler scanTimeout = new Handler(Looper.getMainLooper());
    /**
     * UUID of the last settings characteristic written, kept so the commit's write callback knows
     * which slot to read back.
     */
    private UUID savedSlot;

    /**
     * Created eagerly; every screen and RTService share this one object's state.
     */
    public static final DeviceScanUtility INSTANCE = new DeviceScanUtility();


    /**
     * The lists and adapter are built only when devices is null, so later calls keep the devices
     * already found and the adapter the dialog is bound to.
     */
    public void StartScan() {
        final BluetoothManager bluetoothManager = (BluetoothManager) Single.INSTANCE.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (devices == null) {
            count = 0;
            devices = new ArrayList<>();
            bleDevices = new ArrayList<>();
            devname = new ArrayList<>();
            adapter = new DeviceAdapter(Single.INSTANCE.getContext(), devices);
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        // With Bluetooth off the enable request is fired and no scan starts: the next Connect
        // scans once it is on.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Single.INSTANCE.getActivity().startActivityForResult(enableBtIntent, constants.REQUEST_ENABLE_BT);
            return;
        }

        scanLeDevice(true);
    }


    /**
     * dialog exists only after scanLeDevice has created it; when StartScan returned early because
     * Bluetooth was off and no earlier scan made it, nothing is shown.
     */
    public void ShowDialog() {
        INSTANCE.StartScan();
        if (dialog != null) {
            dialog.show();
            Single.INSTANCE.getActivity().runOnUiThread(() -> {
                ListView lv = dialog.findViewById(R.id.device_list);
                lv.setAdapter(adapter);
            });
        }
    }

    /**
     * With no connection this only records the mode; with one, discovery reruns and
     * onServicesDiscovered passes the new mode to BLEServiceHandler.
     */
    public void GetUserServices(Services btn) {
        service = btn;
        if (bluetoothGatt != null)
            bluetoothGatt.discoverServices();
    }

    public void StartScanner() {
        service = Services.SCANNER;
        StartScanLeDeviceAD();
    }

    public void WriteToHashMap(String key, byte[] value) {
        hashMap.put(key, value);
    }

    public byte[] GetFromHashMap(String key) {
        return hashMap.get(key);
    }

    public boolean GetScanningStatus() {
        return mScanning;
    }

    /**
     * Same filter as scanLeDevice, but it cancels any pending timeout and posts none, so this scan
     * runs until something stops it; it builds no dialog.
     */
    private void StartScanLeDeviceAD() {
        @SuppressLint("WrongConstant") final BluetoothManager bluetoothManager = (BluetoothManager) Single.INSTANCE.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (devices == null) {
            count = 0;
            devices = new ArrayList<>();
            bleDevices = new ArrayList<>();
            devname = new ArrayList<>();
            adapter = new DeviceAdapter(Single.INSTANCE.getContext(), devices);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Single.INSTANCE.getActivity().startActivityForResult(enableBtIntent, constants.REQUEST_ENABLE_BT);
            return;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        scanTimeout.removeCallbacksAndMessages(null);
        mScanning = true;
        List<ScanFilter> filters = new ArrayList<>();

        // With an empty data array the filter requires only the manufacturer id.
        byte[] mManufacturerData = new byte[0];
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(Integer.parseInt("0059", 16),
                        mManufacturerData).build();
        filters.add(filter);

        ScanSettings settings = new ScanSettings.Builder()
                .build();
        bluetoothLeScanner.startScan(filters, settings, leScanCallback);
    }

    @SuppressLint("MissingPermission")
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            // Devices are kept by first-seen order; ConnectBluetoothGatt picks the one with the
            // tapped row's address.
            if (!bleDevices.contains(result.getDevice())) {
                bleDevices.add(result.getDevice());
            }
            // getName can be null; such devices are listed by address in the else branch.
            final String devName = result.getDevice().getName();
            final String devId = result.getDevice().getAddress();

            if (devName != null) {
                if (service == Services.SCANNER) {
                    ScanRecord sr = result.getScanRecord();
                    SparseArray<byte[]> md = sr.getManufacturerSpecificData();
                    // 89 == 0x0059, the manufacturer id used in the scan filter
                    byte[] manufacturerData = md.get(89);
                    if (manufacturerData != null) {
                        DecodeAdvDataInt(manufacturerData);
                        final byte[] decoded = DecodeAdvData(manufacturerData);
                        Single.INSTANCE.getActivity().runOnUiThread(() -> {
                            TableLayout tl = Single.INSTANCE.getActivity().findViewById(R.id.scanner);
                            if (tl != null) {
                                // The address's hashCode is the row's view id, so later
                                // advertisements from the same address find and update that row
                                // instead of adding another.
                                int d_id = devId.hashCode();
                                TableRow tr = tl.findViewById(d_id);
                                if (tr == null) {
                                    tr = CreateRow(Single.INSTANCE.getContext(), devId);
                                    tr.setId(d_id);
                                    tl.addView(tr);
                                }
                                UpdateRow(tr, result.getRssi(), manufacturerData, decoded, devId);
                            }
                        });
                    }
                }
                // Rows are deduplicated by name, so two devices sharing a name get one row; the
                // list change runs on the UI thread.
                if (!devname.contains(devName)) {
                    Single.INSTANCE.getActivity().runOnUiThread(() -> {
                        devices.add(new DeviceAdapter.Device(devName, devId));
                        devname.add(devName);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } else if (!devname.contains(devId)) {
                // Unnamed devices are added directly here, with the address as both name and
                // address.
                devices.add(new DeviceAdapter.Device(devId, devId));
                devname.add(devId);
            }
            // The list is refreshed for every result, even when nothing was added.
            Single.INSTANCE.getActivity().runOnUiThread(() -> {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Clearing the flag lets the dialog button start a new scan on the next press.
            mScanning = false;
        }
    };

    /**
     * Each call first rewires the dialog button on the UI thread (stop and clear while scanning,
     * else start), then starts or stops the scan.
     */
    private void scanLeDevice(final boolean enable) {
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        Single.INSTANCE.getActivity().runOnUiThread(() -> {
            if (Single.INSTANCE.getContext() != null) {
                if (dialog == null) {
                    dialog = new Dialog(Single.INSTANCE.getContext());
                    dialog.setContentView(R.layout.device_dialog);
                    dialog.setCancelable(true);
                }
                Button btn = dialog.findViewById(R.id.act);
                btn.setOnClickListener(v -> {
                    if (GetScanningStatus()) {
                        scanLeDevice(false);
                        // All three lists are cleared, so a rescan lists the devices again.
                        devices.clear();
                        devname.clear();
                        bleDevices.clear();
                        btn.setText(R.string.rescan);
                    } else {
                        scanLeDevice(true);
                        btn.setText(R.string.stop);
                    }
                });
            }
        });

        if (enable) {
            // A new scan cancels the last one's timeout, so each timeout ends only its own scan.
            scanTimeout.removeCallbacksAndMessages(null);
            // Stop scanning automatically after 10 seconds
            scanTimeout.postDelayed(() -> {
                mScanning = false;
                // Uses the scanner captured by the call that started this scan.
                bluetoothLeScanner.stopScan(leScanCallback);
                if (dialog != null) {
                    Single.INSTANCE.getActivity().runOnUiThread(() -> {
                        Button btn = dialog.findViewById(R.id.act);
                        btn.setText(R.string.rescan);
                    });
                }
            }, constants.SCAN_PERIOD);

            // Set after the timeout is posted, so the button sees a running scan from here on.
            mScanning = true;
            List<ScanFilter> filters = new ArrayList<>();

            byte[] mManufacturerData = new byte[0];
            ScanFilter filter = new ScanFilter.Builder()
                    .setManufacturerData(Integer.parseInt("0059", 16),
                            mManufacturerData).build();
            filters.add(filter);

            ScanSettings settings = new ScanSettings.Builder()
                    .build();
            bluetoothLeScanner.startScan(filters, settings, leScanCallback);
        } else {
            mScanning = false;
            bluetoothLeScanner.stopScan(leScanCallback);
        }
    }

    /**
     * Runs off the UI thread, so toasts and dialog changes are posted to it.
     */
    private BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                @SuppressLint("MissingPermission")
                public void onConnectionStateChange(final BluetoothGatt gatt, int status,
                                                    int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Single.INSTANCE.getActivity().runOnUiThread(() -> {
                            if (dialog.isShowing())
                                dialog.cancel();
                            Toast.makeText(Single.INSTANCE.getContext(), constants.DEVICE_CONNECTED, Toast.LENGTH_LONG).show();
                        });
                        // The shown screen's service is read once its services are discovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                        Log.d("", "connecting");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // The check runs before the increment: disconnects one to four only count,
                        // and from the fifth on (count is 4) each one calls gatt.connect() and
                        // shows a toast.
                        if (count > 3) {
                            gatt.connect();
                            Single.INSTANCE.getActivity().runOnUiThread(() -> {
                                Toast.makeText(Single.INSTANCE.getContext(), R.string.d_i_c, Toast.LENGTH_LONG).show();
                            });
                        }
                        count++;
                    }
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Stored again so RTService and later GetUserServices calls use the
                        // connection whose services were found.
                        bluetoothGatt = gatt;
                        BLEServiceHandler(gatt, service);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic, int status) {
                    // Outside SETTINGS each read value goes straight to the handler with the
                    // current mode.
                    if (service != Services.SETTINGS) {
                        BLEDataHandler(characteristic.getValue(), service);
                    } else {
                        // Each read stores its value and requests the next user/default settings characteristic
                        UUID UUIDservice = UUID.fromString("049222b3-645d-51bc-4c47-68ef788d24fb");
                        // Each read requests the next characteristic, so fourteen values are read
                        // one after another; only USERSETT0 is also shown at once, the rest wait
                        // for ShowSettings. The status argument is not checked here.
                        if (characteristic.getUuid().equals(BLE_UUID_LIMITUSERSETT0_UUID)) {
                            SettingsMap.put("sett_0", characteristic.getValue());
                            BLEDataHandler(characteristic.getValue(), service);
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITUSERSETT1_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITUSERSETT1_UUID)) {
                            SettingsMap.put("sett_1", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITUSERSETT2_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITUSERSETT2_UUID)) {
                            SettingsMap.put("sett_2", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITUSERSETT3_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITUSERSETT3_UUID)) {
                            SettingsMap.put("sett_3", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITUSERSETT4_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITUSERSETT4_UUID)) {
                            SettingsMap.put("sett_4", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITUSERSETT5_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITUSERSETT5_UUID)) {
                            SettingsMap.put("sett_5", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITUSERSETT6_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITUSERSETT6_UUID)) {
                            SettingsMap.put("sett_6", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITUSERSETT7_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITUSERSETT7_UUID)) {
                            SettingsMap.put("sett_7", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITSETT_DEF0_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITSETT_DEF0_UUID)) {
                            // The default characteristics are stored one index higher: DEF0
                            // becomes def_1, up to DEF5 as def_6.
                            SettingsMap.put("def_1", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITSETT_DEF1_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITSETT_DEF1_UUID)) {
                            SettingsMap.put("def_2", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITSETT_DEF2_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITSETT_DEF2_UUID)) {
                            SettingsMap.put("def_3", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITSETT_DEF3_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITSETT_DEF3_UUID)) {
                            SettingsMap.put("def_4", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITSETT_DEF4_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITSETT_DEF4_UUID)) {
                            SettingsMap.put("def_5", characteristic.getValue());
                            ReadCharacteristic(gatt, UUIDservice, BLE_UUID_LIMITSETT_DEF5_UUID, service);
                        } else if (characteristic.getUuid().equals(BLE_UUID_LIMITSETT_DEF5_UUID)) {
                            // Last link of the chain; no further read is requested.
                            SettingsMap.put("def_6", characteristic.getValue());
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Notified values always go to BLEDataHandler with the current mode, whatever
                    // it is.
                    BLEDataHandler(characteristic.getValue(), service);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // After a settings write succeeds, the written value is shown and 0x01 is
                    // written to the commit characteristic; once the commit succeeds, the slot is
                    // read back. One request at a time: the stack refuses a write while a read is
                    // pending.
                    if (service == Services.SETTINGS && status == BluetoothGatt.GATT_SUCCESS) {
                        // Writes in other modes, and settings writes whose status is not success,
                        // end here with no follow-up.
                        UUID UUIDservice = UUID.fromString("049222b3-645d-51bc-4c47-68ef788d24fb");
                        // The commit characteristic's own write callback reads back instead of
                        // re-triggering this sequence.
                        if (!characteristic.getUuid().equals(BLE_UUID_COMMUSERSETT_UUID)) {
                            BLEDataHandler(characteristic.getValue(), service);
                            // Remembered here because the commit's own callback receives the
                            // commit characteristic, not the slot.
                            savedSlot = characteristic.getUuid();
                            BluetoothGattService bluetoothGattService = gatt.getService(UUIDservice);
                            BluetoothGattCharacteristic ch = bluetoothGattService.getCharacteristic(BLE_UUID_COMMUSERSETT_UUID);
                            gatt.setCharacteristicNotification(ch, true);
                            ch.setValue(new byte[]{0x01});
                            gatt.writeCharacteristic(ch);
                        } else {
                            // The read-back lands in the read chain above: reading back, say,
                            // USERSETT3 stores sett_3 and then rereads USERSETT4 through DEF5. The
                            // toast is posted when the read is requested, before its value
                            // arrives.
                            ReadCharacteristic(gatt, UUIDservice, savedSlot, service);
                            Single.INSTANCE.getActivity().runOnUiThread(() -> Toast.makeText(Single.INSTANCE.getContext(), constants.SETTINGS_SAVED, Toast.LENGTH_LONG).show());
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Only the status is logged; no step depends on descriptor writes.
                    Log.d("", Integer.toString(status));
                }
            };

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public Services getService() {
        return service;
    }

    public void SetServices(Services service) {
        this.service = service;
    }

    public BluetoothDevice GetDevice() {
        return bluetoothDevice;
    }

    /**
     * position indexes the dialog's devices list; the matching BluetoothDevice is found by address
     * in bleDevices, and the last match wins. If none matches, bluetoothDevice keeps its earlier
     * value, null on first use.
     */
    public void ConnectBluetoothGatt(int position) {
        for (BluetoothDevice device : bleDevices)
            if (device.getAddress().equals(devices.get(position).address)) bluetoothDevice = device;
        // autoConnect is true, and the returned handle is stored before the connection completes;
        // gattCallback reports the result.
        bluetoothGatt = bluetoothDevice.connectGatt(Single.INSTANCE.getContext(), true, gattCallback);
    }

    /**
     * close releases the client; nulling it makes GetUserServices only record the mode and gives
     * RTService a null connection.
     */
    public void DisconnectGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }


    public void SetRTSeries(String name, LineGraphSeries<DataPoint> series) {
        RTSeries.put(name, series);
    }

    public LineGraphSeries<DataPoint> GetRTSeries(String name) {
        return RTSeries.get(name);
    }

    public void SetUriData(Uri uri) {
        this.uri = uri;
    }

    public Uri GetUriData() {
        return uri;
    }

    /**
     * A key that the read chain has not filled does nothing; otherwise any key containing def sets
     * the default flag, e.g. def_3 gives true and sett_3 false, before the stored bytes are shown
     * in SETTINGS mode.
     */
    public void ShowSettings(String settings) {
        if (SettingsMap.containsKey(settings)) {
            if (settings.contains("def"))
                setDef(true);
            else
                setDef(false);
            BLEDataHandler(SettingsMap.get(settings), Services.SETTINGS);
        }
    }

    public void setSettings(int i) {
        sett = i;
    }

    public int getSettings() {
        return sett;
    }

    public void setDef(boolean b) {
        defSett = b;
    }

    public boolean getDef() {
        return defSett;
    }

    public void setDefDialog(Dialog def_dialog) {
        this.def_dialog = def_dialog;
    }

    public Dialog getDefDialog() {
        return def_dialog;
    }

    /**
     * Stores the same array object under the user key, e.g. setSettingsMap("sett_2", "def_1")
     * makes sett_2 refer to def_1's bytes; an absent def_sett stores null.
     */
    public void setSettingsMap(String sett, String def_sett){
        SettingsMap.put(sett, SettingsMap.get(def_sett));
    }
}
