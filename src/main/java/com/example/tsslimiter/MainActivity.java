/*
 * Hosts the app's four bottom-navigation screens and ties screen changes to the Bluetooth link.
 * onCreate hands this activity to Single and asks for each permission not yet granted. It then
 * wires the bottom bar and the action bar to the navigation controller. On every destination
 * change it stops RTService and switches off notifications on every characteristic of the current
 * GATT connection. Last, it asks DeviceScanUtility to read the service that serviceOf maps the new
 * screen to.
 */
package com.example.tsslimiter;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.example.tsslimiter.Constants.constants;
import com.example.tsslimiter.Constants.constants.Services;
import com.example.tsslimiter.Services.RTService;
import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Single.INSTANCE.setContext(this);
        Single.INSTANCE.setActivity(this);

        // Each permission is asked for separately with a request code of its own, so every result
        // comes back with a code that names one permission; permissions already granted are
        // skipped by requestPermission.
        requestPermission(Manifest.permission.BLUETOOTH, constants.REQUEST_CODE_PERMISSION_BLUETOOTH);
        requestPermission(Manifest.permission.BLUETOOTH_ADMIN, constants.REQUEST_CODE_PERMISSION_BLUETOOTH_ADMIN);
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, constants.REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, constants.REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE);
        requestPermission(Manifest.permission.INTERNET, constants.REQUEST_CODE_PERMISSION_INTERNET);
        requestPermission(Manifest.permission.ACCESS_NETWORK_STATE, constants.REQUEST_CODE_PERMISSION_ACCESS_NETWORK_STATE);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // These four destinations are all top-level, so the action bar shows no Up arrow on any of
        // them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_judge, R.id.navigation_update, R.id.navigation_configure, R.id.navigation_log)
                .build();
        // The listener below is added after the bottom bar is wired, so it sees tab switches as
        // well as any other navigation.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // Each screen reads its own service; the last screen's polling and notifications end when
        // the screen changes.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            stopService(new Intent(this, RTService.class));
            // The null check covers having no GATT connection at all; in that case only RTService
            // is stopped before the new service is requested.
            BluetoothGatt gatt = DeviceScanUtility.INSTANCE.getBluetoothGatt();
            if (gatt != null)
                for (BluetoothGattService service : gatt.getServices())
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                        gatt.setCharacteristicNotification(characteristic, false);
            // This also runs for the start screen, since NavController calls a newly added
            // listener at once when it already has a current destination; the start screen is
            // Judge, so it reads RTVIEWHEADER.
            DeviceScanUtility.INSTANCE.GetUserServices(serviceOf(destination.getId()));
        });
    }

    /**
     * Maps a destination id to the service its screen reads. navigation_update gives DFU,
     * navigation_configure gives SETTINGS and navigation_log gives LOGGER. Judge, and any id not
     * listed, falls to RTVIEWHEADER.
     */
    private static Services serviceOf(int destination) {
        switch (destination) {
            case R.id.navigation_update:
                return Services.DFU;
            case R.id.navigation_configure:
                return Services.SETTINGS;
            case R.id.navigation_log:
                return Services.LOGGER;
            default:
                return Services.RTVIEWHEADER;
        }
    }

    /**
     * Asks only when the permission is missing, so a permission already granted shows no dialog
     * and produces no result callback.
     */
    private void requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }
}
