/*
 * Shows one history event in a small dialog: a map centred on the event, the device or member
 * name, the event time, the coordinates or an alert label, and an address. onCreateView builds the
 * views, wires the cancel and view actions, and adds a map fragment as a child with
 * MapCameraCallback as its ready callback. Once the map is ready, that callback reads the
 * latitude, longitude and address fields set in the constructor. The address line comes from the
 * event message when it has one; otherwise AddressFetchTask resolves it off the main thread and
 * writes it back into the dialog's views.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.wearable.device.model.TrackerEventData;

import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;
import com.welrerio.bwcompanion.tracker.ui.AmapMapFragment;
import com.welrerio.bwcompanion.tracker.ui.GoogleMapFragment;
import com.welrerio.bwcompanion.tracker.utils.AddressInfo;
import com.welrerio.bwcompanion.tracker.utils.AddressResolver;
import com.welrerio.bwcompanion.tracker.utils.CircularBorderImageView;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import app.core.wearable.device.state.AppPreferences;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class LocationDialogFragment extends DialogFragment {
    Context context;
    AbstractMapFragment mapFragment;
    private TextView deviceNameView;
    private TextView lastLocationTimeView;
    private TextView addressView;
    private TextView latLngView;
    private TextView cancelView;
    private TextView viewView;
    private ProgressBar progressBar;
    private CircularBorderImageView avatarImage;
    private HistoryEvent item;
    private TrackerEventData device;
    private boolean locationDialogEnabled = false;
    /**
     * These three fields are read by MapCameraCallback and ViewActionClickListener. address holds
     * the display name shown as the title, not a street address.
     */
    double latitude;
    double longitude;
    String address;

    public LocationDialogFragment(Context context, HistoryEvent item, TrackerEventData device) {
        this.context = context;
        this.item = item;
        this.device = device;
        latitude = item.getLocation().getLatitude();
        longitude = item.getLocation().getLongitude();
        // A given device supplies the name; without one, the member name stored on the event is
        // used.
        address = device != null ? device.getName() : item.getMemberName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A window feature has to be requested before the dialog's content is set, so this comes
        // before any view work.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.timeline_map_dialog, container, false);
        locationDialogEnabled = getResources().getBoolean(R.bool.enable_location_dialog);

        deviceNameView = v.findViewById(R.id.name);
        lastLocationTimeView = v.findViewById(R.id.time);
        latLngView = v.findViewById(R.id.latlng);
        addressView = v.findViewById(R.id.address);
        cancelView = v.findViewById(R.id.action_dismiss);
        viewView = v.findViewById(R.id.action_view);
        avatarImage = v.findViewById(R.id.image);
        progressBar = v.findViewById(R.id.progress_bar);
        // Both actions get this fragment, so they can reach its dialog, context and location
        // fields.
        cancelView.setOnClickListener(new DismissClickListener(this));
        viewView.setOnClickListener(new ViewActionClickListener(this));

        // Any preference value other than "google", including none, selects AmapMapFragment.
        if ("google".equals(AppPreferences.getDefaultMapView(context))) {
            mapFragment = new GoogleMapFragment();
        } else {
            mapFragment = new AmapMapFragment();
        }

        // The ready callback is set before the fragment is committed, so it is already in place
        // when the map reports ready.
        mapFragment.setReadyCallback(mCameraCallback);
        mapFragment.setZoomControlsEnabled(false);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.map, mapFragment);
        transaction.commit();

        deviceNameView.setText(address);
        lastLocationTimeView.setText(CommonUtils.formatTime(context, item.getTimestamp()));

        // With the location dialog flag off, coordinates show with up to nine fraction digits and
        // no trailing zeros, e.g. 12.50 formats as "12.5". With the flag on, this line becomes an
        // alert label in the color_F20808 colour for sos and battery_alert events, and it is
        // hidden for every other type.
        if (!locationDialogEnabled) {
            DecimalFormat df = new DecimalFormat("###.#########");
            String latlng = df.format(latitude) + ", " + df.format(longitude);
            latLngView.setText(latlng);
        } else {
            latLngView.setTextColor(context.getColor(R.color.color_F20808));
            switch (item.getType()) {
                case "sos":
                    latLngView.setText(context.getString(R.string.pb_sos_alert_title));
                    break;
                case "battery_alert":
                    latLngView.setText(context.getString(R.string.battery_low_alert));
                    break;
                default:
                    latLngView.setVisibility(View.GONE);
                    break;
            }
        }

        // Without a device, the avatar keeps its layout default. With one, Glide loads the device
        // image cropped to a circle, using the default watch drawable as placeholder and on error,
        // and the border takes the device's colour.
        if (this.device != null) {
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(this.device.getImageUrl());
            requestBuilder.apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_default_watch)
                    .error(R.drawable.ic_default_watch));
            requestBuilder.into(avatarImage);
            avatarImage.setBorderColor(this.device.getBorderColor());
        }

        // The message is split on CRLF, e.g. "Alert\r\nMain St 1" gives tokens[1] = "Main St 1",
        // which is shown directly with the spinner hidden. A null message, a single line or a
        // blank second line falls back to the background address lookup.
        String data = item.getMessage();
        String[] tokens = null;
        if (data != null) {
            tokens = data.split("\r\n");
        }
        // The second line of the message carries an already resolved address
        if (tokens != null && tokens.length > 1 && !CommonUtils.isBlank((CharSequence) tokens[1])) {
            addressView.setText(tokens[1]);
            progressBar.setVisibility(View.GONE);
        } else {
            new AddressFetchTask(context, latitude, longitude).execute();
        }
        return v;
    }

    /**
     * As a field initialiser, this runs at construction, so the callback exists before
     * onCreateView hands it to the map fragment.
     */
    private AbstractMapFragment.ReadyCallback mCameraCallback = new MapCameraCallback(this);

    @Override
    public void onPause() {
        super.onPause();
        // Any pause of the host closes the dialog rather than keeping it open across it.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume sizes the dialog window from the map_dialog_width and map_dialog_height
        // dimension resources.
        int width = getResources().getDimensionPixelSize(R.dimen.map_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.map_dialog_height);
        getDialog().getWindow().setLayout(width, height);
    }

    /**
     * It is an inner class so its main-thread callbacks can update the dialog's address view and
     * progress bar; the context is held through a WeakReference.
     */
    private class AddressFetchTask extends AsyncTask<Void, String, String> {

        WeakReference<Context> contextRef;

        double latitude;
        double longitude;

        public AddressFetchTask(Context context, double latitude, double longitude) {
            contextRef = new WeakReference<>(context);
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // This runs on a background thread. A null result or a blank address line yields null,
            // which onPostExecute turns into the failure text.
            AddressInfo info = AddressResolver.resolveAddress(contextRef.get(), latitude, longitude);
            if (info != null && !CommonUtils.isBlank((CharSequence) info.getAddressLine())) {
                return info.getAddressLine();
            } else {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Before the lookup starts, the address view shows the fetching text and the spinner
            // becomes visible.
            addressView.setText(contextRef.get().getString(R.string.fetching_address));
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            // The spinner is hidden in every case, but the text changes only while the context is
            // still reachable. A failure shows the failure string in the
            // timeline_map_address_failed colour.
            progressBar.setVisibility(View.GONE);
            if (contextRef.get() != null) {
                if (address != null) {
                    addressView.setText(address);
                } else {
                    addressView.setText(contextRef.get().getString(R.string.fail_fetching_address));
                    addressView.setTextColor(ContextCompat.getColor(contextRef.get(), R.color.timeline_map_address_failed));
                }
            }
        }
    }
}
