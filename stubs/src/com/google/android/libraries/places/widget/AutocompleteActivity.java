package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Stand-in for the Places SDK autocomplete screen: a text field and an OK button. The entered text
 * is taken as "latitude, longitude" when it reads so, otherwise it is looked up with the platform
 * Geocoder. The place found is returned with RESULT_OK; text that gives no place is marked on the
 * field and the screen stays open. Back returns RESULT_CANCELED.
 */
public class AutocompleteActivity extends Activity implements View.OnClickListener {

    static final String NOT_FOUND = "No place found";

    EditText queryEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        queryEdit = new EditText(this);
        queryEdit.setSingleLine(true);
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        layout.addView(queryEdit);
        layout.addView(okButton);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        final String query = queryEdit.getText().toString().trim();
        if (query.isEmpty()) {
            queryEdit.setError(NOT_FOUND);
            return;
        }
        String[] parts = query.split(",");
        if (parts.length == 2) {
            try {
                finishWithPlace(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), query);
                return;
            } catch (NumberFormatException e) {
                // not coordinates, look the text up
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address found = null;
                try {
                    List<Address> list = new Geocoder(AutocompleteActivity.this).getFromLocationName(query, 1);
                    if (list != null && !list.isEmpty() && list.get(0).hasLatitude() && list.get(0).hasLongitude()) {
                        found = list.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Address address = found;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (address == null) {
                            queryEdit.setError(NOT_FOUND);
                        } else {
                            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : query;
                            finishWithPlace(address.getLatitude(), address.getLongitude(), line);
                        }
                    }
                });
            }
        }).start();
    }

    void finishWithPlace(double latitude, double longitude, String address) {
        Intent result = new Intent();
        result.putExtra(Autocomplete.EXTRA_LAT, latitude);
        result.putExtra(Autocomplete.EXTRA_LNG, longitude);
        result.putExtra(Autocomplete.EXTRA_ADDRESS, address);
        setResult(RESULT_OK, result);
        finish();
    }
}
