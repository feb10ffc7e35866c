package com.example.tsslimiter.Services;

import android.app.Activity;

import com.example.tsslimiter.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service; tapping its notification opens NotificationActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // The class returned here must be an Activity declared in the manifest.
        return NotificationActivity.class;
    }
}
