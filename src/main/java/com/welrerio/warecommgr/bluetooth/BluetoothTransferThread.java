/*
 * Moves bytes over an established socket: run loops reading length-prefixed packets and forwards
 * each complete one to ConnectionManager.sendRaw, while write sends raw bytes from caller threads.
 * Both sides share lock: after sending, write waits up to one second, and the reader notifies it
 * whenever a full packet arrives. write sets max retries to 3 when it finishes and 4 on failure. A
 * read error closes the streams and ends the thread.
 */
package com.welrerio.warecommgr.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.log.MqttBrokerConfig;
import com.welrerio.warecommgr.log.WearableLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BluetoothTransferThread extends Thread {

	private static final String TAG = "BluetoothTransferThread";

	private InputStream input;
	private OutputStream output;
	private BluetoothSocket socket;
	private final Object lock = new Object();

	public BluetoothTransferThread(BluetoothSocket bluetoothSocket) {

		WearableLog.debug(TAG, "BluetoothDataWrapperTransferThread started");

		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		this.socket = bluetoothSocket;

		// If fetching the streams fails both stay null; the later read or write then throws
		// NullPointerException, which receive and write catch.
		try {

			tmpIn = bluetoothSocket.getInputStream();
			tmpOut = bluetoothSocket.getOutputStream();
		} catch (IOException e) {

		}
		input = tmpIn;
		output = tmpOut;
	}

	/**
	 * Example: a header decoding to 2000 is followed by reads of at most 990, 990 and 20 bytes
	 * (fewer if the stream returns less), then a 2004-byte packet, header included, is forwarded.
	 */
	private void receive() {
		while (true) {
			boolean flag = true;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int bytesRemaining = 0;
			int lengthOfPayloadData = 0;
			int bufferLen = 990;
			try {
				while (true) {
					if (flag) {
						// the first 4 bytes of a packet carry the payload length
						byte[] lengthOfPacket = new byte[4];
						int headerRead = 0;
						// A single read may return fewer than 4 bytes, so the header is read in a
						// loop until complete.
						while (headerRead < lengthOfPacket.length) {
							int n = input.read(lengthOfPacket, headerRead, lengthOfPacket.length - headerRead);
							if (n < 0) {
								throw new IOException("End of stream while reading packet length");
							}
							headerRead += n;
						}

						// The byte order of the length is whatever MqttBrokerConfig.bytesToInt
						// decodes.
						lengthOfPayloadData = MqttBrokerConfig
								.bytesToInt(Arrays.copyOfRange(lengthOfPacket,
										0, 4));
						if (lengthOfPayloadData < 0) {
							throw new IOException("Invalid packet length " + lengthOfPayloadData);
						}
						bytesRemaining = lengthOfPayloadData;

						// The header is kept, so sendRaw receives the length prefix followed by
						// the payload.
						baos.write(lengthOfPacket, 0, lengthOfPacket.length);
						flag = false;
					} else {

						byte[] buf = new byte[bufferLen];
						// reads no further than this packet, so a packet sent right behind it stays whole
						int bytesReceived = input.read(buf, 0, Math.min(bufferLen, bytesRemaining));
						if (bytesReceived < 0) {
							throw new IOException("End of stream while reading packet");
						}

						baos.write(buf, 0, bytesReceived);
						bytesRemaining -= bytesReceived;
						if (bytesRemaining <= 0) {

							WearableLog
									.verbose(TAG,
											" Expected data has been received.");

							byte[] packet = baos.toByteArray();
							baos.flush();
							WearableLog
									.debug(TAG,
											"Data has been received, Send to DataLayer for Data Integrity checks");
							synchronized (lock) {
								// Wakes at most one writer waiting on lock; if none is waiting the
								// signal is lost.
								lock.notify();
								
							}
							ConnectionManager.getInstance().sendRaw(packet,
									true);
							break;
						}

					}

				}

			} catch (IOException e) {
				ConnectionManager.getInstance().updateConnectionState(2, 2);
				WearableLog.error(TAG, e.toString());

				closeStreams();
				break;
			} catch (NullPointerException e) {
				WearableLog.error(TAG,
						" InputStream got null on disconnection "
								+ e.toString());
				closeStreams();
				break;
			}

		}
	}

	/**
	 * The method is synchronized on this, while wait below releases only lock, so concurrent
	 * writes also queue behind the one-second wait.
	 */
	public synchronized void write(byte[] bytes) {

		try {
			WearableLog.debug(TAG, "Writing has been started ... ");
			output.write(bytes);
			output.flush();
			WearableLog.debug(TAG, "Sending (Writing) is Completed ... ");
			synchronized (lock) {
				 // Returns after a notify or 1000 ms; a timeout is not told apart from a reply,
				 // and both lead to setMaxRetries(3).
				 lock.wait(1000);
			}
			ConnectionManager.getInstance().setMaxRetries(3);
		} catch (IOException e) {
			
			ConnectionManager.getInstance().setMaxRetries(4);
			WearableLog.error(TAG, e.toString());
			closeStreams();
		} catch (InterruptedException e) {
			ConnectionManager.getInstance().setMaxRetries(4);
			WearableLog.error(TAG, e.toString());
		} catch (NullPointerException e) {
			ConnectionManager.getInstance().setMaxRetries(4);
			WearableLog.debug(TAG, "Stream null may be on BT corrupt");
		}
	}

	public void run() {

		WearableLog.debug(TAG, "Started Receiving Data ...");
		receive();
	}

	/**
	 * Each resource is nulled after closing, so a repeat call skips what is already closed.
	 */
	public void closeStreams() {

		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			WearableLog
					.debug(TAG,
							"exception in closing socket - " + e.getMessage());
		}
	}

}
