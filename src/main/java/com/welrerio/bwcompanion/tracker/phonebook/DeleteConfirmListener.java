/*
 * Confirms a contact deletion by handing the contact fixed at construction to the adapter's
 * activity, which deletes it on the server, then locally.
 */
package com.welrerio.bwcompanion.tracker.phonebook;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ContactListAdapter adapter;
    final Contact contact;

    DeleteConfirmListener(ContactListAdapter adapter, Contact contact) {
        this.adapter = adapter;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        adapter.activity.deleteContact(contact);
    }
}
