/*
 * Runs a six-page first-launch setup wizard in a pager: an intro page, a gender choice, a symptom
 * choice, a goal reminder, a treatment reminder and a closing page. A loader fills the fragment's
 * gender list, symptom list and reminders on a background thread. onLoadFinished then builds the
 * pager adapter, whose pages read those lists and record the user's choices back into the adapter
 * through change listeners. Leaving through the action bar's "not now" button or the closing
 * page's button runs saveSelections. That method writes the recorded gender, symptoms and
 * reminders to preferences, reports analytics events, and then asks the controller for the main
 * screen.
 */
package com.lansanix.mypso.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.tagmanager.GtmUtils.EventAction;
import com.lansanix.mypso.tagmanager.GtmUtils.EventCategory;
import com.lansanix.mypso.tagmanager.GtmUtils.EventLabel;
import com.lansanix.mypso.tagmanager.GtmUtils.ScreenName;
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
import java.util.List;

/**
 * Acts both as the click listener for the action bar buttons and as the callbacks for its single
 * loader, id 0.
 */
public class PreferenceWizardFragment extends AbstractViewPagerFragment implements View.OnClickListener,
    LoaderManager.LoaderCallbacks<ArrayList<ItemModel>> {

  private TextView actionBarTitle;

  private CirclePageIndicator circlePagerIndicator;
  private TextView cancelButton;
  private TextView nextButton;

  /**
   * Reminders are first set by DataLoader. saveSelections later overwrites them with the adapter's
   * edited copies, which are null for a page whose widget never reported a change.
   */
  private Reminder goalReminder;
  private Reminder treatmentReminder;
  /**
   * Catalog symptom tags, filled by DataLoader off the main thread and shown on the symptom page.
   */
  private ArrayList<ItemModel> symptoms;
  /**
   * The two gender choices, male then female, built by DataLoader for the gender page.
   */
  private ArrayList<ItemModel> photoModels;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.fragment_preference_wizard, container, false);

    circlePagerIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
    circlePagerIndicator.setRadius(12);
    circlePagerIndicator.setFillColor(getResources().getColor(R.color.white));

    pager = (CustomViewPager) view.findViewById(R.id.viewPager);
    // With six pages, a limit of five puts every page within reach of any current page, so all six
    // are created and kept alive rather than rebuilt while moving through the wizard.
    pager.setOffscreenPageLimit(5);
    if (!Constants.SUPPORTS_JELLYBEAN && Constants.SUPPORTS_HONEYCOMB) {
      pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    initActionBar();

    pager.setEnabled(false);

    return view;
  }

  /**
   * Replaces the action bar with the shared custom layout. The left button is relabelled "not now"
   * and routed to onClick; the right button is made INVISIBLE, so it still takes its space.
   */
  private void initActionBar() {

    final ActionBar actionBar = getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setCustomView(R.layout.action_bar_layout);

    actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
    actionBarTitle.setText(R.string.setup_wizard_page_title_introduction_page);

    cancelButton = (TextView) actionBar.getCustomView().findViewById(R.id.leftButton);
    cancelButton.setOnClickListener(this);
    cancelButton.setText(R.string.btn_title_not_now);

    nextButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
    nextButton.setVisibility(View.INVISIBLE);
  }

  /**
   * The flag is written before any selection is saved, so it holds even if the user leaves without
   * choosing anything.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Avoid startup wizard for next restarts..
    UserPreferences.getInstance().startupWizardDone(getActivity());

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Starts the single loader once the activity exists; its completion arrives in onLoadFinished.
    getLoaderManager().initLoader(0, null, this);
  }

  /**
   * Only the left "not now" button is handled. It logs a not-now event for the page being shown,
   * saves whatever the adapter has recorded so far, and leaves for the main screen. For example,
   * at position 3 it pushes TRACKING_NOT_NOW with SETUP_4_TRACKING_SCHEDULE.
   */
  @Override
  public void onClick(final View v) {

    final int position = pager.getCurrentItem();
    final ScreenName screenName = getScreenName(position);

    switch (v.getId()) {
      case R.id.leftButton: {

        switch (position) {
          case 1:
            GtmUtils.pushActionEvent(getActivity(), EventCategory.SYMPTOM_CHOSEN, EventAction.SYMPTOMS_NOT_NOW, EventLabel.SETUP,
                ScreenName.SETUP_2_SYMPTOMS);

            break;

          case 2:
            GtmUtils.pushActionEvent(getActivity(), EventCategory.GENDER_CHOSEN, EventAction.GENDER_NOT_NOW, EventLabel.SETUP,
                ScreenName.SETUP_3_GENDER);
            break;

          case 3:
            GtmUtils.pushActionEvent(getActivity(), EventCategory.TRACKING_SCHEDULE, EventAction.TRACKING_NOT_NOW, EventLabel.SETUP,
                ScreenName.SETUP_4_TRACKING_SCHEDULE);

            break;

          case 4:
            GtmUtils.pushActionEvent(getActivity(), EventCategory.TREATMENT_REMINDER, EventAction.REMINDER_NOT_NOW, EventLabel.SETUP,
                ScreenName.SETUP_5_TREATMENT_REMINDER);
            break;
          // Positions 0 and 5 land here and use the generic NOT_NOW action with the screen name
          // from getScreenName, which is SETUP for both.
          default:
            GtmUtils.pushActionEvent(getActivity(), EventCategory.SETUP, EventAction.NOT_NOW, screenName);
            break;
        }
        // Choices already made on earlier pages are still stored when the wizard is left early.
        saveSelections();

        activityController.acceptOperation(Controller.GO_TO_MAIN_SCREEN);
        break;
      }
    }
  }

  /**
   * Maps a pager position to its analytics screen name. Any position outside 1–4, such as the
   * intro (0) and the closing page (5), gives SETUP.
   */
  private ScreenName getScreenName(int position) {

    ScreenName screenName = null;
    switch (position) {
      case 1:
        screenName = ScreenName.SETUP_2_SYMPTOMS;
        break;
      case 2:
        screenName = ScreenName.SETUP_3_GENDER;
        break;
      case 3:
        screenName = ScreenName.SETUP_4_TRACKING_SCHEDULE;
        break;
      case 4:
        screenName = ScreenName.SETUP_5_TREATMENT_REMINDER;
        break;
      default:
        screenName = ScreenName.SETUP;
        break;
    }

    return screenName;
  }

  /**
   * Called by the closing page's button. It performs the same save and navigation as "not now",
   * but pushes no not-now event.
   */
  public void onDone() {

    saveSelections();
    activityController.acceptOperation(Controller.GO_TO_MAIN_SCREEN);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    circlePagerIndicator = null;
  }

  @Override
  public Loader<ArrayList<ItemModel>> onCreateLoader(int id, Bundle bundle) {
    // The loader gets the application context, not the activity. It reaches the fragment only
    // through DataLoader's weak reference.
    return new DataLoader(getActivity().getApplicationContext(), this);
  }

  /**
   * The data argument is null, because DataLoader returns null and writes its results into the
   * fragment's fields instead. This callback only builds the pages.
   */
  @Override
  public void onLoadFinished(final Loader<ArrayList<ItemModel>> loader, final ArrayList<ItemModel> data) {

    // The adapter is created once and reused if the loader delivers again.
    if (pagerAdapter == null) {
      pagerAdapter = new FeedbackPagerAdapter(getActivity(), this);
    }

    // One placeholder entry per wizard page
    ArrayList<Integer> pages = new ArrayList<Integer>();
    // instantiateItem picks each page's content by its position, not by these values.
    pages.add(1);
    pages.add(2);
    pages.add(3);
    pages.add(4);
    pages.add(5);
    pages.add(6);

    pagerAdapter.setData(pages);

    // Sets the intro title and reports the first screen, since the page listener below fires only
    // when the page changes.
    onPageSelected(0);

    // Do we need to set an adapter to the ViewPager
    if (pager.getAdapter() == null) {
      // Attaching the adapter and indicator only once keeps a repeated load from adding a second
      // page listener.
      pager.setAdapter(pagerAdapter);
      circlePagerIndicator.setViewPager(pager);
      circlePagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
          // Forwards to the fragment's private onPageSelected, which sets the title and reports
          // the screen.
          PreferenceWizardFragment.this.onPageSelected(position);
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
      });
    }
  }

  @Override
  public void onLoaderReset(final Loader<ArrayList<ItemModel>> loader) {
  }

  /**
   * Sets the action bar title for the page and pushes an open-screen event. Positions 0, 4 and 5
   * all show the introduction title.
   */
  private void onPageSelected(final int position) {

    switch (position) {
      case 1:
        actionBarTitle.setText(R.string.setup_wizard_page_title_select_gender);
        break;

      case 2:
        actionBarTitle.setText(R.string.setup_wizard_page_title_select_symptoms);
        break;
      case 3:
        actionBarTitle.setText(R.string.empty_message);
        break;
      default:
        actionBarTitle.setText(R.string.setup_wizard_page_title_introduction_page);
        break;
    }

    GtmUtils.pushOpenScreenEvent(getActivity(), getScreenName(position));
  }

  @Override
  public void performAction(final int number, final ArrayList<?> data) {
    // No actions
  }

  /**
   * Turns the adapter's recorded choices into stored preferences and analytics events. A null list
   * or null reminder means that page never reported a change, and its section is skipped. The
   * method returns at once if the loader has not finished, because the adapter does not exist yet.
   */
  private void saveSelections() {

    final FeedbackPagerAdapter adapter = (FeedbackPagerAdapter) pagerAdapter;
    if (adapter == null) {
      return;
    }
    List<AbstractBmpModel> selection;
    final List<AbstractBmpModel> deselection;

    selection = adapter.getGender();
    // Only the first selected item counts. A server id equal to Constants.FEMALE reports FEMALE,
    // any other id reports MALE, and the id is stored as an int.
    if (selection != null && !selection.isEmpty()) {
      GtmUtils.pushActionEvent(
          getActivity(),
          GtmUtils.EventCategory.GENDER_CHOSEN,
          selection.get(0).getServerId() == Constants.FEMALE ? GtmUtils.EventAction.FEMALE : GtmUtils.EventAction.MALE,
          ScreenName.SETUP_3_GENDER);
      UserPreferences.getInstance().setGender(getActivity(), (int) selection.get(0).getServerId());
    }

    selection = adapter.getTrackedSymptoms();
    // A fresh full symptom list from the catalog, using the same query as DataLoader; it is
    // trimmed below to the symptoms the user did not select.
    deselection = INCatalogManager.getChildrenTags(getActivity(), INCatalogManager.getSymptomsGroup(getActivity()), "sort_order",
        false, SymptomTagsCursorFactory.FACTORY);

    if (selection != null && !selection.isEmpty()) {
      // For each selected symptom, removes the first deselection entry with the same statistics
      // element key. For example, catalog A, B, C with B selected leaves A and C. The casts rely
      // on both lists holding SymptomTagModel items.
      for (final AbstractBmpModel sMdl : selection) {
        for (int idx = 0; idx < deselection.size(); idx++) {
          if (((SymptomTagModel) deselection.get(idx)).getStatisticsElementKey().equals(
              ((SymptomTagModel) sMdl).getStatisticsElementKey())) {
            deselection.remove(idx);
            break;
          }
        }
      }
    }

    // A non-null selection, even an empty one, replaces the stored tracked symptoms. One
    // SYMPTOM_CHOSEN event is pushed per selected item, and NO_SYMPTOM_CHOSEN when the list is
    // empty. A null selection leaves the stored symptoms untouched.
    if (selection != null) {
      final ArrayList<Long> trackedSymptomIds = new ArrayList<Long>();
      for (final AbstractBmpModel sMdl : selection) {
        trackedSymptomIds.add(Long.valueOf(sMdl.getServerId()));
        GtmUtils.pushActionEvent(getActivity(), EventCategory.SYMPTOM_CHOSEN, sMdl.getName(), EventLabel.SETUP, ScreenName.SETUP_2_SYMPTOMS);
      }

      UserPreferences.getInstance().setTrackedSymptoms(getActivity(), trackedSymptomIds);

      if (selection.size() == 0) {
        GtmUtils.pushActionEvent(getActivity(), EventCategory.SYMPTOM_DECHOSEN, EventAction.NO_SYMPTOM_CHOSEN, EventLabel.SETUP,
            ScreenName.SETUP_2_SYMPTOMS);
      }
    }

    // Each remaining unselected symptom is reported as dechosen. With a null selection, nothing
    // was removed above, so this is the whole catalog list.
    if (deselection != null) {
      for (final AbstractBmpModel sMdl : deselection) {
        GtmUtils.pushActionEvent(getActivity(), EventCategory.SYMPTOM_DECHOSEN, sMdl.getName(), EventLabel.SETUP, ScreenName.SETUP_2_SYMPTOMS);
      }
    }

    // A reminder is saved only if its page's widget reported a change; its enabled flag picks the
    // enable or disable action.
    goalReminder = adapter.getGoalReminder();
    if (goalReminder != null) {
      GtmUtils.pushActionEvent(getActivity(), EventCategory.TRACKING_SCHEDULE, goalReminder.isEnabled() ? EventAction.TRACKING_ENABLE
          : EventAction.TRACKING_DISABLE, ScreenName.SETUP_4_TRACKING_SCHEDULE);
      ReminderUtil.updateReminder(getActivity(), goalReminder);
    }
    treatmentReminder = adapter.getTreatmentReminder();
    if (treatmentReminder != null) {
      GtmUtils.pushActionEvent(getActivity(), EventCategory.TREATMENT_REMINDER,
          treatmentReminder.isEnabled() ? EventAction.REMINDER_ENABLE : EventAction.REMINDER_DISABLE, ScreenName.SETUP_5_TREATMENT_REMINDER);
      ReminderUtil.updateReminder(getActivity(), treatmentReminder);
    }
  }

  /**
   * Runs on the loader's background thread and returns null. It hands over its results by writing
   * straight into the fragment's fields, which the adapter later reads on the main thread. If the
   * fragment has already been collected, it stops before querying the catalog or reminders.
   */
  private static final class DataLoader extends AbstractLoader<ItemModel> {

    private final WeakReference<PreferenceWizardFragment> fragmentWeakReference;

    private DataLoader(final Context context, final PreferenceWizardFragment taker) {
      super(context);
      this.fragmentWeakReference = new WeakReference<PreferenceWizardFragment>(taker);
    }

    @Override
    public ArrayList<ItemModel> loadInBackground() {

      ArrayList<ItemModel> photoModels = new ArrayList<ItemModel>();

      ItemModel itemModel = new ItemModel();
      itemModel.setName(getContext().getString(R.string.btn_title_male));
      itemModel.setServerId(Constants.MALE);
      photoModels.add(itemModel);
      itemModel = new ItemModel();
      itemModel.setName(getContext().getString(R.string.btn_title_female));
      itemModel.setServerId(Constants.FEMALE);
      photoModels.add(itemModel);

      PreferenceWizardFragment fragment = fragmentWeakReference.get();
      if (fragment == null) {
        return null;
      }
      fragment.photoModels = photoModels;

      fragment.symptoms = INCatalogManager.getChildrenTags(getContext(), INCatalogManager.getSymptomsGroup(getContext()),
          "sort_order", false,
          SymptomTagsCursorFactory.FACTORY);

      // Reminder id GOAL_REMINDER_ID is the goal/tracking reminder and id TREATMENT_REMINDER_ID is the treatment reminder. Pages 3
      // and 4 read the same ids.
      fragment.goalReminder = ReminderUtil.getReminder(getContext(), ReminderUtil.GOAL_REMINDER_ID);
      fragment.treatmentReminder = ReminderUtil.getReminder(getContext(), ReminderUtil.TREATMENT_REMINDER_ID);
      return null;
    }
  }

  /**
   * Builds each wizard page by position and holds the choices reported by the pages' change
   * listeners until saveSelections reads them. Every choice field stays null until the matching
   * page fires a change.
   */
  private static final class FeedbackPagerAdapter extends DetailsPagerAdapter {

    private final WeakReference<PreferenceWizardFragment> fragmentWeakReference;

    private List gender;
    private List trackedSymptoms;

    private Reminder treatmentReminder;
    private Reminder goalReminder;

    /**
     * Shared by pages 1 and 2, so it holds whichever of the two list pages was instantiated last.
     */
    private SelectionListView selectionControl;

    public FeedbackPagerAdapter(final Context context, final PreferenceWizardFragment taker) {
      super(context, taker);
      this.fragmentWeakReference = new WeakReference<PreferenceWizardFragment>(taker);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

      final Context context = container.getContext();

      View v;

      // Position 0 is the intro, 1 the gender list, 2 the symptom list, 3 and 4 the reminder
      // widgets, and any other position the closing page.
      switch (position) {
        case 0:
          v = inflater.inflate(R.layout.preference_wizard_start_page, container, false);
          v.findViewById(R.id.info_begin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

              // Moves from the intro to the gender page.
              fragmentWeakReference.get().pager.setCurrentItem(1);
            }
          });

          break;

        case 1:
          v = inflater.inflate(R.layout.preference_wizard_page_layout, container, false);
          selectionControl = (SelectionListView) v.findViewById(android.R.id.list);
          // Reads the list DataLoader stored in the fragment. The adapter exists only after
          // onLoadFinished, so the background load has finished by now.
          selectionControl.setData(fragmentWeakReference.get().photoModels, false);
          selectionControl.setOnChangeEventListener(new SelectionListView.OnChangeEventListener() {
            @Override
            public void onChangeEvent(final SelectionListView listView, final int position, final boolean selected) {
              // Each change replaces the stored gender with the list's full current selection.
              setGender(listView.getSelection());
            }
          });
          ((TextView) v.findViewById(R.id.title)).setText(R.string.settings_gender_table_section_header_select_gender);
          break;

        case 2:
          v = inflater.inflate(R.layout.preference_wizard_page_layout, container, false);
          selectionControl = (SelectionListView) v.findViewById(android.R.id.list);
          selectionControl.setData(fragmentWeakReference.get().symptoms, true);
          selectionControl.setOnChangeEventListener(new SelectionListView.OnChangeEventListener() {
            @Override
            public void onChangeEvent(final SelectionListView listView, final int position, final boolean selected) {
              setTrackedSymptoms(listView.getSelection());
            }
          });
          ((TextView) v.findViewById(R.id.title)).setText(R.string.settings_symptoms_table_section_header_select_symptoms);
          break;
        case 3:
          // The reminder pages read the stored reminder through ReminderUtil directly, not the
          // fragment's copies loaded by DataLoader.
          v = new ReminderWidget(context);
          ((ReminderWidget) v).setReminder(ReminderUtil.getReminder(context, ReminderUtil.GOAL_REMINDER_ID));
          ((ReminderWidget) v).setOnChangeEventListener(new ReminderWidget.OnChangeEventListener() {

            @Override
            public void onChangeEvent(final Reminder reminder) {
              setGoalReminder(reminder);
            }
          });
          break;

        case 4:
          v = new ReminderWidget(context);
          ((ReminderWidget) v).setReminder(ReminderUtil.getReminder(context, ReminderUtil.TREATMENT_REMINDER_ID));
          ((ReminderWidget) v).setOnChangeEventListener(new ReminderWidget.OnChangeEventListener() {

            @Override
            public void onChangeEvent(final Reminder reminder) {
              setTreatmentReminder(reminder);
            }
          });
          break;
        default:
          v = inflater.inflate(R.layout.preference_wizard_end_page, container, false);
          v.findViewById(R.id.info_end_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              fragmentWeakReference.get().onDone();
            }
          });
          break;
      }

      // The page view is added to the container and returned as the page's key object.
      container.addView(v, 0);

      return v;
    }

    public void setGender(List gender) {
      this.gender = gender;
    }

    public List<AbstractBmpModel> getGender() {
      return gender;
    }

    public void setTrackedSymptoms(List trackedSymptoms) {
      this.trackedSymptoms = trackedSymptoms;
    }

    public List getTrackedSymptoms() {
      return trackedSymptoms;
    }

    public void setTreatmentReminder(final Reminder treatmentReminder) {
      this.treatmentReminder = treatmentReminder;
    }

    public void setGoalReminder(final Reminder goalReminder) {
      this.goalReminder = goalReminder;
    }

    public Reminder getTreatmentReminder() {
      return treatmentReminder;
    }

    public Reminder getGoalReminder() {
      return goalReminder;
    }
  }
}
