/*
 * Handles the refusing button of the contact delete dialog: no request is sent, and neither the
 * table nor the list changes.
 */
package com.welrerio.bwcompanion.tracker.phonebook;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
    final ContactListAdapter adapter;

    DeleteCancelListener(ContactListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Only closes the dialog; the contact stays.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
