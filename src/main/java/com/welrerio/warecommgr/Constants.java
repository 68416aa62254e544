/*
 * Holds shared constants: priority and topic enums, the protocol order, the reconnection back-off
 * delays and the Bluetooth LE UUIDs for custom and standard GATT services. backoffMillis doubles
 * from 2000 to 64000 across six entries. ActiveSession uses it for its handler delays in
 * milliseconds and for where its retry counter wraps.
 */
package com.welrerio.warecommgr;

import java.util.UUID;

/**
 * Constants class for Communication Service application
 */

public class Constants {

    /* priority type */
    public static enum Priority {
        LOW,
        MEDIUM,
        HIGH;
    }

    /* Set of topic groups */
    public static enum Topic {
        PUBLISH,
        SUBSCRIBE,
        PING;
    }

    //Connection protocol order
    public static final Integer[] modeOrder = new Integer[] {
        2,
        3,
        4,
        1
    };

    //Reconnection back-off times
    public static final Integer[] backoffMillis =
        new Integer[] { 2000, 4000, 8000, 16000, 32000, 64000 };

    /**
     * A one-element array holding 0x7F, which equals Byte.MAX_VALUE.
     */
    public static final byte[] maxByte = new byte[] { (byte) 0x7F };

    //standard client characteristic configuration descriptor
    public static final java.util.UUID clientConfigDescriptorUuid =
        java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //custom service and characteristic UUIDs
    public static final java.util.UUID uuidCompanionService =
        java.util.UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
    public static final java.util.UUID uuidTrackerService =
        java.util.UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
    public static final java.util.UUID uuidSyncCharacteristic =
        java.util.UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");
    public static final java.util.UUID uuidEventCharacteristic =
        java.util.UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");

    //ble pairing UUIDs
    public static final java.util.UUID uuidPairingService =
        java.util.UUID.fromString("89d3502b-0f36-433a-8ef4-c502ad55f8dc");
    public static final java.util.UUID uuidNotifyCharacteristic =
        java.util.UUID.fromString("9b3c81d8-57b1-4a8a-b8df-0e56f7ca51c2");
    public static final java.util.UUID uuidAckCharacteristic =
        java.util.UUID.fromString("2f7cabce-808d-411f-9a0c-bb92ba96c102");

    //standard GATT services and characteristics
    public static final java.util.UUID batteryServiceUuid =
        java.util.UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * The standard UUIDs embed a 16-bit assigned number in the Bluetooth base UUID; 0x2A19 is
     * Battery Level within Battery Service 0x180F.
     */
    public static final java.util.UUID batteryLevelUuid =
        java.util.UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * 0x1805 and 0x2A2B are the Current Time Service and its Current Time characteristic.
     */
    public static final java.util.UUID currentTimeServiceUuid =
        java.util.UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    public static final java.util.UUID currentTimeUuid =
        java.util.UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    /**
     * 0x180A and 0x2A29 are Device Information and its Manufacturer Name String.
     */
    public static final java.util.UUID deviceInfoServiceUuid =
        java.util.UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final java.util.UUID manufacturerNameUuid =
        java.util.UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

}
