package app.card;

import android.util.Log;

/**
 * Logger to control the Logging and make the debugging easier
 */
public class CardLogger {
    public static void logDebug(String tag, String message) {
        Log.d("CardHandler:" + tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e("CardHandler:" + tag, message);
    }

    /**
     * Discards everything, but string building at call sites still runs.
     */
    public static void logVerbose(String tag, String message) {
        // Verbose logging is disabled.
    }

    /**
     * Types 1, 3 and 4 are not dismissable; every other value is.
     */
    public static boolean isDismissable(int type) {
        return !(type == 3 || type == 4 || type == 1);
    }

    /**
     * Transfer statuses a later resend can get past: 2, the peer's ACK for a corrupt transfer (its
     * digest did not match), and 5, the local send queue was full. 1 is success; any other status
     * is final.
     */
    public static boolean isTemporaryFailure(int status) {
        return status == 2 || status == 5;
    }
}
