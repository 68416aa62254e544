/*
 * Asks for a nickname for a new watch and forwards it to AddWatchActivity together with the "mac"
 * extra this screen was started with. The Next button starts disabled. enableNextButton and
 * disableNextButton are package-visible so that the NicknameTextWatcher attached to the text field
 * can toggle them, and each call changes the button's look and its enabled state together.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

public class AddNicknameActivity extends AppCompatActivity {

    EditText nicknameEdit;
    Button nicknameButton;
    Resources resources;
    private Context context;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_add_nickname);
        context = this;
        resources = context.getResources();

        toolbar = findViewById(R.id.add_nickname_toolbar);
        toolbar.setTitle(getString(R.string.add_nickname_title));
        setSupportActionBar(toolbar);

        initViews();
    }


    private void initViews() {

        nicknameEdit = findViewById(R.id.add_nickname_edittext);
        nicknameButton = findViewById(R.id.add_nickname_btn);
        // The button starts disabled, before any text watcher is attached.
        disableNextButton();

        nicknameEdit.addTextChangedListener(new NicknameTextWatcher(this));
    }

    final void enableNextButton() {
        nicknameButton.setBackgroundResource(R.drawable.buttonshape);
        nicknameButton.setTextColor(resources.getColor(R.color.font_color_white));
        nicknameButton.setEnabled(true);
    }

    final void disableNextButton() {
        nicknameButton.setBackgroundResource(R.drawable.buttonshape_disabled);
        nicknameButton.setTextColor(resources.getColor(R.color.view_disabled_text_color));
        nicknameButton.setEnabled(false);
    }

    public void addNickName(View view) {

        String nickName = nicknameEdit.getText().toString();
        // The nickname is checked for blankness again here, so a whitespace-only entry still
        // produces the error instead of moving on.
        if(!CommonUtils.isBlank(nickName)) {

            Intent intent = new Intent(AddNicknameActivity.this, AddWatchActivity.class);
            intent.putExtra("mac", getIntent().getStringExtra("mac"));
            intent.putExtra("nick_name", nickName);
            startActivity(intent);
            // Finishing means pressing back from AddWatchActivity does not return to this screen.
            finish();
        } else {

            // A duration of 0 equals Snackbar.LENGTH_LONG.
            Snackbar.make(findViewById(R.id.CoordinatorLayout),
                    getString(R.string.nickname_error), 0).show();
        }
    }
}
