/*
 * Builds the log screen. Its plot button requests the real-time plot service and opens
 * PlotFragment in the navigation host, but only when DeviceScanUtility holds a GATT connection.
 * Otherwise the button shows the connection dialog.
 */
package com.example.tsslimiter.ui.log;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.tsslimiter.Constants.constants;
import com.example.tsslimiter.R;
import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.example.tsslimiter.ui.plot.PlotFragment;

public class LogFragment extends Fragment {

    private LogViewModel logViewModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logViewModel =
                ViewModelProviders.of(this).get(LogViewModel.class);
        View view = inflater.inflate(R.layout.fragment_log, container, false);
        // The observer lives only as long as this fragment's view.
        logViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {

            }
        });
        view.findViewById(R.id.plot).setOnClickListener(v -> {
            // A non-null GATT is taken to mean a device is connected.
            if(DeviceScanUtility.INSTANCE.getBluetoothGatt() != null) {
                // Requests the real-time plot before switching screens, so its records are
                // drawn once the plot is displayed.
                DeviceScanUtility.INSTANCE.GetUserServices(constants.Services.RTPLOT);
                Fragment fragment = new PlotFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.nav_host_fragment, fragment);
                // Added to the back stack so Back returns from the plot to this screen.
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else {
                // Without a connection the user is prompted to connect, and the screen does not
                // change.
                DeviceScanUtility.INSTANCE.ShowDialog();
            }
        });
        return view;
    }
}
