/*
 * Shows tracker event history in a RecyclerView, either for one selected device (mode 2) or for
 * all devices (mode 1). onCreateView asks the shared EventHistoryManager for events and hands it
 * TimelineLoadCallback instances, whose onRecordsLoaded builds the list on an initial load and
 * later prepends newer events, appends older ones or replaces the top of the list.
 * insertGroupHeaders and replaceEvents edit the same events list and adapter in place, adding
 * "date_group" header entries where consecutive entries fall on different days. A content observer
 * on system settings, registered in onAttach and unregistered in onDetach, redraws every row when
 * those settings change.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.wearable.device.model.CacheListener;
import app.core.wearable.device.model.TrackerEventData;

import com.welrerio.bwcompanion.tracker.ui.BaseTrackerFragment;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class TimelineFragment extends BaseTrackerFragment {

	static final String TAG = TimelineFragment.class.getSimpleName();

	/**
	 * Package-private so that NewEventsClickListener can hide it directly.
	 */
	TextView newEventsView;
	RecyclerView recyclerView;
	ProgressBar refreshProgress;
	private TextView emptyView;

	private SwipeRefreshLayout swipeRefresh;

	/**
	 * The hosting activity, set in onAttach and cleared in onDetach, so callbacks that finish
	 * after detach must check it for null.
	 */
	CacheListener interaction;
	/**
	 * Null or empty means no filter, and onRecordsUpdated then accepts updates from every device.
	 */
	String filterId; // keeps track of currently selected device

	EventHistoryManager loader;
	private TimelineAdapter adapter;
	/**
	 * Backing list of the adapter, holding events and "date_group" headers. An initial load
	 * replaces it wholesale; every other load type edits it in place and sends matching adapter
	 * notifications.
	 */
	private List<HistoryEvent> events;
	private LinearLayoutManager layoutManager;

	/**
	 * Banner total that grows with each refresh batch until NewEventsClickListener resets it.
	 */
	int newEventCount = 0;
	private ProgressDialog progressDialog;
	/**
	 * Day-only pattern, so that parsing through it truncates timestamps to calendar days and
	 * header logic compares days, not times.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	private ContentObserver settingsObserver;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof CacheListener) {
			interaction = (CacheListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement ITrackerFragmentInteraction");
		}
		// The null check registers the observer once per instance; passing true makes it fire for
		// changes under any URI below the system settings URI.
		if (settingsObserver == null) {
			settingsObserver = new SettingsObserver();
			context.getContentResolver().registerContentObserver(
					Settings.System.CONTENT_URI, true, settingsObserver);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The filter and the progress dialog both depend on arguments set by newInstance; without
		// arguments progressDialog stays null.
		if (getArguments() != null) {
			filterId = getArguments().getString("_id");
			if(getResources().getBoolean(R.bool.isSprintBuild)){
				progressDialog=new ProgressDialog(getActivity(), R.style.MyAlertDialogStyle);
			}
			else {
				progressDialog=new ProgressDialog(getActivity());
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View v = inflater.inflate(R.layout.fragment_timeline, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.tlListView);
		newEventsView = (TextView) v.findViewById(R.id.tlNewEvents);
		emptyView = (TextView)v.findViewById(R.id.tlEmptyTimeline);
		refreshProgress = (ProgressBar) v.findViewById(R.id.tlRefreshProgress);
		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.tlSwipeRefresh);

		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		// getInstance returns a shared manager. Mode 2 with a filter loads one device and mode 1
		// loads all; any other combination loads nothing until handleIntent or onHiddenChanged
		// runs.
		loader = EventHistoryManager.getInstance();
		// mode 2: a single selected device, mode 1: all devices
		if (filterId != null && mode == 2) {
			loader.loadEvents(getActivity(), filterId, new TimelineLoadCallback());
		} else {
			if (mode == 1) {
				loader.loadAllEvents(getActivity(), new TimelineLoadCallback());
			}
		}

		// Paging and pull-to-refresh are delegated to helper listeners that are given this
		// fragment.
		LoadMoreScrollListener scrollListener = new LoadMoreScrollListener(this, layoutManager);
		recyclerView.addOnScrollListener(scrollListener);
		swipeRefresh.setOnRefreshListener(new RefreshListener(this));

		loader.setListener(getContext(), new TimelineLoadCallback());
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because the manager is shared through getInstance, it is reset here rather than left
		// holding this fragment's state.
		loader.reset();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		interaction = null;
		if (settingsObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(settingsObserver);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {

			// The callback is registered again on becoming visible, and setEmptyVisible(false)
			// shows the placeholder until onRecordsLoaded decides otherwise.
			loader.setListener(getContext(), new TimelineLoadCallback());
			setEmptyVisible(false);

			// Mode 2 reloads the device chosen in wearableRegistry. Any other mode clears the
			// filter and loads all devices.
			if (mode == 2) {
				// watch change
				filterId = wearableRegistry.selectedMember.getId();
				updateWatch(wearableRegistry.selectedMember);

			} else {
				clearAll();
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismissing here keeps the modal dialog from staying up after the fragment stops being
		// visible.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Mode 1 reloads every device key in wearableRegistry.membersByKey, and mode 2 reloads only the
	 * selected device. With no ids the reload is skipped.
	 */
	private void loadSelectedTimeline() {

		// Example: if membersByKey has keys "a" and "b", mode 1 requests {"a", "b"}. In any mode
		// other than 1 or 2, ids stays null and no request is sent.
		String[] ids = null;
		if (mode == 1) {
			ArrayList<String> deviceIds = new ArrayList<>();
			for (Map.Entry<String, ?> idToObjLike : wearableRegistry.membersByKey
					.entrySet()) {
				deviceIds.add(idToObjLike.getKey());
			}
			ids = deviceIds.toArray(new String[deviceIds.size()]);

		} else if (mode == 2) {
			ids = new String[]{wearableRegistry.selectedMember.getId()};
		}

		if (ids != null && ids.length > 0) {
			loader.requestLocations(getContext(), ids, new ReloadCallback(this));
		}

	}

	@Override
	public void updateWatch(TrackerEventData selected) {

		// The banner is hidden because its count belonged to the previously shown device.
		filterId = selected.getId();
		if (newEventsView != null) {
			newEventsView.setVisibility(View.GONE);
		}
		loader.loadEvents(getActivity(), filterId, new TimelineLoadCallback());
	}

	@Override
	public void removeWatch(TrackerEventData selected) {

		// Only mode 1 mixes devices in one list, so only that mode redraws; in mode 2 nothing
		// happens.
		if (mode == 1) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void showWatch(TrackerEventData selected) {
	}

	@Override
	public void hideWatch(TrackerEventData selected) {

	}

	@Override
	public void refreshMap() {
		loadSelectedTimeline();
	}

	private void showNewEventCount(int newEventCount) {

		// getResources needs an attached fragment, hence the isAdded guard. A fresh click listener
		// is installed on each call.
		if (isAdded()) {
			newEventsView.setVisibility(View.VISIBLE);

			String newEvtText = getResources().
					getString(R.string.timeline_new_events, newEventCount);
			newEventsView.setText(newEvtText);
			newEventsView.setOnClickListener(new NewEventsClickListener(this));
		}
	}

	@Override
	public void clearAll() {
		// reset filter and load all devices
		filterId = null;
		// With filterId null, onRecordsUpdated passes updates from every device.
		loader.loadAllEvents(getActivity(), new TimelineLoadCallback());
	}

	private void showSnackbar(String msg) {

		if (getActivity() == null) {
			return;
		}
		// The snackbar is anchored to the activity's coordinator layout, and its bottom margin is
		// raised by a fixed 220 pixels on top of the existing margin.
		Snackbar bar = Snackbar.make((CoordinatorLayout) getActivity()
				.findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_LONG);
		View snackbarView = bar.getView();
		int bottom = 220;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) snackbarView.getLayoutParams();
		params.setMargins(params.leftMargin, params.topMargin,
				params.rightMargin, params.bottomMargin + bottom);
		snackbarView.setLayoutParams(params);
		bar.show();
	}

	/**
	 * Receives load results from EventHistoryManager; every instance writes to the same fragment
	 * fields, so several registered callbacks act on one list.
	 */
	class TimelineLoadCallback implements RecordListener {

		@Override
		public void showStatus(String deviceAddr, int loadType) {

			if (!isAdded()) {
				return;
			}
			// The swipe spinner is stopped because the modal dialog takes over showing progress.
			swipeRefresh.setRefreshing(false);

			if (3 == loadType) {
				progressDialog.setMessage(getString(R.string.text_loading));
			} else {
				progressDialog.setMessage(getString(R.string.text_loading));
			}
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onRecordsUpdated(String deviceAddr, int loadType, List<HistoryEvent> histories) {

			// With a filter set, updates for other devices are dropped; with none, all are
			// accepted.
			if (!TextUtils.isEmpty(filterId)) {
				if (!deviceAddr.equals(filterId)) {
					return;
				}
			}

			if (histories != null && histories.size() > 0) {

				if (interaction != null) {
					interaction.onMemberUpdated(histories.get(0));
				}
				// Before the first load has filled the list, an update only notifies the host.
				if (events == null || events.isEmpty() || adapter == null) {
					return;
				}
				int newEventsCount = replaceEvents(histories, false);

				// The scroll target is the index returned by replaceEvents, which keeps the
				// previous top event in view; that same number is shown on the banner.
				layoutManager.scrollToPositionWithOffset(newEventsCount, 0);
				if (newEventsCount > 0) {
					showNewEventCount(newEventsCount);
				}
			}
		}

		@Override
		public void onRecordsLoaded(String deviceAddr, int loadType, List<HistoryEvent> histories) {

			if (!isAdded()) {
				return;
			}

			if (interaction == null) {
				return;
			}

			interaction.onLoadingDone();
			refreshProgress.setVisibility(View.GONE);
			swipeRefresh.setRefreshing(false);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// load types: 0 initial, 1 new, 2 refresh, 3 older events
			if (histories.size() == 0) {
				// Empty results: types 1 and 3 show a snackbar, type 0 shows the empty
				// placeholder, and any other type returns without changing the view.
				if (1 == loadType) {
					showSnackbar(getString(R.string.timeline_no_events));
				} else {
					if (3 == loadType) {
						showSnackbar(getString(R.string.timeline_no_old_events));
					} else {
						if (0 == loadType) {

							setEmptyVisible(false);
						}
					}
				}
				return;
			}

			// In mode 2, a result for a device other than filterId goes to onWatchNotified and is
			// not shown. Mode 1 sends every device there and carries on.
			if (mode == 2) {
				if (deviceAddr != null && !deviceAddr.equals(filterId)) {
					interaction.onWatchNotified(deviceAddr);
					return;
				}
			} else {
				interaction.onWatchNotified(deviceAddr);
			}
			// The header logic and the insert loops below read histories by index, so it is sorted
			// first.
			loader.sortByTimestamp(histories);

			// Older events: headers are computed against the current last entry's day, and then
			// each entry is appended at the end, with the previous last row also marked changed.
			if (3 == loadType) {

				if (events != null && events.size() > 0) {
					insertGroupHeaders(histories, 3);
				}
				for (int i = 0; i < histories.size(); i++) {
					events.add(events.size(), histories.get(i));
					adapter.notifyItemInserted(events.size() - 1);
					adapter.notifyItemChanged(events.size() - 2);
				}
			} else {

				// A newer-events load replaces the top of the list. With nothing loaded yet it
				// re-enters as type 0, so that the adapter gets created.
				if (1 == loadType) {

					interaction.onMemberUpdated(histories.get(0));

					if (events != null && events.size() > 0) {

						replaceEvents(histories, true);
						recyclerView.scrollToPosition(0);
					} else {

						onRecordsLoaded(deviceAddr, 0, histories);
						return;

					}

				} else {

					// A refresh prepends the batch in reverse, so histories.get(0) ends at
					// position 0. For example, [A, B, C] inserts C, then B, then A, giving A, B,
					// C, followed by the old entries.
					if (2 == loadType) {

						interaction.onMemberUpdated(histories.get(0));

						if (events != null && events.size() > 0) {
							insertGroupHeaders(histories, 2);
							for (int i = histories.size() - 1; i >= 0; i--) {
								events.add(0, histories.get(i));
								adapter.notifyItemInserted(0);
								adapter.notifyItemChanged(1, null);
							}
							boolean isAtTop = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() < adapter.getItemCount() ? true : false;
							if (isAtTop) {
								// The banner count accumulates, so batches of 3 and then 2 show 5
								// until the banner is tapped.
								newEventCount += histories.size();
								showNewEventCount(newEventCount);
							}

						} else {
							onRecordsLoaded(deviceAddr, 0, histories);
							return;
						}
					} else {
						// An initial load, or any unlisted type, adopts the batch as the backing
						// list and builds a new adapter; recycled views are cleared so that none
						// bound to the old adapter are reused.
						insertGroupHeaders(histories, 0);
						events = histories;
						if (recyclerView != null) {
							recyclerView.getRecycledViewPool().clear();
						}
						adapter = new TimelineAdapter(TimelineFragment.this, events, wearableRegistry);
						recyclerView.setAdapter(adapter);
					}
				}
			}
			// true hides the placeholder and shows the list.
			setEmptyVisible(events.size() > 0 ? true : false);
		}

		@Override
		public void addRecord(HistoryEvent history) {

			if (interaction != null) {
				interaction.onMemberUpdated(history);
				interaction.onLoadingDone();
			}

		}
	}

	/**
	 * Converts timestamps to calendar days through dateFormat and walks histories from the last
	 * index to the first, inserting a header for the earlier day where the day becomes later.
	 * Calendar.compareTo returns exactly -1, 0 or 1, which the switch relies on. Example: with
	 * entries on day D1 at index 0 and an earlier day D0 at index 1, start is D0; at index 0 the
	 * day is later, so a D0 header is inserted at index 1, between the two.
	 */
	private void insertGroupHeaders(List<HistoryEvent> histories, int loadType) {

		try {
			HistoryEvent firstLoadedEvent;
			HistoryEvent lastHistoryEvent;
			long start = 0;
			Calendar startCal;
			Calendar endCal = CommonUtils.parseDateToCalendar(System.currentTimeMillis(), dateFormat);
			firstLoadedEvent = histories.get(0);
			if (events != null && events.size() > 0) {
				lastHistoryEvent = events.get(0);
			} else {
				lastHistoryEvent = histories.get(0);
			}

			switch (loadType) {
				case 0:
					start = histories.get(histories.size() - 1).getTimestamp();
					break;
				case 1:
				case 2:
					HistoryEvent firstHistoryEvent;
					if (events != null && events.size() > 0) {
						firstHistoryEvent = events.get(0);
					} else {
						firstHistoryEvent = histories.get(histories.size() - 1);
					}
					start = firstHistoryEvent.getTimestamp();
					break;
				case 3:
					start = histories.get(histories.size() - 1).getTimestamp();
					endCal = CommonUtils.parseDateToCalendar(events.get(events.size() - 1).getTimestamp(), dateFormat);
					break;
			}

			HistoryEvent headerToInsert;
			// diff is true when histories.get(0)'s day differs from endCal, which is today's day,
			// or for type 3 the day of the current last list entry.
			boolean diff = endCal.compareTo(CommonUtils.parseDateToCalendar(firstLoadedEvent.getTimestamp(), dateFormat)) == 0 ? false : true;

			// When the current list starts with a header, the first same-day match removes that
			// header from events and the adapter, once.
			boolean needHeader = lastHistoryEvent.getCategory().equals("date_group") ? true : false;
			startCal = CommonUtils.parseDateToCalendar(start, dateFormat);
			for (int i = histories.size() - 1; i >= 0; i--) {

				long date = histories.get(i).getTimestamp();
				Calendar dateCal = CommonUtils.parseDateToCalendar(date, dateFormat);
				int comparation = dateCal.compareTo(startCal);
				switch (comparation) {
					case -1:
						break;
					case 0:
						if (i == 0 && diff) {
							headerToInsert = createDateGroupHeader(date);
							histories.add(i, headerToInsert);
						}
						if (needHeader) {
							events.remove(0);
							adapter.notifyItemRemoved(0);
							needHeader = false;
						}
						break;
					case 1:
						headerToInsert = createDateGroupHeader(start);
						// A day change found at the last index, or in a one-entry batch, appends
						// the header at the end of the batch, unless the existing list already
						// starts with a header.
						if (histories.size() == 1 || i == histories.size() - 1) {
							if (!events.get(0).getCategory().equals("date_group")) {
								histories.add(headerToInsert);
							}

						} else {
							histories.add(i + 1, headerToInsert);
						}
						// Later entries are compared against this newer day.
						start = date;
						startCal = dateCal;
						break;
				}
			}
		} catch (ParseException e) {
			// A parse failure stops header insertion, and any headers already inserted stay in
			// histories.
			e.printStackTrace();
		}
	}

	/**
	 * Builds a header entry of category "date_group", the category that insertGroupHeaders checks
	 * for. It takes the given time as its timestamp.
	 */
	private HistoryEvent createDateGroupHeader(long date) {
		HistoryEvent headerToInsert;
		headerToInsert = new HistoryEvent();
		headerToInsert.setCategory("date_group");
		// The message is a readable day, while the timestamp keeps the exact time passed in.
		headerToInsert.setMessage(CommonUtils.formatWithPattern(date, "dd MMMM yyyy"));
		headerToInsert.setTimestamp(date);
		headerToInsert.setType("Other");
		return headerToInsert;
	}

	/**
	 * Removes top entries of events whose timestamp is at or after the batch's last timestamp,
	 * counting each removal, then adds headers and prepends the batch. It returns the batch index
	 * matching the old first event by timestamp and type, or else the batch size taken before
	 * headers were added. Example: with the old top at 100 and a batch [120, 110, 100] of the same
	 * type, it returns 2.
	 */
	private int replaceEvents(List<HistoryEvent> histories, boolean scrollTop) {
		HistoryEvent firstEvent = events.get(0);
		long firstDate = firstEvent.getTimestamp();
		long loadedDate = histories.get(histories.size() - 1).getTimestamp();
		int newEventsCount = 0;
		// The size check stops the loop once the list is emptied.
		while (loadedDate <= firstDate && events.size() > 0) {
			events.remove(0);
			adapter.notifyItemRemoved(0);
			newEventsCount++;
			if (events.size() > 0) {
				firstDate = events.get(0).getTimestamp();
			}
		}
		int lastNew = histories.size();
		insertGroupHeaders(histories, 1);
		for (int i = histories.size() - 1; i >= 0; i--) {
			events.add(0, histories.get(i));
			adapter.notifyItemInserted(0);
			adapter.notifyItemChanged(1, null);
			if (firstEvent.getTimestamp() == histories.get(i).getTimestamp() &&
					firstEvent.getType().equals(histories.get(i).getType())) {
				lastNew = i;
			}
		}

		// With scrollTop set, a batch whose size equals the number of removed entries is reported
		// as having no new events.
		if (scrollTop && newEventsCount == histories.size()) {
			showSnackbar(getString(R.string.timeline_no_events));
		}
		return lastNew;
	}

	private void setEmptyVisible(boolean isVisible) {
		// The argument means that the list is visible; false shows the placeholder instead.
		if (isVisible) {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
	}

	private class SettingsObserver extends ContentObserver {


		public SettingsObserver() {
			// The Handler binds to the looper of the constructing thread, which is where onChange
			// is delivered.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	public static TimelineFragment newInstance(String filterId) {
		TimelineFragment fragment = new TimelineFragment();
		Bundle args = new Bundle();
		// onCreate reads this value back under the same key as the initial filter.
		args.putString("_id", filterId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void handleIntent(Intent intent) {
		// This repeats the load choice made in onCreateView.
		if (filterId != null && mode == 2) {
			loader.loadEvents(getActivity(), filterId, new TimelineLoadCallback());
		} else if (mode == 1) {
			loader.loadAllEvents(getActivity(), new TimelineLoadCallback());
		}
	}

	@Override
	public void setMode(int mode) {
		// mode is kept by the base class; this override only delegates to it.
		super.setMode(mode);

	}

}
