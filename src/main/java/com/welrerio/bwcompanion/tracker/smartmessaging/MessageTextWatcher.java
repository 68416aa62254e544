package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.text.Editable;
import android.text.TextWatcher;

import com.sprint.watchmego.R;

// If the text posted into the text editor is greater than zero, these actions change the record button into a send button.
class MessageTextWatcher implements TextWatcher {

	final SmartMessagingActivity activity;

	MessageTextWatcher(SmartMessagingActivity activityRef) {
		this.activity = activityRef;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Reads the editor's whole text rather than s. Empty text shows the record mic and clears
	 * active; any text shows the send icon and sets active.
	 */
	public void afterTextChanged(Editable s) {
		if (activity.messageEditText.getText().toString().isEmpty()) {
			activity.audioImage.setImageResource(R.drawable.voice_message_record_mic);
			activity.active = false;
		} else {
			activity.audioImage.setImageResource(R.drawable.ic_send_message);
			activity.active = true;
		}
	}
}
