/*
 * Runs one Runnable on a chosen Looper's thread after a fixed delay: schedule posts it, and cancel
 * removes every callback and message on this timer's own Handler.
 */
package com.welrerio.warecommgr.ble;

import android.os.Handler;
import android.os.Looper;

public class CountdownTimer
{
    private long timeoutMillis;
    private Runnable task;
    private Handler handler;

    public CountdownTimer(long ms, Looper loop, Runnable r)
    {
        this.timeoutMillis = ms;
        this.task = r;
        this.handler = new Handler(loop);
    }

    public void cancel()
    {
        handler.removeCallbacksAndMessages(null);
    }

    public void schedule()
    {
        handler.postDelayed(task, timeoutMillis);
    }
}
