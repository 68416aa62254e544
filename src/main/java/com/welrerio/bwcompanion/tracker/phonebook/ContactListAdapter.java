/*
 * Shows a list of contacts as RecyclerView rows with a name, a number and a delete icon. Each row
 * holder hooks its delete icon to a DeleteClickListener that gets both the holder and this
 * adapter. showDeleteDialog builds a confirmation message from the contact's display name and the
 * supervisor's member name looked up through UgsDBHelper. It then passes the confirm and cancel
 * choices to DeleteConfirmListener and DeleteCancelListener.
 */
package com.welrerio.bwcompanion.tracker.phonebook;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.sprint.watchmego.R;

import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {
    List<Contact> contacts;
    ContactListActivity activity;

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView numberText;
        public ImageView photoImage;
        public ImageView deleteButton;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            numberText = (TextView) itemView.findViewById(R.id.number);
            photoImage = (ImageView) itemView.findViewById(R.id.image);
            deleteButton = (ImageView) itemView.findViewById(R.id.ic_delete);
            // Attached once, when the holder is created, so one listener serves every contact this
            // recycled holder is later bound to.
            deleteButton.setOnClickListener(new DeleteClickListener(this, ContactListAdapter.this));
        }
    }

    public ContactListAdapter(List<Contact> contacts, ContactListActivity activity) {
        super();
        // The list reference is kept as given, not copied, so later changes to it are seen by the
        // adapter.
        this.contacts = contacts;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.nameText.setText(contacts.get(position).name);
        holder.numberText.setText(contacts.get(position).number);
        // Recycled holders are bound again for new positions, so the tag is rewritten on each bind
        // with the String.valueOf text of the current contact.
        holder.deleteButton.setTag(String.valueOf(contacts.get(position)));
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root means the item root's layout attributes are not applied from
        // a parent.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, null);
        ContactViewHolder vh = new ContactViewHolder(v);
        return vh;
    }

    // Asks for confirmation before a contact is removed from the watch's phonebook.
    final void showDeleteDialog(final Contact contact) {

        Resources resources = activity.getResources();
        String supervisorName = UgsDBHelper.getMemberName(activity, UgsDBHelper.getSupervisorId(activity));
        // The display name fills the first placeholder of delete_msg and the supervisor name the
        // second.
        String message =  String.format(resources.getString(R.string.delete_msg), contact.getDisplayName(), supervisorName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this,contact));
        builder.setNegativeButton(android.R.string.cancel, new DeleteCancelListener(this)).show();
    }
}
