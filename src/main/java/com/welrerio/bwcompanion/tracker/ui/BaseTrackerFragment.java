package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.core.wearable.device.model.CompanionCache;
import app.core.wearable.device.model.TrackerEventData;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

public abstract class BaseTrackerFragment extends Fragment implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "BaseTrackerFragment";
    /**
     * Static, so mode and pendingCallback are shared by all tracker fragments. resetState restores
     * mode 1 and clears the callback.
     */
    public static int mode = 1;
    public static CompanionCache pendingCallback;

    public abstract void refreshMap();

    public abstract void handleIntent(Intent intent);

    /**
     * Writes the shared static, affecting every instance.
     */
    public void setMode(int m) {
        mode = m;
    }

    public void resetState() {
        TrackerLog.info(TAG, "Fragment clear is triggered");
        pendingCallback = null;
        mode = 1;
    }

    public void setCallback(CompanionCache data) {
        pendingCallback = data;
    }

    public abstract void showWatch(TrackerEventData event);

    public abstract void hideWatch(TrackerEventData event);

    public abstract void updateWatch(TrackerEventData event);

    public abstract void clearAll();

    public abstract void removeWatch(TrackerEventData event);
}
