/*
 * Acts as a BLE central that scans, opens a GATT connection, finds three characteristics by UUID
 * and exchanges framed byte messages over them. The usual flow is scanLeDevice, then connect, then
 * displayGattServices on the discovered services, which stores the TX, RX and credit
 * characteristics and queues notification-enable descriptor writes one at a time. Outgoing data is
 * written to RX in packets of at most 20 bytes, each led by a marker byte. Incoming TX
 * notifications are rebuilt in a 10000-byte buffer by handleNotification and passed to
 * TransferManager. All of this state lives in the one instance from getInstance, which
 * ScanResultCallback, GattEventCallback and ScanTimeoutTask are each given.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.transfer.TransferManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BleCentral {

    Context context = null;
    BluetoothGatt bluetoothGatt;
    static final String TAG = "BleCentral";

    String scannedAddress;
    boolean scanning;
    /**
     * Created when the class loads, so the constructor's adapter and scanner lookup runs then;
     * getInstance always returns this object.
     */
    private static BleCentral INSTANCE = new BleCentral();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    String deviceAddress;
    String deviceName;
    BluetoothLeScanner scanner;
    /**
     * These stay null until displayGattServices (or the setters) store the characteristic with the
     * matching UUID; send refuses to run while creditCharacteristic is null.
     */
    private BluetoothGattCharacteristic txCharacteristic = null;
    private BluetoothGattCharacteristic rxCharacteristic = null;
    private BluetoothGattCharacteristic creditCharacteristic = null;
    /**
     * Descriptor writes not yet answered, the head one in flight: the GATT connection runs one
     * operation at a time and refuses a write while another is pending.
     */
    private final LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();
    /**
     * The adapter found here is replaced by initialize(); the scanner is taken here, or again at
     * scan time if Bluetooth was off when this was created.
     */
    public BleCentral() {
        bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    public static BleCentral getInstance(){
        return INSTANCE;
    }

    /**
     * Keeps bluetoothGatt, so a later connect with the same address can reuse it through
     * bluetoothGatt.connect(); close releases it instead.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            WearableLog.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Needs a context from setContext or scanLeDevice first, because context.getSystemService is
     * called when no manager is cached. On success the adapter found in the constructor is
     * replaced by the manager's adapter; false means one of the two lookups returned null.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                WearableLog.error(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            WearableLog.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Writes one packet per call from pendingData and keeps its place in sendOffset; the sending
     * flag decides whether this call starts a transfer or continues one. For 50 bytes, the first
     * call sends START plus bytes 0-18 (offset 19). The second sees 19+19=38, not above 50, and
     * sends CONTINUE with bytes 19-37. The third sees 57 above 50 and sends END with the last 12
     * bytes in a 13-byte packet, then clears sending.
     */
    public void sendNextChunk() {
        byte packet[] = new byte[20];

        // The start branch copies bytes 0 to 18 without a length check, so it relies on
        // pendingData holding more than 19 bytes, which send ensures.
        if (!sending) {
            sending = true;
            sendOffset = 0;
            totalLength = pendingData.length;
            packet[0] = START_BYTE;
            WearableLog.debug(TAG, "First packet data:");

            for (int i = 1; i < 20; i++) {
                packet[i] = pendingData[sendOffset];
                sendOffset += 1;
            }
            rxCharacteristic.setValue(packet);
            bluetoothGatt.writeCharacteristic(rxCharacteristic);
            ConnectionManager.getInstance().setMaxRetries(1);
        } else {

            // The test is strict, so when exactly 19 bytes remain they go out as CONTINUE, and the
            // next call sends an END with no data, a 1-byte packet; 38 bytes give START, CONTINUE,
            // then an empty END.
            if (sendOffset + 19 > pendingData.length) {
                int remainingBytes = pendingData.length - sendOffset;

                byte[] lastPacket = new byte[remainingBytes + 1];

                lastPacket[0] = END_BYTE;
                WearableLog.debug(TAG, "End packet data:");
                for (int i = 1; i <= remainingBytes; i++) {
                    lastPacket[i] = pendingData[sendOffset];
                    sendOffset = sendOffset + 1;
                }

                rxCharacteristic.setValue(lastPacket);
                bluetoothGatt.writeCharacteristic(rxCharacteristic);
                sending = false;
                WearableLog.debug(TAG, "total length is :" + totalLength + " offset now is : " + sendOffset);
                // With the offset reset and sending cleared, the next long send starts a new
                // transfer with START.
                sendOffset = 0;
            } else {
                packet[0] = CONTINUE_BYTE;

                for (int i = 1; i < 20; i++) {
                    packet[i] = pendingData[sendOffset];
                    sendOffset += 1;
                }

                rxCharacteristic.setValue(packet);
                bluetoothGatt.writeCharacteristic(rxCharacteristic);
            }
        }

    }

    /**
     * True between a START packet and its END; CONTINUE and END payloads are only appended while
     * it is set.
     */
    private boolean receiving = false;
    /**
     * One message can hold at most 10000 bytes; a packet that would go past that abandons the
     * whole message.
     */
    private byte[] receiveBuffer = new byte[10000];
    /**
     * Recorded when a transfer starts and used only in the end-of-transfer log.
     */
    private int totalLength = 0;
    private int sendOffset = 0,receiveOffset = 0;
    public static final UUID FIFO_RX_UUID = UUID
            .fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
    public static final UUID FIFO_TX_UUID = UUID
            .fromString("2456e1b9-26e2-8f83-e744-f34f01e9d704");
    public static final UUID CREDIT_UUID = UUID
            .fromString("2456e1b9-26e2-8f83-e744-f34f01e9d705");

    // Packet type markers, sent as the first byte of every packet
    static final byte START_BYTE = 85;
    static final byte CONTINUE_BYTE = 86;
    static final byte END_BYTE = 87;
    static final byte SINGLE_DATA_FLAG = 88;

    /**
     * Only notifications from the stored TX characteristic are handled, compared by reference. The
     * first byte picks the packet type and the rest is payload, so a 1-byte SINGLE packet delivers
     * an empty array. A packet with any other first byte is dropped and the state is left
     * unchanged.
     */
    final void handleNotification(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == txCharacteristic) {
            byte[] temp = characteristic.getValue();
            if (temp == null || temp.length == 0) {
                WearableLog.error(TAG, "Corrupt DATA- empty packet");
                return;
            }
            byte[] receivedData = new byte[temp.length - 1];

            for (int i = 0; i < receivedData.length; i++) {
                receivedData[i] = temp[i + 1];
            }

            if (temp[0] == SINGLE_DATA_FLAG) {
                WearableLog.debug(TAG, "SINGLE PACKET");
                TransferManager.getInstance().receiveData(receivedData, true);
            } else if (temp[0] == START_BYTE) {
                WearableLog.debug(TAG, "FIRST PACKET");
                // A START while a message is in progress throws away the earlier bytes, because
                // receiveOffset restarts at 0.
                receiving = true;
                receiveOffset = 0;
                if (receivedData.length > receiveBuffer.length) {
                    WearableLog.error(TAG, "Corrupt DATA- packet exceeds receive buffer");
                    receiving = false;
                    return;
                }
                for (int i = 0; i < receivedData.length; i++) {

                    receiveBuffer[receiveOffset] = temp[i + 1];
                    receiveOffset = receiveOffset + 1;
                }

            } else if (temp[0] == CONTINUE_BYTE) {
                // With receiveOffset at 9990, a 19-byte payload finds only 10 free bytes, so the
                // message is abandoned and the state reset.
                if (!receiving) {
                    WearableLog.error(TAG, "Corrupt DATA- continue packet without a start packet");
                } else if (receivedData.length > receiveBuffer.length - receiveOffset) {
                    WearableLog.error(TAG, "Corrupt DATA- packet exceeds receive buffer");
                    receiving = false;
                    receiveOffset = 0;
                } else {
                    for (int i = 0; i < receivedData.length; i++) {

                        receiveBuffer[receiveOffset] = temp[i + 1];
                        receiveOffset = receiveOffset + 1;
                    }
                }
            } else if (temp[0] == END_BYTE) {
                WearableLog.debug(TAG, "END PACKET");
                if (!receiving) {
                    WearableLog.error(TAG, "Corrupt DATA- continue packet without a start packet");
                } else if (receivedData.length > receiveBuffer.length - receiveOffset) {
                    WearableLog.error(TAG, "Corrupt DATA- packet exceeds receive buffer");
                    receiving = false;
                    receiveOffset = 0;
                } else {
                    for (int i = 0; i < receivedData.length; i++) {
                        WearableLog.debug(TAG, "size of large data is :" + receiveBuffer.length + "offset is:" + receiveOffset);
                        receiveBuffer[receiveOffset] = temp[i + 1];
                        receiveOffset = receiveOffset + 1;
                    }
                    WearableLog.debug(TAG, "Full received data:");
                    // Only the filled part of the buffer is copied, so TransferManager gets an
                    // array of exactly the message length and the shared buffer can take the next
                    // message.
                    byte[] fullData = new byte[receiveOffset];
                    for (int i = 0; i < receiveOffset; i++) {
                        fullData[i] = receiveBuffer[i];
                    }

                    TransferManager.getInstance().receiveData(fullData, true);
                    receiving = false;
                    receiveOffset = 0;
                }
            }

        }
    }

    /**
     * Once bluetoothGatt is null, connect cannot take the reuse path and creates a new GATT
     * connection.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public void setTxCharacteristic(BluetoothGattCharacteristic txCharacteristic) {
        this.txCharacteristic = txCharacteristic;
    }

    boolean sending = false;
    private byte[] pendingData;

    /**
     * Needs discovery to have set creditCharacteristic and an open GATT object; otherwise the data
     * is logged and dropped. Up to 19 bytes go as one SINGLE packet, so the flag plus data fits in
     * 20 bytes. Longer payloads are chunked by sendNextChunk.
     */
    public void send(byte[] data) {
        if(creditCharacteristic==null){
            WearableLog.error(TAG, "Wearable Not connected");
            return;
        }
        final int size = data.length;

        if (bluetoothGatt == null) {
            WearableLog.error(TAG, "Attempting to send info when disconnected.");
            return;
        }

        if (size <= 19) {
            WearableLog.debug(TAG, "sending small data");
            byte[] newData = new byte[size + 1];
            newData[0] = SINGLE_DATA_FLAG;
            for (int i = 0; i < size; i++) {
                newData[i + 1] = data[i];
            }
            rxCharacteristic.setValue(newData);
            bluetoothGatt.writeCharacteristic(rxCharacteristic);
            ConnectionManager.getInstance().setMaxRetries(1);
        } else {
            pendingData = data;
            sendNextChunk();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    ScanCallback scanCallback = new ScanResultCallback(this);
    private final BluetoothGattCallback gattCallback = new GattEventCallback(this);

    /**
     * Stores the given context for later connect and initialize calls; a null context ends the
     * call before any scan starts or stops. The scanner is fetched again if the constructor got
     * none. The single filter sets no criteria, so it does not narrow the results.
     */
    public void scanLeDevice(final boolean enable, Context context) {
        ScanSettings settings;
        List<ScanFilter> filters;
        filters = new ArrayList<ScanFilter>();
        if (context == null) {
            WearableLog.error(TAG, "mContext is null in DeviceScanActivity - scanLeDevice");
            return;
        } else {
            this.context = context;
        }

        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

        if (scanner == null) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        filters.add(new ScanFilter.Builder().build());

        if (enable) {
            // The timeout task runs on the main thread 20 seconds after the scan starts, unless a
            // matching result cancels it first (cancelScanTimeout).
            scanTimeoutHandler = new Handler(Looper.getMainLooper());
            scanTimeoutTask = new ScanTimeoutTask(this);
            scanTimeoutHandler.postDelayed(scanTimeoutTask, 20000);

            scanning = true;
            scanner.startScan(filters, settings, scanCallback);


        } else {
            scanning = false;
            scanner.stopScan(scanCallback);
        }

    }

    private Handler scanTimeoutHandler;
    private ScanTimeoutTask scanTimeoutTask;

    /**
     * Removes only the most recently posted task, because each scan that is enabled replaces
     * scanTimeoutHandler and scanTimeoutTask.
     */
    void cancelScanTimeout() {
        if (scanTimeoutHandler != null) {
            scanTimeoutHandler.removeCallbacks(scanTimeoutTask);
        }
    }

    public void setRxCharacteristic(BluetoothGattCharacteristic rxCharacteristic) {
        this.rxCharacteristic = rxCharacteristic;

    }

    public void sendData(byte[] data) {
        WearableLog.debug(TAG, "DeviceScanActivity:sendDATA");
        send(data);
    }

    /**
     * Returns true once an attempt has started, not once the link is up; the outcome arrives
     * through gattCallback. A GATT object kept by disconnect for the same address reconnects in
     * place; otherwise connectGatt creates a new one.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            WearableLog.warn(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            WearableLog.debug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            WearableLog.warn(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        WearableLog.debug(TAG, "Trying to create a new connection.");
        // Stored only after connectGatt, so a later call with this address can take the reuse
        // path.
        deviceAddress = address;
        return true;
    }

    /**
     * setCharacteristicNotification turns on local delivery, and writing ENABLE_NOTIFICATION_VALUE
     * to the standard client characteristic configuration descriptor (0x2902) asks the peripheral
     * to send notifications. The descriptor is written at once only when the queue was empty;
     * otherwise it waits in the queue.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            WearableLog.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        WearableLog.debug(TAG, "in setCharacteristicNotification ");
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
        .fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        pendingDescriptors.add(descriptor);
        if (pendingDescriptors.size() == 1) {
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** Called when a descriptor write is answered: the next waiting one is written. */
    void writeNextDescriptor() {
        // The answered head is removed before the next one is written, so each descriptor is
        // written once and in queue order.
        pendingDescriptors.poll();
        if (!pendingDescriptors.isEmpty() && bluetoothGatt != null) {
            bluetoothGatt.writeDescriptor(pendingDescriptors.peek());
        }
    }

    /**
     * Characteristics are matched by UUID across every service; if a UUID appears in more than one
     * service, the last one seen is kept. When TX, RX and credit all support notify, three
     * descriptor writes are queued and the first goes out at once.
     */
    void displayGattServices(List<BluetoothGattService> gattServices) {

        if (gattServices == null) {
            return;
        }

        WearableLog.debug(TAG, "In DisplayGattServices");
        // Writes left from an earlier connection are never answered on this one.
        pendingDescriptors.clear();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                WearableLog.debug(TAG, "Looping in characteristic of service x:" + gattCharacteristic.getUuid().toString());


                if (gattCharacteristic.getUuid().equals(BleCentral.FIFO_TX_UUID)) {
                    WearableLog.debug(TAG, "Discovered FIFO TX characteristic");
                    setTxCharacteristic(gattCharacteristic);
                    if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        enableNotification(gattCharacteristic, true);
                    }
                }

                if (gattCharacteristic.getUuid().equals(BleCentral.FIFO_RX_UUID)) {
                    WearableLog.debug(TAG, "Discovered FIFO RX characteristic");
                    setRxCharacteristic(gattCharacteristic);
                    if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        enableNotification(gattCharacteristic, true);
                    }
                }
                if (gattCharacteristic.getUuid().equals(BleCentral.CREDIT_UUID)) {
                    WearableLog.debug(TAG, "Discovered Credit characteristic");
                    setCreditCharacteristic(gattCharacteristic);
                    if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        enableNotification(gattCharacteristic, true);
                    }
                }
            }
        }
    }

    public void setCreditCharacteristic(BluetoothGattCharacteristic creditCharacteristic) {
        this.creditCharacteristic = creditCharacteristic;
    }
}
