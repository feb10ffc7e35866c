/*
 * Checks that the app opens on Judge, with Judge as the action bar title, and that each bottom tab
 * puts its own fragment in the navigation host.
 */
package com.example.tsslimiter;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.example.tsslimiter.ui.configure.ConfigureFragment;
import com.example.tsslimiter.ui.dashboard.UpdateFragment;
import com.example.tsslimiter.ui.judge.JudgeFragment;
import com.example.tsslimiter.ui.log.LogFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends WithApp {

    private Class<?> shown() {
        // The screen on show is the host's primary navigation fragment, which the navigation
        // component sets on every navigate.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment fragment = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return fragment.getClass();
    }

    @Test
    public void startsOnJudgeAndEachTabShowsItsScreen() {
        assertEquals(JudgeFragment.class, shown());
        assertEquals("Judge", activity.getSupportActionBar().getTitle().toString());
        click(R.id.navigation_update);
        assertEquals(UpdateFragment.class, shown());
        click(R.id.navigation_configure);
        assertEquals(ConfigureFragment.class, shown());
        click(R.id.navigation_log);
        assertEquals(LogFragment.class, shown());
        click(R.id.navigation_judge);
        assertEquals(JudgeFragment.class, shown());
    }
}
