/*
 * Hosts the settings preference screen and reports back, through the activity result, whether the
 * default map provider changed while the screen was open. onCreate records the current provider in
 * a static field, puts a SettingsFragment into the layout and builds a Google sign-in API client
 * that is auto-managed by this activity. onBackPressed, which the home button also reaches,
 * compares the recorded provider with the current one to choose RESULT_OK or RESULT_CANCELED. The
 * fragment shows version, map choice, profile and logout entries, removes some of them based on
 * resource flags, and opens a map chooser dialog or a logout confirmation when they are clicked.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import app.core.wearable.device.state.AppPreferences;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Static, so it always holds the client built by the most recent onCreate; onDestroy shuts it
     * down only if it is connected.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Provider read at creation time, used by onBackPressed as the baseline for deciding the
     * result code.
     */
    private static String mInitialMapProvider;
    ActionBar actionBar;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_switch_maps);
        mContext = this;
        mInitialMapProvider = AppPreferences.getDefaultMapView(mContext);
        // replace rather than add, so only one SettingsFragment occupies settings_layout.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_layout, new SettingsFragment())
                .commit();


        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.text_settings));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String mGoogleOauthClientId = getString(R.string.google_auth_client_id);
        // The options request an ID token for the app's OAuth client ID plus the user's email;
        // enableAutoManage with a null listener ties connecting to this activity's lifecycle and
        // registers no failure callback.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestIdToken(mGoogleOauthClientId);
        builder.requestEmail();
        GoogleSignInOptions googleSignInOptions = builder.build();
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        apiClientBuilder.enableAutoManage(this, null);
        apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions);
        mGoogleApiClient = apiClientBuilder.build();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Auto-management is stopped before disconnecting; when the client is null or not
        // connected, both calls are skipped.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(SettingsActivity.this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onBackPressed() {
        // When no provider was recorded, any provider now set counts as a change.
        if (!CommonUtils.isBlank(mInitialMapProvider)) {
            // Example: if "google" was recorded and the current value differs, the result is
            // RESULT_OK; if the two are equal, it is RESULT_CANCELED.
            if (!mInitialMapProvider.equals(AppPreferences.getDefaultMapView
                    (mContext))) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        } else if (!CommonUtils.isBlank(AppPreferences.getDefaultMapView(mContext))) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        // setResult runs before finish so the caller receives the chosen code; the default back
        // handling is never invoked.
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home/up item is handled here, and it goes through the same result logic as the
        // back key.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    /**
     * Preference fragment built from kids_settings_preferences; the about and map entries are
     * looked up by key, and each may be removed depending on a boolean resource.
     */
    public static class SettingsFragment extends PreferenceFragment {
        Preference selectMapPreference = null;
        Preference aboutPreference = null;
        private boolean hideMapPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.kids_settings_preferences);
            aboutPreference = findPreference("pref_key_about");
            hideMapPreference = getResources().getBoolean(R.bool.hide_map_preference);
            // The about summary is the app_version format string filled in with the result of
            // CommonUtils.readVersionName.
            aboutPreference.setSummary(String.format(getString(R.string.app_version), CommonUtils.readVersionName(getActivity())));
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            Preference selectMap = findPreference("pref_key_select_map");
            if (getContext().getResources().getBoolean(R.bool.isSprintBuild)) {
                preferenceScreen.removePreference(aboutPreference);
            }
            if (hideMapPreference) {
                preferenceScreen.removePreference(selectMap);
            } else {
                // Any stored value other than "google", including null, shows the second map
                // label, which matches the index the dialog below preselects.
                if ("google".equals(AppPreferences.getDefaultMapView(getActivity()))) {
                    selectMap.setSummary(getActivity().getResources().getString(R.string.select_gmap));
                } else {
                    selectMap.setSummary(getActivity().getResources().getString(R.string.select_amap));
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final
        Preference preference) {
            Activity activity = getActivity();
            switch (preference.getKey()) {
                case "pref_key_select_map":
                    // Index 0 is select_gmap and index 1 is select_amap; any stored value other
                    // than "google" preselects index 1.
                    int selectedOption = 0;
                    if (!"google".equals(AppPreferences.getDefaultMapView(getActivity()))) {
                        selectedOption = 1;
                    }
                    final CharSequence[] options = {getActivity().getResources().getString(R.string.select_gmap),
                            getActivity().getResources().getString(R.string.select_amap)};
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.select_map_services_title));
                    // A click on an option is handed to MapSelectListener together with this
                    // fragment.
                    alertDialogBuilder.setSingleChoiceItems(options, selectedOption, new MapSelectListener(this));
                    alertDialogBuilder.create().show();
                    break;
                case "pref_key_about":
                    break;
                case "pref_key_user_profile":
                    startActivity(new Intent(getActivity(), UserProfileActivity.class));
                    break;
                case "pref_key_user_logout":
                    View rootView = getView();
                    // Logout is offered only while a network is connected; otherwise a snackbar on
                    // the fragment's view reports no internet and no dialog opens.
                    if (CommonUtils.isNetworkConnected(activity)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getString(R.string.user_logout));
                        builder.setMessage(getString(R.string.user_logout_alert_message));
                        builder.setPositiveButton(getString(R.string.ok), new
                                LogoutConfirmListener(this, activity));
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        Snackbar.make(rootView, getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
                    }
                    break;
            }
            // Every key, whether handled above or not, falls through to the default handling, and
            // that result is returned.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

    }
}
