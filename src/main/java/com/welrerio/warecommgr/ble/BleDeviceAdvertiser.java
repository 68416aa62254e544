/*
 * Runs the peripheral side of the BLE link as one shared instance. initialize binds a helper
 * service, opens a GATT server and registers one primary service with four characteristics, then
 * arms timers that run AdvertiseTask or RegisterServicesTask. setAdvertising starts or stops
 * connectable advertising. Outgoing data enters through write or sendPayload and leaves as
 * notifications on the notify characteristic, either as one flagged packet or as a
 * START/CONTINUE/END sequence driven by repeated sendNextPacket calls. The callback objects share
 * this object's fields, so initialize must run before sending, advertising or starting a timer;
 * cleanup or disconnect ends that cycle.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Messenger;
import android.os.ParcelUuid;

import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.log.WearableLog;

import java.util.UUID;

public class BleDeviceAdvertiser {
    /**
     * Built eagerly when the class loads, so the constructor's default-adapter lookup runs at that
     * point; getInstance always returns this object even though the constructor stays public.
     */
    private static BleDeviceAdvertiser instance = new BleDeviceAdvertiser();

    public static int counter = 0;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Connection timer
     */
    private CountdownTimer connectTimer;

    /**
     * Reconnection timer
     */
    private CountdownTimer reconnectTimer;

    /**
     * These custom service and characteristic UUIDs are fixed, so a remote peer must use exactly
     * the same values to find the service and its characteristics.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701");

    public final static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
    public final static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d704");
    public final static UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d705");
    /**
     * Standard Client Characteristic Configuration descriptor UUID; each characteristic gets its
     * own instance so a client can enable notifications or indications per characteristic.
     */
    public final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used as the UUID of the encrypted characteristic inside the primary service, not as the UUID
     * placed in advertising packets, which setAdvertising builds separately.
     */
    public final static UUID ADVERTISE_SERVICE_UUID = UUID.fromString("95afead0-ac19-4223-8240-22823c85ec5f");


    /**
     * Represents the bluetooth connection state (1 = connected)
     */
    int connectionState = 2;

    /*********************************************************************
     * Bluetooth Attribute Handles.
     ********************************************************************/
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic statusCharacteristic = null;

    private BluetoothGattDescriptor notifyDescriptor = null;
    private BluetoothGattDescriptor writeDescriptor = null;
    private BluetoothGattDescriptor statusDescriptor = null;

    private BluetoothGattService gattService = null;

    /**
     * True from the START packet until the END packet of a multi-packet transfer; sendNextPacket
     * uses it to choose between a first packet and a continuation, and sendPayload clears it after
     * a single packet.
     */
    boolean sendingPackets = false;

    /**
     * Null until initialize opens it and again after cleanup; every use outside initialize and
     * cleanup checks it first, so notifications issued while it is null are skipped without error.
     */
    BluetoothGattServer gattServer;

    /**
     * Target of every notification and of cancelConnection; this class only reads it, so it is
     * assigned by other code in the package.
     */
    BluetoothDevice device;

    boolean receivingPackets = false;

    Context context;

    Messenger messenger = null;

    // advertise attributes
    private BluetoothGattCharacteristic advertiseCharacteristic = null;
    private BluetoothGattDescriptor advertiseDescriptor = null;

    BluetoothManager bluetoothManager;

    /**
     * Local record of whether startAdvertising was issued; it flips when the request is made, not
     * when advertiseCallback reports success or failure.
     */
    boolean advertising;

    byte[] receiveBuffer = new byte[10000];

    boolean notifying;

    /**
     * Service connection to the BLE service
     */
    private ServiceConnection serviceConnection = new AdvertiserServiceConnection(this);

    /**
     * This callback handles when advertising state changes
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiserCallback(this);

    // Gatt server callback handler
    final BluetoothGattServerCallback gattServerCallback = new BleGattServerCallback(this);

    /**
     * offset is the index of the next payload byte to copy during a multi-packet send and is reset
     * to 0 when a START or END packet goes out.
     */
    private int totalLength = 0;
    private int offset = 0;
    int sequenceNumber = 0;

    /**
     * Kept between sendNextPacket calls; only sendPayload assigns it, and only for payloads longer
     * than 19 bytes.
     */
    private byte[] payload;

    /**
     * Created without a looper argument, so it binds to the thread that first loads this class,
     * since the instance is built then; that thread needs a Looper.
     */
    Handler handler = new Handler();

    /**
     * Posted by sendPayload after each send; only one is pending at a time because sendPayload
     * removes the previous post first.
     */
    Runnable timeoutRunnable = new DataTimeoutTask(this);

    public BleDeviceAdvertiser() {
        WearableLog.debug("BleDeviceAdvertiser", " in onCreate");
        // The default adapter may be null on hardware without Bluetooth, in which case initialize
        // returns false.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns the singleton instance of this class
     */
    public static BleDeviceAdvertiser getInstance() {
        return instance;
    }

    /**
     * Stops Connect timer
     */
    final void stopConnectTimer() {
        // Does nothing before startConnectTimer has created the timer.
        if (connectTimer != null)
            connectTimer.cancel();
    }

    /**
     * Stops Reconnect timer
     */
    final void stopReconnectTimer() {
        if (reconnectTimer != null)
            reconnectTimer.cancel();
    }

    /**
     * Register the specified GATT services and characteristics
     */
    final void registerAttributes() {
        WearableLog.debug("BleDeviceAdvertiser", "registerAttributes");
        // Every characteristic starts with these five bytes and each descriptor with two zero
        // bytes; a zero configuration descriptor means notifications and indications are off until
        // the client writes it.
        byte[] value = { 0x00, 0x01, 0x02, 0x03, 0x04};
        byte[] valueDescriptor = { 0x00, 0x00 };

        // The notify, write and status characteristics are declared identically, writable with or
        // without response, notifiable, indicatable and with plain read/write permission; only
        // their UUIDs differ.
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.setValue(value);

        writeCharacteristic = new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        writeCharacteristic.setValue(value);

        notifyDescriptor = new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        notifyDescriptor.setValue(valueDescriptor);

        writeDescriptor = new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        writeDescriptor.setValue(valueDescriptor);
        // Add your descriptor to the characteristic
        notifyCharacteristic.addDescriptor(notifyDescriptor);
        writeCharacteristic.addDescriptor(writeDescriptor);

        statusCharacteristic = new BluetoothGattCharacteristic(STATUS_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        statusCharacteristic.setValue(value);
        statusDescriptor = new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        statusDescriptor.setValue(valueDescriptor);
        // advertise characteristic
        advertiseCharacteristic = new BluetoothGattCharacteristic(ADVERTISE_SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        // Unlike the other three, the characteristic built above and its descriptor require an
        // encrypted link for reads and writes, so a client must pair before accessing them.
        advertiseCharacteristic.setValue(value);
        advertiseDescriptor = new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        advertiseDescriptor.setValue(valueDescriptor);
        advertiseCharacteristic.addDescriptor(advertiseDescriptor);

        statusCharacteristic.addDescriptor(statusDescriptor);

        // Add the primary service with all characteristics
        gattService = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // All four characteristics are added before addService; when no GATT server exists yet the
        // service is only kept in gattService and nothing is published.
        gattService.addCharacteristic(notifyCharacteristic);
        gattService.addCharacteristic(writeCharacteristic);
        gattService.addCharacteristic(statusCharacteristic);
        gattService.addCharacteristic(advertiseCharacteristic);
        if (gattServer != null) {
            gattServer.addService(gattService);
        }
        WearableLog.info("BleDeviceAdvertiser", "register attributes: successful");
    }

    /**
     * Starts Connect timer
     */
    final void startConnectTimer() {
        // Reuses a single timer: the first call builds it with AdvertiseTask on the main looper,
        // and later calls cancel the pending run before rescheduling, so at most one run is
        // queued. context must already be set by initialize.
        if (connectTimer == null) {
            connectTimer = new CountdownTimer(1000,context.getMainLooper(), new AdvertiseTask(this));
        } else {
            connectTimer.cancel();
        }
        connectTimer.schedule();
    }

    /**
     * Starts Reconnect timer
     */
    final void startReconnectTimer() {
        // Same pattern as startConnectTimer but runs RegisterServicesTask; initialize starts it
        // when opening the GATT server fails.
        if (reconnectTimer == null) {
            reconnectTimer = new CountdownTimer(1000,context.getMainLooper(), new RegisterServicesTask(this));
        } else {
            reconnectTimer.cancel();
        }
        reconnectTimer.schedule();
    }

    /**
     * This method is responsible for sending packet. When sending packet, first it sends
     * START packet then CONTINUE packets and finally END packets. START/END packet is
     * different from CONTINUE packet with first byte. Header of START packets is 0x55,
     * header of CONTINUE packets is 0x56 and header of END packets is 0x57. Start packet
     * contains start packet header and first 19 bytes of the payload. Continue packet
     * contains continue packet header and next 19 bytes of the payload. End Packet contains
     * end packet header and remaining bytes of the payload.
     */
    public void sendNextPacket() {
        // Sized for a START or CONTINUE packet; the END branch replaces it with an array fitted to
        // the remaining bytes.
        byte[] value = new byte[20]; // 19 bytes data + 1 bytes header

        // While connectionState is not 1, nothing is sent and no transfer state changes.
        if (connectionState != 1) {
            WearableLog.error("BleDeviceAdvertiser", "DEVICE NOT CONNECTED YET");
            return;
        }

        // First call of a transfer: copies payload[0..18] after the start header, leaving offset
        // at 19. It relies on sendPayload having stored a payload longer than 19 bytes.
        if (!sendingPackets) {
            WearableLog.debug("BleDeviceAdvertiser", "FIRST PACKET data being sent packet size : " + payload.length);
            sendingPackets = true;
            offset = 0;
            totalLength = payload.length;

            value[0] = BleCentral.START_BYTE;     //First packet header "U" is sent
            for (int i = 1; i < 20; i++)    //copy 19 bytes of payload from 0 index...
            {
                value[i] = payload[offset];
                offset++;
            }

            notifyCharacteristic.setValue(value);
            if (gattServer != null) {
                gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, true);
            }

            ConnectionManager.getInstance().setMaxRetries(1);

        } else {
            // The END branch is taken when 19 or fewer bytes remain. For 45 bytes: START sends
            // 0..18 (offset 19), CONTINUE sends 19..37 (offset 38), then 38+19 >= 45, so END sends
            // the last 7 bytes in an 8-byte packet. A 20-byte payload goes as START and then a
            // 2-byte END.
            if ((offset + 19) >= payload.length) {
                WearableLog.debug("BleDeviceAdvertiser", "END PACKET data being sent for packet size :" + payload.length + " with offset : " + offset);
                // send the END packet with the remaining bytes
                int start = offset;
                value = new byte[payload.length - start + 1]; //Declare according to reqd length
                value[0] = BleCentral.END_BYTE;     //final packet header "W" is sent
                for (int i = 1; i <= payload.length - start; i++)   //copy remaining bytes of the payload
                {
                    value[i] = payload[offset];
                    offset++;
                }

                notifyCharacteristic.setValue(value);
                if (gattServer != null) {
                    gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, true);
                }
                // Clearing the flag and the offset lets the next sendPayload begin a fresh
                // transfer.
                sendingPackets = false;

                WearableLog.debug("BleDeviceAdvertiser", "total length is :" + totalLength + " offset now is : " + offset);
                offset = 0;

            } else {
                WearableLog.debug("BleDeviceAdvertiser", "CONTINUE PACKET data being sent for packet size :" + payload.length + " with offset : " + offset);
                value[0] = BleCentral.CONTINUE_BYTE;     //continue packet header "V" is sent
                for (int i = 1; i < 20; i++)    //copy the next 19 bytes of payload
                {
                    value[i] = payload[offset];
                    offset++;
                }
                notifyCharacteristic.setValue(value);
                if (gattServer != null) {
                    gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, true);
                }
            }
        }
    }


    /**
     * Cancels the connection to the current device and cleans up the GATT server.
     */
    public void disconnect() {
        // With no GATT server there is no connection to cancel and nothing to clean up, so the
        // method returns early.
        if (bluetoothAdapter == null || gattServer == null) {
            WearableLog.warn("BleDeviceAdvertiser", "BluetoothAdapter not initialized");
            return;
        }
        // Cancels the link only when a device is known, then always closes the server; initialize
        // must run again before anything more is sent.
        if (device != null) {
            gattServer.cancelConnection(device);
        }
        cleanup();
    }

    /**
     * Set Advertise enabled/disabled according to the flag given
     *
     * @param enabled true to start advertising, false to stop it
     */
    public void setAdvertising(boolean enabled) {
        BluetoothLeAdvertiser myAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        // When advertising is unavailable, because there is no advertiser or Bluetooth is off, the
        // enabled flag is ignored and the connect timer is rescheduled instead.
        if (myAdvertiser == null || !bluetoothAdapter.isEnabled()) {
            startConnectTimer();
            WearableLog.error("BleDeviceAdvertiser", "myAdvertiser is null");
        } else {
            if (enabled) {
                if (advertising) {
                    WearableLog.error("BleDeviceAdvertiser", "Advertising already in progress");
                } else {
                    WearableLog.debug("BleDeviceAdvertiser", "starting advertising");

                    ParcelUuid parcelUuid = ParcelUuid.fromString("95afead0-0000-1000-8000-00805f9b34fb");
                    parseAddress(bluetoothAdapter.getAddress());

                    // Connectable, balanced-mode, medium-power advertising with timeout 0, which
                    // the platform treats as no time limit, so it runs until stopAdvertising.
                    AdvertiseSettings settings = new AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                            .setConnectable(true)
                            .setTimeout(0)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                            .build();

                    // The packet carries only the service UUID and the device name; if the data is
                    // too large, the platform reports a start failure to advertiseCallback.
                    AdvertiseData data = new AdvertiseData.Builder()
                            .addServiceUuid(parcelUuid)
                            .setIncludeDeviceName(true)
                            .build();

                    if (myAdvertiser != null) {
                        myAdvertiser.startAdvertising(settings, data, advertiseCallback);
                    }
                    // Flipped right after the request, so a failure later reported to
                    // advertiseCallback does not reset it here.
                    advertising = !advertising;
                }
            } else {
                if (!advertising) {
                    WearableLog.error("BleDeviceAdvertiser", "Advertising Not in progress. So cannot stop");
                } else {
                    WearableLog.debug("BleDeviceAdvertiser", "stopping advertising");
                    if (myAdvertiser != null) {
                        if (gattServer != null) {
                            // Before advertising stops, the server is asked to connect to the
                            // stored device with autoConnect false.
                            gattServer.connect(device, false);
                        }
                        myAdvertiser.stopAdvertising(advertiseCallback);
                    }
                    advertising = !advertising;
                }
            }
        }
    }

    /**
     * Sends the payload as a single packet, or starts the multi-packet transfer via
     * sendNextPacket() when it is longer than 19 bytes
     *
     * @param payload data to send
     */
    public void sendPayload(byte[] payload) {
        // statusCharacteristic is set only by registerAttributes, so sends are refused until
        // initialize has registered the attributes.
        if (statusCharacteristic == null) {
            WearableLog.error("BleDeviceAdvertiser", "Not connected");
            return;
        }

        byte[] value; // data + 1 byte header
        int dataLen = payload.length;
        // Re-arms the timeout: removing it first keeps a single pending DataTimeoutTask, which
        // fires 5000 ms after the latest send.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 5000);
        // Up to 19 bytes fit in one 20-byte notification after the single-data header; for
        // example, 12 bytes become a 13-byte packet. Longer payloads are stored and handed to
        // sendNextPacket.
        if (dataLen <= 19) {
            WearableLog.debug("BleDeviceAdvertiser", "sending SINGLE packet data for length :" + payload.length);
            value = new byte[dataLen + 1];
            value[0] = BleCentral.SINGLE_DATA_FLAG;     //single packet header "X" is sent
            for (int i = 0; i < dataLen; i++)
                value[i + 1] = payload[i];

            notifyCharacteristic.setValue(value);
            if (gattServer != null)
                gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, true);
            // Also clears sendingPackets, so a single packet sent during a transfer makes the next
            // sendNextPacket call restart from a START packet.
            sendingPackets = false;
            ConnectionManager.getInstance().setMaxRetries(1);
        } else {
            this.payload = payload;
            sendNextPacket();
        }
    }

    /**
     * Converts an address string of colon-separated hex pairs into six bytes, reading characters
     * by index k. For "AB:CD:EF:01:23:45" it yields 0xAB, 0xCD, 0xEF, 0x01, 0x23, 0x45 and returns
     * once k reaches 17, the length of that form.
     */
    private byte[] parseAddress(String addr) {
        WearableLog.debug("BleDeviceAdvertiser", "in bd_addr_str_to_addr conversion");
        byte[] addrByte = new byte[6];
        char[] mychar = addr.toCharArray();
        WearableLog.debug("BleDeviceAdvertiser", "mychar size after str.toCharArray is:" + mychar.length);
        int index;
        char convchar = mychar[0];
        int i = 0, k = 1;

        // convert each hex pair of the address into one byte
        for (i = 0; i < 6; i++) {
            // Any character that is neither a digit nor a lowercase letter is treated as an
            // uppercase letter.
            if ((convchar >= '0' && convchar <= '9')) {
                addrByte[i] = (byte) (convchar - 48);
            } else if ((convchar >= 'a' && convchar <= 'z')) {
                index = convchar - 97;
                addrByte[i] = (byte) (index + 10);
            } else {
                index = convchar - 65;
                addrByte[i] = (byte) (index + 10);
            }
            // If the character after the first digit is a colon, the group had one digit; the byte
            // keeps just that value and the colon is skipped.
            convchar = mychar[k++];
            if (convchar == ':') {

                convchar = mychar[k++];
                continue;
            }

            // Shifts the first digit into the high nibble and ORs in the second: 'A','B' gives
            // 10<<4 | 11 = 0xAB.
            addrByte[i] = (byte) (addrByte[i] << 4);
            if ((convchar >= '0' && convchar <= '9')) {
                index = convchar - 48;
                addrByte[i] |= (byte) (index);
            } else if ((convchar >= 'a' && convchar <= 'z')) {
                index = convchar - 97;
                addrByte[i] |= (byte) (index + 10);
            } else {
                index = convchar - 65;
                addrByte[i] |= (byte) (index + 10);
            }

            // k is 17 after the last pair of a full 17-character address, so the method returns
            // before reading past the end; otherwise it steps over the colon to the next pair's
            // first digit.
            if (k == 17) {
                return addrByte;
            } else {
                k++; // skip the ':' separator
                convchar = mychar[k++];
            }
        }
        return addrByte;
    }

    /**
     * Sends a message via the defined notification characteristic to the connected remote device
     *
     * @param message Payload
     */
    public void write(final byte[] message) {
        sendPayload(message);
    }

    /**
     * Binds the BLE service and opens the GATT server.
     *
     * @return false if no Bluetooth adapter or manager is available, true otherwise.
     */
    public boolean initialize(Context context) {
        // The bind request comes before any Bluetooth checks, so it is made even when this method
        // returns false.
        this.context = context;
        WearableLog.debug("BleDeviceAdvertiser", "Initializing BluetoothLeService");

        // The service is addressed by explicit class name within this app's package, and
        // BIND_AUTO_CREATE lets the bind create it if it is not running.
        Intent intent = new Intent();
        intent.setClassName(this.context.getPackageName(), "com.welrerio.warecommgr.internal.blewrapper.IOSBleService");
        this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (bluetoothAdapter == null) {
            WearableLog.error("BleDeviceAdvertiser", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                WearableLog.error("BleDeviceAdvertiser", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // Re-initializing closes any earlier server first, which also drops the service registered
        // on it.
        if (gattServer != null) {
            cleanup();
        }

        // Attributes are registered only once the server exists; if opening it fails, the
        // reconnect timer is scheduled and the method still returns true.
        gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        if (gattServer != null) {
            WearableLog.info("BleDeviceAdvertiser", " Created the Gatt Server");
            stopReconnectTimer();
            registerAttributes();
            startConnectTimer();
        } else {
            WearableLog.error("BleDeviceAdvertiser", "Initialize - Gatt Server creation failed");
            startReconnectTimer();
        }
        return true;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void cleanup() {
        WearableLog.debug("BleDeviceAdvertiser", "BleDeviceAdvertiser Cleanup");
        // clearServices removes the registered service before close; nulling the field makes later
        // sends skip notifications until initialize opens a new server.
        if (gattServer != null) {
            gattServer.clearServices();
            gattServer.close();
            gattServer = null;
        }
    }
}
