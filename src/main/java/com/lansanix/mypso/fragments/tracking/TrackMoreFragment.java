/*
 * Shows the screen that follows a tracking entry: buttons to track symptoms, triggers or photos,
 * plus a tip that can link to a web page. A loader works out today's time range in the background.
 * For that range it asks the catalog whether symptoms, triggers and photos were tracked, and it
 * fetches the next tip for the saved tracked symptoms. It writes these results through the
 * fragment's setters. onLoadFinished then marks each button, fills in the tip and, when all three
 * kinds are already tracked, finishes through the controller.
 */
package com.lansanix.mypso.fragments.tracking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.fragments.AbstractFragment;
import com.lansanix.mypso.models.TipTagModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.widgets.TrackingButton;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class TrackMoreFragment extends AbstractFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks {

	private TrackingButton trackSymptomsButton;
	private TrackingButton trackTriggersButton;
	private TrackingButton trackPhotosButton;
	private TextView tipText;
	private Button tipDiscoverMoreButton;
	private TextView doneButton;

	// from loader
	private boolean hasTrackedSymptoms;
	/**
	 * Like the field above, written by DataLoader on its background thread and read in
	 * onLoadFinished.
	 */
	private boolean hasTrackedTriggers;
	private boolean hasTrackedPhotos;
	/**
	 * Must be set by the loader before onLoadFinished, which calls getLocalizedTip on it directly.
	 */
	private TipTagModel tipTagModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.post_tracking_layout, container, false);

		tipText = (TextView) v.findViewById(R.id.tipText);
		tipDiscoverMoreButton = (Button) v.findViewById(R.id.tipDiscoverMoreButton);

		trackSymptomsButton = (TrackingButton) v.findViewById(R.id.trackSymptoms);
		trackTriggersButton = (TrackingButton) v.findViewById(R.id.trackTriggers);
		trackPhotosButton = (TrackingButton) v.findViewById(R.id.addPhoto);

		trackSymptomsButton.setOnClickListener(this);
		trackTriggersButton.setOnClickListener(this);
		trackPhotosButton.setOnClickListener(this);

		// initActionBar installs the custom layout itself and takes over its right button as Done.
		initActionBar();
		return v;
	}

	// -----------------------------------v--------------------------:
	// Overwritten Fragment

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK_TRACK_MORE);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0. Results arrive through the setters below, not through onLoadFinished's
		// data, so the loader is restarted: one kept over a recreation would not set them here.
		getLoaderManager().restartLoader(0, null, this);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		// Setting only DISPLAY_SHOW_CUSTOM clears the other display options, so only the custom
		// view is shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar_layout);
		TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
		titleView.setText("");

		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);

		// The shared layout's right button becomes Done; onClick maps its id, R.id.rightButton, to
		// Controller.FINISH.
		doneButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
		doneButton.setText(getString(R.string.btn_title_done));
		doneButton.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		doneButton = null;
	}

	@Override
	public void onClick(View v) {
		// Each view id maps to one controller operation; any other id is ignored.
		switch (v.getId()) {
			case R.id.rightButton:
				getActivityController().acceptOperation(Controller.FINISH);
				break;
			case R.id.addPhoto:
				getActivityController().acceptOperation(Controller.GO_TO_TRACK_PHOTOS);
				break;
			case R.id.trackSymptoms:
				getActivityController().acceptOperation(Controller.GO_TO_TRACK_SYMPTOMS);
				break;
			case R.id.trackTriggers:
				getActivityController().acceptOperation(Controller.GO_TO_TRACK_TRIGGERS);
				break;
			default:
				break;
		}
	}

	// -----------------------------------v--------------------------:
	// Overwritten LoaderCallbacks

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new TrackMoreFragment.DataLoader(getActivity().getApplicationContext(), this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// loadInBackground has already run the setters by the time results are delivered, so these
		// flags are current.
		trackSymptomsButton.setHasTracking(hasTrackedSymptoms);
		trackTriggersButton.setHasTracking(hasTrackedTriggers);
		trackPhotosButton.setHasTracking(hasTrackedPhotos);

		String language = ApplicationController.getInstance().getLanguage();
		// Null when there is no tip for the current language; the button is then hidden and
		// tipText keeps whatever text it had.
		final TipTagModel.LocalizedTip localizedTip = tipTagModel.getLocalizedTip(language);

		if (localizedTip == null) {
			tipDiscoverMoreButton.setVisibility(View.INVISIBLE);
		} else {
			tipText.setText(localizedTip.getTipText());
			tipDiscoverMoreButton.setVisibility(View.VISIBLE);
			tipDiscoverMoreButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.LINK_TO_QUALITY_CARE, GtmUtils.EventAction.DISCOVER_MORE,
									GtmUtils.EventLabel.NA, GtmUtils.ScreenName.TRACK_TRACK_MORE);
							String urlStr = localizedTip.getTipURL();

							// Same separator rule as the join link: "tip" becomes
							// "tip?utm_source=...", and "tip?a=1" becomes
							// "tip?a=1&utm_source=...".
							if (!urlStr.contains("?")) {
								urlStr += "?";
							} else if (!urlStr.endsWith("&")) {
								urlStr += "&";
							}
							urlStr += "utm_source=MyPso&utm_medium=app&utm_campaign=Discover-more-app-traffic";

							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
							startActivity(browserIntent);
						}
					}
			);
		}

		// With nothing left to offer, the screen closes itself. If symptoms and triggers are
		// tracked but no photo is, the screen stays open.
		if (hasTrackedSymptoms && hasTrackedTriggers && hasTrackedPhotos) {
			getActivityController().acceptOperation(Controller.FINISH);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	public void setHasTrackedSymptoms(boolean hasTrackedSymptoms) {
		this.hasTrackedSymptoms = hasTrackedSymptoms;
	}

	public void setHasTrackedTriggers(boolean hasTrackedTriggers) {
		this.hasTrackedTriggers = hasTrackedTriggers;
	}

	public void setHasTrackedPhotos(boolean hasTrackedPhotos) {
		this.hasTrackedPhotos = hasTrackedPhotos;
	}

	public void setTipTagModel(TipTagModel tipTagModel) {
		this.tipTagModel = tipTagModel;
	}


	// -----------------------------------v--------------------------:
	// Loaders

	public static final class DataLoader extends AbstractLoader<Object> {

		/**
		 * Lets the background load write to the fragment without keeping it alive.
		 */
		private final WeakReference<TrackMoreFragment> fragmentWeakReference;
		// store locally to avoid creating a new one
		private final Calendar calendar = DateUtils.getGMTCalendar();;

		// -----------------------------------v--------------------------:
		// Constructor

		DataLoader(final Context context, final TrackMoreFragment fragment) {
			super(context);
			this.fragmentWeakReference = new WeakReference<>(fragment);
		}

		// -----------------------------------v--------------------------:
		// Overwritten AbstractLoader

		@Override
		public ArrayList<Object> loadInBackground() {

			// Set date to today and remove time
			DateUtils.removeTime(calendar);

			// Calculate timestamps
			long startDate = calendar.getTimeInMillis();
			// The same calendar is reused, so the start has to be read before it is moved; the end
			// is whatever setMidnightDate gives from today's cleared time.
			DateUtils.setMidnightDate(calendar);
			long endDate = calendar.getTimeInMillis();

			// Null once the fragment has been collected; no catalog query then runs.
			TrackMoreFragment fragment = fragmentWeakReference.get();
			if (fragment == null) {
				return null;
			}

			// Each flag covers the range from startDate to endDate, as INCatalogManager reads it.
			fragment.setHasTrackedSymptoms(
					INCatalogManager.hasTrackedSymptoms(getContext(), startDate, endDate)
			);

			fragment.setHasTrackedTriggers(
					INCatalogManager.hasTrackedTriggers(getContext(), startDate, endDate)
			);


			fragment.setHasTrackedPhotos(
					INCatalogManager.hasTrackedPhotos(getContext(), startDate, endDate)
			);

			// Uses the tracked symptom ids in preferences, such as those written by
			// PrefWizBeforeTrackingFragment.saveSelections.
			fragment.setTipTagModel(
					INCatalogManager.getNextTip(getContext(), UserPreferences.getInstance().getTrackedSymptoms(getContext()))
			);

			// Every result goes through the setters, so the data handed to onLoadFinished is null.
			return null;
		}
	}
}
