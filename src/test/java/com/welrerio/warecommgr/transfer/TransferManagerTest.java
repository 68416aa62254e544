/*
 * Each test first enables the shadow adapter and marks the watch's address as bonded. It then
 * connects through ConnectionManager with protocol type 2 and waits for that protocol's state to
 * reach 1. By reflection it takes the shadow socket held by BluetoothDataWrapper's transfer thread
 * and keeps that socket's two pipes. Whatever the phone writes is read back as frames with a
 * 4-byte length prefix, and the watch's frames and acks are built by hand in the same layout.
 * After each test the listeners are removed and the link is reported down, because both are
 * process-wide state.
 */
package com.welrerio.warecommgr.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.ConnectionOptions;
import com.welrerio.warecommgr.bluetooth.BluetoothDataWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The watch link over Bluetooth RFCOMM, with Robolectric's Bluetooth shadows standing in for the
 * watch: the test reads and writes the bytes at the watch's end of the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> results = new ArrayList<>();
    private final List<Object[]> received = new ArrayList<>();
    /**
     * Only status, request id and uri are kept; the code argument is dropped.
     */
    private final StatusListener statusListener = (status, requestId, uri, code) -> results.add(new Object[] {status, requestId, uri});
    private final DataListener dataListener = (uri, data) -> received.add(new Object[] {uri, data});
    /**
     * Holds what the app wrote to its socket, which is what the watch would receive.
     */
    private DataInputStream fromPhone;
    /**
     * Bytes written here are what the app's reader takes from its socket.
     */
    private OutputStream toPhone;

    @Before
    public void connectToTheBondedWatch() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(WATCH)).setBondState(BluetoothDevice.BOND_BONDED);
        TransferManager.addStatusListener(statusListener);
        TransferManager.addDataListener(dataListener);

        ConnectionOptions options = new ConnectionOptions();
        // The same protocol number keys getStateForProtocol below and updateConnectionState in
        // disconnect.
        options.setProtocolType(2);
        ConnectionManager.getInstance().connect(app, WATCH, options, null);
        Backend.await("connected over Bluetooth", () -> ConnectionManager.getInstance().getStateForProtocol(2) == 1);
        // Reaches through two private fields, transferThread and then socket; renaming either one
        // makes the lookup fail with NoSuchFieldException.
        BluetoothSocket socket = (BluetoothSocket) field(field(BluetoothDataWrapper.getInstance(), "transferThread"), "socket");
        fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        toPhone = shadowOf(socket).getInputStreamFeeder();
    }

    @After
    public void disconnect() {
        TransferManager.removeStatusListener(statusListener);
        TransferManager.removeDataListener(dataListener);
        BluetoothDataWrapper.getInstance().open();
        // A real socket's reader fails once it is closed, and reports the link down; the shadow's
        // pipe just stays open, so that report is made here.
        ConnectionManager.getInstance().updateConnectionState(2, 2);
    }

    @Test
    public void aPacketWrittenThroughTheTransferManagerIsFramedAndTheWatchsAckReportsItSent() throws Exception {
        byte[] data = "{\"type\":\"status\"}".getBytes(StandardCharsets.UTF_8);
        // The returned request id must come back in the status report once the watch acknowledges.
        int requestId = TransferManager.getInstance().sendData("00:00:00:00", "/welrerio::/CardQHandler:RAW_DATA:status", data, 0);

        // [len][type 0][status 0][md5 of data][uri length][data length][uri][data]
        ByteBuffer frame = ByteBuffer.wrap(readFrame());
        String uri = "/welrerio::/CardQHandler:RAW_DATA:status";
        // The length excludes its own 4 bytes: 1 type + 1 status + 16 digest + 4 + 4 length fields
        // = 26 fixed bytes. For this uri of 40 characters and 17 data bytes that makes 83.
        assertEquals(26 + uri.length() + data.length, frame.getInt());
        assertEquals(0, frame.get());
        assertEquals(0, frame.get());
        assertArrayEquals(md5(data), bytes(frame, 16));
        assertEquals(uri.length(), frame.getInt());
        assertEquals(data.length, frame.getInt());
        assertEquals(uri, new String(bytes(frame, uri.length()), StandardCharsets.UTF_8));
        assertArrayEquals(data, bytes(frame, data.length));

        // A status-1 ack for the same uri is what turns into the success report below.
        toPhone.write(ack(1, uri));
        Backend.await("transfer result", () -> results.size() == 1);
        assertArrayEquals(new Object[] {1, requestId, uri}, results.get(0));
    }

    @Test
    public void framesFromTheWatchAreReassembledCheckedAndAcknowledged() throws Exception {
        // The seeded Random gives the same bytes on every run. The frame is 4 + 26 + 34 (uri) +
        // 3000 = 3064 bytes, so the first 700-byte write carries the 64 header bytes plus 636 body
        // bytes.
        byte[] big = new byte[3000];
        new Random(7).nextBytes(big);
        byte[] frame = dataFrame("spr/group/g1/events/battery_status", big);
        // Split across reads: the length and part of the body first, the rest a moment later.
        toPhone.write(frame, 0, 700);
        toPhone.flush();
        // The pause lets the reader take the first part alone, so it really meets a body that
        // arrives in pieces.
        Thread.sleep(300);
        toPhone.write(frame, 700, frame.length - 700);
        assertArrayEquals(ack(1, "spr/group/g1/events/battery_status"), readFrame());
        Backend.await("data", () -> received.size() == 1);
        assertEquals("spr/group/g1/events/battery_status", received.get(0)[0]);
        assertArrayEquals(big, (byte[]) received.get(0)[1]);

        // A corrupt body (digest mismatch) is refused with status 2 and not handed on.
        byte[] corrupt = dataFrame("spr/group/g1/events/sos", "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        // Changes the last data byte but not the digest field, so the digest no longer matches.
        corrupt[corrupt.length - 1] ^= 0x7f;
        toPhone.write(corrupt);
        assertArrayEquals(ack(2, "spr/group/g1/events/sos"), readFrame());

        // Two frames sent back to back are read as two. Their acknowledgements share a priority,
        // so the queue may send them in either order.
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(dataFrame("a/b/c", new byte[] {1, 2, 3}));
        both.write(dataFrame("d/e/f", new byte[] {4, 5}));
        toPhone.write(both.toByteArray());
        // Arrays have no value equality, so each ack is compared as its string form in a set.
        Set<String> acks = new HashSet<>(Arrays.asList(Arrays.toString(readFrame()), Arrays.toString(readFrame())));
        assertEquals(new HashSet<>(Arrays.asList(Arrays.toString(ack(1, "a/b/c")), Arrays.toString(ack(1, "d/e/f")))), acks);
        Backend.await("both", () -> received.size() == 3);
        // Index 0 still holds the 3000-byte payload, so the two new frames land at 1 and 2 in the
        // order they were sent.
        assertEquals("a/b/c", received.get(1)[0]);
        assertArrayEquals(new byte[] {4, 5}, (byte[]) received.get(2)[1]);
    }

    @Test
    public void anEmptyFrameAndALengthSplitAcrossReadsLeaveTheFramingIntact() throws Exception {
        // An empty frame has no type byte; it is dropped and the link goes on reading.
        toPhone.write(new byte[] {0, 0, 0, 0});
        byte[] frame = dataFrame("a/b/c", new byte[] {1, 2, 3});
        // The 4-byte length arrives in two reads.
        toPhone.write(frame, 0, 2);
        toPhone.flush();
        Thread.sleep(300);
        toPhone.write(frame, 2, frame.length - 2);
        assertArrayEquals(ack(1, "a/b/c"), readFrame());
        Backend.await("data", () -> received.size() == 1);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) received.get(0)[1]);
    }

    /** The next frame the phone wrote: its 4-byte length, then that many bytes. */
    private byte[] readFrame() throws Exception {
        // The length prefix is written back into the result, so a whole frame compares directly
        // with ack().
        waitForBytes(4);
        int length = fromPhone.readInt();
        byte[] frame = new byte[4 + length];
        ByteBuffer.wrap(frame).putInt(length);
        for (int read = 0; read < length; ) {
            waitForBytes(1);
            // A read may return fewer bytes than asked for, so the offset moves on by what came
            // back. Waiting for one byte first keeps the blocking read inside the timeout.
            read += fromPhone.read(frame, 4 + read, length - read);
        }
        return frame;
    }

    private void waitForBytes(int n) throws Exception {
        // Polls every 20 ms for up to 20 seconds, then fails the test instead of blocking forever.
        long end = System.currentTimeMillis() + 20000;
        while (fromPhone.available() < n) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the phone's bytes");
            }
            Thread.sleep(20);
        }
    }

    static byte[] ack(int status, String uri) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The length covers the type byte 5, the status byte and the uri. For "a/b/c" that is 7,
        // making 11 bytes in all. uri.length() equals the byte count only for ASCII uris.
        out.writeInt(2 + uri.length());
        out.writeByte(5);
        out.writeByte(status);
        out.write(uri.getBytes(StandardCharsets.UTF_8));
        return bytes.toByteArray();
    }

    static byte[] dataFrame(String uri, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Uses the same layout and 26-byte fixed part that the first test checks on the phone's
        // own output.
        out.writeInt(26 + uri.length() + data.length);
        out.writeByte(0);
        out.writeByte(0);
        out.write(md5(data));
        out.writeInt(uri.length());
        out.writeInt(data.length);
        out.write(uri.getBytes(StandardCharsets.UTF_8));
        out.write(data);
        return bytes.toByteArray();
    }

    static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    static byte[] bytes(ByteBuffer buffer, int n) {
        byte[] out = new byte[n];
        buffer.get(out);
        return out;
    }

    /**
     * Looks only at fields declared on the object's runtime class, not on its superclasses.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
