/*
 * Runs a background polling loop while the service is started: each pass hands the shared
 * scanner's current GATT connection and selected service to Utils.BLEServiceHandler, then sleeps
 * GET_CHARACTERISTIC_PERIOD milliseconds. onDestroy clears the flag, so each loop exits after its
 * current pass and calls stopSelf.
 */
package com.example.tsslimiter.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.example.tsslimiter.Constants.constants;
import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.example.tsslimiter.Utils.Utils;

import java.util.concurrent.TimeUnit;

public class RTService extends Service {
    /**
     * Volatile so each worker thread sees the clear made by onDestroy on the main thread; every
     * thread started by onStartCommand reads this one flag.
     */
    private volatile boolean runTask = false;

    public RTService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        runTask = true;
        RTTask();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        runTask = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void RTTask() {
        new Thread(() -> {
            while (runTask) {
                try {
                    Utils.BLEServiceHandler(DeviceScanUtility.INSTANCE.getBluetoothGatt(), DeviceScanUtility.INSTANCE.getService());
                    TimeUnit.MILLISECONDS.sleep(constants.GET_CHARACTERISTIC_PERIOD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            stopSelf();
        }).start();
    }

}
