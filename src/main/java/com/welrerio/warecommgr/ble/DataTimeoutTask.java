/*
 * When it runs, reads the retry count shared through ConnectionManager; only when that count is
 * exactly 1 does it log a timeout and set the count back to 3.
 */
package com.welrerio.warecommgr.ble;

import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.log.WearableLog;

class DataTimeoutTask implements Runnable {
    final BleDeviceAdvertiser advertiser;
    DataTimeoutTask(BleDeviceAdvertiser advertiser){
        this.advertiser=advertiser;
    }
    
    
    @Override
    public void run() {
        ConnectionManager connManager = ConnectionManager.getInstance();
        if (1 == connManager.getMaxRetries()) {
            WearableLog.error("BleDeviceAdvertiser",
                    "Data transfer TIMEOUT .. resetting the transaction state");
            connManager.setMaxRetries(3);
        }
    }

}
