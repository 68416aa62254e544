/*
 * Keeps a multi-choice dialog's "all" row at index 0 in step with the other rows. checked has one
 * entry per item, while mirror has one fewer, with mirror[i-1] following row i.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final LocationSettingClickListener owner;
    final boolean[] checked;
    final String[] items;
    final boolean[] mirror;

    MultiChoiceListener(LocationSettingClickListener owner, boolean[] checked, String[] items, boolean[] mirror) {
        this.owner = owner;
        this.checked = checked;
        this.items = items;
        this.mirror = mirror;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
        ListView currentList = ((AlertDialog) dialog).getListView();
        // Toggling row 0 sets every other row, in the list view and in both arrays, to the same
        // state.
        if (which == 0) {
            checked[0] = isChecked;
            for (int i = 1; i < items.length; i++) {
                currentList.setItemChecked(i, isChecked);
                checked[i] = isChecked;
                mirror[i - 1] = isChecked;
            }
        } else {
            checked[which] = isChecked;
            mirror[which - 1] = isChecked;
            // For example, with rows all, A and B and with A already checked, checking B finds
            // checked[1] and checked[2] true and ticks row 0. Unchecking any row always clears row
            // 0.
            if (isChecked) {
                boolean isAll = true;
                for (int i = 1; i < items.length; i++) {
                    if (!checked[i]) {
                        isAll = false;
                        break;
                    }
                }
                currentList.setItemChecked(0, isAll);
            } else {
                checked[0] = false;
                currentList.setItemChecked(0, false);
            }
        }
    }
}
