/*
 * Shared constants for the Bluetooth LE code: retry and timing limits, request codes, broadcast
 * action strings, a screen enum, characteristic UUIDs and user-facing messages. Senders and
 * receivers of the broadcasts must use these same strings, because intents are matched on the
 * exact action text. None of these values change at run time.
 */
package com.example.tsslimiter.Constants;

import java.util.UUID;

public class constants {
    public final static int MAX_COUNT_ATTEMPTS = 3;

    // Stops scanning after 10 seconds.
    public final static long SCAN_PERIOD = 10000;
    /**
     * Same unit as SCAN_PERIOD, which its comment gives as milliseconds.
     */
    public final static long GET_CHARACTERISTIC_PERIOD = 1000;
    public final static long GET_CONNECT_PERIOD        = 100;

    /**
     * REQUEST_CODE_PERMISSION_BLUETOOTH shares the value 1 with this code. Android returns
     * permission requests through onRequestPermissionsResult and activity results through
     * onActivityResult, so the two only collide if one handler checks both kinds of result.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_CODE_PERMISSION_BLUETOOTH = REQUEST_ENABLE_BT;
    public static final int REQUEST_CODE_PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION = 3;
    public static final int REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE = 4;
    public static final int REQUEST_CODE_PERMISSION_INTERNET = 5;
    public static final int REQUEST_CODE_PERMISSION_ACCESS_NETWORK_STATE = 6;

    /**
     * Differs from every request code above, which run from 1 to 6.
     */
    public static final int READ_REQUEST_CODE = 42;

    /**
     * Intent action strings for connection and service-discovery broadcasts. They must match
     * exactly on both the sending and the receiving side.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * The declared order fixes each value's ordinal, so inserting a value shifts the ordinals of
     * all later values.
     */
    public enum Services {NOSERVICE, RTVIEWHEADER, RTVIEW, RTPLOT, SCANNER, LOGGER, DFU, SETTINGS};

    /* BLE characteristics */
    public final static UUID BLE_UUID_DEVFWINFO_UUID =
            UUID.fromString("04920000-645d-51bc-4c47-68ef788d24fb");
    /**
     * Each UUID here has the same suffix and differs only in the last four hex digits of its first
     * group, counting up from 0000 for DEVFWINFO to 0019 for MOTOR_TIMING_TABLE2. UUID.fromString
     * throws on malformed text, which would fail during class initialisation.
     */
    public final static UUID BLE_UUID_DEVBLINFO_UUID =
            UUID.fromString("04920001-645d-51bc-4c47-68ef788d24fb");
    /**
     * DEF0 to DEF5 take the consecutive values 0002 to 0007.
     */
    public final static UUID BLE_UUID_LIMITSETT_DEF0_UUID =
            UUID.fromString("04920002-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITSETT_DEF1_UUID =
            UUID.fromString("04920003-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITSETT_DEF2_UUID =
            UUID.fromString("04920004-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITSETT_DEF3_UUID =
            UUID.fromString("04920005-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITSETT_DEF4_UUID =
            UUID.fromString("04920006-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITSETT_DEF5_UUID =
            UUID.fromString("04920007-645d-51bc-4c47-68ef788d24fb");
    /**
     * USERSETT0 to USERSETT7 take the consecutive values 0008 to 000f.
     */
    public final static UUID BLE_UUID_LIMITUSERSETT0_UUID =
            UUID.fromString("04920008-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITUSERSETT1_UUID =
            UUID.fromString("04920009-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITUSERSETT2_UUID =
            UUID.fromString("0492000a-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITUSERSETT3_UUID =
            UUID.fromString("0492000b-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITUSERSETT4_UUID =
            UUID.fromString("0492000c-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITUSERSETT5_UUID =
            UUID.fromString("0492000d-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITUSERSETT6_UUID =
            UUID.fromString("0492000e-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_LIMITUSERSETT7_UUID =
            UUID.fromString("0492000f-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_COMMUSERSETT_UUID =
            UUID.fromString("04920010-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_JUDGESETT_UUID =
            UUID.fromString("04920011-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_JUDGESETT_READ_UUID =
            UUID.fromString("04920012-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_CHECKJUDGEPASS_WR_UUID =
            UUID.fromString("04920013-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_REPLACEMENT_CHECK_UUID =
            UUID.fromString("04920014-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_MOTOR_DRIVE_SETT_UUID =
            UUID.fromString("04920015-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_MOTOR_SETT_INDEX_UUID =
            UUID.fromString("04920016-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_MOTOR_SETT_UUID =
            UUID.fromString("04920017-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_MOTOR_TIMING_TABLE1_UUID =
            UUID.fromString("04920018-645d-51bc-4c47-68ef788d24fb");
    public final static UUID BLE_UUID_MOTOR_TIMING_TABLE2_UUID =
            UUID.fromString("04920019-645d-51bc-4c47-68ef788d24fb");

    /**
     * Pairs with EXTRA_DATA, the intent extra key under which a data broadcast carries its
     * payload.
     */
    public final static String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Fixed English texts for user-facing messages.
     */
    public final static String DEVICE_CONNECTED =
            "Device connected";

    public final static String SETTINGS_SAVED =
            "Settings saved successfully";

}
