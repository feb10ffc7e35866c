/*
 * Shows the plot screen, whose start/stop button flips a plot-update flag kept in Single. It
 * obtains a LogViewModel for its view model, not the PlotViewModel from its own package.
 */
package com.example.tsslimiter.ui.plot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.tsslimiter.R;
import com.example.tsslimiter.Single;
import com.example.tsslimiter.ui.log.LogViewModel;

public class PlotFragment extends Fragment {

    private LogViewModel logViewModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ViewModelProviders.of(this) scopes the model to this fragment, so it is a separate
        // instance from the one LogFragment gets.
        logViewModel =
                ViewModelProviders.of(this).get(LogViewModel.class);
        View view = inflater.inflate(R.layout.fragment_plot, container, false);
        logViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {

            }
        });
        Button StartStop = view.findViewById(R.id.start_stop);
        StartStop.setOnClickListener(v -> {
            // Each press inverts the flag: true becomes false, and false becomes true.
            if(Single.INSTANCE.GetPlotUpdate())
                Single.INSTANCE.SetPlotUpdate(false);
            else
                Single.INSTANCE.SetPlotUpdate(true);
        });
        return view;
    }
}
