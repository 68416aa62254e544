/*
 * Runnable that collapses the owning TrackerViewActivity's bottom sheet by passing false to
 * setBottomSheetExpanded.
 */
package com.welrerio.bwcompanion.tracker.ui;

class ResetLoadingRunnable implements Runnable
{
	final TrackerViewActivity owner;

	ResetLoadingRunnable(TrackerViewActivity activity)
	{
		this.owner = activity;
	}

	@Override
	public void run()
	{
		owner.setBottomSheetExpanded(false);
	}
}
