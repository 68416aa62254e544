/*
 * Serves as the GATT server callback for a BleDeviceAdvertiser, which holds all state shared
 * across callbacks: gattServer, device, receiveBuffer, sequenceNumber, receivingPackets, messenger
 * and handler. Reads of characteristics and descriptors get back their stored values. Writes to
 * the RX characteristic carry a flag byte and a payload: single packets go straight to
 * TransferManager, while start, continue and end packets are gathered in receiveBuffer and
 * delivered as one array when the end packet arrives. Descriptor writes switch notification and
 * indication flags, connection changes update ConnectionManager and restart or stop advertising,
 * and acknowledged notifications drive the next outgoing packet. Every reply uses
 * BleDeviceAdvertiser.counter as its status.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Message;

import com.welrerio.warecommgr.core.SystemPropertyUtil;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;
import com.welrerio.warecommgr.transfer.TransferManager;
import com.welrerio.warecommgr.ConnectionManager;

/**
 * BleGattServerCallback sub class of {@link BluetoothGattServerCallback}
 */
class BleGattServerCallback extends BluetoothGattServerCallback {
	/**
	 * Owner of all mutable state these callbacks read and change; nothing is kept in this class
	 * itself.
	 */
	final BleDeviceAdvertiser advertiser;

	BleGattServerCallback(BleDeviceAdvertiser advertiser) {
		this.advertiser = advertiser;
	}

