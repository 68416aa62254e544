package com.welrerio.bwcompanion.tracker.testing;

import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.mqtt.MqttUpdateHandler;
import com.welrerio.bwcompanion.tracker.app.ServiceInitializer;
import com.welrerio.bwcompanion.tracker.app.UGSApplication;
import com.welrerio.bwcompanion.tracker.app.UGSConnectionManager;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.smartmessaging.SmartMessagingManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric gives each test a new Application but keeps static state from earlier tests. The
 * app's process-wide singletons that bind the first Context they see (the local broadcast
 * manager, the event history's context, the once-per-process init, the connection state and its
 * listeners) are put back as a new process has them, and the Application's start-up init runs
 * again for this test's app.
 */
public final class FreshProcess {

    private FreshProcess() {
    }

    public static void start(Application app) throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(EventHistoryManager.class, "appContext", null);
        EventHistoryManager.getInstance().unregisterMqttListener();
        new MqttUpdateHandler().unregister();
        new SmartMessagingManager().unregisterBroadcastListener();
        setStatic(UGSConnectionManager.class, "connectionState", 5);
        // Only this app's own listener (added by its onCreate); earlier apps' and activities' go.
        List<?> listeners = (List<?>) getStatic(UGSConnectionManager.class, "connectionListeners");
        listeners.removeIf(listener -> !isOwnedBy(listener, app));
        setStatic(UGSApplication.class, "userId", null);
        setStatic(UGSApplication.class, "accessToken", null);
        setStatic(ServiceInitializer.class, "initialized", false);
        setStatic(UGSApplication.class, "cloudConnected", false);
        setStatic(UGSApplication.class, "foreground", true);
        ServiceInitializer.init(app);
    }

    private static boolean isOwnedBy(Object listener, Application app) {
        try {
            Field owner = listener.getClass().getDeclaredField("app");
            owner.setAccessible(true);
            return owner.get(listener) == app;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
