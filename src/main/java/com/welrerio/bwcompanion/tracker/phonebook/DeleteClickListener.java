package com.welrerio.bwcompanion.tracker.phonebook;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final ContactListAdapter.ContactViewHolder holder;
    final ContactListAdapter adapter;

    DeleteClickListener(ContactListAdapter.ContactViewHolder holder, ContactListAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    /**
     * The contact is taken from the holder's current position, so a reused holder asks about the
     * row it shows now.
     */
    @Override
    public void onClick(View v) {
        adapter.showDeleteDialog(adapter.contacts.get(holder.getAdapterPosition()));
    }
}
