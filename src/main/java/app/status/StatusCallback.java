/*
 * Callback with six methods, each receiving a user key and an int result, for added, removed,
 * changed, synced, failed and cleared events.
 */
package app.status;

public interface StatusCallback {
    public void onAdded(String userKey, int result);
    public void onRemoved(String userKey, int result);
    public void onChanged(String userKey, int result);
    public void onSynced(String userKey, int result);
    public void onFailed(String userKey, int result);
    public void onCleared(String userKey, int result);
}
