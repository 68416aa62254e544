package com.welrerio.warecommgr.agent;

import android.os.Looper;

import com.welrerio.warecommgr.log.WearableLog;

/**
 * Quits the looper of the thread it runs on, ending the processing of an AgentHandler.
 */
class QuitLooperRunnable implements Runnable{
   
   final AgentManager manager;
   final String name;
   
   QuitLooperRunnable(AgentManager manager, String name) {
      this.manager = manager;
      this.name = name;
   }
   
   @Override
   public void run() {
      // Acts on the looper of the posting thread; quitSafely still lets already-due messages run.
      // A thread without a looper is left untouched.
      if(Looper.myLooper() != null){
         WearableLog.verbose("AgentManager:", "Quitting the AgentHandler: "+name);
         Looper.myLooper().quitSafely();
      }
   }
}
