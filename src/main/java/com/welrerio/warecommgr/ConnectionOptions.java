package com.welrerio.warecommgr;

/**
 * Additional connection options.
 */
public class ConnectionOptions {
    // selected transport for connection
    private int protocolType;
    // when set, the sync state is reset before connecting
    private boolean ready = false;
    
    /**
     * Sets the transport to be used for connection
     * @param type protocol type
     */
    public void setProtocolType(final int type) {
        // 0 is the default, and connectInternal rejects it with error 11.
        this.protocolType = type;
    }
    public boolean isReady() {
        // Defaults to false, and then connecting keeps the sync state.
        return ready;
    }
    public int getProtocolType() {
        return this.protocolType;
    }
}