	/**
	 * This method notifies the connected client by sending the information to
	 * service
	 */
	void notifyConnected() {
		// device is set by onConnectionStateChange, so a call before any connection only logs and
		// returns.
		if (advertiser.device == null) {
			WearableLog.error("BleDeviceAdvertiser", "connecting to iOS failed device is null");
			return;
		}
		if (advertiser.notifying == false) {
			return;
		}
		// Sends message code 1 with the connected device as obj; nothing is sent unless notifying
		// is true.
		final Message msg = Message.obtain(null, 1, 0,
		        0);
		msg.obj = advertiser.device;
		try {
			advertiser.messenger.send(msg);
		} catch (android.os.RemoteException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * This method is invoked on client's read request
	 */
	@Override
	public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
	        int offset, BluetoothGattCharacteristic characteristic) {
		WearableLog.debug("BleDeviceAdvertiser", "Got an onCharacteristicReadRequest Callback ");
		if (advertiser.gattServer != null) {
			if (characteristic.getUuid() == BleDeviceAdvertiser.NOTIFY_CHARACTERISTIC_UUID) {
				 WearableLog.debug("BleDeviceAdvertiser","Reading the FIFO TX characteristic");
			} else if (characteristic.getUuid() == BleDeviceAdvertiser.WRITE_CHARACTERISTIC_UUID) {
				WearableLog.debug("BleDeviceAdvertiser","Reading the FIFO RX characteristic");
			} else if (characteristic.getUuid() == BleDeviceAdvertiser.STATUS_CHARACTERISTIC_UUID) {
				WearableLog.debug("BleDeviceAdvertiser","Reading to the Credit characteristic");
			}
			BluetoothGattCharacteristic c = characteristic;
			// Whichever UUID matched, the reply carries the characteristic's current stored value
			// with the requested offset.
			advertiser.gattServer.sendResponse(device, requestId,
			        BleDeviceAdvertiser.counter, offset, c.getValue());
		}
	}

	/**
	 * This method is invoked on client's write requests
	 */
	@Override
	public void onCharacteristicWriteRequest(BluetoothDevice device,
	        int requestId, BluetoothGattCharacteristic characteristic,
	        boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
		// If the it is RX characteristic, then we have new data - pass it on to
		// the application
		if (characteristic.getUuid() != BleDeviceAdvertiser.WRITE_CHARACTERISTIC_UUID) {
			WearableLog.error("BleDeviceAdvertiser","write on something other than RX characteristic");
			// Writes to any other characteristic are ignored, but the value is echoed back when
			// the client asks for a response.
			if (responseNeeded) {
				if (advertiser.gattServer != null) {
					advertiser.gattServer.sendResponse(device, requestId,
					        BleDeviceAdvertiser.counter, offset, value);
				}
			}
			return;
		}
		// A packet needs at least the flag byte, so null or empty input is acknowledged and
		// dropped before indexing value[0].
		if (value == null || value.length == 0) {
			WearableLog.error("BleDeviceAdvertiser","Corrupt DATA - empty packet");
			if (responseNeeded) {
				if (advertiser.gattServer != null) {
					advertiser.gattServer.sendResponse(device, requestId,
					        BleDeviceAdvertiser.counter, offset, value);
				}
			}
			return;
		}
		// Strips the flag byte; for example a 5-byte value gives a 4-byte payload copied from
		// value[1..4].
		byte []data=new byte[value.length - 1];
		for (int i = 0; i < data.length; i++) {
			data[i] = value[i + 1];
		}
		// The first byte marks the packet type: single, first, continue or end
		byte upper_bits = value[0];
		// A single packet bypasses receiveBuffer, so any partial message already being gathered is
		// left untouched.
		if (upper_bits == BleCentral.SINGLE_DATA_FLAG) {
			WearableLog.debug("BleDeviceAdvertiser","SINGLE PACKET");
			TransferManager.getInstance().receiveData(data, true);
		} else if (upper_bits == BleCentral.START_BYTE) {
			WearableLog.debug("BleDeviceAdvertiser","FIRST PACKET");
			// Starting a message sets sequenceNumber back to 0, which discards any earlier
			// unfinished message.
			advertiser.receivingPackets = true;
			advertiser.sequenceNumber = 0;
			// The bounds check runs before copying; on overflow the message is abandoned and later
			// continue or end packets are rejected as having no start.
			if (fitsReceiveBuffer(data.length)) {
				for (int i = 0; i < data.length;) {
					// value[1 + i] is the same byte as data[i]; sequenceNumber is both the write
					// position and the running length.
					advertiser.receiveBuffer[advertiser.sequenceNumber] = value[1 + i];
					advertiser.sequenceNumber++;
					i++;
				}
			}

		} else if (upper_bits == BleCentral.CONTINUE_BYTE) {
			// A continue packet with no start is only logged; it still reaches the response at the
			// end of the method.
			if (!advertiser.receivingPackets)// Corrupt data. Continue packet
											// without a start
				WearableLog.error("BleDeviceAdvertiser","Corrupt DATA - continue packet without a start");
			else if (fitsReceiveBuffer(data.length)) {
				for (int i = 0; i < data.length;) {
					advertiser.receiveBuffer[advertiser.sequenceNumber] = value[1 + i];
					advertiser.sequenceNumber++;
					i++;
				}
			}
		} else if (upper_bits == BleCentral.END_BYTE) {
			WearableLog.debug("BleDeviceAdvertiser","END PACKET");
			if (!advertiser.receivingPackets)// Corrupt data. End packet
											// without a start
				WearableLog.error("BleDeviceAdvertiser","Corrupt DATA- continue packet without a start");
			else if (fitsReceiveBuffer(data.length)) {
				for (int i = 0; i < data.length;) {
					WearableLog.debug("BleDeviceAdvertiser","size of large data is :"+advertiser.receiveBuffer.length +"offset is:"+advertiser.sequenceNumber);
					advertiser.receiveBuffer[advertiser.sequenceNumber] = value[1 + i];
					advertiser.sequenceNumber++;
					i++;
				}
				WearableLog.debug("BleDeviceAdvertiser","Full received data is: len:"+advertiser.sequenceNumber);
				// Copies only the filled part of receiveBuffer; for example a 19-byte start plus a
				// 5-byte end leaves sequenceNumber at 24, giving a 24-byte array.
				byte finaldata[] = new byte[advertiser.sequenceNumber];
				for (int i = 0; i < advertiser.sequenceNumber; i++) {
					finaldata[i] = advertiser.receiveBuffer[i];
				}

				WearableLog.verbose("BleDeviceAdvertiser"," Expected data has been received.");
				TransferManager.getInstance().receiveData(finaldata, true);
				// Clearing both fields lets the next start packet begin a fresh message and makes
				// stray continue or end packets fail the check above.
				advertiser.receivingPackets = false;
				advertiser.sequenceNumber = 0;

			}
		}

		// Every RX write that gets this far is acknowledged with its own value echoed back,
		// including corrupt or oversized packets.
		if (responseNeeded) {
			if (advertiser.gattServer != null) {
				advertiser.gattServer.sendResponse(device, requestId,
				        BleDeviceAdvertiser.counter, offset, value);
			}
		}
	}

	/**
	 * Returns whether length bytes still fit after sequenceNumber; with a 512-byte buffer and
	 * sequenceNumber 500, room is 12, so a 20-byte payload fails and the message is reset.
	 */
	private boolean fitsReceiveBuffer(int length) {
		if (length > advertiser.receiveBuffer.length - advertiser.sequenceNumber) {
			WearableLog.error("BleDeviceAdvertiser","Corrupt DATA - packet exceeds receive buffer");
			advertiser.receivingPackets = false;
			advertiser.sequenceNumber = 0;
			return false;
		}
		return true;
	}

	/**
	 * This method is invoked on changing the connection state
	 */

	@Override
	public void onConnectionStateChange(BluetoothDevice device, int status,
	        int newState) {
		WearableLog.error("BleDeviceAdvertiser", "Got an onConnectionStateChange Callback ");
		// The connected device is stored in both cases; notifyConnected is called directly when
		// ConnectionManager.isAndroid() is false, while otherwise ConnectionManager is updated
		// only if a device address was saved in CommPreferences.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			advertiser.connectionState = 1;
			WearableLog.info("BleDeviceAdvertiser", "Connected to GATT client");
			advertiser.device = device;
			if (!ConnectionManager.isAndroid()) {
				notifyConnected();
			} else {

				String targetAddress = CommPreferences
				        .getDeviceAddress(advertiser.context.getApplicationContext());
				if (targetAddress != null) {
					WearableLog.info("BleDeviceAdvertiser", "last Connected device not null");
					ConnectionManager.getInstance().updateConnectionState(1, 1);
					ConnectionManager.getInstance().setRemoteDevice(device);
				}
			}
			// Advertising is stopped once a client is connected.
			advertiser.setAdvertising(false);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			advertiser.connectionState = 2;
			WearableLog.info("BleDeviceAdvertiser", "Disconnected from GATT client.");
			ConnectionManager.getInstance().updateConnectionState(1, 2);
			// advertising is cleared directly before advertising is requested again, so the
			// advertiser starts from the stopped state after a disconnect.
			advertiser.advertising = false;
			advertiser.setAdvertising(true);
		}
		WearableLog.info("BleDeviceAdvertiser", "onConnectionStateChange END");
	}

