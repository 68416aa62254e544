package com.welrerio.warecommgr.ble;

import com.welrerio.warecommgr.log.WearableLog;

/**
 * This class is used to advertise the services
 */
class AdvertiseTask implements Runnable {
	/**
	 * Only the advertising flag is checked; setAdvertising(true) is called only while that flag is
	 * false.
	 */
	final BleDeviceAdvertiser advertiser;

	AdvertiseTask(BleDeviceAdvertiser advertiser) {
		this.advertiser = advertiser;
	}

	/**
	 * This method starts advertising if it is not already running
	 */
	@Override
	public void run() {
		WearableLog.info("BleDeviceAdvertiser", "Advertise Services");
		if (advertiser.advertising == false) {
			advertiser.setAdvertising(true);
		}
	}
}
