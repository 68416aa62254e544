/*
 * Removes a watch's locally stored data and, once its member row is deleted, unsubscribes its
 * forget topic and broadcasts the removal. The two methods are independent; neither calls the
 * other.
 */
package app.connection;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.wearable.device.state.AppPreferences;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.warecommgr.AppUtils;

public class DeviceForgetter {

    public void removeDeviceData(Context context,String groupId,String memberId) {

        UgsDBHelper.deleteSafeZonesByDevice(context, groupId);
        UgsDBHelper.deleteContactsByDevice(context,groupId);
        EventHistoryManager.getInstance().deleteEvents(context,memberId);
        UgsDBHelper.deleteDeviceInfo(context,groupId);


    }

    public void forgetDevice(Context context,String memberId)
    {
        // Nothing else runs when the delete reports failure, so no topic, status change or
        // broadcast follows.
        boolean success=UgsDBHelper.deleteMember(context,memberId);
        if(success) {
            AppUtils.TopicBuilder topicBuilder = new AppUtils.TopicBuilder();
            topicBuilder.addPair("user", memberId);
            topicBuilder.addSegment("gen");
            topicBuilder.addLast("forget_device");
            String topic = topicBuilder.build();
            int size=UgsDBHelper.getWatches(context).size();
            // No watches left: fall back to the logged-in state and disconnect from the cloud
            if(size==0) {
                // setAppStatus ignores this write while the stored status is STATE_SYNC.
                AppPreferences.setAppStatus(context, AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal());
                new LogoutManager().stopBackgroundUpdates(context);
            }
            // The cloud-disconnect flag is true only when this was the last watch.
            new LogoutManager().unsubscribeTopics(new String[] {topic},size==0);
            // The extra's name is whatever watchIdKey currently holds, "watchId" or "wi", so
            // receivers must read it under the same key set.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("removeTracker").putExtra(MessageKeys.watchIdKey,memberId));
        }
    }
}
