/*
 * Singleton that moves payloads between the app and ConnectionManager. sendData assigns a request
 * id and starts a short-lived producer thread, which enqueues the framed packet in the shared
 * PacketQueue or reports status 5 when it is full. A handler on its own looper drains the queue
 * into ConnectionManager while connected. Incoming bytes go through handlePacket, which decodes
 * data frames, checks their MD5, queues an ack frame and passes verified payloads to
 * DataListeners. Received ack frames are reported to StatusListeners, and connection callbacks set
 * the shared connected flag and restart draining.
 */
package com.welrerio.warecommgr.transfer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.Constants;
import com.welrerio.warecommgr.connection.ConnectionListener;
import com.welrerio.warecommgr.log.WearableLog;

import java.util.ArrayList;
import java.util.Arrays;

public class TransferManager implements ConnectionListener {

	private static final String TAG = "TransferManager";

	private static TransferManager instance = new TransferManager();

	private static ArrayList<DataListener> dataListeners = new ArrayList<DataListener>();

	private static ArrayList<StatusListener> statusListeners = new ArrayList<StatusListener>();

	/**
	 * queueData decrements before use and resets at 1, so ids run 100, 99, ... 1 and then start
	 * again at 100.
	 */
	private static int nextRequestId = 101;

	/**
	 * lastStatus holds the request id of the last non-silent packet handed to ConnectionManager,
	 * and lastUri holds its URI. Both are reported back when a send result or an ack arrives.
	 */
	private static int lastStatus = -1;
	private static String lastUri = null;

	/**
	 * Written by queueData and onConnectionStatusChanged; read by producers and the consumer loop.
	 */
	private static boolean connected;

	// Assigned after the instance is created, so the queue built in the
	// constructor is dropped and getQueue() builds a new one on first use.
	private static PacketQueue queue = null;

	private ConsumerHandler consumer;

	private TransferManager() {

		ConnectionManager.addListener(this);

		queue = new PacketQueue();

		// A dedicated looper thread, so draining and ConnectionManager.sendData run off the
		// callers' threads.
		HandlerThread dataConsumerThread = new HandlerThread("DataConsumerThread");
		dataConsumerThread.start();

		Looper consumerLooper = dataConsumerThread.getLooper();

		consumer = new ConsumerHandler(consumerLooper);
	}

	private synchronized PacketQueue getQueue() {
		if (queue == null) {
			queue = new PacketQueue();
		}
		return queue;
	}

	public static TransferManager getInstance() {
		return instance;
	}

	private class ProducerThread extends Thread {

		private DataPacket pkt;

		/**
		 * Framing runs here on the caller's thread; only enqueueing runs on the new thread.
		 */
		public ProducerThread(byte[] data, String uri, int priority, String label, int requestId, int status, boolean isAck, boolean silent, int packageType) {

			super("DataObjectProducer");

			pkt = new DataPacket();
			pkt.setData(data);
			pkt.setStatus(status);
			pkt.setPriority(priority);
			pkt.setRequestId(requestId);
			pkt.setUri(uri);
			pkt.setAck(isAck);
			pkt.setSilent(silent);

			byte[] raw;

			// Type 9 payloads go out as they are, without a frame; every other type gets a
			// PacketCodec frame.
			if (9 == packageType) {
				WearableLog.info(TAG, "Packaging tracker type data");
				raw = pkt.getData();
			} else {
				WearableLog.info(TAG, "Packaging default type data");
				raw = new PacketCodec(pkt).pack();
			}

			pkt.setRaw(raw);

			pkt.setLabel(label);
		}

