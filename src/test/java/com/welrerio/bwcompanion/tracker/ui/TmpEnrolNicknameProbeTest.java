package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.widget.EditText;
import com.sprint.watchmego.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpEnrolNicknameProbeTest {
    @Test
    public void probe() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddNicknameActivity.class).putExtra("mac", "1$2");
        AddNicknameActivity a = Robolectric.buildActivity(AddNicknameActivity.class, i).setup().get();
        assertFalse(a.findViewById(R.id.add_nickname_btn).isEnabled());
        ((EditText) a.findViewById(R.id.add_nickname_edittext)).setText("Mum");
        assertTrue(a.findViewById(R.id.add_nickname_btn).isEnabled());
        a.findViewById(R.id.add_nickname_btn).performClick();
        Intent n = shadowOf(a).getNextStartedActivity();
        System.out.println("PROBE " + n + " " + n.getExtras());
    }
}
