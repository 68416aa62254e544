package com.welrerio.warecommgr.agent;

import android.os.Bundle;

import com.welrerio.warecommgr.aidl.CommunicationServiceCallback;
import com.welrerio.warecommgr.log.WearableLog;

/**
 * Handles off the messages and incoming data by forwarding it the respective agents
 *
 */
class AgentConnectionCallback extends  CommunicationServiceCallback.Stub {

   final AgentManager agentManager;

   AgentConnectionCallback(AgentManager manager){
      agentManager = manager;
   }

   /**
    * Connection status changed.
    * @param status
    * updates the connection status and notifies the agent manager
    */
   @Override
   public void onStatusChanged(int status, int connectionType, int avgRTT) {
      // Runs on a binder thread. Statuses other than 1 and 2 are ignored.
      WearableLog.error("AgentManager:", "WearableConnection State Changed to :"+status);
      if(1 == status) { // connected
         // -1 means no connect has been seen yet: the first connect starts sending, later ones
         // notify a reconnect.
         if(-1 == agentManager.connectionState) {
            agentManager.connectionState = 1;
            agentManager.startSendingData(connectionType, avgRTT);
         } else {
            agentManager.connectionState = 1;
            agentManager.onWearableConnected(connectionType, avgRTT);
         }
      } else if(2 == status) { // disconnected
         // A disconnect before any connect keeps -1, so the next connect still counts as the
         // first; the disconnect is always notified.
         if(-1 != agentManager.connectionState) {
            agentManager.connectionState = 2;
         }
         agentManager.onWearableDisconnected();
      }
   }

   /**
    * Forwards the incoming data to the respective agents
    * @param uri
    * @param data The data has to be forwarded to the different agents. it will be forwarded only if the
    * uri is matching.
    */
   @Override
   public void onData(String uri, byte [] data) {
      
      WearableLog.debug("AgentManager:", "onDataReceived URI:"+uri);
      
      // A null payload is dropped; an empty array is still forwarded.
      if(data == null){
         WearableLog.error
         ("AgentManager:", "Received Null Data.");
         return;
      }
      final Bundle bundle = new Bundle();
      bundle.putString("com.welrerio.warecommgr.agent.EXTRAS_URI", uri);
      bundle.putByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA", data);
      // Routed by URI as message 1004, with the URI and data in the Bundle.
      agentManager.sendMessageToRegisteredAgents(uri, 1004, bundle);

      WearableLog.verbose("AgentManager:", "onDataReceived Exit!.");
   }

   /**
    * After the data is sent, this function will be triggered and forwards the message to the
    * agents if the uri matches
    * @param success
    * @param txnId
    * @param uri
    * @param userdata
    */
   @Override
   public void onMessage(int success, int txnId, String uri, String userdata) {
      
      WearableLog.debug("AgentManager:", "onDataSent: uri:"+uri+" status: "+success+" tnxId: "+txnId);
      
      final Bundle bundle = new Bundle();
      bundle.putString("com.welrerio.warecommgr.agent.EXTRAS_URI", uri);
      bundle.putInt("com.welrerio.warecommgr.agent.EXTRAS_STATUS", success);
      bundle.putString("userdata", userdata);
      // Send results are routed as message 1003, carrying status and userdata but no payload.
      agentManager.sendMessageToRegisteredAgents(uri, 1003, bundle);

      WearableLog.verbose("AgentManager:", "onDataSent Exit!.");
   }

   /**
    * Errors from the service are ignored.
    */
   @Override
   public void onError(String error) {
   
   }

}
