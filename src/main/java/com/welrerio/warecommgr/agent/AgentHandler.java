package com.welrerio.warecommgr.agent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Base for agents that run on the given looper; subclasses supply name, display name, initial-sync
 * need and receiver URIs.
 */
public abstract class AgentHandler extends Handler{

   public AgentHandler(Looper iLooper) {
      super(iLooper);
   }

   /**
    * Checks if all the permissions are granted to the application
    * @param context
    * @param iPermissions
    * @return true if all are granted else false
    */
   public boolean hasPermissions(Context context, String[] iPermissions) {
      boolean retVal = true;
      // Below API 23 permissions are granted at install, so true is returned. An empty array also
      // yields true.
      if(Build.VERSION.SDK_INT >= 23){
         for(String permission : iPermissions) {
            if(ContextCompat.checkSelfPermission(context, permission)!=PackageManager.PERMISSION_GRANTED){
               retVal = false;
               break;
            }
         }
      }
      return retVal;
   }

   public abstract String getName();

   public abstract String getDisplayName();

   public abstract boolean isInitialSyncRequired();

   public abstract String [] getReceiverUris();
}
