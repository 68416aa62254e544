/*
 * Converts a DataPacket to and from its wire frame. pack() reads the data, URI, status and ack
 * flag from the wrapped packet. It builds either a short ack frame or a data frame carrying an MD5
 * of the payload. unpack() parses a received raw frame, stores its digest and URI back into the
 * same packet and returns the payload, which matchesDigest() then verifies.
 */
package com.welrerio.warecommgr.transfer;

import android.os.Build;

import com.welrerio.warecommgr.log.MqttBrokerConfig;
import com.welrerio.warecommgr.log.WearableLog;

import java.security.MessageDigest;
import java.util.Arrays;

public class PacketCodec {

	private static final String TAG = "PacketCodec";

	private DataPacket pkt;

	public PacketCodec(DataPacket dataPacket) {
		this.pkt = dataPacket;
	}

	private static void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			System.arraycopy(src, srcPos, dest, destPos, length);
		} else {
			System.arraycopy(src, srcPos, dest, destPos, length);
		}
	}

	public String getUri() {
		return pkt.getUri();
	}

	public byte[] pack() {

		byte[] result;

		byte[] rawData = pkt.getData();

		String key = pkt.getUri();
		int status = pkt.getStatus();
		boolean ack = pkt.isAck();

		// Lengths below count these encoded bytes, not characters.
		byte[] uri = key.getBytes();

		int uriLen = uri.length;

		if (ack) {
			// [len:4][type][status][uri]
			int totalBytesLen = 6 + uriLen;
			// The length prefix excludes its own 4 bytes. For example, a 10-byte URI gives a
			// 16-byte frame whose prefix holds 12.
			byte[] packageLen = MqttBrokerConfig.intToBytes(totalBytesLen - 4);
			result = new byte[totalBytesLen];

			int i = 0;

			// package len
			copyBytes(packageLen, 0, result, i, 4);
			i += 4;

			// Type 5 marks an ack; handlePacket reads this byte back at offset 4.
			result[i++] = 5;
			result[i++] = (byte) status;

			copyBytes(uri, 0, result, i, uriLen);
		} else {
			// [len:4][type][status][md5:16][uriLen:4][dataLen:4][uri][data]
			byte[] digest = computeMd5(rawData);

			int rawDataLen = rawData.length;

			byte[] rawDataSizeBytes = MqttBrokerConfig.intToBytes(rawDataLen);

			// 30 = 4 length + 1 type + 1 status + 16 MD5 + 4 URI length + 4 data length. For
			// example, an 8-byte URI and 100 data bytes give 138 bytes with a prefix of 134.
			int totalBytesLen = 30 + uriLen + rawDataLen;
			byte[] packageLen = MqttBrokerConfig.intToBytes(totalBytesLen - 4);
			result = new byte[totalBytesLen];

			int i = 0;

			// package len
			copyBytes(packageLen, 0, result, i, 4);
			i += 4;

			// Type 0, then a zero status byte; the packet's status is not written into data
			// frames.
			result[i++] = 0;
			result[i++] = 0;

			copyBytes(digest, 0, result, i, 16);
			i += 16;

			copyBytes(MqttBrokerConfig.intToBytes(uriLen), 0, result, i, 4);
			i += 4;

			copyBytes(rawDataSizeBytes, 0, result, i, rawDataSizeBytes.length);
			i += 4;

			copyBytes(uri, 0, result, i, uriLen);

			// The payload fills the tail, so it starts right after the URI at offset 30 + uriLen.
			copyBytes(rawData, 0, result, totalBytesLen - rawDataLen, rawDataLen);
		}
		return result;
	}

	public byte[] unpack() {

		byte[] data = pkt.getRaw();

		// Frames of 22 bytes or fewer come back unchanged. Callers detect a failed parse by
		// getting the same array back.
		if (data.length <= 22) {
			return data;
		}

		// Bytes 6 to 21 hold the MD5 written by pack().
		byte[] digest = TransferManager.copyRange(data, 6, 22);

		if (Arrays.equals(digest, data)) {

			WearableLog.error(TAG, "Unexpected error in unPackageData while comparing digest");
			return data;
		}

		pkt.setDigest(digest);

		if (data.length < 30) {
			WearableLog.error(TAG, "Unexpected error in unPackageData while reading uri length");
			return data;
		}

		// The URI length sits at bytes 22 to 25. The payload length at 26 to 29 is not read; the
		// payload is taken as everything after the URI.
		int uriLen = MqttBrokerConfig.bytesToInt(Arrays.copyOfRange(data, 22, 26));

		// Keeps the URI inside the frame; a 40-byte frame allows at most 10 URI bytes.
		if (uriLen < 0 || uriLen > data.length - 30) {
			WearableLog.error(TAG, "Unexpected error in unPackageData while reading uri length");
			return data;
		}

		int iCurrent = uriLen + 30;

		// With uriLen 0, copyRange hands back data itself, which the check below treats as a
		// failure.
		byte[] uri = TransferManager.copyRange(data, 30, iCurrent);

		if (!Arrays.equals(uri, data)) {
			String s = new String(uri);

			pkt.setUri(s);

		} else {
			WearableLog.error(TAG, "Unexpected error in unPackageData while comparing uri");

			return data;
		}

		// When the URI ends the frame, copyRange returns data itself, so an empty payload also
		// looks like a failure to handlePacket.
		return TransferManager.copyRange(data, iCurrent, data.length);
	}

	/**
	 * Recomputes the MD5 of the payload and compares it byte for byte with the expected digest.
	 */
	public boolean matchesDigest(byte[] rawDataDigest, byte[] expectedDigest) {

		byte[] computedDigest = computeMd5(rawDataDigest);

		return Arrays.equals(computedDigest, expectedDigest);
	}

	/**
	 * Logs the error and returns null if MD5 cannot be obtained.
	 */
	private static byte[] computeMd5(byte[] data) {

		byte[] digestMd5 = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			digestMd5 = md.digest(data);
		} catch (Exception e) {
			WearableLog.error(TAG, e.toString());
		}

		return digestMd5;
	}

	public byte[] getDigest() {
		return pkt.getDigest();
	}
}
