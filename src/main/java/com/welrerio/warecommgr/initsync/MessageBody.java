package com.welrerio.warecommgr.initsync;

/**
 * Text body of an init packet.
 */
public class MessageBody {
    String payload; // message content

    /**
     * Counts encoded bytes, which can be more than the number of characters.
     */
    private int byteLength() {
        return getPayload().length;
    }

    //message content setter
    public void setPayload(String payload) {
        this.payload = payload;
    }

    //message content getter
    public byte[] getPayload() {
        // A null payload yields one byte, so getLength then reports 1, not 0.
        return payload != null ? payload.getBytes() : new byte[1];
    }

    //returns payload length
    public int getLength() {
        return byteLength();
    }
}
