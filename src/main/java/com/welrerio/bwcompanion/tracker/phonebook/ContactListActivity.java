/*
 * Shows one watch's phonebook, read from the local database once at creation, and lets the user
 * delete entries. deleteContact starts a background task that sends a delete for the watch and
 * contact to the phonebook service URL. On a 200 reply the task deletes the local row and stores
 * the desired version from the reply. Back on the UI thread it then drops the contact from the
 * list and refreshes the adapter. Any other outcome leaves the list as it was and shows an error
 * toast.
 */
package com.welrerio.bwcompanion.tracker.phonebook;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.connection.MessageKeys;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the phonebook of one watch (extra "deviceId") from the contacts table. A contact deleted
 * here is removed from the device settings on the server first, then from the table.
 */
public class ContactListActivity extends AppCompatActivity {

    String deviceId;
    List<Contact> contacts;
    ContactListAdapter contactListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        // The delete task reads this field too, so the extra is needed both for listing and for
        // deleting.
        deviceId = getIntent().getStringExtra("deviceId");
        // Read only once here. Afterwards the list changes only through deletions made on this
        // screen.
        contacts = UgsDBHelper.getContacts(this, deviceId);
        RecyclerView recyclerView = findViewById(R.id.contact_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        contactListAdapter = new ContactListAdapter(contacts, this);
        recyclerView.setAdapter(contactListAdapter);
    }

    void deleteContact(Contact contact) {
        // Each call starts a new task for that one contact.
        new DeleteContactTask(this, contact).execute();
    }

    class DeleteContactTask extends AsyncTask<Void, Void, TrackerInfo> {
        WeakReference<Context> contextRef;
        Contact contact;

        DeleteContactTask(Context context, Contact contact) {
            this.contextRef = new WeakReference<Context>(context);
            this.contact = contact;
        }

        @Override
        protected TrackerInfo doInBackground(Void... params) {
            Context context = contextRef.get();
            // Returning null leads onPostExecute to show the error toast.
            if (context == null)
                return null;
            String phonebookUrl = ServiceUrls.buildPhonebookUrl(context, deviceId, contact.getId());
            TrackerInfo trackerInfo = WebServiceJson.deleteAndParse(context, phonebookUrl);
            // On 200 the row goes, and the device's new desired version is stored as for safe
            // zones.
            if (trackerInfo != null && trackerInfo.getCode() == 200) {
                UgsDBHelper.deleteContact(context, contact.getId());
                // The local row is already deleted at this point. A reply without data, desired
                // and version only skips the version update, and the task still reports success.
                try {
                    JSONObject dataObj = trackerInfo.getData().getJSONObject(MessageKeys.dataKey);
                    String desiredVersion = dataObj.getJSONObject("desired").getString("version");
                    UgsDBHelper.updateDesiredVersion(context, deviceId, desiredVersion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return trackerInfo;
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);
            // This is the same 200 test as in doInBackground, so the list changes only when the
            // row was deleted.
            if (trackerInfo != null && trackerInfo.getCode() == 200) {
                // Removes this Contact object from the list given to the adapter before the
                // adapter redraws.
                contacts.remove(contact);
                contactListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(ContactListActivity.this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
