/*
 * Abstract base for tracker screens. Subclasses refresh the map, handle intents, and show, hide,
 * update or remove a watch for each TrackerEventData. mode and wearableRegistry are static, so
 * setMode, setWearableRegistry and resetState called on any instance change them for every tracker
 * fragment.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.core.wearable.device.model.CompanionCache;
import app.core.wearable.device.model.TrackerEventData;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

public abstract class BaseTrackerFragment extends Fragment implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "BaseTrackerFragment";
    /**
     * Static, so mode and wearableRegistry are shared by all tracker fragments. resetState restores
     * mode 1 and clears the registry.
     */
    public static int mode = 1;
    /**
     * Null until setWearableRegistry runs, and null again after resetState.
     */
    public static CompanionCache wearableRegistry;

    public abstract void refreshMap();

    public abstract void handleIntent(Intent intent);

    public void setMode(int m) {
        mode = m;
    }

    public void resetState() {
        TrackerLog.info(TAG, "Fragment clear is triggered");
        wearableRegistry = null;
        mode = 1;
    }

    public void setWearableRegistry(CompanionCache data) {
        wearableRegistry = data;
    }

    public abstract void showWatch(TrackerEventData event);

    public abstract void hideWatch(TrackerEventData event);

    public abstract void updateWatch(TrackerEventData event);

    public abstract void clearAll();

    public abstract void removeWatch(TrackerEventData event);
}