	/**
	 * This method is invoked on client's descriptor read request
	 */

	@Override
	public void onDescriptorReadRequest(BluetoothDevice device, int requestId,
	        int offset, BluetoothGattDescriptor descriptor) {
		WearableLog.debug("BleDeviceAdvertiser", "Got an onDescriptorReadRequest Callback ");
		if (advertiser.gattServer != null) {
			if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.WRITE_CHARACTERISTIC_UUID) {
				WearableLog.debug("BleDeviceAdvertiser","Reading the FIFO RX desc");
			} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.NOTIFY_CHARACTERISTIC_UUID) {
				WearableLog.debug("BleDeviceAdvertiser","Reading the FIFO TX desc");
			} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.STATUS_CHARACTERISTIC_UUID) {
				WearableLog.debug("BleDeviceAdvertiser","Reading to the Credit desc");
			}
			// Replies with the descriptor's stored value, which onDescriptorWriteRequest sets for
			// non-prepared writes.
			advertiser.gattServer.sendResponse(device, requestId,
			        BleDeviceAdvertiser.counter, offset, descriptor.getValue());
		}
	}

	/**
	 * This method is invoked on client's descriptor write request
	 */
	@Override
	public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
	        BluetoothGattDescriptor descriptor, boolean preparedWrite,
	        boolean responseNeeded, int offset, byte[] value) {
		WearableLog.debug("BleDeviceAdvertiser", "Got an onDescriptorWriteRequest Callback ");
		if (advertiser.gattServer != null) {
			// The value is stored before it is checked, so even an empty write replaces the
			// descriptor value; prepared writes return without any response.
			if (preparedWrite == false) {
				descriptor.setValue(value);
			} else if (preparedWrite == true) {
				WearableLog.error("BleDeviceAdvertiser","Trying a prepared write. Currently not handled");
				return;
			}
			// An empty write has no flag byte, so once stored it is only acknowledged
			if (value == null || value.length == 0) {
				WearableLog.error("BleDeviceAdvertiser","Corrupt DATA - empty descriptor value");
				if (responseNeeded) {
					advertiser.gattServer.sendResponse(device, requestId,
					        BleDeviceAdvertiser.counter, offset, value);
				}
				return;
			}
			// LSB of the value is 1 if notification has to be turned on
			if ((value[0] & 1) == 1) {
				if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.NOTIFY_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Notification set to true for FIFO TX");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.WRITE_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Notification set to true for FIFO RX");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.STATUS_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Notification set to true for Credit");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.ADVERTISE_SERVICE_UUID) {
					// Bit 0 set on the advertise-service descriptor marks the client in a
					// persistent system property, then either announces the connection or, if
					// already connected, updates the state and saves the device.
					WearableLog.debug("BleDeviceAdvertiser", "Notification set to true for IOS");
					SystemPropertyUtil.setProperty(
                            "persist.sys.characteristics",
                            "IOS");
					if (!ConnectionManager.getInstance().isConnected()) {
						// notifyConnected sends only if device was set by a connect event and
						// notifying is true.
						notifyConnected();
					} else {
						WearableLog.debug("BleDeviceAdvertiser", "Wearable is already connected to iPhone");
						ConnectionManager.getInstance().updateConnectionState(1, 1);
						ConnectionManager.getInstance().saveDevice(advertiser.device);
					}
				} else {
					WearableLog.debug("BleDeviceAdvertiser", "error wrong desc 1");
				}
			} else {
				if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.NOTIFY_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Notification set to false for FIFO TX");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.WRITE_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Notification set to false for FIFO RX");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.STATUS_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Notification set to false for Credit");
				} else {
					WearableLog.debug("BleDeviceAdvertiser", "error wrong desc 2");
				}
			}
			// Second bit of the value is 1 if indication has to be turned on
			if ((value[0] & 2) == 2) {
				if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.NOTIFY_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Indication set to true for FIFO TX");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.WRITE_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Indication set to true for FIFO RX");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.STATUS_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Indication set to true for Credit");
				} else {
					WearableLog.debug("BleDeviceAdvertiser","error wrong desc 3");
				}
			} else {
				if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.NOTIFY_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Indication set to false for FIFO TX");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.WRITE_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Indication set to false for FIFO RX");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.STATUS_CHARACTERISTIC_UUID) {
					WearableLog.debug("BleDeviceAdvertiser","Indication set to false for Credit");
				} else if (descriptor.getCharacteristic().getUuid() == BleDeviceAdvertiser.ADVERTISE_SERVICE_UUID) {
					// Any value with bit 1 clear reaches this branch, for example 0x01 or 0x00, so
					// writing 0x01 to this descriptor runs both the connect path above and the
					// send of message code 6.
					WearableLog.debug("BleDeviceAdvertiser", "Notification set to false for IOS");
					// Unlike notifyConnected, this send is skipped when messenger is null.
					if (advertiser.messenger != null) {
						final Message msg = Message.obtain(null,
						        6, 0, 0);
						try {
							advertiser.messenger.send(msg);
						} catch (android.os.RemoteException e1) {
							e1.printStackTrace();
						}
					}
				} else {
					WearableLog.debug("BleDeviceAdvertiser","error wrong desc 4");
				}
			}
			// The response echoes the written value and is only sent while gattServer exists.
			if (responseNeeded) {
				advertiser.gattServer.sendResponse(device, requestId,
				        BleDeviceAdvertiser.counter, offset, value);
			}
		}
	}

	@Override
	public void onExecuteWrite(BluetoothDevice device, int requestId,
	        boolean execute) {
		WearableLog.debug("BleDeviceAdvertiser", "Got an onExecuteWrite Callback ");
		// Execute requests are only logged; no response is sent in either case.
		if (advertiser.gattServer != null) {
			if (execute == false) {
				WearableLog.error("BleDeviceAdvertiser", "dropping the saved packets during execute");
			} else {
				WearableLog.error("BleDeviceAdvertiser", "Trying to execute a prepared write. Not handled currently");
			}
		}
	}

	@Override
	public void onNotificationSent(BluetoothDevice device, int status) {
		// A successful notification during a multi-packet send sends the next packet; when no send
		// is in progress, or on failure, the timeout callback is removed and the retry setting
		// becomes 3 on success or 4 on failure.
		if (status == BluetoothGatt.GATT_SUCCESS && advertiser.sendingPackets) {
			advertiser.sendNextPacket();
		}
		else if(status == BluetoothGatt.GATT_SUCCESS && !advertiser.sendingPackets){
		    advertiser.handler.removeCallbacks(advertiser.timeoutRunnable);
		    ConnectionManager.getInstance().setMaxRetries(3);
		}
		else {
		    advertiser.handler.removeCallbacks(advertiser.timeoutRunnable);
		    ConnectionManager.getInstance().setMaxRetries(4);
		}
	}
};
