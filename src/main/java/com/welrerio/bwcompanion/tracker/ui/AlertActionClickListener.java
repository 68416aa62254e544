package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;
import android.view.View;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.smartmessaging.NotificationHelper;
import app.connection.MessageKeys;
import app.core.wearable.device.model.UserInfo;

/**
 * Type 2 opens the tracker map when the alert event has a location. Type 3 reports action 1,
 * which closes the alert. Anything else just closes it.
 */
class AlertActionClickListener implements View.OnClickListener {
    final EventAlertActivity owner;

    AlertActionClickListener(EventAlertActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if(owner.alertType == 2) {
            UserInfo memberInfo = UgsDBHelper.getMember(owner.context, owner.alertEvent.getMemberId());
            // The coordinates sent below come from the event, so the event's location is checked.
            if(owner.alertEvent.getLocation() != null) {
                Intent intent = new Intent(owner, TrackerViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.welrerio.bwcompanion.tracker.agents.geofence.ShowAlert");
                intent.putExtra(MessageKeys.watchIdKey, owner.alertEvent.getMemberId());
                intent.putExtra(MessageKeys.latKey,owner.alertEvent.getLocation().getLatitude());
                intent.putExtra(MessageKeys.lngKey,owner.alertEvent.getLocation().getLongitude());
                intent.putExtra(MessageKeys.accuracyKey,owner.alertEvent.getLocation().getAccuracy());


                NotificationHelper.getInstance(owner.context).cancelNotification(owner.context, 5, null);
                owner.startActivity(intent);
                owner.finish();
            }else{
                owner.finish();
            }


        } else if(owner.alertType == 3) {
            owner.reportAlertAction(1);
        } else {
            owner.finish();
        }

    }
}
