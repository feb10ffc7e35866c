/*
 * Exposes a LiveData of device lists for ConfigureFragment to observe. The constructor seeds it
 * with devs, and getDevices returns the same LiveData instance on every call.
 */
package com.example.tsslimiter.ui.configure;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.example.tsslimiter.Adapters.DeviceAdapter.Device;

import java.util.ArrayList;

public class ConfigureViewModel extends ViewModel {

    private MutableLiveData<ArrayList<Device>> devices = new MutableLiveData<>();
    private ArrayList<Device> devs;
    private Context context;

    public ConfigureViewModel(){

        devices.setValue(devs);

    }

    public MutableLiveData<ArrayList<Device>> getDevices(){
        return this.devices;
    }
}
