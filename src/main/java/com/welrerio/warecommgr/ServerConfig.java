package com.welrerio.warecommgr;

import android.content.Context;

import com.welrerio.warecommgr.storage.CommPreferences;

public class ServerConfig {

    /**
     * Also replaces the topic prefix in AppUtils, so topics built afterwards use the new prefix.
     */
    public static void saveServerHost(Context context, String host, String prefix) {
        CommPreferences.setCurrentServer(context, host);
        AppUtils.setPrefix(prefix);
    }

    public static String getFilesUrl(Context context) {
        return "https://" + getHost(context) + "/files";
    }

    public static String getAppsUrl(Context context) {
        return "https://" + getHost(context) + "/apps";
    }

    public static String getHost(Context context) {
        return CommPreferences.getCurrentServer(context);
    }
    
    public static String getUgsUrl(Context context) {
        return "https://" + getHost(context) + "/ugs";
    }

    public static String getAccountsUrl(Context context) {
        return "https://" + getHost(context) + "/accounts";
    }

}
