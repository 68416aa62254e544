package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.app.UGSApplication;
import com.welrerio.bwcompanion.tracker.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The README's start (scripts/start.sh runs this class): the app as the launcher opens it, with
 * UGSApplication from the manifest and its server host set to the stub server. It follows the
 * screens the launcher leads to and leaves a picture of the one it reaches in target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void freshInstallStartsOnTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof UGSApplication);
        Backend.pointAt(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        Activity screen = follow(launch);

        assertTrue("reached " + screen.getClass().getSimpleName(), screen instanceof EmailLoginActivity);
        EditText email = screen.findViewById(R.id.user_name).findViewById(R.id.editText);
        assertEquals(screen.getString(R.string.email), email.getHint().toString());
        assertTrue(screen.findViewById(R.id.login_pwd_editText).isShown());
        // A fresh install holds none of the permissions the login screen asks for first.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        picture(screen, new File("target/app-start.png"));
    }

    /** Starts the intent's activity, then each of the app's own screens it starts in turn, until one stays. */
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (true) {
            // As the system does: the activity that answers the intent. Another app's screen (the
            // system's permission prompt) is drawn over this app's last one and ends the walk.
            ResolveInfo answer = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (answer == null || !answer.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return activity;
            }
            Class<? extends Activity> type = Class.forName(answer.activityInfo.name).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            Backend.await("the screen to settle", () -> true);
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                return activity;
            }
        }
    }

    private static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("app start: " + activity.getClass().getSimpleName() + ", picture " + file.getAbsolutePath());
    }
}
