/*
 * Adapts the safe zone list for a ListView. Each row shows the zone's name, its address when that
 * is not blank, and an icon chosen from the zone's type through SafeZoneType. The adapter keeps
 * the list reference it was given, so the owning activity changes rows by editing that list and
 * calling notifyDataSetChanged.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sprint.watchmego.R;

import java.util.ArrayList;

public class SafeZoneAdapter extends BaseAdapter {
    private Context context;
    /**
     * The same list object the activity adds to and removes from; the adapter keeps no copy.
     */
    private ArrayList<SafeZone> safeZones;
    private LayoutInflater inflater;

    public SafeZoneAdapter(Context context, ArrayList<SafeZone> safeZones) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.safeZones = safeZones;
    }

    @Override
    public int getCount() {
        return safeZones.size();
    }

    @Override
    public Object getItem(int position) {
        return safeZones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when zones are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        SafeZone zone = safeZones.get(position);

        // A fresh row gets a holder stored as its tag; a recycled row reuses the holder already
        // attached to it.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.safe_zone_adapter, parent, false);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Views are looked up again on every call, including for recycled rows, and written into
        // the holder.
        viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.safezone_item);
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.safezone_icon);
        viewHolder.titleView = (TextView) convertView.findViewById(R.id.safe_zone_title);
        viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.safe_zone_subtitle);
        viewHolder.position = position;

        // Resetting the background clears a selection colour the row may carry from earlier use,
        // since selection colours are set directly on row views.
        viewHolder.itemLayout.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.titleView.setText(zone.getName());
        viewHolder.subtitleView.setText(zone.getAddress());

        // The address must not be null here because trim is called on it. An address of only
        // spaces also hides the subtitle, and INVISIBLE keeps the row height unchanged.
        if (TextUtils.isEmpty(zone.getAddress().trim())) {
            viewHolder.subtitleView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.subtitleView.setVisibility(View.VISIBLE);
        }

        // The type string may be a type name or a numeric id; see SafeZoneType.resolveType for how
        // each is matched.
        SafeZoneType.SafeZoneTypeInfo szoneInfo = new SafeZoneType().resolveType(context, zone.getType());
        viewHolder.icon.setImageResource(szoneInfo.getIconResId());

        return convertView;
    }

    public static class ViewHolder {
        RelativeLayout itemLayout;
        ImageView icon;
        TextView titleView;
        TextView subtitleView;
        int position;
    }
}
