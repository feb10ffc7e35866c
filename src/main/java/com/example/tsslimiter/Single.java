/*
 * Process-wide holder, reached through INSTANCE, for a shared Context, a shared Activity and a
 * plot-update flag that starts as true. Each getter returns null until its matching setter has
 * run.
 */
package com.example.tsslimiter;

import android.app.Activity;
import android.content.Context;

public class Single {
    public static final Single INSTANCE = new Single();

    private Context context;
    private Activity activity;
    private Boolean update = true;

    private Single() {    }

    public void setContext(Context context) { this.context = context; }

    public void setActivity (Activity activity) { this.activity = activity;}

    public Context getContext(){ return context; }

    public Activity getActivity () { return activity; }

    public void SetPlotUpdate (boolean _update) { update = _update; }

    public boolean GetPlotUpdate () { return update; }
}
