package com.welrerio.warecommgr.cloud.mqtt;

/**
 * Only a failed unsubscribe with disconnectWhenDone calls wrapper.open(); success does nothing.
 */
class UnsubscribeCallback implements UnsubscribeListener {

    final CloudClientWrapper wrapper;
    final boolean disconnectWhenDone;

    UnsubscribeCallback(CloudClientWrapper wrapper, boolean disconnectWhenDone) {
        this.wrapper = wrapper;
        this.disconnectWhenDone = disconnectWhenDone;
    }

    @Override
    public void onFailure(int msgId) {
        if (disconnectWhenDone)
            wrapper.open();
    }

    @Override
    public void onSuccess(int msgId) {
    }

}
