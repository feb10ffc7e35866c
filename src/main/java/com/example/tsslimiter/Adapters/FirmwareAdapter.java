/*
 * Backs a list widget with firmware entries, each row showing a name and an update button. getView
 * reuses a recycled row when one is passed in, otherwise inflates firmware_item, then fills in the
 * entry's name. A click on the button parses the entry's url and hands the same Uri first to
 * DeviceScanUtility and then to UpdateFirmware to start the download. The adapter keeps the
 * caller's list by reference rather than copying it.
 */
package com.example.tsslimiter.Adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.tsslimiter.R;
import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.example.tsslimiter.Utils.UpdateFirmware;

import java.util.ArrayList;

public class FirmwareAdapter extends BaseAdapter {
    Context context;
    LayoutInflater lInflater;
    ArrayList<Firmware> objects;


    public FirmwareAdapter(Context context, ArrayList<Firmware> firmwares) {
        this.context = context;
        this.objects = firmwares;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позициии
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes if the list is reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.firmware_item, parent, false);
        }

        TextView tvName = view.findViewById(R.id.firmware);

        Firmware firmware = (Firmware) getItem(position);

        tvName.setText(firmware.name);
        Button button = view.findViewById(R.id.firmware_upd_btn);
        // The listener is replaced on every bind, so a recycled row never keeps an earlier entry's
        // url.
        button.setOnClickListener((v) -> {
            DeviceScanUtility.INSTANCE.SetUriData(Uri.parse(firmware.url));
            UpdateFirmware.INSTANCE.DownloadFirmware(Uri.parse(firmware.url));
        });

        return view;
    }
    /**
     * Plain holder for the name shown in a row and the url that its update button passes on.
     */
    public static class Firmware {
        public String name;
        public String url;
        public Firmware(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
