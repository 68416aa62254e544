/*
 * Binds a list of history events to a RecyclerView as a vertical timeline, picking an icon and
 * localized text for each event type. getItemViewType chooses the row kind, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it and then calls updateDividers so the
 * connecting lines stop at the first and last rows. Member names come from the CompanionCache, and
 * tapping an event card opens the location dialog through EventClickListener.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core.wearable.device.model.CompanionCache;
import app.core.wearable.device.model.TrackerEventData;

import com.welrerio.bwcompanion.tracker.safezone.SafeZoneType;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.sprint.watchmego.R;

import java.util.List;

/**
 * Timeline list adapter. Items of category "date_group" use view type 1 (date header); all others
 * use type 0 (event card). The list is kept by reference, so callers change it and then notify the
 * adapter.
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag shared by both holders' click logs.
     */
    private final static String TAG = "TimelineAdapter";
    Context context;
    Fragment fragment;
    /**
     * Used for the zone-type lookups in the safezone cases; typesByName is also read through the
     * class name, and both reach the same static map.
     */
    SafeZoneType safeZone = new SafeZoneType();
    private List<HistoryEvent> events;
    /**
     * Supplies membersByKey and viewMode, both read again on every bind.
     */
    private CompanionCache dataSource;

    /**
     * context is taken from the fragment's activity right here, so the adapter must be built while
     * the fragment is attached; otherwise context is null and every bind fails.
     */
    public TimelineAdapter(Fragment _fragment, List<HistoryEvent> items, CompanionCache ds) {
        events = items;
        context = _fragment.getActivity();
        fragment = _fragment;
        dataSource = ds;
    }


    @Override
    public int getItemCount() {
        // Counts date headers as well as event cards.
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Calling equals on the constant means a null category gives type 0 instead of throwing.
        return "date_group".equals(events.get(position).getCategory()) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        HistoryEvent event = events.get(position);
        // Uses the holder's own view type, which RecyclerView created from getItemViewType for
        // this position.
        if (holder.getItemViewType() == 0) {
            EventViewHolder eventHolder = (EventViewHolder) holder;
            eventHolder.timestampText.setText(
                    CommonUtils.formatTime(context, event.getTimestamp()));

            // Choose the card arrow color
            if ("alert".equals(event.getCategory()))
                eventHolder.typeIcon.setBackgroundResource(R.drawable.timeline_card_red_arrow);
            else
                eventHolder.typeIcon.setBackgroundResource(R.drawable.timeline_card_orange_arrow);

            // A switch on a String calls hashCode, so a null type throws NullPointerException
            // here.
            switch (event.getType()) {
                case "location":
                    eventHolder.typeIcon.setImageDrawable(
                            context.getDrawable(R.drawable.ic_timeline_new_location));
                    // The event's message is placed into the localized location text.
                    eventHolder.messageText.setText(context.getString(R.string.timeline_location_message, event.getMessage()));
                    break;
                case "battery_alert":
                    // Battery alerts carry the level in location batteryLevel; 5 or below uses the
                    // critical text, e.g. 5 is critical and 6 is low.
                    if(event.getLocation().getBatteryLevel() <= 5) {
                        eventHolder.typeIcon.setImageDrawable(
                                context.getDrawable(R.drawable.ic_timeline_low_battery));
                        eventHolder.messageText.setText(context.getString(R.string.timeline_battery_critical, event.getLocation().getBatteryLevel()));
                    } else {
                        eventHolder.typeIcon.setImageDrawable(
                                context.getDrawable(R.drawable.ic_timeline_low_battery));
                        eventHolder.messageText.setText(context.getString(R.string.timeline_battery_low, event.getLocation().getBatteryLevel()));
                    }
                    break;
                case "battery_status":
                    // Battery status reuses location fields: batteryLevel is the level and
                    // chargingState is the state. 2, 1 and 0 pick charging, discharging and low;
                    // anything else, including the default -1, shows the plain level.
                    int batteryLevel = event.getLocation().getBatteryLevel();
                    int batteryState = event.getLocation().getChargingState();
                    String msg;
                    int resId;

                    // resId and msg are set in every branch, so both are assigned before use
                    // below.
                    if (batteryState == 2) {
                        resId = R.drawable.ic_timeline_full_battery;
                        msg = context.getString(R.string.timeline_battery_charging, batteryLevel);
                    } else if (batteryState == 1) {
                        resId = R.drawable.ic_timeline_full_battery;
                        msg = context.getString(R.string.timeline_battery_discharging, batteryLevel);
                    } else if (batteryState == 0) {
                        resId = R.drawable.ic_timeline_low_battery;
                        msg = context.getString(R.string.timeline_battery_low, batteryLevel);
                    } else {
                        resId = R.drawable.ic_timeline_full_battery;
                        msg = context.getString(R.string.timeline_battery_level, batteryLevel);
                    }

                    eventHolder.typeIcon.setImageDrawable(
                            context.getDrawable(resId));
                    eventHolder.messageText.setText(msg);
                    break;
                // not_wearing and wearing share one icon and differ only in their text.
                case "not_wearing":
                    eventHolder.typeIcon.setImageDrawable(
                            context.getDrawable(R.drawable.ic_timeline_watch_removed));
                    eventHolder.messageText.setText(context.getString(R.string.device_off_hand));
                    break;
                case "wearing":
                    eventHolder.typeIcon.setImageDrawable(
                            context.getDrawable(R.drawable.ic_timeline_watch_removed));
                    eventHolder.messageText.setText(context.getString(R.string.device_on_hand));
                    break;
                case "sos":
                    eventHolder.typeIcon.setImageDrawable(
                            context.getDrawable(R.drawable.ic_timeline_sos));
                    eventHolder.messageText.setText(context.getString(R.string.timeline_sos));
                    break;
                case "safezone_entry":
                    // The message holds a zone type name and the zone's display text joined by the
                    // separator; [0] picks the icon and [1] goes into the text. A message without
                    // the separator throws ArrayIndexOutOfBoundsException at entryMessage[1].
                    String[] entryMessage = event.getMessage().split(":_76_;");
                    // An unknown type name is replaced by "Safety area", and the lookup below
                    // relies on that key being present in typesByName.
                    if (!SafeZoneType.typesByName.containsKey(entryMessage[0]))
                        entryMessage[0] = "Safety area";
                    SafeZoneType.SafeZoneTypeInfo entryZoneType = safeZone.typesByName.get(entryMessage[0]);

                    eventHolder.typeIcon.setImageDrawable(
                            context.getDrawable(entryZoneType.getMapIconResId()));
                    eventHolder.messageText.setText(
                            context.getString(R.string.timeline_safezone_entry, entryMessage[1]));
                    break;
                case "safezone_exit":
                    // Same split and fallback as the entry case; only the text resource differs.
                    String[] exitMessage = event.getMessage().split(":_76_;");
                    if (!SafeZoneType.typesByName.containsKey(exitMessage[0]))
                        exitMessage[0] = "Safety area";
                    SafeZoneType.SafeZoneTypeInfo exitZoneType = safeZone.typesByName.get(exitMessage[0]);

                    eventHolder.typeIcon.setImageDrawable(
                            context.getDrawable(exitZoneType.getMapIconResId()));
                    eventHolder.messageText.setText(
                            context.getString(R.string.timeline_safezone_exit, exitMessage[1]));
                    break;
                // Types not listed get the generic safezone icon.
                default:
                    eventHolder.typeIcon.setImageDrawable(
                            context.getDrawable(R.drawable.ic_timeline_safezone));
                    break;
            }

            // member is null when the cache has no entry for this id; the name then falls back to
            // the name stored in the event, and null is passed to the click listener as it is.
            TrackerEventData member = dataSource.membersByKey.get(event.getMemberId());
            // In view mode 2, the member name row is hidden.
            if (2 == dataSource.viewMode)
                eventHolder.memberNameText.setVisibility(View.GONE);
            else {
                eventHolder.memberNameText.setVisibility(View.VISIBLE);
                eventHolder.memberNameText.setText(member != null ? member.getName() : event.getMemberName());
            }
            // This replaces the listener the holder set on itemView in its constructor, so once a
            // card is bound, a tap opens the dialog instead of only logging.
            eventHolder.itemView.setOnClickListener(new EventClickListener(this, event, member));
        } else {

            ((DateHeaderViewHolder) holder).dateText.setText(event.getMessage());
        }

        // Runs for both view types after binding, because recycled holders keep the line
        // visibility they had at their last position.
        updateDividers(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // 1 is the date-header type from getItemViewType; every other value gets an event card.
        if (1 == viewType) {
            view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.timeline_date_list_item, parent, false);
            return new DateHeaderViewHolder(view);
        } else {
            view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.timeline_event_list_item, parent, false);
            return new EventViewHolder(view);
        }
    }

    /**
     * Hides the top line of the first row and the bottom line of the last row. With 3 items, row 0
     * shows only its bottom line, row 1 shows both, and row 2 shows only its top line; with 1
     * item, row 0 shows neither. The result reflects the position and count at the time of the
     * last bind.
     */
    private void updateDividers(RecyclerView.ViewHolder holder, int position) {
        ImageView top, bottom;
        if (holder.getItemViewType() == 0) {
            EventViewHolder eventHolder = (EventViewHolder) holder;
            top = eventHolder.topLine;
            bottom = eventHolder.bottomLine;
        } else {
            DateHeaderViewHolder dateHolder = (DateHeaderViewHolder) holder;
            top = dateHolder.topLine;
            bottom = dateHolder.bottomLine;
        }
        if (position == 0) {
            top.setVisibility(View.INVISIBLE);
            if (getItemCount() == 1) {
                bottom.setVisibility(View.INVISIBLE);
            } else {
                bottom.setVisibility(View.VISIBLE);
            }
        } else if (position == getItemCount() - 1) {
            top.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.INVISIBLE);
        } else {
            top.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the event card's views; it registers itself as the itemView click listener, and
     * onBindViewHolder later replaces that.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView timestampText;
        private TextView messageText;
        private ImageView topLine;
        private ImageView bottomLine;
        private ImageView typeIcon;
        private TextView memberNameText;

        /**
         * The view IDs must exist in timeline_event_list_item, or the fields stay null and the
         * bind fails.
         */
        public EventViewHolder(View view) {

            super(view);
            timestampText = (TextView) view.findViewById(R.id.evTimestamp);
            topLine = (ImageView) view.findViewById(R.id.evTopLine);
            bottomLine = (ImageView) view.findViewById(R.id.evBottomLine);
            messageText = (TextView) view.findViewById(R.id.evMessage);
            typeIcon = (ImageView) view.findViewById(R.id.evType);
            memberNameText = (TextView) view.findViewById(R.id.evMemberName);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            TrackerLog.info(TAG, "CLICK!");
        }
    }

    /**
     * Caches the date header's text and line views so that binding and updateDividers can reach
     * them.
     */
    public static class DateHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView dateText;
        private ImageView topLine;
        private ImageView bottomLine;
        private ImageView dividerIcon;

        public DateHeaderViewHolder(View view) {

            super(view);
            dateText = (TextView) view.findViewById(R.id.evDateGroup);
            topLine = (ImageView) view.findViewById(R.id.evTopLine);
            bottomLine = (ImageView) view.findViewById(R.id.evBottomLine);
            dividerIcon = (ImageView) view.findViewById(R.id.evDividerIcon);
        }

        @Override
        public void onClick(View v) {

            TrackerLog.info(TAG, "CLICK!");
        }
    }
}
