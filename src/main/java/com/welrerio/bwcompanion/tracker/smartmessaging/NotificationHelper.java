/*
 * Builds, posts and cancels the app's Android notifications for tracker alerts, voice messages,
 * lost connection, available updates and SOS alerts. One shared instance keeps state between
 * calls. Tracker alerts from all wearables collect in one inbox notification, with a running count
 * and a list of the distinct wearables. Voice messages keep one inbox per wearable in a map keyed
 * by wearable id. showNotification chooses the large icon and hands off to postNotification, which
 * switches on the profile type, while cancelNotification removes notifications by category and
 * resets the matching state so the next alert starts a fresh group.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;
import com.welrerio.bwcompanion.tracker.ui.MainActivity;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;
import com.welrerio.bwcompanion.tracker.ui.WearableSwSyncActivity;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.ImageUtils;
import com.sprint.watchmego.R;

import app.mqtt.DeviceInfo;
import app.core.wearable.device.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationHelper
{
    /**
     * Replaced from the caller's context on every getInstance call; cancelNotification looks it up
     * again if it is still null.
     */
    private NotificationManager notificationManager;
    /**
     * Created when the class loads, so every getInstance call returns this object and all fields
     * below are shared by every caller.
     */
    private static NotificationHelper instance = new NotificationHelper();
    /**
     * Counts every tracker alert added since the last reset, including repeats from the same
     * wearable, and appears in the summary text; for example, three alerts from A and one from B
     * give 4.
     */
    private int notificationCount = 0;
    /**
     * Holds one line per tracker alert. Cancel-all sets it to null and postNotification creates a
     * new one on the next alert; option 1 replaces it at once.
     */
    private NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
    /**
     * Distinct wearables in the current tracker-alert group. Its size decides whether a tracker
     * alert gets a member photo and whether tapping opens the "group" view.
     */
    private ArrayList<String> wearableIds = new ArrayList<>();
    /**
     * Per-wearable unread voice-message inbox and counter; an entry exists from the wearable's
     * first message until option 2 or option 3 cancels it.
     */
    private HashMap<String, MessageGroup> messageGroups = new HashMap<>();

    /**
     * Private, so the only instance is the one getInstance hands out.
     */
    private NotificationHelper() {
    }

    /**
     * Must run before any notify call because it supplies the manager. On API 26 and above it also
     * registers the high-importance channel that every postNotification builder names, since a
     * notification posted to an unregistered channel is not shown there.
     */
    public static NotificationHelper getInstance(Context context)
    {
        instance.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel notificationChannel = new NotificationChannel("CompanionChannelID", context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            instance.notificationManager.createNotificationChannel(notificationChannel);
        }
        return instance;
    }

    /**
     * Picks the large icon, then posts. The member photo is used for voice messages (14) and
     * update notices (16). A tracker alert (13) gets the photo only while at most one distinct
     * wearable is recorded; otherwise the launcher icon is used. The size is checked before
     * postNotification adds this wearable. Example: after alerts from A only, an alert from B sees
     * size 1 and loads B's photo, then the size becomes 2, so the next alert shows the launcher
     * icon.
     */
    public void showNotification(Context context, String wearableId, String contentMessage, int profileType)
    {
        boolean isGroupRequired = false;
        // load the member photo for a single-wearable tracker alert, a voice message or an update notice
        if (profileType == 13)
        {
            if (wearableIds.size() <= 1)
            {
                isGroupRequired = true;
            }
        }
        else if (profileType == 14 || profileType == 16)
        {
            isGroupRequired = true;
        }
        // Default icon, kept when no photo applies or the member has no photo URL.
        Bitmap foreground = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        if (isGroupRequired)
        {
            String userPhotoUrl = UgsDBHelper.getMemberPhotoUrl(context, wearableId);
            if (!TextUtils.isEmpty(userPhotoUrl))
            {
                foreground = ImageUtils.loadBitmapFromUrl(context, userPhotoUrl);
            }
        }
        postNotification(context, wearableId, contentMessage, profileType, foreground);
    }

    /**
     * Posts one notification for the given profile type; any other type posts nothing. The
     * notification ids are 13 for tracker alerts, the wearable id's hash for voice messages, 15
     * for lost connection, and hash + 16 for updates. A repeat post with the same id replaces the
     * earlier notification instead of adding one.
     */
    private void postNotification(Context context, String wearableId, String message, int profileType, Bitmap foreground)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder mBuilder = null;
        int notificationId = 0;
        switch (profileType)
        {
            case 13: // tracker alert
            {
                // With no member record the method returns before any counter or list changes, so
                // the group state stays as it was.
                UserInfo member = UgsDBHelper.getMemberRecord(context, wearableId);
                if (member == null)
                {
                    return;
                }
                //show single or group style notification
                if (inboxStyle == null)
                {
                    // inboxStyle is null only after cancel-all, so the first alert after it starts
                    // an empty inbox.
                    inboxStyle = new NotificationCompat.InboxStyle();
                }
                notificationCount++;

                if (!wearableIds.contains(wearableId))
                {
                    wearableIds.add(wearableId);
                }
                // A fixed id, so each alert rebuilds and replaces the one grouped notification;
                // cancel options 1 and 3 remove it by this id.
                notificationId = 13;
                //start TrackerViewActivity, when the item of notification is clicked
                Intent intent = new Intent(context, TrackerViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("welrerio.action.NOTIFICATION_ARRIVED");
                intent.putExtra("wearableId", member.getId());
                // Once two or more distinct wearables are grouped, the extra becomes the literal
                // "group" instead of a member id. Either branch replaces the value put just above.
                if (wearableIds.size() > 1)
                {
                    intent.putExtra("wearableId", "group");
                }
                else
                {
                    intent.putExtra("wearableId", member.getId());
                }
                // Example: notificationCount 4 and two wearables give "4 <notification_from> 2
                // <wearable>".
                String contentInfo = notificationCount + " " + resources.getString(R.string.notification_from) + " " + wearableIds.size() + " " + resources.getString(R.string.wearable);

                inboxStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
                String displayMessage = member.getName() + " : " + message;
                // Lines are only appended until a reset, so the expanded view lists every alert
                // since then.
                inboxStyle.addLine(displayMessage);
                inboxStyle.setSummaryText(contentInfo);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and swaps
                // in the new extras, so a tap follows the latest single or group choice.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "CompanionChannelID");
                mBuilder.setSound(soundUri);
                mBuilder.setContentTitle((CharSequence) resources.getString(R.string.app_name));
                mBuilder.setContentText((CharSequence) contentInfo);
                mBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
                mBuilder.setLargeIcon(foreground);
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setStyle(inboxStyle);
                Notification notification = mBuilder.build();
                notificationManager.notify(notificationId, notification);
            }
            break;
            case 14: // voice message
            {
                UserInfo member = UgsDBHelper.getMemberRecord(context, wearableId);
                if (member == null)
                {
                    return;
                }
                Intent intent = new Intent(context, SmartMessagingActivity.class);
                intent.setAction("welrerio.action.NOTIFICATION_ARRIVED");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("m_user_id", wearableId);
                // A request code taken from the wearable id's hash gives each wearable its own
                // PendingIntent; FLAG_CANCEL_CURRENT drops any earlier one so the extras are
                // fresh.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, wearableId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                int unreadCount;
                String title = member.getName() + " : " + resources.getString(R.string.voice_message_from);
                MessageGroup messageGroup;
                // The first message from a wearable creates and stores an inbox with count 0;
                // later messages reuse it, so lines and the count build up.
                if (messageGroups.containsKey(wearableId))
                {
                    messageGroup = messageGroups.get(wearableId);
                }
                else
                {
                    messageGroup = new MessageGroup();
                    NotificationCompat.InboxStyle messageStyle = new NotificationCompat.InboxStyle();
                    messageStyle.setBigContentTitle(resources.getString(R.string.app_name));
                    messageGroup.setBuilder(messageStyle);
                    messageGroup.setCount(0);
                    messageGroups.put(wearableId, messageGroup);
                }
                // Increments before reading. Example: the third message gives unreadCount 3 and
                // the summary "3" followed directly by the new_message string.
                messageGroup.setCount(messageGroup.getCount() + 1);
                unreadCount = messageGroup.getCount();
                NotificationCompat.InboxStyle _inboxStyle = messageGroup.getBuilder();
                // Each added line is the member name plus the voice_message_from text; the message
                // argument is not shown for this type.
                _inboxStyle.addLine(title);
                _inboxStyle.setSummaryText(unreadCount + resources.getString(R.string.new_message));
                messageGroups.put(wearableId, messageGroup);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "CompanionChannelID");
                mBuilder.setSound(soundUri);
                mBuilder.setContentTitle((CharSequence) resources.getString(R.string.app_name));
                mBuilder.setContentText((CharSequence) (unreadCount + resources.getString(R.string.new_message)));
                mBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
                mBuilder.setLargeIcon(foreground);
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setStyle(messageGroups.get(wearableId).getBuilder());
                // Grouping by wearable id keeps each wearable's voice notifications in their own
                // bundle.
                mBuilder.setGroup(wearableId);
                Notification notification = mBuilder.build();
                // cancelNotification options 2 and 3 cancel with this same hash, so the id must
                // stay derived the same way.
                notificationId = wearableId.hashCode();
                notificationManager.notify(notificationId, notification);
            }
            break;
            case 15: // connection lost
            {
                // Ignores the wearable id and message. The fixed id 15 makes repeated losses
                // replace one notification, which cancel options 3 and 4 remove.
                String displayMessage = context.getString(R.string.mqtt_connection_lost);
                notificationId = 15;
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "CompanionChannelID");
                mBuilder.setSound(soundUri);
                mBuilder.setContentTitle((CharSequence) resources.getString(R.string.app_name));
                mBuilder.setContentText((CharSequence) displayMessage);
                mBuilder.setSmallIcon(R.drawable.ic_launcher_notification);

                // BigTextStyle lets the whole message show when the notification is expanded.
                NotificationCompat.BigTextStyle bigPictureStyle = new NotificationCompat.BigTextStyle();
                bigPictureStyle.bigText(displayMessage);
                mBuilder.setStyle(bigPictureStyle);
                mBuilder.setLargeIcon(foreground);
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(pendingIntent);

                Notification notification = mBuilder.build();
                notificationManager.notify(notificationId, notification);
            }
            break;
            case 16: // update available
            {
                UserInfo member = UgsDBHelper.getMemberRecord(context,  wearableId);
                // The device is found through the member's device id, and both records must exist
                // or nothing is posted.
                DeviceInfo deviceInfo = UgsDBHelper.getDeviceInfo(context, UgsDBHelper.getDeviceIdByMemberId(context, wearableId));
                if (member == null || deviceInfo == null)
                {
                    return;
                }
                Intent intent = null;
                // When the message equals entry 4 of update_download_version, no target activity
                // is attached and an empty Intent backs the PendingIntent instead.
                if (!message.equals(context.getResources().getStringArray(R.array.update_download_version)[4]))
                {
                    intent = new Intent(context, WearableSwSyncActivity.class);
                    intent.setAction("welrerio.action.NOTIFICATION_ARRIVED");
                    String time = CommonUtils.formatDateTime(String.valueOf(deviceInfo.lastChecked));
                    // If the lastChecked value cannot be formatted, the text_unknown string is
                    // passed as the last-checked time.
                    if (time == null)
                    {
                        time = context.getString(R.string.text_unknown);
                    }
                    intent.putExtra("_id", wearableId);
                    intent.putExtra("last_checked", time);
                    intent.putExtra("deviceId", deviceInfo.getDeviceId());
                    intent.putExtra("deviceName", member.getName());
                    intent.putExtra("notify", true);
                    intent.putExtra("current_version", deviceInfo.getVersionName());
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(context, wearableId.hashCode(), intent != null ? intent : new Intent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "CompanionChannelID");
                mBuilder.setSound(soundUri);
                mBuilder.setContentTitle((CharSequence) resources.getString(R.string.app_name));
                mBuilder.setContentText((CharSequence) message);
                // Overrides the app-name title set just before with the member-specific update
                // title.
                mBuilder.setContentTitle((CharSequence) context.getString(R.string.new_update, member.getName()));
                mBuilder.setSmallIcon(R.drawable.ic_launcher_notification);

                NotificationCompat.BigTextStyle bigPictureStyle = new NotificationCompat.BigTextStyle();
                bigPictureStyle.bigText(message);
                mBuilder.setStyle(bigPictureStyle);
                mBuilder.setLargeIcon(foreground);
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(pendingIntent);

                Notification notification = mBuilder.build();
                // Offsetting the hash by 16 keeps the update notice apart from the same wearable's
                // voice-message notification. Example: a hash h gives h for voice and h + 16 for
                // the update.
                notificationId = wearableId.hashCode() + 16;
                notificationManager.notify(notificationId, notification);
            }
            break;
            default:
        }
    }

    /**
     * Cancels by option and clears the matching in-memory state so later posts start counts and
     * lines afresh. Options with no case do nothing.
     */
    public void cancelNotification(Context context, int cancelOption, String wearableId)
    {
        if (notificationManager == null)
        {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        switch (cancelOption)
        {
            // Cancel all: the tracker state is cleared and the inbox is left null. If the given
            // wearable has a voice group, only that group is removed; otherwise every group is
            // dropped and cancelAll removes all of this app's notifications. Ids 15 and 16 are
            // then cancelled as well.
            case 3: // cancel all
                if (wearableIds != null)
                {
                    wearableIds.clear();
                    inboxStyle = null;
                    notificationCount = 0;
                    notificationManager.cancel(13);
                }
                if (wearableId != null && messageGroups.containsKey(wearableId))
                {
                    messageGroups.remove(wearableId);
                    notificationManager.cancel(wearableId.hashCode());
                }
                else
                {
                    messageGroups.clear();
                    notificationManager.cancelAll();
                }
                notificationManager.cancel(15);
                notificationManager.cancel(16);
                break;
            // Unlike option 3, this creates a fresh inbox at once instead of leaving it null.
            case 1: // tracker alert
                if (wearableIds != null)
                {
                    wearableIds.clear();
                    inboxStyle = new NotificationCompat.InboxStyle();
                    notificationCount = 0;
                }
                notificationManager.cancel(13);
                break;
            // Does nothing when the id is null or that wearable has no pending voice group.
            case 2: // voice messages of one wearable
                if (wearableId != null && messageGroups.containsKey(wearableId))
                {
                    messageGroups.remove(wearableId);
                    notificationManager.cancel(wearableId.hashCode());
                }
                break;
            case 4: // connection lost
                notificationManager.cancel(15);
                break;
            // 17 is the id showSosNotification posts with.
            case 5: // SOS alert
                notificationManager.cancel(17);
                break;
            case 16:
                notificationManager.cancel(16);
                break;
            default:
        }
    }

    /**
     * Posts the SOS alert on its own channel under the fixed id 17, which cancel option 5 removes.
     * On API 26 and above the channel is registered and the builder is rebuilt with that channel's
     * id, which is the same string. It relies on the notificationManager that getInstance set.
     */
    public void showSosNotification(Context context, Intent intent, HistoryEvent historyEvent) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "CompanionSos");

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("CompanionSos", context.getString(R.string.notification_channel_sos_message), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
        }

        // The photo is looked up by the event's member id, and the large icon is set only when a
        // bitmap was obtained.
        String url = UgsDBHelper.getMemberPhotoUrl(context, historyEvent.getMemberId());
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(url)) {
            bitmap = ImageUtils.loadBitmapFromUrl(context, url);
        }
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(false);
        mBuilder.setCategory("call");
        mBuilder.setPriority(1);
        mBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        mBuilder.setContentTitle((CharSequence) context.getString(R.string.pb_sos_alert_title));
        mBuilder.setVisibility(1);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText((CharSequence) context.getString(R.string.sos_alert_from, historyEvent.getMemberName()));
        if (bitmap != null) {
            mBuilder.setLargeIcon(bitmap);
        }
        // The caller's intent serves both the tap action and the full-screen launch;
        // FLAG_CANCEL_CURRENT replaces any earlier SOS PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);

        mBuilder.setFullScreenIntent(pendingIntent, true);
        Notification notification = mBuilder.build();
        notificationManager.notify(17, notification);
    }

    /**
     * Unread voice-message state for one wearable: getBuilder returns its InboxStyle and count
     * holds the number shown in the summary.
     */
    private class MessageGroup
    {
        private NotificationCompat.InboxStyle builder;
        private int count;

        public MessageGroup()
        {
        }

        public NotificationCompat.InboxStyle getBuilder() {
            return builder;
        }

        public int getCount() {
            return count;
        }

        public void setBuilder(NotificationCompat.InboxStyle builder) {
            this.builder = builder;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
