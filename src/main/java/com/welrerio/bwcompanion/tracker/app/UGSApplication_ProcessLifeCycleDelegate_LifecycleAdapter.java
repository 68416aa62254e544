/*
 * Routes process lifecycle events to ProcessLifeCycleDelegate: ON_START calls onMoveToForeground,
 * ON_STOP calls onMoveToBackground, and other events are ignored.
 */
package com.welrerio.bwcompanion.tracker.app;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class UGSApplication_ProcessLifeCycleDelegate_LifecycleAdapter implements GeneratedAdapter {
    final UGSApplication.ProcessLifeCycleDelegate delegate;

    UGSApplication_ProcessLifeCycleDelegate_LifecycleAdapter(UGSApplication.ProcessLifeCycleDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The delegate has no catch-all handler, so calls made for any-event dispatch are skipped.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger, the method runs only if the logger approves the name with call type
            // 1; without a logger it always runs.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                delegate.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                delegate.onMoveToBackground();
            }
            return;
        }
    }
}
