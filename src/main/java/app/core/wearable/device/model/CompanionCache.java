/*
 * Holds the in-memory roster of one tracked group: the supervisor record, the group name, and a
 * key-sorted map of watch members. Each member is turned into a TrackerEventData that carries a
 * location and a map pin style. load rebuilds the map from the database for the current group,
 * addMember and removeMember edit it, and updateMember copies a history event's location into an
 * entry. createMember hands out pins from the shared PIN_STYLES table with a running index, and
 * applyPinStyles then reassigns them all in key order after every change to the map. clear nulls
 * the map, so load must run before any method that reads the map again.
 */
package app.core.wearable.device.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.core.wearable.device.state.AppPreferences;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.sprint.watchmego.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class CompanionCache {
    /**
     * Twelve pairs of color and drawable, filled once in the static block; the last entry is the
     * parent pin and the first eleven are cycled for members.
     */
    public static ArrayList<Map.Entry<Integer, Integer>> PIN_STYLES = new ArrayList<>(12);
    static {
        /*Enter pin color(key) with icon resource(value) */
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#2798D5"), R.drawable.ic_ugs_map_pin_1));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#C62227"), R.drawable.ic_ugs_map_pin_2));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#8401FF"), R.drawable.ic_ugs_map_pin_3));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#1DA260"), R.drawable.ic_ugs_map_pin_4));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#E0138D"), R.drawable.ic_ugs_map_pin_5));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#08BCBC"), R.drawable.ic_ugs_map_pin_6));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#444F60"), R.drawable.ic_ugs_map_pin_7));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#588BA7"), R.drawable.ic_ugs_map_pin_8));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#8B8B0E"), R.drawable.ic_ugs_map_pin_9));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#D57727"), R.drawable.ic_ugs_map_pin_10));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#357C74"), R.drawable.ic_ugs_map_pin_11));
        PIN_STYLES.add(new AbstractMap.SimpleEntry<>(Color.parseColor("#805583"), R.drawable.ic_parent_pin_image));
    }
    /**
     * Keyed by member ID; the skip list keeps keys sorted, so applyPinStyles walks members in
     * string order of their IDs and the same set of IDs always gets the same styles.
     */
    public ConcurrentSkipListMap<String, TrackerEventData> membersByKey;
    public UserInfo supervisor;
    public String groupName;
    public TrackerEventData selectedMember;
    public TrackerEventData lastSupervisor;
    public int viewMode;
    /**
     * Next PIN_STYLES index that createMember gives out; it persists across calls and runs from 0
     * to 10, never reaching the parent pin at 11.
     */
    private int nextPinIndex = 0;
    private String TAG = CompanionCache.class.getSimpleName();

    public CompanionCache() {
        membersByKey = new ConcurrentSkipListMap<>();
        TrackerLog.info(TAG, "CompanionCache object created");
    }

    /**
     * Restyles every member in key order, starting from style 0, and overwrites the styles that
     * createMember assigned. Each call decodes one bitmap per member. Like createMember, the
     * member styles wrap around before the parent pin.
     */
    private void applyPinStyles(Context context) {
        int index = 0;
        for (String key : membersByKey.keySet()) {
            TrackerEventData trackerData = membersByKey.get(key);
            // size() - 1 is 11, so members at positions 0 to 10 get styles 0 to 10, and the
            // twelfth member (position 11) gets 11 % 11 = 0, which is style 0 again.
            Map.Entry<Integer, Integer> pair = PIN_STYLES.get(index % (PIN_STYLES.size() - 1));
            trackerData.setPinColor(pair.getKey());
            trackerData.setPinIcon(BitmapFactory.decodeResource(context.getResources(), pair.getValue()));
            index++;
        }
    }

    /**
     * Rebuilds state for the group ID stored in preferences, supervisor first. With no group ID
     * only the supervisor changes; when the member ID array is null the group name is still
     * refreshed but the old map stays.
     */
    public void load(Context context) {
        reloadSupervisor(context);
        String groupId = AppPreferences.getCurrentGroupId(context);
        if (groupId != null) {
            String[] memberIds = UgsDBHelper.getMemberIdsByGroup(context, groupId);
            groupName = UgsDBHelper.getGroupName(context, groupId);
            if (memberIds != null) {
                // A new map replaces the old one instead of being cleared in place, so members no
                // longer in the group drop out and code holding the old map reference keeps a
                // complete view.
                membersByKey = new ConcurrentSkipListMap<>();
                UserInfo memberDetails;
                for (int i = 0; i < memberIds.length; i++) {
                    memberDetails = UgsDBHelper.getMember(context, memberIds[i]);
                    // Only records whose type is exactly "watch" enter the map; other member types
                    // are skipped.
                    if ("watch".equals(memberDetails.getType())) {
                        membersByKey.put(memberIds[i], createMember(memberDetails, context));
                    }
                }
                // Runs after all puts, so styles follow key order rather than the order the
                // database returned.
                applyPinStyles(context);
            }
        }
    }

    /**
     * Returns the removed entry, or null when the key was absent; the remaining members are
     * restyled either way, so members sorted after the removed one move back by one style.
     */
    public TrackerEventData removeMember(String key, Context context) {
        TrackerEventData trackerData = membersByKey.remove(key);
        applyPinStyles(context);
        return trackerData;
    }

    /**
     * Reloads the supervisor record and wraps it with createMember, keeping the last known
     * location across reloads; the supervisor is never put into membersByKey.
     */
    public synchronized void reloadSupervisor(Context context) {
        supervisor = UgsDBHelper.getMember(context, "supervisor");
        TrackerEventData current = createMember(supervisor, context);
        applyPinStyles(context);
        // createMember sets a location only for watch-type records, so the previous supervisor
        // object's location is carried over to the new one.
        if (lastSupervisor != null) {
            current.setLocation(lastSupervisor.getLocation());
        }
        lastSupervisor = current;

    }

    /**
     * Update memberInfo from History Event
     */
    public void updateMember(HistoryEvent event) {
        if (event != null) {
            // Looks up by the event's member ID; an event for an ID that is not in the map is
            // logged and dropped.
            TrackerEventData trackerInfo = membersByKey.get(event.getMemberId());
            if (trackerInfo == null) {
                TrackerLog.info(TAG, "While updating memberInfo map, tracker info should not be null, check member tables");
            } else {
                trackerInfo.setLocation(event.getLocation());
                // replace puts back the same object whose location was just set, and it writes
                // only if the key is still present.
                membersByKey.replace(event.getMemberId(), trackerInfo);
            }
        }
    }

    /**
     * Created from DB.
     */
    public TrackerEventData addMember(String memberId, Context context) {
        UserInfo member = UgsDBHelper.getMemberRecord(context, memberId);
        TrackerEventData trackerData = createMember(member, context);
        // put overwrites any existing entry for this ID with the new object.
        membersByKey.put(memberId, trackerData); //what if member already exists?
        applyPinStyles(context);
        // Fills the group name on demand when load has not set it, using the group ID from
        // preferences.
        if (groupName == null) {
            groupName = UgsDBHelper.getGroupName(context, AppPreferences.getCurrentGroupId(context));
        }

        // When the re-added member is the selected one, the selection is pointed at the new object
        // so later location updates reach it.
        if (selectedMember != null && selectedMember.getId().equals(memberId)) {
            selectedMember = trackerData;
        }

        return trackerData;
    }

    /**
     * Copies the database record into a new TrackerEventData. Non-watch records get only the
     * copied fields: no location, no pin color or icon, and nextPinIndex is left untouched.
     */
    private synchronized TrackerEventData createMember(UserInfo member, Context context) {
        TrackerEventData memberInfo = new TrackerEventData();
        memberInfo.setId(member.getId());
        memberInfo.setParentId(member.getParentId());
        memberInfo.setEmail(member.getEmail());
        memberInfo.setName(member.getName());
        memberInfo.setPhone(member.getPhone());
        memberInfo.setMac(member.getMac());

        memberInfo.setPhotoUrl(member.getPhotoUrl());
        memberInfo.setType(member.getType());
        if ("watch".equals(member.getType())) {
            // A watch with deviceType 2 is stored with type "tracker"; the check above still tests
            // the record's original type.
            if (member.getDeviceType() == 2) {
                memberInfo.setType("tracker");
            }
            HistoryEvent event = EventHistoryManager.getInstance().getLatestEvent(context, member.getId());

            // The location comes from this member's latest history event, or stays null when there
            // is none.
            memberInfo.setLocation( (event != null) ? event.getLocation() : null);

            // Example: after ten watches have been created, nextPinIndex is 10, so this watch gets
            // style 10 and the index resets to 0.
            Map.Entry<Integer, Integer> pair = PIN_STYLES.get(nextPinIndex);
            memberInfo.setPinColor(pair.getKey());
            memberInfo.setPinIcon(BitmapFactory.decodeResource(context.getResources(), pair.getValue()));

            // the last style is the parent pin, so member pins wrap around before it
            if (nextPinIndex == PIN_STYLES.size() - 2) {
                nextPinIndex = 0;
            } else {
                nextPinIndex++;
            }
        }

        return memberInfo;
    }

    /**
     * After this call, membersByKey is null, so methods that touch it need load to rebuild it
     * first. nextPinIndex, viewMode and groupName keep their values.
     */
    public void clear() {
        TrackerLog.info(TAG, " Clearing of Companion cache is triggered");
        membersByKey = null;
        selectedMember = null;
        lastSupervisor = null;
        supervisor = null;
    }
}
