package com.welrerio.warecommgr.cloud.mqtt;

/**
 * With disconnectWhenDone, the answer to the unsubscribe, success or failure, calls wrapper.open(),
 * which disconnects the cloud client.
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
        if (disconnectWhenDone)
            wrapper.open();
    }

}
