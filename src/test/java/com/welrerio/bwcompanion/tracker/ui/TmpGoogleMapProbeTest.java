package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.content.Intent;

import app.core.wearable.device.state.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpGoogleMapProbeTest {
    @Test
    public void probe() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TwoWatches home = TwoWatches.enrol(context);
        AppPreferences.setDefaultMapView(context, "google");
        TrackerViewActivity a = Robolectric.buildActivity(TrackerViewActivity.class, new Intent(context, TrackerViewActivity.class)).setup().get();
        com.welrerio.bwcompanion.tracker.testing.Backend.await("x", () -> true);
        System.out.println("PROBE fragment " + a.contentFragment.getChildFragmentManager().findFragmentById(com.sprint.watchmego.R.id.tracker_view_container));
    }
}
