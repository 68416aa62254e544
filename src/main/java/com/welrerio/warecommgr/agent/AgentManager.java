/*
 * Loads handler class names from asset text files, creates each handler by reflection on its own
 * background HandlerThread, and sends lifecycle and data messages to them. The constructor sets
 * the order: build the handlers, post start message 1000, subscribe to the communication service
 * with all handlers' receiver URIs, and start sending at once if the service already reports
 * ready. The package-private connected, disconnected and URI-dispatch methods are entry points for
 * the connection callback, which holds a reference to this manager. shutdown sends stop message
 * 1010, posts a QuitLooperRunnable to each handler, drops the map and unregisters the callback.
 */
package com.welrerio.warecommgr.agent;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.util.ArrayMap;

import com.welrerio.warecommgr.aidl.CommunicationService2;
import com.welrerio.warecommgr.aidl.CommunicationServiceCallback;
import com.welrerio.warecommgr.core.SystemPropertyUtil;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

public class AgentManager {
    /**
     * Read once when the class loads; "connected" selects agents_connected.txt, and any other
     * value, including the default "tethered", selects agents_tethered.txt.
     */
    private static final String WATCH_CONN_TYPE = SystemPropertyUtil.getPropertyOrDefault("persist.sys.watch.conn.type", "tethered");
    /**
     * Static, so the value from the most recent constructor is shared by every AgentManager
     * instance and is what each newly built handler receives.
     */
    private static boolean standalone = false;
    private Context context = null;
    private CommunicationService2 wearableClient = null;
    /**
     * Starts at -1, is set to 1 in the constructor when the service is already ready, and returns
     * to -1 on shutdown.
     */
    int connectionState = -1;
    /**
     * Keyed by the name each handler returns from getName(), not by class name; a later handler
     * reporting the same name replaces the earlier entry.
     */
    private ArrayMap<String, AgentHandler> agentHandlers = new ArrayMap<>();
    /**
     * Holds only handlers that returned a non-empty URI array, under the same keys as
     * agentHandlers.
     */
    private ArrayMap<String, String []> agentUris = new ArrayMap<>();
    private boolean started = false;
    /**
     * Created with a reference to this manager; the same instance is passed to subscribe and later
     * to unregisterCallback.
     */
    CommunicationServiceCallback callback = new AgentConnectionCallback(this);

    public AgentManager(Context context, CommunicationService2 client, boolean standalone) {
        WearableLog.debug("AgentManager:", "onCreate Enter !");
        this.context = context;
        wearableClient = client;
        this.standalone = standalone;

        // Handlers must exist before ensureStarted and subscribe; otherwise the start broadcast
        // reaches nobody and collectReceiverUris returns null.
        createAgentHandlers();

        ensureStarted();

        try {
            // null is passed as the URI list when no handler registered any URIs.
            wearableClient.subscribe(callback, AgentManager.class.getPackage().getName(), collectReceiverUris());

            // Covers a link that is already up at subscription time: sending starts immediately,
            // with getState() as the connection type and getVersion() as the supported version.
            if (wearableClient.isReady()) {
                connectionState = 1;
                WearableLog.error("AgentManager:", "Wearable is connected already. Start Sending data");
                int wearVersion = wearableClient.getVersion();
                startSendingData(wearableClient.getState(), wearVersion);
            }
        } catch (RemoteException e) {
            // A RemoteException here leaves the handlers created and started, with connectionState
            // still at -1.
            e.printStackTrace();
        }
    }

