/*
 * Tests the watch's contact list screen against the test backend. Setup registers an account,
 * writes a two-entry phonebook into the device settings under "desired.phonebooks", and logs in so
 * the app copies it into its local database. `open` reaches the list through the watch details
 * screen and builds it from the intent that screen started for a result. Deletes go through a
 * row's delete icon and a confirmation dialog. Results are checked in the list, in `UgsDBHelper`'s
 * stored contacts and, through `serverContactNames`, on the server.
 */
package com.welrerio.bwcompanion.tracker.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.connection.ServiceUrls;
import app.connection.WebServiceJson;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.bwcompanion.tracker.ui.WearableDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WatchAccount account;

    /** A watch whose phonebook on the server holds Mom and Grandpa; the app learns it at login. */
    @Before
    public void signInWithAWatchThatHasContacts() throws Exception {
        // `register` is used here with no process reset first, unlike the event history tests.
        account = WatchAccount.register(context);
        // The list order is expected to follow this array: Mom in row 0, Grandpa in row 1.
        JSONArray phonebook = new JSONArray()
                .put(new JSONObject().put("name", "Mom").put("number", "5550103"))
                .put(new JSONObject().put("name", "Grandpa").put("number", "5550104"));
        // A status other than 200 fails setup here, before any test relies on the phonebook.
        assertEquals(200, WebServiceJson.updateResource(context, ServiceUrls.buildDeviceSettingsUrl(context, account.deviceId),
                new JSONObject().put("desired", new JSONObject().put("phonebooks", phonebook))).getStatusCode());
        // Logging in after the settings write is what brings the two contacts into the app.
        account.login(context);
    }

    @Test
    public void listsTheWatchContactsAndDeletingOneRemovesIt() throws Exception {
        ContactListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.contact_list);
        // Rows are the laid-out children, so this count of 2 means both contacts fit on the
        // 480x2000 area.
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals("Mom", text(rows.get(0), R.id.name));
        assertEquals("5550103", text(rows.get(0), R.id.number));
        assertEquals("Grandpa", text(rows.get(1), R.id.name));

        rows.get(0).findViewById(R.id.ic_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message names the contact about to be removed.
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).contains("Mom"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete completes asynchronously, so the wait is on the adapter count dropping to 1.
        Backend.await("the contact deleted", () -> list.getAdapter().getItemCount() == 1);

        assertEquals("Grandpa", text(rows(list).get(0), R.id.name));
        // Mom is gone from the local database as well as from the list.
        assertEquals(1, UgsDBHelper.getContacts(context, account.deviceId).size());
        // The server's phonebook, fetched fresh, keeps only Grandpa, so the delete reached the
        // server.
        assertEquals(List.of("Grandpa"), serverContactNames());
    }

    @Test
    public void aContactStaysUntilConfirmedAndTheServerHasDeletedIt() throws Exception {
        ContactListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.contact_list);

        rows(list).get(0).findViewById(R.id.ic_delete).performClick();
        // The negative button cancels, and both rows remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, rows(list).size());

        // Mom went from the phonebook on the server meanwhile (from another phone): the server
        // refuses to delete her again, and she stays listed.
        Contact mom = UgsDBHelper.getContacts(context, account.deviceId).get(0);
        // Mom's stored id is used to delete her on the server directly. The app's later delete of
        // the same id is then refused by the server.
        WebServiceJson.deleteAndParse(context, ServiceUrls.buildPhonebookUrl(context, account.deviceId, mom.getId()));
        rows(list).get(0).findViewById(R.id.ic_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal arrives asynchronously as a toast, so the test waits for any toast text.
        Backend.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);

        // A refused delete shows the generic unknown-error message.
        assertEquals(context.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // On failure Mom stays in the list and in the local database; nothing is removed before
        // the server agrees.
        assertEquals("Mom", text(rows(list).get(0), R.id.name));
        assertEquals(2, UgsDBHelper.getContacts(context, account.deviceId).size());
    }

    /** Opens the list from the watch's details screen, as the user does. */
    private ContactListActivity open() {
        Intent details = new Intent(context, WearableDetailActivity.class).putExtra("_id", account.watchId);
        WearableDetailActivity detail = Robolectric.buildActivity(WearableDetailActivity.class, details).setup().get();
        detail.findViewById(R.id.wearable_detail_contacts).performClick();
        // The details screen starts the contact list for a result; the assertion makes sure that
        // the intent taken is the list's.
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ContactListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
    }

    /** The names in the watch's phonebook on the server, as the app fetches a member. */
    private List<String> serverContactNames() throws Exception {
        // Reads the phonebook from the fetched member's "settings", then "desired", then
        // "phonebooks", the same path the setup wrote to.
        JSONArray books = WebServiceJson.fetchMember(context, null, account.watchId).getData()
                .getJSONObject("settings").getJSONObject("desired").getJSONArray("phonebooks");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < books.length(); i++) {
            names.add(books.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private static List<View> rows(RecyclerView list) {
        // Measures and lays out on 480x2000 so the `RecyclerView` binds its rows. Only rows that
        // fit in that area are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Throws a `NullPointerException` if the row has no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
