/*
 * A countdown that sets the owning TrackerViewActivity's countdownRunning flag to true on every
 * tick and to false when it ends. If the progress bar is still shown when the countdown ends,
 * loading is hidden and a location fetch error snackbar appears.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.os.CountDownTimer;

import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

class LocationFetchTimer extends CountDownTimer
{
	final TrackerViewActivity owner;

	LocationFetchTimer(TrackerViewActivity activity, long baseValue, long increment)
	{
		super(baseValue, increment);
		this.owner = activity;
	}

	@Override
	public void onFinish()
	{
		this.owner.countdownRunning = false;
		if (this.owner.progressBar.isShown())
		{
			this.owner.hideLoading();
			Snackbar.make(owner.coordinatorLayout, owner.getString(R.string.location_fetch_error), 0)
					.show();
		}
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		this.owner.countdownRunning = true;
	}
}
