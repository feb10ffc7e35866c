/*
 * Closes itself as soon as it is created, so launching it displays nothing.
 */
package com.example.tsslimiter;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
