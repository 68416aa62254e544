/*
 * Applies the map choice from a settings dialog. Index 0 stores "google" and index 1 stores "amap"
 * as the default map view through AppPreferences, and the pref_key_select_map summary is updated
 * to match.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;
import android.preference.Preference;

import app.core.wearable.device.state.AppPreferences;

import com.sprint.watchmego.R;

class MapSelectListener implements DialogInterface.OnClickListener
{
    final SettingsActivity.SettingsFragment preferenceFragment;

    MapSelectListener(SettingsActivity.SettingsFragment preferenceFragment)
    {
        this.preferenceFragment = preferenceFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Preference mapPreference = preferenceFragment.findPreference("pref_key_select_map");
        // Any other index changes nothing, and the dialog is dismissed in every case.
        switch(which)
        {
        case 0:
            AppPreferences.setDefaultMapView(preferenceFragment.getActivity(), "google");
            mapPreference.setSummary(preferenceFragment.getActivity().getResources().getString(R.string.select_gmap));
            break;
        case 1:
            AppPreferences.setDefaultMapView(preferenceFragment.getActivity(), "amap");
            mapPreference.setSummary(preferenceFragment.getActivity().getResources().getString(R.string.select_amap));
            break;
        }
        dialog.dismiss();
    }
}
