/*
 * Handles taps on a received audio row by the row's stored status when tapped. Status 0 or 22 asks
 * the adapter's ItemActionListener for a download with action 2, and nothing happens when no
 * listener is set. Status 1 looks up the sender's name and opens the audio player with the row's
 * shown time; any other status does nothing. The position is the holder's adapter position, read
 * on each tap.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.view.View;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;

class ReceivedAudioClickListener implements View.OnClickListener {

    final MessageAdapter.ReceivedAudioViewHolder holder;
    final MessageAdapter adapter;

    ReceivedAudioClickListener(MessageAdapter.ReceivedAudioViewHolder receivedAudioViewHolder,
                               MessageAdapter adapter) {
        this.holder = receivedAudioViewHolder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        final int position = holder.getAdapterPosition();
        switch (holder.item.status) {
            // not yet downloaded: request a download
            case 0:
            case 22: {
                if (adapter.itemActionListener != null)
                    adapter.itemActionListener.onItemAction(position, 2);
                break;
            }
            case 1:
                // The sender must exist as a member, since getName is called on the lookup result.
                final String senderName = UgsDBHelper.getMember(adapter.context,
                        holder.item.fromUserId).getName();
                adapter.openAudioDialog(position, senderName,
                        holder.time.getText().toString().trim());
                break;
        }
    }
}
