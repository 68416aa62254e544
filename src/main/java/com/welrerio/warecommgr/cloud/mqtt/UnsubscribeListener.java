/*
 * Receives the outcome of an unsubscribe request, each with its message id.
 */
package com.welrerio.warecommgr.cloud.mqtt;

public interface UnsubscribeListener {
    public void onSuccess(int msgId);
    public void onFailure(int msgId);
}
