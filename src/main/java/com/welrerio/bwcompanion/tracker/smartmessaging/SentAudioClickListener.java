/*
 * Handles taps on a sent audio row by the row's status when tapped: 0 or 4 asks the adapter's
 * ItemActionListener for an upload with action 1, 22 asks for a download with action 2, both only
 * when a listener is set, and 1 opens the audio player. Status 2 and 8, which the adapter shows as
 * retry states with a progress bar, fall through with no action. The position is the holder's
 * adapter position, read on each tap.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.view.View;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;

class SentAudioClickListener implements View.OnClickListener {

    final MessageAdapter.SentAudioViewHolder holder;
    final MessageAdapter adapter;

    SentAudioClickListener(MessageAdapter.SentAudioViewHolder sentAudioViewHolder,
                           MessageAdapter adapter) {
        this.holder = sentAudioViewHolder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        final int position = holder.getAdapterPosition();
        switch (holder.item.status) {
            // not yet uploaded: request an upload
            case 0:
            case 4:
                if (adapter.itemActionListener != null)
                    adapter.itemActionListener.onItemAction(position, 1);
                break;
            // not yet downloaded: request a download
            case 22:
                if (adapter.itemActionListener != null)
                    adapter.itemActionListener.onItemAction(position, 2);
                break;
            case 1:
                // The name comes from the message's fromUserId, which for a sent row is normally
                // the current user; that member must exist, since getName is called on the lookup
                // result.
                final String senderName = UgsDBHelper.getMember(adapter.context,
                        holder.item.fromUserId).getName();
                adapter.openAudioDialog(position, senderName,
                        holder.time.getText().toString().trim());
                break;
        }
    }
}
