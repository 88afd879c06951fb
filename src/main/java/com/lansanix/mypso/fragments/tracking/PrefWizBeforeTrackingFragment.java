/*
 * Runs a two-page setup wizard in a dialog before symptom tracking: the first page lists symptoms
 * to choose from and the second shows a reminder widget. A loader fills the fragment's symptoms
 * field in the background. When the loader finishes, the pager adapter is created and attached,
 * and its first page reads that field when it is instantiated. Each change to the list's selection
 * goes to the adapter's trackedSymptoms, which also shows or hides the right button. That button
 * saves the chosen server ids to user preferences, asks the controller to open symptom tracking
 * and closes the dialog.
 */
package com.lansanix.mypso.fragments.tracking;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.dialogs.AbstractViewPagerDialogFragment;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.utils.ReminderUtil;
import com.lansanix.mypso.widgets.CustomViewPager;
import com.lansanix.mypso.widgets.ReminderWidget;
import com.lansanix.mypso.widgets.SelectionListView;
import com.viewpagerindicator.CirclePageIndicator;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;
import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;
import dk.alririo.platforms.bmp.providers.models.ItemModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PrefWizBeforeTrackingFragment extends AbstractViewPagerDialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<ArrayList<dk.alririo.platforms.bmp.providers.models.ItemModel>> {

	/**
	 * Written by DataLoader on its background thread and read when the adapter builds the list
	 * page; null until that load has run.
	 */
	private ArrayList<ItemModel> symptoms;
	private TextView actionBarTitle;
	private TextView leftButton;
	private TextView rightButton;
	private CirclePageIndicator circlePagerIndicator;

	// ---------------------------------v----------------------------:

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pref_wiz_before_tracking, container, false);
		view.setBackgroundResource(R.drawable.background);

		circlePagerIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		circlePagerIndicator.setRadius(12.0f);
		circlePagerIndicator.setFillColor(getResources().getColor(R.color.white));

		pager = (CustomViewPager) view.findViewById(R.id.viewPager);

		// Only on versions from Honeycomb up to, but not including, Jelly Bean is the pager drawn
		// with a software layer; other versions keep the default layer type.
		if (!Constants.SUPPORTS_JELLYBEAN && Constants.SUPPORTS_HONEYCOMB) {
			pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		actionBarTitle = (TextView) view.findViewById(R.id.action_bar_title);

		leftButton = (TextView) view.findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);

		rightButton = (TextView) view.findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);
		rightButton.setVisibility(View.INVISIBLE); //Turned to visible when selection is performed
		pager.setEnabled(false);  //Don't let user change the page
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A no-title style with the AppCompat light theme; onCreateDialog also asks the window for
		// FEATURE_NO_TITLE.
		int style = STYLE_NO_TITLE, theme = R.style.Theme_AppCompat_Light;
		setStyle(style, theme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Window features must be requested before the dialog's content is set, which is why this
		// runs here, right after the dialog is created.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	// ---------------------------------^----------------------------:

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The wizard is marked done as soon as the view exists, so leaving through the left button
		// still counts as done.
		super.onViewCreated(view, savedInstanceState);

		//Mark the startup wizard as done
		UserPreferences.getInstance().startupWizardDone(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 with no arguments; its callbacks come back to this fragment.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.leftButton:
				dismiss();
				break;

			case R.id.rightButton:
				// Selections are written before the controller is asked to move on, so preferences
				// already hold them when the operation runs.
				saveSelections();
				activityController.acceptOperation(Controller.GO_TO_TRACK_SYMPTOMS);
				dismiss();
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		circlePagerIndicator = null;
	}

	// -----------------------------------v--------------------------:
	// LoaderCallbacks

	@Override
	public Loader<ArrayList<ItemModel>> onCreateLoader(int id, Bundle bundle) {
		// The application context keeps the loader from holding the activity; DataLoader holds the
		// fragment only weakly.
		return new DataLoader(getActivity().getApplicationContext(), this);
	}

	// Get symptoms and set them in the adapter
	@Override
	public void onLoadFinished(Loader<ArrayList<ItemModel>> loader, ArrayList<ItemModel> data) {
		// data is always null, since DataLoader returns null on every path. The symptoms arrive
		// through the fragment field instead, so only the adapter and pager are set up here.
		if (pagerAdapter == null) {
			pagerAdapter = new FeedbackPagerAdapter(getActivity(), this);
		}

		//Pages where data will be added
		ArrayList<Integer> pages = new ArrayList();
		// Page markers handed to the adapter; instantiateItem itself only tells position 1 apart
		// from every other position.
		pages.add(1);
		pages.add(2);
		((FeedbackPagerAdapter) pagerAdapter).setData(pages);

		// The pager is attached only once, so a later load result does not reset the pager or
		// rebind the indicator.
		if (pager.getAdapter() == null) {
			pager.setAdapter(pagerAdapter);
			circlePagerIndicator.setViewPager(pager);

			// The listener goes on the indicator after setViewPager has bound it to the pager.
			circlePagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i2) {

				}

				@Override
				public void onPageSelected(int position) {
					switch (position) {
						case 0:
							actionBarTitle.setText(R.string.setup_wizard_page_title_introduction_page);
							break;
						case 1:
							actionBarTitle.setText(R.string.empty_message); //No title or action bar name for feedback view
							break;
					}

					//Last page, if no symptoms selected, send user back to the first page
					if (position == 1 && (((FeedbackPagerAdapter) pagerAdapter).getTrackedSymptoms() == null || ((FeedbackPagerAdapter) pagerAdapter).getTrackedSymptoms().isEmpty())) {
						// The null check matters because trackedSymptoms stays null until the
						// first selection change. Going back to page 0 keeps the user on the list
						// until at least one symptom is chosen.
						pager.setCurrentItem(0);

					}
				}

				@Override
				public void onPageScrollStateChanged(int i) {

				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ItemModel>> loader) {

	}

	@Override
	public void performAction(int number, ArrayList<?> data) {
	}

	private void saveSelections() {
		// Null if the user never changed the list's selection.
		List<AbstractBmpModel> selection = ((FeedbackPagerAdapter) pagerAdapter).getTrackedSymptoms();

		// When nothing was ever changed, the ids already in preferences are left as they are.
		if (selection != null) {
			ArrayList<Long> trackedSymptomIds = new ArrayList();

			for (AbstractBmpModel model : selection) {
				// Only server ids are stored; instantiateItem matches them against the loaded
				// symptoms to restore the selection.
				trackedSymptomIds.add(model.getServerId());
			}

			UserPreferences.getInstance().setTrackedSymptoms(getActivity(), trackedSymptomIds);
		}
	}

	// -----------------------------------v--------------------------:
	// Loader getting Symptoms

	private static final class DataLoader extends AbstractLoader<ItemModel> {

		/**
		 * Lets the background load reach the fragment without keeping it alive.
		 */
		private final WeakReference<PrefWizBeforeTrackingFragment> fragmentWeakReference;

		// -----------------------------------v--------------------------:
		// Constructor

		// WeakReference so the loader does not keep the Fragment alive
		private DataLoader(final Context context, final PrefWizBeforeTrackingFragment fragment) {
			super(context);
			this.fragmentWeakReference = new WeakReference<>(fragment);
		}

		// ---------------------------------^----------------------------:
		// AbstractLoader

		@Override
		public ArrayList<ItemModel> loadInBackground() {
			// Null once the fragment has been collected; the load then ends without touching
			// symptoms.
			PrefWizBeforeTrackingFragment fragment = fragmentWeakReference.get();
			if (fragment == null) {
				return null;
			}
			// Children of the symptoms group, ordered by the sort_order column.
			fragment.symptoms = INCatalogManager.getChildrenTags(getContext(), INCatalogManager.getSymptomsGroup(getContext()), "sort_order", false, SymptomTagsCursorFactory.FACTORY);
			// The result travels through the fragment field, so the loader's own data is null in
			// both cases.
			return null;
		}
	}

	// -----------------------------------v--------------------------:
	// Adapters

	// -----------------------------------v--------------------------:
	// Page adapter

	private static final class FeedbackPagerAdapter extends DetailsPagerAdapter {

		/**
		 * The list on the most recently built selection page.
		 */
		private SelectionListView selectionControl;
		/**
		 * The latest selection from the list's change events; null until the first change.
		 */
		private List trackedSymptoms;

		private final WeakReference<PrefWizBeforeTrackingFragment> fragmentWeakReference;

		// -----------------------------------v--------------------------:
		// Constructor

		public FeedbackPagerAdapter(Context context, PrefWizBeforeTrackingFragment fragment) {
			super(context, fragment);
			this.fragmentWeakReference = new WeakReference<>(fragment);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v;
			TextView text;
			final Context context = container.getContext();

			// Position 1 is the reminder page; position 0 and any other position get the symptom
			// list.
			switch (position) {
				case 1:
					v = new ReminderWidget(context);
					((ReminderWidget) v).setReminder(ReminderUtil.getReminder(context, ReminderUtil.GOAL_REMINDER_ID));
					break;
				default:
					v = inflater.inflate(R.layout.preference_wizard_page_layout, container, false);

					selectionControl = (SelectionListView) v.findViewById(android.R.id.list);
					ArrayList<Long> selectedIds = UserPreferences.getInstance().getTrackedSymptoms(context);

					// Needs the loader to have filled symptoms already; the adapter is only
					// created in onLoadFinished, after the background load.
					ArrayList<ItemModel> symptoms = fragmentWeakReference.get().symptoms;
					selectionControl.setData((ArrayList) symptoms, true);

					Collection<AbstractBmpModel> selectedItems = new ArrayList();

					// For each symptom, scans the saved ids and stops at the first match, so a
					// symptom is added at most once even if its id is saved twice.
					for (AbstractBmpModel symptom : symptoms) {  //List with symptoms

						for (Long id : selectedIds) { //Find which ones is saved in Preferences
							if (symptom.getServerId() == id) {
								selectedItems.add(symptom);
								break;
							}
						}
					}
					// The saved selection is restored before the listener is attached, so
					// restoring it never calls setTrackedSymptoms. trackedSymptoms stays null and
					// the right button stays hidden until the user changes a row.
					selectionControl.setSelection(selectedItems);
					selectionControl.setOnChangeEventListener(new SelectionListView.OnChangeEventListener() {
						@Override
						public void onChangeEvent(SelectionListView selection, int position, boolean selected) {
							setTrackedSymptoms((List) selection.getSelection());
						}
					});
					text = (TextView) v.findViewById(R.id.title);
					text.setText(R.string.track_symptoms_setup_view_alert_view_title_user_must_select_symptoms_to_track);
					break;
			}

			// Index 0 places the page first among the container's children.
			container.addView(v, 0);
			return v;
		}

		/**
		 * Called on every selection change; the right button is visible only while at least one
		 * symptom is chosen, e.g. unselecting the last row hides it again.
		 */
		public void setTrackedSymptoms(List trackedSymptoms) {
			this.trackedSymptoms = trackedSymptoms;

			if (trackedSymptoms.isEmpty()) {
				fragmentWeakReference.get().rightButton.setVisibility(View.INVISIBLE);
			} else {
				fragmentWeakReference.get().rightButton.setVisibility(View.VISIBLE);
			}
		}

		public List getTrackedSymptoms() {
			return trackedSymptoms;
		}
	}
}
