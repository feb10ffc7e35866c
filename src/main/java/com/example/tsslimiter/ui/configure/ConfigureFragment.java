/*
 * Builds the configuration screen. Eight buttons choose which of eight slots (0–7) is active and
 * shown, a defaults dialog copies one of six presets into the active slot, and a save button
 * writes the active slot to the device over BLE. The active index is held in DeviceScanUtility
 * through setSettings and getSettings, and every handler reads it back from there rather than
 * keeping a copy. Slot n maps to key "sett_n" for ShowSettings and setSettingsMap, and to
 * characteristic BLE_UUID_LIMITUSERSETTn_UUID when saving; the presets are keys "def_1" to
 * "def_6".
 */
package com.example.tsslimiter.ui.configure;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.tsslimiter.Adapters.DeviceAdapter.Device;
import com.example.tsslimiter.Constants.constants;
import com.example.tsslimiter.R;
import com.example.tsslimiter.Single;
import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.example.tsslimiter.Utils.Utils;

import java.util.ArrayList;
import java.util.UUID;

public class ConfigureFragment extends Fragment {

    private ConfigureViewModel configureViewModel;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
        // configuration changes together with it.
        configureViewModel = ViewModelProviders.of(this).get(ConfigureViewModel.class);
        view = inflater.inflate(R.layout.fragment_configure, container, false);

        // Each new view resets the active slot to 0, the slot that sett_1 selects.
        DeviceScanUtility.INSTANCE.setSettings(0);

        // The observer is bound to the view lifecycle and its onChanged is empty, so changes to
        // the device list have no effect on this screen.
        configureViewModel.getDevices().observe(getViewLifecycleOwner(), new Observer<ArrayList<Device>>() {
            @Override
            public void onChanged(@Nullable ArrayList<Device> devices) {
            }
        });

        Button sett1 = view.findViewById(R.id.sett_1);
        // Each button shows its slot's values and then makes that slot active. Button sett_k maps
        // to slot k-1, so sett_3 shows "sett_2" and sets slot 2.
        sett1.setOnClickListener(v -> {
            DeviceScanUtility.INSTANCE.ShowSettings("sett_0");
            DeviceScanUtility.INSTANCE.setSettings(0);
        });

        Button sett2 = view.findViewById(R.id.sett_2);
        sett2.setOnClickListener(v -> {
            DeviceScanUtility.INSTANCE.ShowSettings("sett_1");
            DeviceScanUtility.INSTANCE.setSettings(1);
        });

        Button sett3 = view.findViewById(R.id.sett_3);
        sett3.setOnClickListener(v -> {
            DeviceScanUtility.INSTANCE.ShowSettings("sett_2");
            DeviceScanUtility.INSTANCE.setSettings(2);
        });

        Button sett4 = view.findViewById(R.id.sett_4);
        sett4.setOnClickListener(v -> {
            DeviceScanUtility.INSTANCE.ShowSettings("sett_3");
            DeviceScanUtility.INSTANCE.setSettings(3);
        });

        Button sett5 = view.findViewById(R.id.sett_5);
        sett5.setOnClickListener(v -> {
            DeviceScanUtility.INSTANCE.ShowSettings("sett_4");
            DeviceScanUtility.INSTANCE.setSettings(4);
        });

        Button sett6 = view.findViewById(R.id.sett_6);
        sett6.setOnClickListener(v -> {
            DeviceScanUtility.INSTANCE.ShowSettings("sett_5");
            DeviceScanUtility.INSTANCE.setSettings(5);
        });

        Button sett7 = view.findViewById(R.id.sett_7);
        sett7.setOnClickListener(v -> {
            DeviceScanUtility.INSTANCE.ShowSettings("sett_6");
            DeviceScanUtility.INSTANCE.setSettings(6);
        });

        Button sett8 = view.findViewById(R.id.sett_8);
        sett8.setOnClickListener(v -> {
            DeviceScanUtility.INSTANCE.ShowSettings("sett_7");
            DeviceScanUtility.INSTANCE.setSettings(7);
        });

