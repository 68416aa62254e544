/*
 * Runs on the main looper when logoutAsync posts it, building the logout URL and starting a
 * LogoutTask bound to the given LogoutManager.
 */
package app.connection;

import android.content.Context;

class LogoutRunnable implements Runnable {

    final Context context;
    final String deviceId;
    final LogoutManager outer;

    LogoutRunnable(LogoutManager outer, Context context, String deviceId) {
        this.outer = outer;
        this.context = context;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        String logoutUrl = ServiceUrls.buildLogoutUrl(context);

        LogoutManager.LogoutTask logoutTask = outer.new LogoutTask(context, logoutUrl, deviceId);
        logoutTask.execute();
    }
}
