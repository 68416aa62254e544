/*
 * Shows one conversation as a RecyclerView list read from a database Cursor, picking one of four
 * row layouts from each message's file type and whether its sender matches the supervisor member's
 * id. getItemViewType and onBindViewHolder both move the one shared cursor to the requested row
 * and build a SmartMessage from it, so every read relies on positioning the cursor just before it.
 * New data arrives through onCursorLoaded, which swaps in the cursor, closes the old one and posts
 * a dataset refresh to the main thread, while the LoadStateListener is told whether rows are
 * present. Audio rows get click listeners that call back into this adapter to request an upload or
 * download through ItemActionListener, or to open the audio player dialog.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.core.wearable.device.model.UserInfo;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

import java.io.File;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * Id of the member stored as "supervisor", read once in the constructor; a message whose
     * fromUserId matches it, ignoring case, is drawn as sent.
     */
    private String currentUser;
    /**
     * Set through setLoadStateListener; getItemCount and onCursorLoaded call it directly, so it
     * must be set before the list first asks for its item count.
     */
    private LoadStateListener loadStateListener;

    public interface LoadStateListener {
        void onLoadingChanged(boolean isRefreshing);
    }

    Context context;
    UserInfo contact;

    private Cursor cursor;
    /**
     * Overwritten on every getItemViewType call, so it holds the message of the last position
     * whose type was asked for, which need not be the row being bound.
     */
    public SmartMessage currentItem;
    /**
     * True only while a non-null cursor is held; getItemViewType and onBindViewHolder throw
     * IllegalStateException when it is false.
     */
    private boolean cursorValid;
    /**
     * Index of the "_id" column, or -1 with no cursor; the constructor uses getColumnIndex and
     * gets -1 for a missing column, while swapCursor uses getColumnIndexOrThrow and throws
     * instead.
     */
    private int idColumnIndex;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    ItemActionListener itemActionListener;

    /**
     * Static, so every adapter instance shares it; onCursorLoaded sets it to the offset of the
     * latest non-empty load.
     */
    static int lastLoadedPosition;

    /**
     * The click listeners pass action 1 to request an upload and 2 to request a download, with pos
     * taken from the holder's adapter position.
     */
    public interface ItemActionListener {

        void onItemAction(int pos, int action);
    }

    /**
     * The context must be a SmartMessagingActivity, because it is cast to find the recycler view
     * and progress bar, and a "supervisor" member must exist, since getId is called on the lookup
     * result.
     */
    public MessageAdapter(Context context, Cursor cursor,
                          UserInfo contact, ItemActionListener itemActionListener) {
        this.context = context;
        this.cursor = cursor;
        this.cursorValid = cursor != null;
        this.idColumnIndex = cursorValid ? cursor.getColumnIndex("_id") : -1;
        this.contact = contact;
        currentUser = UgsDBHelper.getMember(context, "supervisor").getId();
        recyclerView = ((SmartMessagingActivity) context).findViewById(R.id.my_recycler_view);
        progressBar = ((SmartMessagingActivity) context).findViewById(R.id.item_progress_bar);
        attachScrollListener();
        this.itemActionListener = itemActionListener;
    }

    /**
     * With no usable cursor the list shows no rows and the listener is told loading is under way.
     */
    @Override
    public int getItemCount() {
        if (cursorValid && cursor != null) {
            return cursor.getCount();
        } else {
            loadStateListener.onLoadingChanged(true);
            return 0;
        }
    }

    /**
     * File type 14 gives view type 1 when sent by the current user and 0 otherwise; type 13 gives
     * 3 or 2. For example, an audio message from the supervisor gives 3. Any other file type falls
     * to the base class, which returns 0, so it is laid out as received text.
     */
    @Override
    public int getItemViewType(int position) {
        if (!cursorValid) {
            throw new IllegalStateException("Data not valid");
        }
        // moveToPosition returns false for a position outside 0 to getCount() - 1.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position >> " + position);
        }
        currentItem = SmartMessage.fromCursor(cursor);

        final boolean isCurrentUser = isCurrentUser(currentItem.fromUserId);
        switch (currentItem.fileType) {
            // text message: 1 = sent text, 0 = received text
            case 14:
            {
                if (isCurrentUser) return 1;
                else return 0;
            }
            // audio message: 3 = sent audio, 2 = received audio
            case 13:
            {
                if (isCurrentUser) return 3;
                else return 2;
            }
            default:
            {
                return super.getItemViewType(position);
            }
        }
    }

    /**
     * A null id never matches; "ABC" and "abc" count as the same user.
     */
    private boolean isCurrentUser(String userId) {
        return userId != null && userId.equalsIgnoreCase(currentUser);
    }



    /**
     * Each holder is marked non-recyclable, so RecyclerView does not return it to its pool for
     * reuse; item is filled in by onBindViewHolder before any bind method runs.
     */
    public abstract class MessageViewHolder extends RecyclerView.ViewHolder {

        public SmartMessage item;

        public MessageViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
        }
    }

    public class SentTextViewHolder extends MessageViewHolder {

        public TextView messageText;
        public TextView time;
        public ImageView statusIcon;

        public SentTextViewHolder(View view) {
            super(view);
            messageText = view.findViewById(R.id.sent_message_textview);
            time = view.findViewById(R.id.sent_time);
            statusIcon = view.findViewById(R.id.sent_status);
        }
    }

    public class ReceivedTextViewHolder extends MessageViewHolder {

        public TextView messageText;
        public TextView time;

        public ReceivedTextViewHolder(View view) {
            super(view);
            messageText = view.findViewById(R.id.received_message_textview);
            time = view.findViewById(R.id.received_time_textview);
        }
    }

    /**
     * The whole sent_view row is wired to a SentAudioClickListener that reads this holder's item
     * and adapter position when tapped, not when built.
     */
    public class SentAudioViewHolder extends MessageViewHolder {

        public TextView time;
        public ImageButton actionIcon;
        public TextView fileSize;
        public TextView duration;
        public ImageView userIcon;
        public ImageView statusIcon;
        public ProgressBar retryProgress;
        public View divider;

        public SentAudioViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.sent_audio_time);
            actionIcon = view.findViewById(R.id.sent_audio_action_icon);
            fileSize = view.findViewById(R.id.sent_audio_file_size);
            userIcon = (RoundCornerImageView) view.findViewById(R.id.sent_audio_user_icon);
            duration = view.findViewById(R.id.sent_audio_duration);
            divider = view.findViewById(R.id.sent_time_size_divider);
            statusIcon = view.findViewById(R.id.sent_status);
            retryProgress = view.findViewById(R.id.progress_retry);
            final LinearLayout sentView = view.findViewById(R.id.sent_view);
            sentView.setOnClickListener(new SentAudioClickListener(this, MessageAdapter.this));
        }
    }

    /**
     * Taps on the received_view row go to a ReceivedAudioClickListener, which reads this holder's
     * item status at click time.
     */
    public class ReceivedAudioViewHolder extends MessageViewHolder {

        public TextView time;
        public ImageButton actionIcon;
        public TextView fileSize;
        public TextView duration;
        public ImageView userIcon;
        public ProgressBar retryProgress;
        public View divider;


        public ReceivedAudioViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.received_time_textview);
            actionIcon = view.findViewById(R.id.received_audio_action_icon);
            userIcon = view.findViewById(R.id.received_audio_user_icon);
            duration = view.findViewById(R.id.received_audio_duration);
            fileSize = view.findViewById(R.id.received_file_size);
            retryProgress = view.findViewById(R.id.progress_download_retry);
            divider = view.findViewById(R.id.received_time_size_divider);
            final LinearLayout receivedView = view.findViewById(R.id.received_view);
            receivedView.setOnClickListener(new ReceivedAudioClickListener(this, MessageAdapter.this));
        }
    }

    /**
     * View type numbers must match getItemViewType: 0 received text, 1 sent text, 2 received
     * audio, 3 sent audio; any other value leaves the holder null and null is returned.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;
        switch (viewType) {
            case 0:
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_recv_text, parent, false);
                holder = new ReceivedTextViewHolder(view);
                break;
            }
            case 1:
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_sent_text, parent, false);
                holder = new SentTextViewHolder(view);
                break;
            }
            case 3:
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_sent_audio, parent, false);
                holder = new SentAudioViewHolder(view);
                break;
            }
            case 2:
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_recv_audio, parent, false);
                holder = new ReceivedAudioViewHolder(view);
                break;
            }
        }
        return (MessageViewHolder) holder;
    }

    /**
     * The message is stored in holder.item before dispatch; getItemViewType then repositions the
     * cursor to the same row and reads it again, and the chosen bind method casts the holder to
     * the subclass created for that view type.
     */
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        if (!cursorValid) {
            throw new IllegalStateException("Data not valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position >> " + position);
        }
        holder.item = SmartMessage.fromCursor(cursor);

        switch (getItemViewType(position)) {
            case 0:
            {
                bindReceivedText(holder);
                break;
            }
            case 1:
            {
                bindSentText(holder);
                break;
            }
            case 3:
            {
                bindSentAudio(holder);
                break;
            }
            case 2:
            {
                bindReceivedAudio(holder);
                break;
            }
        }
    }

    /**
     * Null or empty gives 0; "12" gives 12, shown by the audio binders as "12KB"; a non-numeric
     * value throws NumberFormatException.
     */
    private int parseIntOrZero(String integer) {
        if (!TextUtils.isEmpty(integer))
            return Integer.parseInt(integer);
        else
            return 0;
    }

    /**
     * Registers a ScrollVisibilityListener on the recycler view found in the constructor; it is
     * skipped with a log when context is null and silently when the view was not found.
     */
    private void attachScrollListener() {
        if (context == null) {
            Log.e("DataAdapter", "Context is null");
            return;
        }
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new ScrollVisibilityListener(this));
        }
    }

    public void setLoadStateListener(LoadStateListener loadStateListener) {
        this.loadStateListener = loadStateListener;
    }

    /**
     * Only a cursor with at least one row replaces the current data; a null or empty cursor keeps
     * the existing rows, logs, and reports loading as true. The old cursor is closed only after
     * the swap, and swapCursor returns null when handed the cursor already held, so the cursor in
     * use is never closed here.
     */
    public void onCursorLoaded(Cursor newCursor, int offset, Bundle args) {
        if (newCursor != null && newCursor.getCount() > 0) {
            loadStateListener.onLoadingChanged(false);
            lastLoadedPosition = offset;
            final Cursor oldCursor = swapCursor(newCursor, args);
            if (oldCursor != null) {
                oldCursor.close();
            }
        } else {
            Log.e("DataAdapter", "Invalid cursor");
            loadStateListener.onLoadingChanged(true);
        }
    }

    /**
     * Returns the previous cursor for the caller to close, or null with no refresh when newCursor
     * is the cursor already held. Passing null clears the data, marks it invalid and still posts a
     * refresh.
     */
    public Cursor swapCursor(Cursor newCursor, Bundle args) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (newCursor != null) {
            this.idColumnIndex = newCursor.getColumnIndexOrThrow("_id");
            cursorValid = true;
            notifyDataChanged(args);
        } else {
            idColumnIndex = -1;
            cursorValid = false;
            notifyDataChanged(args);
        }
        return oldCursor;
    }

    /**
     * Posting to the main looper lets the refresh run on the UI thread even when a cursor arrives
     * from another thread; it runs later, not before this method returns.
     */
    private void notifyDataChanged(Bundle args) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new NotifyDataChangedTask(this, args));
    }

    /**
     * The timestamp is turned into display text by CommonUtils.formatTimestamp with this adapter's
     * context.
     */
    void bindReceivedText(MessageViewHolder holder) {
        ((ReceivedTextViewHolder) holder).messageText.setText(
                holder.item.messageText);
        ((ReceivedTextViewHolder) holder).time.setText(
                CommonUtils.formatTimestamp(holder.item.time, context));
    }

    /**
     * Any status other than 1 shows the not-sent icon.
     */
    void bindSentText(MessageViewHolder holder) {
        ((SentTextViewHolder) holder).messageText.setText(
                holder.item.messageText);
        ((SentTextViewHolder) holder).time.setText(
                CommonUtils.formatTimestamp(holder.item.time, context));
        // status 1 means the message was sent
        if (holder.item.status == 1) {
            ((SentTextViewHolder) holder).statusIcon.setImageResource(R.drawable.message_sent);
        } else {
            ((SentTextViewHolder) holder).statusIcon.setImageResource(R.drawable.message_not_sent);
        }
    }

    /**
     * Sets default text and the play icon first, loads the contact's photo, then lets the status
     * switch change icon and visibility; a status outside 0, 1, 2, 8 and 22 keeps those defaults.
     */
    void bindReceivedAudio(MessageViewHolder holder) {
        ((ReceivedAudioViewHolder) holder).fileSize.setText(
                parseIntOrZero(holder.item.fileSize) + "KB");
        ((ReceivedAudioViewHolder) holder).actionIcon.setImageResource(
                R.drawable.ic_voice_message_play);

        ((ReceivedAudioViewHolder) holder).duration.setText(
                "" + durationOrDefault(holder.item.fileDuration));
        ((ReceivedAudioViewHolder) holder).time.setText(
                CommonUtils.formatTimestamp(holder.item.time, context));

        // contact must be non-null here; with no photo URL the layout's own image stays in
        // userIcon, otherwise Glide loads it circle-cropped.
        if (!TextUtils.isEmpty(contact.getPhotoUrl())) {
            com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context)
                    .load(android.net.Uri.parse(contact.getPhotoUrl()));
            requestBuilder.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
            requestBuilder.into(((ReceivedAudioViewHolder) holder).userIcon);
        }

        // "0:00" is also the fallback for an empty duration, so a missing duration and a real
        // "0:00" are both hidden.
        if ("0:00".equals(durationOrDefault(holder.item.fileDuration)))
            ((ReceivedAudioViewHolder) holder).duration.setVisibility(View.GONE);

        // The click listener acts on 0, 22 and 1 only; the retry states 2 and 8 change the look
        // here but a tap on them does nothing.
        switch (holder.item.status) {
            // not yet downloaded
            case 0:
            case 22: {
                ((ReceivedAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.audio_file_download);
                ((ReceivedAudioViewHolder) holder).retryProgress.setVisibility(View.GONE);
                ((ReceivedAudioViewHolder) holder).fileSize.setVisibility(View.INVISIBLE);
                ((ReceivedAudioViewHolder) holder).divider.setVisibility(View.INVISIBLE);
                ((ReceivedAudioViewHolder) holder).duration.setVisibility(View.GONE);
                break;
            }
            // The only branch that makes duration, size and divider visible again after the other
            // states hid them.
            case 1: {
                ((ReceivedAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.ic_voice_message_play);
                ((ReceivedAudioViewHolder) holder).duration.setVisibility(View.VISIBLE);
                ((ReceivedAudioViewHolder) holder).fileSize.setVisibility(View.VISIBLE);
                ((ReceivedAudioViewHolder) holder).divider.setVisibility(View.VISIBLE);
                ((ReceivedAudioViewHolder) holder).retryProgress.setVisibility(View.GONE);
                break;
            }
            // download can be retried
            case 8:
            case 2: {
                ((ReceivedAudioViewHolder) holder).duration.setVisibility(View.GONE);
                ((ReceivedAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.download_retry);
                ((ReceivedAudioViewHolder) holder).retryProgress.setVisibility(View.VISIBLE);
                ((ReceivedAudioViewHolder) holder).fileSize.setVisibility(View.INVISIBLE);
                ((ReceivedAudioViewHolder) holder).divider.setVisibility(View.INVISIBLE);
                ((ReceivedAudioViewHolder) holder).duration.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Null or empty gives "0:00"; any other text is passed through unchanged.
     */
    private String durationOrDefault(String duration) {
        if (!TextUtils.isEmpty(duration)) {
            return duration;
        } else {
            return "0:00";
        }
    }

    /**
     * Same order as bindReceivedAudio, but the photo is the current user's, read from UgsDBHelper
     * by currentUser's id, and the status set also covers upload states 0, 4 and 2.
     */
    void bindSentAudio(MessageViewHolder holder) {
        ((SentAudioViewHolder) holder).fileSize.setText(
                parseIntOrZero(holder.item.fileSize) + "KB");
        ((SentAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.ic_voice_message_play);

        ((SentAudioViewHolder) holder).duration.setText(
                "" + durationOrDefault(holder.item.fileDuration));

        if ("0:00".equals(durationOrDefault(holder.item.fileDuration)))
            ((SentAudioViewHolder) holder).duration.setVisibility(View.GONE);

        ((SentAudioViewHolder) holder).time.setText(
                CommonUtils.formatTimestamp(holder.item.time, context));

        final String photoUri = UgsDBHelper.getMemberPhotoUrl(context, currentUser);
        if (!TextUtils.isEmpty(photoUri)) {
            com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context)
                    .load(android.net.Uri.parse(photoUri));
            requestBuilder.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
            requestBuilder.into(((SentAudioViewHolder) holder).userIcon);
        }

        // Status 0 or 4 offers upload, 2 retries upload, 1 is sent and playable, 22 offers
        // download, 8 retries download; other values keep the defaults set above.
        switch (holder.item.status) {
            // not yet uploaded
            case 0:
            case 4: {
                ((SentAudioViewHolder) holder).statusIcon.setImageResource(R.drawable.message_not_sent);
                ((SentAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.audio_file_upload);
                ((SentAudioViewHolder) holder).retryProgress.setVisibility(View.GONE);
                ((SentAudioViewHolder) holder).statusIcon.setImageResource(R.drawable.message_not_sent);
                break;
            }
            // upload can be retried
            case 2: {
                ((SentAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.upload_retry);
                ((SentAudioViewHolder) holder).retryProgress.setVisibility(View.VISIBLE);
                ((SentAudioViewHolder) holder).statusIcon.setImageResource(R.drawable.message_not_sent);
                break;
            }
            // The only branch that makes the action icon, duration, size and divider visible
            // together.
            case 1: {
                ((SentAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.ic_voice_message_play);
                ((SentAudioViewHolder) holder).actionIcon.setVisibility(View.VISIBLE);
                ((SentAudioViewHolder) holder).retryProgress.setVisibility(View.GONE);
                ((SentAudioViewHolder) holder).statusIcon.setImageResource(R.drawable.message_sent);
                ((SentAudioViewHolder) holder).duration.setVisibility(View.VISIBLE);
                ((SentAudioViewHolder) holder).fileSize.setVisibility(View.VISIBLE);
                ((SentAudioViewHolder) holder).divider.setVisibility(View.VISIBLE);
                break;
            }
            // sent, but not yet downloaded
            case 22: {
                ((SentAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.audio_file_download);
                ((SentAudioViewHolder) holder).statusIcon.setImageResource(R.drawable.message_sent);
                ((SentAudioViewHolder) holder).retryProgress.setVisibility(View.GONE);
                ((SentAudioViewHolder) holder).statusIcon.setImageResource(R.drawable.message_sent);
                ((SentAudioViewHolder) holder).duration.setVisibility(View.GONE);
                ((SentAudioViewHolder) holder).fileSize.setVisibility(View.GONE);
                ((SentAudioViewHolder) holder).divider.setVisibility(View.GONE);
                break;
            }
            // download can be retried
            case 8: {
                ((SentAudioViewHolder) holder).actionIcon.setImageResource(R.drawable.download_retry);
                ((SentAudioViewHolder) holder).retryProgress.setVisibility(View.VISIBLE);
                ((SentAudioViewHolder) holder).statusIcon.setImageResource(R.drawable.message_sent);
                ((SentAudioViewHolder) holder).duration.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Moves the shared cursor to the row, reads its "file_path" column and wraps that file in a
     * FileProvider content URI under the authority named by ugs_file_provider_name. The dialog
     * title joins name and time as "name - time".
     */
    void openAudioDialog(int position, String senderName, String time) {
        cursor.moveToPosition(position);
        String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
        File file = new File(filePath);
        Uri uri = FileProvider.getUriForFile(context,
                context.getString(R.string.ugs_file_provider_name), file);
        Bundle args = new Bundle();
        args.putParcelable("audio_uri", uri);
        args.putString("audio_name", senderName + " - " + time);

        FragmentTransaction ft = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");
        // Only one dialog at a time: when a fragment tagged "dialog" is already added, the tap
        // opens nothing. Otherwise the transaction goes on the back stack and show commits it.
        if (prev == null || !prev.isAdded()) {
            ft.addToBackStack(null);
            // Create and show the dialog.
            AudioPlayerFragment newFragment = new AudioPlayerFragment();
            newFragment.setArguments(args);
            newFragment.show(ft, "dialog");
        }
    }


    /**
     * Returns null for a position the cursor cannot reach; like the other readers it moves the
     * shared cursor.
     */
    public SmartMessage getItem(int position) {
        if (!cursor.moveToPosition(position)) {
            return null;
        }
        return SmartMessage.fromCursor(cursor);
    }
}
