/*
 * Receives the binding callbacks for the cue card service and keeps CueCardManager's
 * mCueCardService in step with them. It is set from the binder when the service connects and
 * cleared to null when it disconnects, so the manager's null checks decide whether its display
 * calls reach the service.
 */
package com.welrerio.warecommgr.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrerio.warecommgr.log.WearableLog;
import cuecard.lib.shared.service.aidl.ICueCardService;

class CueCardConnection implements ServiceConnection {

   final CueCardManager manager;

   CueCardConnection(CueCardManager manager) {
      this.manager = manager;
   }

   @Override
   public void onServiceConnected(ComponentName iComponentName, IBinder iBinder) {
      WearableLog.debug("CueCardManager", "onServiceConnected");
      manager.mCueCardService = ICueCardService.Stub.asInterface(iBinder);
      if (manager.mCueCardService != null) {

         WearableLog.error("CueCardManager", "Connected to Cuecard service.");
      }
   }

   @Override
   public void onServiceDisconnected(ComponentName iComponentName) {

      WearableLog.error("CueCardManager", "onServiceDisconnected");

      manager.mCueCardService = null;
   }

}
