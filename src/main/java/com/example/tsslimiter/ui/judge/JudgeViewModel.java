/*
 * Wraps a device list in MutableLiveData for JudgeFragment. The constructor seeds it from the devs
 * field, which nothing here assigns, so the initial value is null; getDevices returns the mutable
 * holder itself.
 */
package com.example.tsslimiter.ui.judge;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.example.tsslimiter.Adapters.DeviceAdapter;

import java.util.ArrayList;

public class JudgeViewModel extends ViewModel {
    private Context context;
    private ArrayList<DeviceAdapter.Device> devs;
    private MutableLiveData<ArrayList<DeviceAdapter.Device>> devices;
    public JudgeViewModel() {
        devices = new MutableLiveData<>();
        devices.setValue(devs);
    }

    public MutableLiveData<ArrayList<DeviceAdapter.Device>> getDevices() {
        return devices;
    }
}