        Button def_sett = view.findViewById(R.id.def_sett);
        // Opens a preset list dialog sized to 90% of the screen. Its sh_ buttons preview a preset
        // in a second dialog, and its ch_ buttons apply one.
        def_sett.setOnClickListener(v -> {

            final Dialog dialog = new Dialog(Single.INSTANCE.getContext());
            dialog.setContentView(R.layout.def_dialog);
            dialog.setCancelable(true);

            // The size is 90% of each display dimension, with the cast truncating: a 1080 x 2400
            // pixel screen gives 972 x 2160.
            int width = (int)(getResources().getDisplayMetrics().widthPixels*0.9);
            int height = (int)(getResources().getDisplayMetrics().heightPixels*0.9);

            dialog.getWindow().setLayout(width,height);

            final Dialog dialog2 = new Dialog(Single.INSTANCE.getContext());
            dialog2.setContentView(R.layout.def_sett_dialog);
            dialog2.setCancelable(true);
            // Registered with DeviceScanUtility before the sh_ handlers below show it and call
            // ShowSettings with a def_ key.
            DeviceScanUtility.INSTANCE.setDefDialog(dialog2);

            dialog.findViewById(R.id.sh_1).setOnClickListener(v1 -> {
                // Preview only: this changes neither the active slot nor its stored values.
                dialog2.show();
                DeviceScanUtility.INSTANCE.ShowSettings("def_1");
            });

            dialog.findViewById(R.id.sh_2).setOnClickListener(v1 -> {
                dialog2.show();
                DeviceScanUtility.INSTANCE.ShowSettings("def_2");
            });

            dialog.findViewById(R.id.sh_3).setOnClickListener(v1 -> {
                dialog2.show();
                DeviceScanUtility.INSTANCE.ShowSettings("def_3");
            });

            dialog.findViewById(R.id.sh_4).setOnClickListener(v1 -> {
                dialog2.show();
                DeviceScanUtility.INSTANCE.ShowSettings("def_4");
            });

            dialog.findViewById(R.id.sh_5).setOnClickListener(v1 -> {
                dialog2.show();
                DeviceScanUtility.INSTANCE.ShowSettings("def_5");
            });

            dialog.findViewById(R.id.sh_6).setOnClickListener(v1 -> {
                dialog2.show();
                DeviceScanUtility.INSTANCE.ShowSettings("def_6");
            });

            dialog.findViewById(R.id.ch_1).setOnClickListener(v1 -> {
                // Applying runs in three steps: copy the preset into the active slot's entry, set
                // the active slot to its own value again, then redisplay that slot. With slot 3
                // active, ch_1 calls setSettingsMap("sett_3", "def_1") and then
                // ShowSettings("sett_3").
                SetDefSettings("def_1");
                // getSettings() is passed back to setSettings, so the index stays the same and any
                // effect comes from setSettings itself.
                DeviceScanUtility.INSTANCE.setSettings(DeviceScanUtility.INSTANCE.getSettings());
                ShowDefSettings();
                // The list dialog closes after a preset is applied; the preview dialog is left as
                // it was.
                dialog.cancel();
            });

            dialog.findViewById(R.id.ch_2).setOnClickListener(v1 -> {
                SetDefSettings("def_2");
                DeviceScanUtility.INSTANCE.setSettings(DeviceScanUtility.INSTANCE.getSettings());
                ShowDefSettings();
                dialog.cancel();

            });

            dialog.findViewById(R.id.ch_3).setOnClickListener(v1 -> {

                SetDefSettings("def_3");
                DeviceScanUtility.INSTANCE.setSettings(DeviceScanUtility.INSTANCE.getSettings());
                ShowDefSettings();
                dialog.cancel();

            });

            dialog.findViewById(R.id.ch_4).setOnClickListener(v1 -> {

                SetDefSettings("def_4");
                DeviceScanUtility.INSTANCE.setSettings(DeviceScanUtility.INSTANCE.getSettings());
                ShowDefSettings();
                dialog.cancel();

            });

            dialog.findViewById(R.id.ch_5).setOnClickListener(v1 -> {

                SetDefSettings("def_5");
                DeviceScanUtility.INSTANCE.setSettings(DeviceScanUtility.INSTANCE.getSettings());
                ShowDefSettings();
                dialog.cancel();

            });

            dialog.findViewById(R.id.ch_6).setOnClickListener(v1 -> {

                SetDefSettings("def_6");
                DeviceScanUtility.INSTANCE.setSettings(DeviceScanUtility.INSTANCE.getSettings());
                ShowDefSettings();
                dialog.cancel();

            });

            dialog.show();

        });

