/*
 * Interprets Android runtime-permission results and maps denied permissions to localized group
 * labels for display. Callers pass the index-paired permissions and grantResults arrays from a
 * permission request, or check current grants through a Context. A fixed list of storage,
 * contacts, SMS and location permissions is treated as sensitive, and one check ignores denials
 * outside that list.
 */
package com.welrerio.bwcompanion.tracker.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.sprint.watchmego.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionUtils {

    /**
     * These five entries are the only permissions isSensitivePermission recognizes.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_CONTACTS
            , Manifest.permission.SEND_SMS
            , Manifest.permission.ACCESS_FINE_LOCATION
            , Manifest.permission.ACCESS_COARSE_LOCATION
    };


    public static boolean isSensitivePermission(String permission) {
        return Arrays.asList(PERMISSIONS).contains(permission);
    }

    /**
     * Used to check that the user has not denied any sensitive permission.
     * Sensitive permissions are storage, contacts, SMS and location.
     *
     * @param permissions Permissions to check
     * @param grantResults The grant results to check
     * @return true if no sensitive permission was denied, false otherwise or when nothing was passed
     */
    public static boolean noSensitivePermissionDenied(String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null || permissions.length == 0 || grantResults.length == 0) {
            return false;
        }

        // The arrays are index-paired and the loop follows grantResults, so permissions must be at
        // least as long. Denials of permissions outside the sensitive list are ignored.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && isSensitivePermission(permissions[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty or null input returns false here, so an empty request never counts as fully granted.
     */
    public static boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null || permissions.length == 0 || grantResults.length == 0) {
            return false;
        }

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * This checks the live grant state rather than request results, and an empty array returns
     * true.
     */
    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static ArrayList<String> getDeniedPermissions(String[] permissions, int[] grantResults) {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        // There is no null or empty guard here, and permissions must have at least as many entries
        // as grantResults.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        return deniedPermissions;
    }

    public static ArrayList<String> getPermissionGroupNames(Context context, ArrayList<String> deniedPermissions) {
        ArrayList<String> permissionsGroupLabels = new ArrayList<>();
        for (int i=0; i< deniedPermissions.size(); i++) {
            String permission = deniedPermissions.get(i);
            if (permission != null) {
                // The group is taken as the text after the last underscore. For example,
                // READ_CONTACTS gives CONTACTS, ACCESS_FINE_LOCATION gives LOCATION, and
                // READ_PHONE_STATE gives STATE.
                String groupName = permission.substring(permission.lastIndexOf("_") + 1);
                String permissionGroupLabel = getPermissionGroupLabel(context, groupName);
                // Duplicate labels are collapsed, so fine and coarse location together add a
                // single location label. An unrecognized suffix maps to "", which is also added
                // once.
                if (!permissionsGroupLabels.contains(permissionGroupLabel)) {
                    permissionsGroupLabels.add(permissionGroupLabel);
                }
            }
        }
        return permissionsGroupLabels;
    }

    private static String getPermissionGroupLabel(Context context, String supposedGroupName) {
        String label = "";
        switch (supposedGroupName) {
            case "STORAGE":
                label = context.getString(R.string.storage);
                break;

            case "CONTACTS":
                label = context.getString(R.string.contacts);
                break;

            case "SMS":
                label =  context.getString(R.string.sms);
                break;

            case "LOCATION":
                label =  context.getString(R.string.location);
                break;

            // STATE is mapped to the phone label because READ_PHONE_STATE splits off as "STATE".
            case "PHONE":
            case "STATE":
                label =  context.getString(R.string.phone);
                break;
        }
        return label;
    }
}
