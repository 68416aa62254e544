/*
 * Refreshes a MessageAdapter and then positions its list according to the static
 * MessageAdapter.lastLoadedPosition. For 0 it only refreshes; for 1 it scrolls to an offset from
 * the last row id; for 2 it scrolls to a requested row, or anchors the list at the bottom when
 * that row is the last one. It works directly on the adapter's recyclerView, progressBar and
 * context fields and hides the progress bar after types 1 and 2.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

class NotifyDataChangedTask implements Runnable
{
    private static final String TAG = "DataAdapter";
    /**
     * Subtracted from the last row id to get the base offset for load type 1.
     */
    private static final int VISIBLE_ITEM_COUNT = 100;

    final MessageAdapter adapter;
    final Bundle args;

    /**
     * Instantiates a new notify data changed task.
     *
     * @param adapter the adapter
     * @param args    the args
     */
    NotifyDataChangedTask(MessageAdapter adapter, Bundle args)
    {
        this.adapter = adapter;
        this.args = args;
    }
    /**
     * Notifies the adapter and restores the scroll position for the current load type.
     */
    @Override
    public void run()
    {
        Log.d(TAG, "doNotifyDataChanged : " + MessageAdapter.lastLoadedPosition);
        switch (MessageAdapter.lastLoadedPosition)
        {
            case 0:
                adapter.notifyDataSetChanged();
                break;
            case 1:
                int lastRowId = new SmartMessagingManager().getLastRowId();
                // Example: lastRowId 250 gives 150; lastRowId 60 gives -10, which is clamped to 0.
                int itemCount = lastRowId - VISIBLE_ITEM_COUNT;
                if (itemCount < 0)
                {
                    itemCount = 0;
                }
                LinearLayoutManager reLayoutManager =  (LinearLayoutManager) adapter.recyclerView.getLayoutManager();
                // Read before notifyDataSetChanged, so it reflects the layout before the refresh.
                // Example: base 150 plus position 7 scrolls to 157. With no fully visible item
                // this is -1, which lowers the target by one.
                int childCount = reLayoutManager.findLastCompletelyVisibleItemPosition();
                int scrollPosition = itemCount + childCount;
                Log.d(TAG, "doNotifyDataChanged - itemCount : " + itemCount + " lastRowID : " + lastRowId + " - scrollPosition : " + scrollPosition);
                adapter.notifyDataSetChanged();
                reLayoutManager.scrollToPosition(scrollPosition);
                if (adapter.progressBar != null)
                {
                    adapter.progressBar.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (args != null)
                {
                    // A missing row_id gives -1.
                    int scrollPosition2 = args.getInt("row_id", -1);
                    int lastCount = new SmartMessagingManager().getLastRowId();
                    // When the requested row is the last row id, a new manager with stackFromEnd
                    // replaces the current one so the list sits at its end. Otherwise the row id
                    // itself is used as the scroll position.
                    if (scrollPosition2 == lastCount)
                    {
                        adapter.notifyDataSetChanged();
                        LinearLayoutManager layoutManager =  new LinearLayoutManager(adapter.context);
                        layoutManager.setStackFromEnd(true);
                        adapter.recyclerView.setLayoutManager(layoutManager);
                    }
                    else
                    {
                        LinearLayoutManager layoutManager =  (LinearLayoutManager) adapter.recyclerView.getLayoutManager();
                        adapter.notifyDataSetChanged();
                        layoutManager.scrollToPosition(scrollPosition2);
                    }
                }
                if (adapter.progressBar != null)
                {
                    adapter.progressBar.setVisibility(View.GONE);
                }
                break;
            default:
                Log.e(TAG, "Invalid CursorLoadType");
                break;
        }
    }
}