        Button save_sett = view.findViewById(R.id.save_sett);
        // Writes the active slot's values to the device. An index outside 0–7 leaves the
        // characteristic null, and nothing is written.
        save_sett.setOnClickListener(v -> {
            // Every slot uses the same service UUID; only the characteristic differs.
            final UUID UUIDservice = UUID.fromString("049222b3-645d-51bc-4c47-68ef788d24fb");
            UUID UUIDCharacteristic = null;
            switch (DeviceScanUtility.INSTANCE.getSettings()) {

                case 0:
                    UUIDCharacteristic = constants.BLE_UUID_LIMITUSERSETT0_UUID;
                    break;

                case 1:
                    UUIDCharacteristic = constants.BLE_UUID_LIMITUSERSETT1_UUID;
                    break;

                case 2:
                    UUIDCharacteristic = constants.BLE_UUID_LIMITUSERSETT2_UUID;
                    break;

                case 3:
                    UUIDCharacteristic = constants.BLE_UUID_LIMITUSERSETT3_UUID;
                    break;

                case 4:
                    UUIDCharacteristic = constants.BLE_UUID_LIMITUSERSETT4_UUID;
                    break;

                case 5:
                    UUIDCharacteristic = constants.BLE_UUID_LIMITUSERSETT5_UUID;
                    break;

                case 6:
                    UUIDCharacteristic = constants.BLE_UUID_LIMITUSERSETT6_UUID;
                    break;

                case 7:
                    UUIDCharacteristic = constants.BLE_UUID_LIMITUSERSETT7_UUID;
                    break;
            }
            if (UUIDCharacteristic != null) {
                // The payload comes from Utils.getSettings() and the connection from
                // getBluetoothGatt(); both are read from shared state, not from this fragment.
                Utils.WriteCharacteristic(DeviceScanUtility.INSTANCE.getBluetoothGatt(), UUIDservice, UUIDCharacteristic, Utils.getSettings());
            }

        });

        return view;
    }

    /**
     * Redisplays the active slot after a preset is applied. An index outside 0–7 matches no case,
     * and nothing is shown.
     */
    private void ShowDefSettings() {

        switch (DeviceScanUtility.INSTANCE.getSettings()) {
            case 0:
                DeviceScanUtility.INSTANCE.ShowSettings("sett_0");
                break;

            case 1:
                DeviceScanUtility.INSTANCE.ShowSettings("sett_1");
                break;

            case 2:
                DeviceScanUtility.INSTANCE.ShowSettings("sett_2");
                break;

            case 3:
                DeviceScanUtility.INSTANCE.ShowSettings("sett_3");
                break;

            case 4:
                DeviceScanUtility.INSTANCE.ShowSettings("sett_4");
                break;

            case 5:
                DeviceScanUtility.INSTANCE.ShowSettings("sett_5");
                break;

            case 6:
                DeviceScanUtility.INSTANCE.ShowSettings("sett_6");
                break;

            case 7:
                DeviceScanUtility.INSTANCE.ShowSettings("sett_7");
                break;
        }

    }

    /**
     * Copies the given preset key into the active slot's entry through setSettingsMap("sett_n",
     * preset). An index outside 0–7 changes nothing.
     */
    private void SetDefSettings(String def_sett) {

        switch (DeviceScanUtility.INSTANCE.getSettings()) {
            case 0:
                DeviceScanUtility.INSTANCE.setSettingsMap("sett_0", def_sett);
                break;

            case 1:
                DeviceScanUtility.INSTANCE.setSettingsMap("sett_1", def_sett);
                break;

            case 2:
                DeviceScanUtility.INSTANCE.setSettingsMap("sett_2", def_sett);
                break;

            case 3:
                DeviceScanUtility.INSTANCE.setSettingsMap("sett_3", def_sett);
                break;

            case 4:
                DeviceScanUtility.INSTANCE.setSettingsMap("sett_4", def_sett);
                break;

            case 5:
                DeviceScanUtility.INSTANCE.setSettingsMap("sett_5", def_sett);
                break;

            case 6:
                DeviceScanUtility.INSTANCE.setSettingsMap("sett_6", def_sett);
                break;

            case 7:
                DeviceScanUtility.INSTANCE.setSettingsMap("sett_7", def_sett);
                break;
        }

    }

}
