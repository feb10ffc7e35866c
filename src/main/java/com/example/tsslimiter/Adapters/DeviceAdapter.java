/*
 * Backs the device list's rows with Device entries. getView reuses the recycled row when the list
 * supplies one and otherwise inflates device_item. It then writes the entry's name and address
 * into the row and makes a tap hand the row's position to DeviceScanUtility.ConnectBluetoothGatt.
 * The adapter holds the caller's list itself, not a copy, so getCount and getItem always read that
 * list as it stands now.
 */
package com.example.tsslimiter.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.tsslimiter.R;
import com.example.tsslimiter.Utils.DeviceScanUtility;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
    Context context;
    LayoutInflater lInflater;
    /**
     * The list the caller passed in, shared with the caller; nothing here adds or removes entries.
     */
    ArrayList<Device> objects;

    public DeviceAdapter(Context context, ArrayList<Device> devices) {
        this.context = context;
        this.objects = devices;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only names the same device while the list's
        // order stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.device_item, parent, false);
        }

        // The cast relies on objects holding Device entries only. A recycled row gets its text and
        // click listener set again here, so it never keeps values from the position it showed
        // before.
        Device device = (Device) getItem(position);
        ((TextView) view.findViewById(R.id.device_name)).setText(device.name);
        ((TextView) view.findViewById(R.id.device_address)).setText(device.address);
        // A tap connects to the device whose address this row shows.
        view.setOnClickListener((v) -> DeviceScanUtility.INSTANCE.ConnectBluetoothGatt(position));

        return view;
    }

    /**
     * Plain holder for a list row: the advertised name (or the address when nameless) and the
     * address.
     */
    public static class Device {
        public String name;
        public String address;
        public Device(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }
}
