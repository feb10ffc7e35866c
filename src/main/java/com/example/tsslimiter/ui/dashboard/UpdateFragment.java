/*
 * Runs the firmware update screen. One button opens the device connection dialog. The other offers
 * a choice of firmware source, but only once DeviceScanUtility has a GATT connection; without one
 * it falls back to the connection dialog. A locally picked file has its URI passed to
 * DeviceScanUtility before UpdateFirmware.StartUpdate is called. A remote list is fetched over
 * HTTPS on a worker thread, parsed into name/url pairs and shown in a list dialog built on the UI
 * thread. The dialog field is reassigned by each of these paths, so it holds whichever dialog was
 * built last.
 */
package com.example.tsslimiter.ui.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.tsslimiter.Adapters.FirmwareAdapter;
import com.example.tsslimiter.R;
import com.example.tsslimiter.Single;
import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.example.tsslimiter.Utils.UpdateFirmware;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateFragment extends Fragment {

    private UpdateViewModel updateViewModel;
    private Dialog dialog;
    JSONArray mainArray;
    /**
     * Request code that ties the picker launched in performFileSearch to the result check in
     * onActivityResult.
     */
    private final static int SELECT_FILE_REQ = 1;
    private Uri fileuri;
    private Integer scope;
    private int numberOfPackets;
    private boolean dfuCompleted, statusOk;
    private String dfuError;
    private int fileType, fileTypeTmp;
    private boolean resumed;
    private BluetoothDevice selectedDevice;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        updateViewModel =
                ViewModelProviders.of(this).get(UpdateViewModel.class);

        View view = inflater.inflate(R.layout.fragment_update, container, false);

        updateViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {

            }
        });
        Button connButt = view.findViewById(R.id.connectDev);
        connButt.setOnClickListener(v ->
        {
            DeviceScanUtility.INSTANCE.ShowDialog();

        });
        Button updateBtn = view.findViewById(R.id.updbtn);
        // Builds the update dialog with an empty status text before any button is pressed; it is
        // not shown here.
        SetDialog();
        updateBtn.setOnClickListener(v ->
        {
            // A non-null GATT is taken as a connected device; otherwise the user is sent to
            // connect first instead of choosing firmware.
            if(DeviceScanUtility.INSTANCE.getBluetoothGatt() != null) {
                ShowFirmwareDialog();
            }
            else
                DeviceScanUtility.INSTANCE.ShowDialog();
        });
        return view;
    }

    private void ShowFirmwareDialog()
    {
        dialog = new Dialog(Single.INSTANCE.getContext());
        dialog.setContentView(R.layout.choose_firmware_dialog);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.load_fw_fs).setOnClickListener(v -> {
            // Closes the chooser, rebuilds the update dialog and then opens the picker; the chosen
            // file arrives later in onActivityResult.
            dialog.cancel();
            SetDialog();
            performFileSearch();
        });
        dialog.findViewById(R.id.load_fw_internet).setOnClickListener(v -> {
            dialog.cancel();
            // The download runs on its own thread because Android forbids network I/O on the main
            // thread.
            new Thread(() -> getListOfFw()).start();
        });
        dialog.show();
    }
    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // With fileTypeTmp 0 this asks for zip files, with any other value for raw binary files.
        intent.setType(fileTypeTmp == 0 ? "application/zip" : "application/octet-stream");
        // Limits the picker to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // This wildcard type replaces the one set above, so the picker lists files of any MIME
        // type.
        intent.setType("*/*");
        startActivityForResult(intent, SELECT_FILE_REQ);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Acts only on this request's result when the user confirmed a pick and data came back; a
        // cancelled picker returns RESULT_CANCELED and is ignored.
        if (requestCode == SELECT_FILE_REQ && resultCode == Activity.RESULT_OK && resultData != null) {
            Uri uri = resultData.getData();
            fileuri = uri;
            // The URI is stored with DeviceScanUtility before StartUpdate is called.
            DeviceScanUtility.INSTANCE.SetUriData(uri);
            UpdateFirmware.INSTANCE.StartUpdate();
        }
    }
    /**
     * Replaces the dialog field with a fresh update dialog whose status text is cleared; it is not
     * shown.
     */
    public void SetDialog()
    {
        dialog = new Dialog(Single.INSTANCE.getContext());
        dialog.setContentView(R.layout.update_dialog);
        dialog.setCancelable(true);
        TextView statusup = dialog.findViewById(R.id.status_upd);
        statusup.setText("");
    }

    public void getListOfFw()
    {
        // Declared outside the try so the finally block can disconnect even after a failure.
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL("https://updates.example/upd-fw/");
            urlConnection = (HttpsURLConnection) url.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Each response line gets a trailing comma, so a body with one JSON object per
                // line can be joined into array elements.
                sb.append(line+",");
            }
            // Two lines, A and B, build "A,B,"; the last comma is cut and brackets are added,
            // giving "[A,B]", a two-element array. An empty body makes substring(0, -1) throw, and
            // the catch below handles it, so no dialog appears.
            mainArray = new JSONArray("[" + sb.toString().substring(0, sb.toString().length() - 1) + "]");
            ArrayList<FirmwareAdapter.Firmware> firmware = new ArrayList<>();
            for (int i = 0; i < mainArray.length(); i++)
            {
                JSONObject mainJson = mainArray.getJSONObject(i);
                // Every object needs string "name" and "url" keys; if one is missing, a
                // JSONException abandons the whole list.
                firmware.add(new FirmwareAdapter.Firmware(mainJson.getString("name"), mainJson.getString("url")));
            }
            FirmwareAdapter adapter = new FirmwareAdapter(Single.INSTANCE.getContext(), firmware);
            // Views may only be touched on the UI thread, so dialog creation is posted there while
            // parsing stays on the worker.
            Single.INSTANCE.getActivity().runOnUiThread(() -> {
                dialog = new Dialog(Single.INSTANCE.getContext());
                dialog.setContentView(R.layout.firmware_dialog);
                ListView listView = dialog.findViewById(R.id.firmware_list);
                listView.setAdapter(adapter);
                dialog.setCancelable(true);
                // A touch outside the dialog does not close it, but Back still does because the
                // dialog is cancelable.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                UpdateFirmware.INSTANCE.SetDialog(dialog);
            });
            // Runs right after the UI work is posted, without waiting for the dialog to appear.
            br.close();
        }
        catch (Exception e) {
            // Network and parse failures are only printed, so the user sees no list and no
            // message.
            e.printStackTrace();
        }
        finally {
            if(urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