    /**
     * Each listed class needs a public constructor taking (Looper, Context, CommunicationService2,
     * boolean); a class that fails lookup or construction is logged and skipped, and the remaining
     * classes are still created.
     */
    private void createAgentHandlers() {
        WearableLog.debug("AgentManager:", "CreateAgentHandlers Enter!. ");

        //Instantiate Agents and create Handlers
        String [] agentNames = getAgentClassNames(context);

        if (agentNames == null) {
            WearableLog.error("AgentManager:", "No Agents registered..");
            return;
        }
        for (int index = 0; index < agentNames.length; index++) {
            String className = agentNames[index];
            WearableLog.debug("AgentManager:", "CreateAgentHandlers: className: " + className);
            try {
                Class<?> cls = Class.forName(className);
                Constructor<?> ctor = cls.getConstructor(new Class<?>[] {Looper.class,
                        Context.class,
                        CommunicationService2.class,
                        boolean.class});

                // One background-priority thread per handler, named after the class; start() must
                // come before getLooper(), which waits until the thread's looper is prepared.
                final HandlerThread handlerThread =
                        new HandlerThread(cls.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                AgentHandler obj = (AgentHandler)ctor.newInstance(handlerThread.getLooper(), context, wearableClient, standalone);

                String agentName = obj.getName();
                WearableLog.debug("AgentManager:", "Created Agent Handler : " + agentName);
                agentHandlers.put(agentName, obj);

                //Collect the Uri's from agentHandler and add them.
                String [] uris = obj.getReceiverUris();
                if (uris != null && uris.length > 0) {
                    WearableLog.verbose("AgentManager:", "registering " + agentName + " for uris : " + Arrays.toString(uris));
                    agentUris.put(agentName, uris);
                }
            } catch (ClassNotFoundException e) {
                WearableLog.error("AgentManager:", "No Agent with name " + className + " Exists");
            } catch (NoSuchMethodException e) {
                WearableLog.error("AgentManager:", "No construcor for Agent: " + className);
            } catch (InstantiationException e) {
                WearableLog.error("AgentManager:", "InstantiationException: " + className+ " Agent couldn't be created.");
            } catch (IllegalAccessException e) {
                WearableLog.error("AgentManager:", "AccessException: " + className + " Agent couldn't be created");
            } catch (InvocationTargetException e) {
                WearableLog.error("AgentManager:", "InvocationTargetException: " + className + " Agent couldn't be created");
            } catch (NullPointerException e) {
                WearableLog.error("AgentManager:", "NullPointerException: " + className + " Agent couldn't be created");
            }
        }
    }

    /**
     * Concatenates every handler's URIs in map order and keeps duplicates: {A:["u1","u2"],
     * B:["u2"]} yields ["u1","u2","u2"]. Returns null, not an empty array, when no handler
     * registered URIs.
     */
    private String [] collectReceiverUris() {
        String [] allUris = null;
        if (agentUris == null || agentUris.isEmpty()) {
            WearableLog.verbose("AgentManager:", "No callback URI's registed by Agents");
            return null;
        }

        ArrayList<String> allUrisSet = new ArrayList<String>();
        for (int index = 0; index < agentUris.size(); index++) {
            allUrisSet.addAll(Arrays.asList(agentUris.valueAt(index)));
        }

        allUris = allUrisSet.toArray(new String[allUrisSet.size()]);
        return allUris;
    }

    /**
     * Sends message 1000 at most once until shutdown resets the flag; the constructor and
     * startSendingData both go through here.
     */
    private void ensureStarted() {
        if (!started) {
            broadcastMessage(1000);
            started = true;
        }
    }

    private boolean isAgentMapEmpty() {
        // Also true after shutdown, which sets agentHandlers to null, so the broadcast and lookup
        // methods then return early.
        return agentHandlers == null || agentHandlers.isEmpty() ? true : false;
    }

    final void onWearableDisconnected() {
        WearableLog.verbose("AgentManager:", "on wearable connection state changed - disconnected!.");
        broadcastMessage(1011);
    }

    /**
     * Collects the map keys of handlers whose isInitialSyncRequired() is true; returns null when
     * there are no handlers, and an empty list when handlers exist but none need a sync.
     */
    public ArrayList<String> getInitialSyncAgentNames() {
        ArrayList<String> initialSyncAgents = new ArrayList<>();

        if (isAgentMapEmpty()) {
            WearableLog.error("AgentManager:", "No Agents registered for Initial Sync..");
            return null;
        }

        for (int index = 0; index < agentHandlers.size(); index++) {
            AgentHandler agent = agentHandlers.valueAt(index);
            if (agent != null && agent.isInitialSyncRequired()) {
                initialSyncAgents.add(agentHandlers.keyAt(index));
            }
        }
        return initialSyncAgents;
    }

    public AgentHandler getAgent(final String agentName) {
        if (isAgentMapEmpty() || agentName == null) {
            WearableLog.error("AgentManager:", "No Agents registered or name is NULL..");
            return null;
        }

        return agentHandlers.get(agentName);
    }

    /**
     * For each handler, message 1010 is queued before the QuitLooperRunnable is posted to the same
     * queue, so the handler processes the stop message first. The map is then set to null, so
     * later broadcasts and lookups do nothing.
     */
    public void shutdown() {
        if (isAgentMapEmpty()) {
            return;
        }

        for (int index = 0; index < agentHandlers.size(); index++) {
            AgentHandler agent = agentHandlers.valueAt(index);
            String name = agent.getName();
            if (agent != null) {
                //Send shutDown to the Agent
                Message.obtain(agent, 1010).sendToTarget();
                //Quit this Agent handler Thread.
                agent.post(new QuitLooperRunnable(this, name));
                agentHandlers.remove(agent);
            }
        }

        // With the map already null, a later ensureStarted finds no handlers and only sets the
        // flag back to true.
        started = false;
        agentHandlers = null;
        connectionState = -1;

        if (wearableClient != null) {
            try {
                wearableClient.unregisterCallback(callback, AgentManager.class.getPackage().getName());
            } catch (RemoteException e) {
                WearableLog.debug("AgentManager:", "Exception while unregistering callback.. !.");
            }
        }
    }
    /**
     * Both ints travel as arg1 and arg2 of message 1012 to every handler.
     */
    final void onWearableConnected(int wearConnType, int wearSupportVersion) {
        WearableLog.verbose("AgentManager:", "on wearable connection state changed - connected!.");
        broadcastMessageWithArgs(1012, wearConnType, wearSupportVersion);
    }

    /**
     * Each non-null handler receives the bare message on its own thread, in the order the map
     * yields them.
     */
    private void broadcastMessage(final int msgType) {
        if (isAgentMapEmpty()) {
            return;
        }

        for (int index = 0; index < agentHandlers.size(); index++) {
            AgentHandler agent = agentHandlers.valueAt(index);
            if (agent != null) {
                Message.obtain(agent, msgType).sendToTarget();
            }
        }
    }

    /**
     * param1 becomes arg1 and param2 becomes arg2 of each message.
     */
    private void broadcastMessageWithArgs(final int msgType, final int param1, final int param2) {
        if (isAgentMapEmpty()) {
            return;
        }

        for (int index = 0; index < agentHandlers.size(); index++) {
            AgentHandler agent = agentHandlers.valueAt(index);
            if (agent != null) {
                Message.obtain(agent, msgType, param1, param2).sendToTarget();
            }
        }
    }

    /**
     * Delivers only to handlers whose URI array contains receiverUri by equals, and attaches the
     * Bundle as msg.obj when it is non-null. Example: with A registered for ["u1"] and B for
     * ["u2"], a call with "u2" reaches only B. A handler that registered no URIs never receives
     * these messages.
     */
    void sendMessageToRegisteredAgents(final String receiverUri,
                                               final int messageType,
                                               final Bundle data) {
        WearableLog.verbose("AgentManager:", "sendMessageToRegisteredAgents Enter: uri: " + receiverUri);

        if (isAgentMapEmpty() || agentUris == null || agentUris.isEmpty()) {
            WearableLog.error("AgentManager:",
                    "Can't send message as AgentMap or AgentsReceiverUri's is empty.");
            return;
        }

        for (int index = 0; index < agentUris.size(); index++) {
            String agentName = agentUris.keyAt(index);
            String [] uris = agentUris.valueAt(index);

            WearableLog.verbose("AgentManager:", "Agent: " + agentName + "uris: " + Arrays.toString(uris));
            if (uris != null && uris.length != 0) {
                if (Arrays.asList(uris).contains(receiverUri)) {
                    AgentHandler agentHandler = agentHandlers.get(agentName);
                    if (agentHandler != null) {
                        if (data != null)
                            Message.obtain(agentHandler, messageType, data).sendToTarget();
                        else
                            Message.obtain(agentHandler, messageType).sendToTarget();
                    } else {
                        WearableLog.verbose("AgentManager:", "Agent: " + agentName + " handler is null!");
                    }
                } else {
                    WearableLog.verbose("AgentManager:", agentName + " does not registered for this uri:" + receiverUri);
                }

            } else {
                WearableLog.verbose("AgentManager:", agentName + " does not registered for any Uris");
            }
        }

    }

    /**
     * Because ensureStarted runs first, message 1000 is queued ahead of 1001 whenever the start
     * message was not yet sent; 1001 carries the connection type as arg1 and the version as arg2.
     */
    public void startSendingData(int wearConnType, int wearSupportVersion) {
        WearableLog.verbose("AgentManager:", "startSendingData Enter!.");

        ensureStarted();
        broadcastMessageWithArgs(1001, wearConnType, wearSupportVersion);

        WearableLog.verbose("AgentManager:", "startSendingData Exit!.");
    }

    /**
     * Each line of the base list is followed by each line of the connection-type list, and every
     * line is treated as a fully qualified class name. Returns null when context is null or when
     * both files yield no lines.
     */
    public static String[] getAgentClassNames(Context context) {
        if (context == null) {
            return null;
        }

        ArrayList<String> allLines = new ArrayList<String>();
        // A watch type of 2 selects agents_kids.txt; any other value selects agents.txt.
        final String AGENTLISTFILE = (2 == CommPreferences.getWatchType(context)) ? "agents_kids.txt" : "agents.txt";

        allLines.addAll(readAgentList(AGENTLISTFILE, context));

        // read agents of different type
		final String type_agents = ("connected".equals(WATCH_CONN_TYPE)) ?
                "agents_connected.txt" : "agents_tethered.txt" ;

        allLines.addAll(readAgentList(type_agents, context));

        int size = allLines.size();
        if (size > 0) {
            return allLines.toArray(new String[size]);
        }

        return null;
    }

    /**
     * Returns every line of the asset as read, blank lines included; if the file cannot be opened
     * the list is empty, and a read error keeps the lines read before it. The result is never
     * null.
     */
    private static ArrayList<String> readAgentList(String filePath, Context context) {
        ArrayList<String> retList = new ArrayList<String>();
        BufferedReader reader = null;

        try {
            InputStream is = context.getAssets().open(filePath);
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                retList.add(line);
            }
        } catch (IOException e) {
            WearableLog.debug("AgentManager:", "Error while opening agents file: " + filePath);
        } finally {
            // reader is null only if opening the asset or building the reader failed; closing it
            // also closes the wrapped asset stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    /* ignore */
                }
            }
        }
        return retList;
    }

}
