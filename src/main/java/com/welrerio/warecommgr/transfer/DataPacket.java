/*
 * Mutable holder for one message in transit: the payload, its wire bytes, URI, request id, status
 * and queue priority, plus the ack and silent flags. It has no logic of its own. TransferManager
 * fills it when sending or receiving, and PacketCodec reads it and writes back the digest and URI
 * it parses.
 */
package com.welrerio.warecommgr.transfer;

public class DataPacket {

	private byte[] data;
	/**
	 * Wire bytes sent or received. For outgoing packets this is either the pack() output or, for
	 * type 9, the data array itself.
	 */
	private byte[] raw;
	private String label;
	private int status;
	private byte[] digest;
	private int requestId;
	private String uri;
	private boolean ack;
	/**
	 * PacketQueue hands out lower values first.
	 */
	private int priority;
	/**
	 * When set, dequeuing this packet leaves TransferManager's last request id and URI unchanged.
	 */
	private boolean silent;

	public byte[] getDigest() {
		return digest;
	}

	public byte[] getData() {
		return data;
	}

	public void setRaw(byte[] raw) {
		this.raw = raw;
	}

	public int getStatus() {
		return status;
	}

	public String getLabel() {
		return label;
	}

	public byte[] getRaw() {
		return raw;
	}

	public int getRequestId() {
		return requestId;
	}

	public String getUri() {
		return uri;
	}

	public boolean isAck() {
		return ack;
	}

	public boolean isSilent() {
		return silent;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public void setAck(boolean ack) {
		this.ack = ack;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