		@Override
		public void run() {

			boolean isFull = getQueue().isFull();

			WearableLog.debug(TAG, "Insert Item to the Queue " + isFull);

			// When 100 packets are already waiting, this one is dropped and listeners get status 5
			// with its request id.
			if (!isFull) {
				getQueue().enqueue(pkt);
			} else {
				notifyStatusListeners(5, pkt.getRequestId(), pkt.getUri(), null);
			}

			super.run();

			// Wakes the consumer only if queueData saw a connection; otherwise the packet waits
			// for onConnectionStatusChanged.
			if (connected) {
				consumer.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Null is ignored. Adding the same listener twice makes it notified twice.
	 */
	public static void addStatusListener(StatusListener listener) {
		if (listener != null) {
			statusListeners.add(listener);
		}
	}

	public static void removeStatusListener(StatusListener listener) {
		if (listener != null) {
			statusListeners.remove(listener);
		}
	}

	public static void addDataListener(DataListener listener) {
		if (listener != null) {
			dataListeners.add(listener);
		}
	}

	public static void removeDataListener(DataListener listener) {
		if (listener != null) {
			dataListeners.remove(listener);
		}
	}

	/**
	 * Returns the request id the packet will carry, before it is actually queued.
	 */
	public int sendData(String applicationCode, String uri, byte[] data, int packageType) {
		WearableLog.info(TAG, "sendData : Data size : " + data.length);

		return queueData(applicationCode, uri, data, packageType, -1, false, false);
	}

	private int queueData(String applicationCode, String uri, byte[] data, int packageType, int status, boolean isAck, boolean isSilent) {

		WearableLog.info(TAG, "sendData : Data size : " + data.length);

		if (nextRequestId <= 1) {
			nextRequestId = 101;
		}

		nextRequestId--;

		// Data packets get HIGH's ordinal and acks get Integer.MAX_VALUE. With the ascending
		// comparator, acks therefore leave the queue after all waiting data packets.
		int priority = Constants.Priority.HIGH.ordinal();
		if (isAck) {
			priority = Integer.MAX_VALUE;
		}

		// The connection is read fresh on each call; the producer uses it to decide whether to
		// wake the consumer.
		connected = ConnectionManager.getInstance().isConnected();

		WearableLog.info(TAG, "Connection Status is : " + (connected ? "CONNECTED" : "DISCONNECTED") + " Priority : " + priority);

		new ProducerThread(data, uri, priority, applicationCode, nextRequestId, status, isAck, isSilent, packageType).start();

		return nextRequestId;
	}

	/**
	 * Package type -1 makes handlePacket read the type from byte 4 of the frame.
	 */
	public void receiveData(byte[] data, boolean responseRequired) {

		receivePacket(null, -1, data, responseRequired);
	}

	public void receivePacket(String receivedUri, int packageType, byte[] data, boolean responseRequired) {

		if (data == null || data.length == 0) {
			WearableLog.error(TAG, "Data is NULL/Empty, This shouldn't hapen !!!");
			return;
		}

		handlePacket(receivedUri, packageType, data, responseRequired);
	}

	private void handlePacket(String uri, int packageType, byte[] data, boolean responseRequired) {

		ConnectionManager connectionManager = ConnectionManager.getInstance();

		if (-1 == packageType) {
			if (data.length < 5) {
				WearableLog.error(TAG, "Data too short to read package type");
				return;
			}
			packageType = data[4];
		}

		switch (packageType) {

		// A data frame is answered with an ack frame of type 5 carrying the received URI. Its
		// status is 1 when the MD5 matches and 2 when it does not. The digest passed as data is
		// not part of an ack frame, and the silent flag keeps lastStatus on the sender's own data
		// packet.
		case 0: {

			WearableLog.info(TAG, "Default data packet received ");

			DataPacket pkt = new DataPacket();
			pkt.setRaw(data);

			PacketCodec dm = new PacketCodec(pkt);

			byte[] d = dm.unpack();

			// unpack returns the input itself when the packet can't be parsed
			if (data != d) {
				byte[] digest = dm.getDigest();
				String uriKey = dm.getUri();

				if (dm.matchesDigest(d, digest)) {

					WearableLog.info(TAG, "Digest matched, Sending Digest back as ack");

					if (responseRequired) {
						queueData(connectionManager.getPublishAddress(), uriKey, digest, 0, 1, true, true);
					}

					// Listeners only see verified payloads; a mismatch is only acknowledged.
					notifyDataListeners(d, uriKey);

				} else {
					WearableLog.info(TAG, "Digest did not match.  Corrupt transfer ??");

					if (responseRequired) {
						queueData(connectionManager.getPublishAddress(), uriKey, digest, 0, 2, true, true);
					}
				}
			}
		}
			break;

		// Tracker data has no frame, so the whole array is delivered under the caller's URI run
		// through AppUtils.toPathPattern.
		case 9: {

			WearableLog.info(TAG, "Tracker data packet received ");

			/* Tracker data */
			DataPacket dataPacket = new DataPacket();
			dataPacket.setRaw(data);
			notifyDataListeners(data, AppUtils.toPathPattern(uri));
		}
			break;

		// In an ack frame, byte 5 is the status and the bytes from 6 on are the URI. The request
		// id reported is the last non-silent packet's, not one read from the frame.
		case 5: {

			int statusCode = data[5];

			byte[] statusData = copyRange(data, 6, data.length);

			// Nothing follows the status byte
			if (Arrays.equals(statusData, data)) {
				return;
			}

			String requestUri = new String(statusData);

			WearableLog.debug(TAG, "ACK has been received , STATUS : " + statusCode + "  URI : " + requestUri);
			notifyStatusListeners(statusCode, lastStatus, requestUri, null);
		}
			break;

		default: {
			// DoNothing
		}
			break;
		}
	}

	private class ConsumerHandler extends Handler {

		public ConsumerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			WearableLog.debug(TAG, "====== Data consume request =====");

			// Drains until the queue is empty or the connection drops; a new message restarts the
			// loop.
			while (!getQueue().isEmpty() && connected) {

				// While getMaxRetries returns 1, the loop polls every 200 ms without dequeuing.
				int transactionStatus = ConnectionManager.getInstance().getMaxRetries();
				WearableLog.info(TAG, "Data transaction state is: " + transactionStatus);

				if (transactionStatus == 1) {
					try {
						Thread.sleep(200);
						continue;
					} catch (InterruptedException e) {
						continue;
					}
				}

				DataPacket pkt = getQueue().dequeue();

				WearableLog.debug(TAG, "Remove Item from the Queue " + pkt.getLabel());

				byte[] raw = pkt.getRaw();

				// Silent packets, such as acks, leave lastStatus and lastUri on the last data
				// packet, so onDataSent reports that packet's id.
				if (!pkt.isSilent()) {
					lastStatus = pkt.getRequestId();
					lastUri = pkt.getUri();
				}

				ConnectionManager.getInstance().sendData(pkt.getUri(), raw);
			}
		}
	}

	public void notifyDataListeners(byte[] data, String uri) {

		if (dataListeners != null && dataListeners.isEmpty()) {
			return;
		}

		for (DataListener listener : dataListeners) {
			listener.onDataReceived(uri, data);
		}
	}

	public void notifyStatusListeners(int status, int requestId, String uri, String label) {

		if (statusListeners != null && statusListeners.isEmpty()) {
			return;
		}

		for (StatusListener listener : statusListeners) {
			listener.onTransferResult(status, requestId, uri, label);
		}
	}

	@Override
	public void onConnectionStatusChanged(int helperType, int transportId, int extraStatus) {

		WearableLog.debug(TAG, "Connection status  : " + helperType);

		// Only helperType 1 counts as connected and restarts draining. Any other value stops the
		// consumer loop after its current packet.
		if (helperType == 1) {
			connected = true;
			consumer.sendEmptyMessage(0);
		} else {
			connected = false;
		}
	}

	/**
	 * Reports a send result against the request id and URI of the last non-silent packet dequeued.
	 */
	public void onDataSent(int status, String labelName) {
		WearableLog.debug(TAG, "OnDataSent Enter");
		notifyStatusListeners(status, lastStatus, lastUri, labelName);
	}

	/**
	 * Returns the input array itself when end is not past start; for example, copyRange(a, 6, 6)
	 * is a. Callers detect this case by identity or by Arrays.equals with the input.
	 */
	public static byte[] copyRange(byte array[], int start, int end) {

		if ((end - start) > 0) {
			return Arrays.copyOfRange(array, start, end);
		}

		WearableLog.error(TAG, "FIXME : Array length is negative!");

		return array;
	}

}
