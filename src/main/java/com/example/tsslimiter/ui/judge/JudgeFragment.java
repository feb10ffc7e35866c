/*
 * Builds the judge screen with two buttons. One opens DeviceScanUtility's connection dialog. The
 * other starts the scanner and swaps ScannerFragment into the navigation host container. The
 * device list LiveData from JudgeViewModel is observed for as long as the fragment's view exists.
 */
package com.example.tsslimiter.ui.judge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.tsslimiter.Adapters.DeviceAdapter;
import com.example.tsslimiter.R;
import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.example.tsslimiter.ui.scanner.ScannerFragment;

import java.util.ArrayList;

public class JudgeFragment extends Fragment {

    private JudgeViewModel judgeViewModel;
    private View view;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        judgeViewModel =
                ViewModelProviders.of(this).get(JudgeViewModel.class);
        view = inflater.inflate(R.layout.fragment_judge, container, false);
        // Tying the observer to getViewLifecycleOwner drops the subscription when the view is
        // destroyed, even if the fragment itself survives.
        judgeViewModel.getDevices().observe(getViewLifecycleOwner(), new Observer<ArrayList<DeviceAdapter.Device>>() {
            @Override
            public void onChanged(@Nullable ArrayList<DeviceAdapter.Device> s) {

            }

        });
        Button connButt = view.findViewById(R.id.connectDev);
        connButt.setOnClickListener(v ->
        {
            DeviceScanUtility.INSTANCE.ShowDialog();

        });
        Button scannerButt = view.findViewById(R.id.dev_scanner);
        scannerButt.setOnClickListener(v ->
        {
            // Scanning is started before the fragment swap is committed.
            DeviceScanUtility.INSTANCE.StartScanner();
            Fragment fragment = new ScannerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.nav_host_fragment, fragment);
            // The back stack entry lets Back return to this screen instead of leaving the host.
            transaction.addToBackStack(null);
            transaction.commit();
        });
        return view;
    }

}
