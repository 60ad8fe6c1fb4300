package com.zenbenor.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void launchShowsThreeHeadersAndStartsTheService() {
        Device device = new Device();
        SettingsActivity activity = device.launch("localhost");

        ListAdapter headers = activity.getListView().getAdapter();
        // Headers 1 and 2 are the Config and Log pages that SettingsScreenTest.show selects.
        assertEquals(3, headers.getCount());
        String[] titles = { "General", "Config", "Log" };
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((PreferenceActivity.Header) headers.getItem(i)).title.toString());
        }
        // Launching alone must start the service, before any page is opened.
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(Device.SERVICE, started.getComponent());
        assertTrue(activity.serviceClient.bound);
        device.stop();
    }
}
