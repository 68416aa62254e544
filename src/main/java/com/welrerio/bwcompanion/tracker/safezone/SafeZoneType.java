/*
 * Maps a zone type to display data. Six fixed type names line up by index with a view id and an
 * icon. resolveType accepts either a type name or a numeric view id, and returns both icons set to
 * the list icon. The typesByName table gives each name a separate map icon instead.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.content.Context;

import com.sprint.watchmego.R;

import java.util.Arrays;
import java.util.HashMap;

public class SafeZoneType {

    /**
     * Holds the index or id, the list icon, the map icon and the display name of one type.
     */
    public static class SafeZoneTypeInfo {
        int index, iconResId, mapIconResId;
        String name;

        public SafeZoneTypeInfo() {
        }

        public SafeZoneTypeInfo(int index, int iconResId, int mapIconResId, String name) {
            this.index = index;
            this.iconResId = iconResId;
            this.mapIconResId = mapIconResId;
            this.name = name;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getMapIconResId() {
            return mapIconResId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The order here must match the typeId and typeIcon arrays and the typesByName entries, since
     * all of them are linked by index.
     */
    private static String[] TYPE_NAMES = {"Home", "Work", "School", "Park", "Beach", "Safety area"};

    /**
     * A name resolves by position, so "Work" gives index 1. Otherwise the string is parsed as a
     * number and compared with the six view ids, so the park id gives index 3. A string such as
     * "abc", or null, makes parseInt throw and falls back to the first type. A number matching no
     * id returns null.
     */
    public SafeZoneTypeInfo resolveType(Context context, String arg) {

        int typeId[] = {R.id.sz_type_home, R.id.sz_type_work,
                R.id.sz_type_school, R.id.sz_type_park,
                R.id.sz_type_beach, R.id.sz_type_default};

        int typeIcon[] = {R.drawable.ic_safezone_home,
                R.drawable.ic_safezone_work, R.drawable.ic_safezone_school,
                R.drawable.ic_safezone_park, R.drawable.ic_safezone_beach, R.drawable.ic_safezone_default};

        int index = -1;

        try {

            if (Arrays.asList(TYPE_NAMES).contains(arg)) {

                index = Arrays.asList(TYPE_NAMES).indexOf(arg);
            } else {

                // Parsing here is what sends any non-numeric string to the catch block.
                arg = Integer.parseInt(arg) + "";

                for (int i = 0; i < typeId.length; i++) {
                    if (typeId[i] == Integer.parseInt(arg)) {
                        index = i;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // a type that is neither a known name nor a number falls back to the first type
            return new SafeZoneTypeInfo(typeId[0], typeIcon[0], typeIcon[0], TYPE_NAMES[0]);
        }

        if (index != -1)
            return new SafeZoneTypeInfo(typeId[index], typeIcon[index], typeIcon[index], TYPE_NAMES[index]);

        return null;
    }

    /**
     * Keyed by type name. The static block below fills it, giving each type its list icon and a
     * separate map icon, with the index from 0 to 5.
     */
    public static HashMap<String, SafeZoneTypeInfo> typesByName = new HashMap<String, SafeZoneTypeInfo>(8);

    static {
        typesByName = new HashMap<String, SafeZoneTypeInfo>(6);
        typesByName.put(TYPE_NAMES[0], new SafeZoneTypeInfo(0, R.drawable.ic_safezone_home, R.drawable.ic_safe_zone_home, TYPE_NAMES[0]));
        typesByName.put(TYPE_NAMES[1], new SafeZoneTypeInfo(1, R.drawable.ic_safezone_work, R.drawable.ic_safe_zone_work, TYPE_NAMES[1]));
        typesByName.put(TYPE_NAMES[2], new SafeZoneTypeInfo(2, R.drawable.ic_safezone_school, R.drawable.ic_safe_zone_school, TYPE_NAMES[2]));
        typesByName.put(TYPE_NAMES[3], new SafeZoneTypeInfo(3, R.drawable.ic_safezone_park, R.drawable.ic_safe_zone_park, TYPE_NAMES[3]));
        typesByName.put(TYPE_NAMES[4], new SafeZoneTypeInfo(4, R.drawable.ic_safezone_beach, R.drawable.ic_safe_zone_beach, TYPE_NAMES[4]));
        typesByName.put(TYPE_NAMES[5], new SafeZoneTypeInfo(5, R.drawable.ic_safezone_default, R.drawable.ic_safe_zone_default, TYPE_NAMES[5]));
    }

}
