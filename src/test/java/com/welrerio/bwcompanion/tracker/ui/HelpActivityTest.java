/*
 * Robolectric tests that open the help screen with a new account's email as the "parentEmail"
 * extra and follow each entry to what it starts: the in-app web view for the policy and support
 * pages, the delete-request screen, a mail chooser for feedback, and the right-to-know
 * confirmation. The two request tests confirm a dialog and wait until a newer dialog has appeared
 * and closed. They then read the test backend's job list for the account's supervisor id and check
 * that it holds exactly one job of the expected type.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * The Robolectric application context, used to build intents and to create the account for
     * each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opened as the tracker view's menu opens it. */
    private HelpActivity openHelp(WatchAccount account) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the test clicks them.
        return Robolectric.buildActivity(HelpActivity.class,
                new Intent(context, HelpActivity.class).putExtra("parentEmail", account.email)).setup().get();
    }

    @Test
    public void theHelpPagesOpenInTheInAppWebView() throws Exception {
        HelpActivity help = openHelp(WatchAccount.create(context));
        help.findViewById(R.id.privacy_policy).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the support click
        // below reads its own intent rather than this one.
        Intent page = shadowOf(help).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(help.getString(R.string.privacy_policy), page.getStringExtra("extra_title"));

        // The started intent is fed to a real WebViewActivity to check which URL it loads from the
        // extras the help screen set.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.about_geofence_webview);
        assertEquals(help.getString(R.string.privacy_web_link), shadowOf(view).getLastLoadedUrl());
        // The loader is already showing once the first page has been requested, before any page
        // has finished.
        assertTrue(web.progressDialog.isShowing());
        // A link followed on the page stays in this view, and the page's end closes the loader.
        String link = help.getString(R.string.terms_web_link);
        // A true return from shouldOverrideUrlLoading means the client handles the URL itself. The
        // last loaded URL then being the link shows it was loaded into the same WebView.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertEquals(link, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, link);
        assertFalse(web.progressDialog.isShowing());

        // Clicked after the privacy intent has been consumed, so the next started intent is the
        // one for support.
        help.findViewById(R.id.support).performClick();
        Intent support = shadowOf(help).getNextStartedActivity();
        assertEquals(help.getString(R.string.support_web_link), support.getStringExtra("extra_web_url"));
    }

    @Test
    public void aRightToDeleteRequestReachesTheServerAsAJobForThatUser() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        HelpActivity help = openHelp(account);
        help.findViewById(R.id.request_to_delete).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(RequestDeleteActivity.class.getName(), next.getComponent().getClassName());

        RequestDeleteActivity request = Robolectric.buildActivity(RequestDeleteActivity.class, next).setup().get();
        // On this screen msg1 is the element that raises the confirmation dialog.
        request.findViewById(R.id.msg1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Backend.await polls until the latest dialog is no longer the confirmation, meaning a
        // progress dialog replaced it, and that newer dialog has been dismissed, which marks the
        // request as finished.
        Backend.await("request sent", () -> {
            Dialog progress = ShadowDialog.getLatestDialog();
            return progress != confirm && !progress.isShowing();
        });

        // Jobs are looked up by the account's supervisor id, not by email. The email is checked
        // inside the job's execution details below.
        JSONArray jobs = Backend.get("/test/jobs?userId=" + account.supervisorId).getJSONArray("data");
        assertEquals(1, jobs.length());
        JSONObject job = jobs.getJSONObject(0);
        assertEquals("right_to_delete", job.getString("type"));
        JSONObject details = job.getJSONObject("executionDetails");
        assertEquals(account.email, details.getJSONObject("user").getString("email"));
        // The first entity of the delete job must be "all".
        assertEquals("all", details.getJSONArray("entities").getString(0));
    }

    @Test
    public void feedbackIsMailedToSupportWithTheAppVersion() throws Exception {
        HelpActivity help = openHelp(WatchAccount.create(context));
        help.findViewById(R.id.feedback_text).performClick();
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent in EXTRA_INTENT, so the SENDTO intent is
        // unwrapped before its data is checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = mail.getData().toString();
        // The URI is passed as the assertion message so a failure prints it. It must begin with
        // the help address followed by the feedback subject.
        assertTrue(uri, uri.startsWith("mailto:" + help.getString(R.string.help_email_id)
                + "?subject=" + help.getString(R.string.feedback_email_header)));
        // The version text is the help_app_version string formatted with the version name
        // CommonUtils reads from the help activity.
        assertTrue(uri, uri.contains(help.getString(R.string.help_app_version, CommonUtils.readVersionName(help))));
    }

    @Test
    public void aRightToKnowRequestReachesTheServerAsAJobForThatUser() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        HelpActivity help = openHelp(account);
        help.findViewById(R.id.right_to_know).performClick();
        // Unlike the delete request, the right-to-know confirmation opens on the help screen
        // itself with no intermediate activity.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await("request sent", () -> {
            Dialog progress = ShadowDialog.getLatestDialog();
            return progress != confirm && !progress.isShowing();
        });
        JSONArray jobs = Backend.get("/test/jobs?userId=" + account.supervisorId).getJSONArray("data");
        assertEquals(1, jobs.length());
        assertEquals("right_to_know", jobs.getJSONObject(0).getString("type"));
    }
}
