/*
 * Runs a two-page wizard that records today's rating for each symptom the user tracks and whether
 * they used their treatment, then hands the answers to the activity controller for saving. A
 * background loader reads the tracked symptom tags, today's stored tracking items, the adherence
 * reasons and the medication options. It pushes all but the symptom list into the fragment through
 * its setters, before onLoadFinished builds the pages. The fragment and its pager adapter share
 * one symptom-to-rating map, so ratings set on page one are what the save step reads. Answering
 * the medication question with option 2 opens a dialog asking for the reason, and saving starts
 * either from the wizard's right button or from that dialog.
 */
package com.lansanix.mypso.fragments.tracking;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.QuestionAdherenceTagsCursorFactory;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.factory.UserTrackingItemsCursorFactory;
import com.lansanix.mypso.fragments.AbstractViewPagerFragment;
import com.lansanix.mypso.models.AdherenceTagModel;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.TakeMedicationTagModel;
import com.lansanix.mypso.models.TrackSymptomsChangeModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.widgets.CustomViewPager;
import com.lansanix.mypso.widgets.PrefSelectionListView;
import com.lansanix.mypso.widgets.RatingBar;
import com.lansanix.mypso.widgets.SelectionListView;
import com.viewpagerindicator.CirclePageIndicator;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;
import dk.alririo.platforms.bmp.providers.models.TagModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the wizard state shared by the loader, the pager pages and the reason dialog; its setters
 * are called from the loader's background thread before the loader result is delivered.
 */
public class TrackSymptomsFragment extends AbstractViewPagerFragment implements LoaderManager.LoaderCallbacks<ArrayList<SymptomTagModel>>, View.OnClickListener {

    private TextView leftButton, rightButton;

    /**
     * Symptom to chosen rating, in load order; Integer.MIN_VALUE marks a symptom not rated yet.
     * The same map instance is given to the pager adapter, whose rating bars write into it.
     */
    private Map<SymptomTagModel, Integer> trackedSymptoms;

    private CirclePageIndicator circlePagerIndicator;

    /**
     * Today's stored tracking item per symptom, set by the loader; saveWizardValues updates these
     * items in place and creates new ones only for symptoms missing here.
     */
    private Map<TagModel, UserTrackingItemModel> userTrackingItemsMap;

    /**
     * The three medication answers built by the loader, with rating values 1 to 3.
     */
    private ArrayList<TakeMedicationTagModel> takeMedicationTagModels;

    /**
     * Today's answer to the medication question; null until the loader finds one or the user picks
     * an option on page two.
     */
    private UserTrackingItemModel takeMedicationItem;

    /**
     * Reason choices shown in the dialog when the medication answer is 2.
     */
    private ArrayList<AdherenceTagModel> adherenceTagModels;

    /**
     * Reason picked in the dialog during this session; cleared when the medication answer changes
     * to anything but 2.
     */
    private AdherenceTagModel adherenceTagModel;

    /**
     * Adherence item already stored today, if any, with its parent tag id set to the reason tag it
     * belongs to so the dialog can preselect it.
     */
    private UserTrackingItemModel previousAdherenceItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_track_symptoms, container, false);

        pager = (CustomViewPager) rootView.findViewById(R.id.viewPager);

        // When the Constants flags report Honeycomb support without Jelly Bean support, the pager
        // is drawn with a software layer instead of a hardware one.
        if((!Constants.SUPPORTS_JELLYBEAN) && Constants.SUPPORTS_HONEYCOMB)
            pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        circlePagerIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        // The indicator dots get radius 12 and a white fill here, but the indicator is tied to the
        // pager only once an adapter exists, in onLoadFinished.
        circlePagerIndicator.setRadius(12.0f);
        circlePagerIndicator.setFillColor(getResources().getColor(R.color.white));

        // Set up here so the action bar buttons exist before any page or dialog callback changes
        // rightButton.
        initActionBar();

        return rootView;
    }

    /**
     * Replaces the action bar content with a custom layout holding a title and two text buttons,
     * and keeps the buttons in fields for later visibility changes.
     */
    private void initActionBar(){
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_layout);

        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
        title.setText(R.string.track_symptoms_view_navigation_bar_title);

        leftButton = (TextView) actionBar.getCustomView().findViewById(R.id.leftButton);
        // Both comparisons are between fixed strings that differ, so the left button always gets
        // the back title.
        if("IT".equals("BE") || "IT".equals("DE"))
            leftButton.setText(R.string.btn_title_cancel);
        else
            leftButton.setText(R.string.btn_title_back);
        leftButton.setOnClickListener(this);

        rightButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
        // This comparison is false as well, so the right button always reads as done.
        if("IT".equals("BE"))
            rightButton.setText(R.string.btn_title_next);
        else
            rightButton.setText(R.string.btn_title_done);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Hidden until page two holds a medication answer other than 2, either picked now or
        // restored from today's stored item.
        rightButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restarted rather than initialised: a loader kept over a recreation would hand its data
        // to this fragment without running the setters that fill it in.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftButton:
                activityController.acceptOperation(Controller.FINISH);
                break;
            case R.id.rightButton:
                saveWizardValues();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the view references so the destroyed fragment no longer points at the action bar
        // and indicator views.
        leftButton = null;
        rightButton = null;
        circlePagerIndicator = null;
    }

    @Override
    public Loader<ArrayList<SymptomTagModel>> onCreateLoader(int id, Bundle args) {
        // Built with the application context rather than the activity; the loader holds the
        // fragment only through a weak reference.
        return new SymptomsDataLoader(this.getActivity().getApplicationContext(), this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SymptomTagModel>> loader, ArrayList<SymptomTagModel> data) {
        // The adapter is created once and reused on later loads, so the pager keeps the same
        // adapter object.
        if(pagerAdapter == null){
            pagerAdapter = new FeedbackPagerAdapter(getActivity(), this);
        }
        // Two entries, one per wizard page: position 0 holds the symptom ratings and position 1
        // the medication question.
        ArrayList<Integer> pages = new ArrayList<>();
        pages.add(1);
        pages.add(2);
        pagerAdapter.setData(pages);

        // Rebuilt on each load; a symptom with a stored item today starts at that item's rating,
        // others at Integer.MIN_VALUE. For example, tags A and B with only A rated 4 today give
        // {A=4, B=MIN_VALUE}, which keeps page two locked.
        trackedSymptoms = new LinkedHashMap<>();
        for (SymptomTagModel symptomTagModel : data){
            Integer rating = Integer.MIN_VALUE;
            if(userTrackingItemsMap != null) {
                UserTrackingItemModel item = userTrackingItemsMap.get(symptomTagModel);
                if(item != null)
                    rating = item.getRatingValue();
            }
            trackedSymptoms.put(symptomTagModel, rating);
        }

        ((FeedbackPagerAdapter)pagerAdapter).setSelectionDataSymptoms(trackedSymptoms);
        ((FeedbackPagerAdapter)pagerAdapter).setTakeMedicationTagModels(takeMedicationTagModels);
        ((FeedbackPagerAdapter)pagerAdapter).setTakeMedicationItem(takeMedicationItem);
        ((FeedbackPagerAdapter)pagerAdapter).setAdherenceItem(previousAdherenceItem);

        // Adapter, indicator and listener are attached only on the first load; later loads only
        // replace the adapter's data.
        if (pager.getAdapter() == null) {
            pager.setAdapter(pagerAdapter);
            circlePagerIndicator.setViewPager(pager);

            circlePagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Swiping to page two while any symptom still holds the MIN_VALUE marker snaps
                    // back to page one, and the screen event logged is then page one's.
                    int pos = position;
                    if(pos == 1) {
                        if((((FeedbackPagerAdapter) pagerAdapter).getSelectionDataSymptoms()).containsValue(Integer.MIN_VALUE)) {
                            pager.setCurrentItem(0);
                            pos = 0;
                        }
                    }
                    switch (pos) {
                        case 0:
                            GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK_SYMPTOMS_1_START);
                            break;
                        case 1:
                            GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.TRACK_SYMPTOMS_2_DO_YOU_USE_YOUR_TREATMENT);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SymptomTagModel>> uuidLoader) {
    }

    /**
     * Collects rated symptoms into items, logs analytics for each answer and sends everything to
     * the controller in one operation. It is reached only after a medication answer exists,
     * because neither right button is shown before one is picked or restored, so
     * takeMedicationItem is set when the switch below reads it.
     */
    private void saveWizardValues(){
        HashMap<SymptomTagModel, UserTrackingItemModel> mapItems = new HashMap<>();

        // One timestamp string is shared by the names of all items created in this save.
        String time = DateUtils.getDateString(DateUtils.getGMTCalendar().getTime());

        Set<SymptomTagModel> symptomSet = trackedSymptoms.keySet();
        for (SymptomTagModel symptomTagModel : symptomSet){
            Integer rating = trackedSymptoms.get(symptomTagModel);
            // Unrated symptoms are skipped, so they produce neither an event nor an item.
            if((rating != null) && (rating != Integer.MIN_VALUE)) {
                GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.TRACKED, GtmUtils.EventAction.SYMPTOM_TRACKING, symptomTagModel.getName(), String.valueOf(rating), GtmUtils.ScreenName.TRACK_SYMPTOMS_1_START);

                // An item stored earlier today is reused and its rating overwritten; otherwise a
                // new item is named after the current time.
                UserTrackingItemModel item = userTrackingItemsMap.get(symptomTagModel);
                if(item == null) {
                    item = new UserTrackingItemModel();
                    item.setName("Data / user tracking " + time);
                }
                item.setRatingValue(rating);
                // The rating is kept twice, as a number and as text: a rating of 3 gives rating
                // value 3 and description "3".
                item.setDescription(String.valueOf(rating));
                mapItems.put(symptomTagModel, item);
            }
        }

        // A reason is logged only when one was picked in the dialog after answering 2.
        if(adherenceTagModel != null){
            GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.TRACKED, GtmUtils.EventAction.SYMPTOM_ADHERENCE, adherenceTagModel.getName(), GtmUtils.ScreenName.TRACK_SYMPTOMS_2_DO_YOU_USE_YOUR_TREATMENT);
        }

        // Answers 1, 2 and 3 map to the most-of-the-time, not-every-time and no-medication event
        // values; any other value logs nothing.
        switch(takeMedicationItem.getRatingValue()){
            case 1:
                GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.TRACKED, GtmUtils.EventAction.SYMPTOMS, GtmUtils.EventValue.MOST_THE_TIME, GtmUtils.ScreenName.TRACK_SYMPTOMS_2_DO_YOU_USE_YOUR_TREATMENT);
                break;
            case 2:
                GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.TRACKED, GtmUtils.EventAction.SYMPTOMS, GtmUtils.EventValue.NOT_EVERY_TIME, GtmUtils.ScreenName.TRACK_SYMPTOMS_2_DO_YOU_USE_YOUR_TREATMENT);
                break;
            case 3:
                GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.TRACKED, GtmUtils.EventAction.SYMPTOMS, GtmUtils.EventValue.DONT_USE_MEDICATION, GtmUtils.ScreenName.TRACK_SYMPTOMS_2_DO_YOU_USE_YOUR_TREATMENT);
                break;
        }

        // The payload holds, in order, the symptom items wrapped in TrackSymptomsChangeModel, the
        // medication item, the picked reason and today's stored adherence item; the last two may
        // be null.
        activityController.acceptOperation(Controller.SAVE_SYMPTOMS_TRACKING, (new Parcelable[]{new TrackSymptomsChangeModel(mapItems), takeMedicationItem, adherenceTagModel, previousAdherenceItem}));
    }

    /**
     * Called from the loader thread; the map serves both for the starting ratings and for reusing
     * items on save.
     */
    public void setUserTrackingItemsMap(Map<TagModel, UserTrackingItemModel> listMap){
        this.userTrackingItemsMap = listMap;
    }

    /**
     * Called by page two whenever the medication choice changes. Answer 2 hides the done button
     * and opens the reason dialog, preloaded with the reason choices and any reason stored today.
     * Any other answer drops a reason picked earlier and shows the done button.
     */
    private void answeredTakingMedication(UserTrackingItemModel item){
        this.takeMedicationItem = item;
        if(2 == item.getRatingValue()){
            // SHOW FRAGMENT WHY
            FragmentManager fm = getFragmentManager();
            AdherenceDialogFragment newFragment = new AdherenceDialogFragment();
            newFragment.init(this, previousAdherenceItem);
            newFragment.setData(adherenceTagModels, previousAdherenceItem);
            newFragment.show(fm, "dialog");

            rightButton.setVisibility(View.INVISIBLE);
        }
        else {
            // SHOW next
            adherenceTagModel = null;
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the reason dialog on each selection change.
     */
    private void answeredAdherence(AdherenceTagModel adherenceTagModel){
        this.adherenceTagModel = adherenceTagModel;
    }

    public void setSymptomQuestionAdherences(ArrayList<AdherenceTagModel> adherenceTagModels) {
        this.adherenceTagModels = adherenceTagModels;

    }

    public void setTakeMedicationTagModels(ArrayList<TakeMedicationTagModel> takeMedicationTagModels) {
        this.takeMedicationTagModels = takeMedicationTagModels;
    }

    public void setPreviousAdherenceItem(UserTrackingItemModel previousAdherenceItem) {
        this.previousAdherenceItem = previousAdherenceItem;
    }

    public void setTakeMedicationItem(UserTrackingItemModel takeMedicationItem) {
        this.takeMedicationItem = takeMedicationItem;
    }

    /**
     * Translucent dialog asking why the treatment is not used every time. It reports the chosen
     * reason to the wizard and can finish the save itself. It holds the wizard only weakly and
     * needs init and setData before it is shown.
     */
    public static class AdherenceDialogFragment extends DialogFragment implements View.OnClickListener {

        private SelectionListView selectionListView;

        private TextView rightButton;

        private WeakReference<TrackSymptomsFragment> fragmentWeakReference;

        private ArrayList<AdherenceTagModel> data;

        private UserTrackingItemModel adherenceItem;

        /**
         * Must run before show; onCreate closes the dialog when this was never called.
         */
        public void init(TrackSymptomsFragment fragment, UserTrackingItemModel items){
            fragmentWeakReference = new WeakReference<>(fragment);
            this.adherenceItem = items;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The dialog layout carries its own title bar with cancel and done buttons, mirroring
            // the wizard's action bar.
            View rootView = inflater.inflate(R.layout.treatment_stopping_layout, container, false);

            TextView actionBarTitle = (TextView) rootView.findViewById(R.id.action_bar_title);
            actionBarTitle.setText(R.string.track_symptoms_view_navigation_bar_title);

            TextView leftButton = (TextView) rootView.findViewById(R.id.leftButton);
            leftButton.setOnClickListener(this);
            leftButton.setText(R.string.btn_title_cancel);

            rightButton = (TextView) rootView.findViewById(R.id.rightButton);
            rightButton.setOnClickListener(this);
            rightButton.setText(R.string.btn_title_done);
            // Done stays hidden until a reason is selected or a stored reason is preselected.
            rightButton.setVisibility(View.INVISIBLE);

            selectionListView = (SelectionListView) rootView.findViewById(R.id.gridView);
            selectionListView.setImageProvider(new SelectionListView.ImageProvider() {

                @Override
                public int getDrawable(Object data) {
                    return ((AdherenceTagModel) data).getIconDrawable();
                }
            });
            // Each selection change passes the single selected reason to the wizard and makes done
            // available.
            selectionListView.setOnChangeEventListener(new SelectionListView.OnChangeEventListener() {
                @Override
                public void onChangeEvent(SelectionListView selection, int eventId, boolean newItem) {
                    fragmentWeakReference.get().answeredAdherence((AdherenceTagModel)selection.getSingleSelection());
                    rightButton.setVisibility(View.VISIBLE);
                }
            });
            selectionListView.setExpanded(true);
            selectionListView.setData(data, false);
            // A reason stored today is found by matching its server id to the parent tag id the
            // loader set on the stored item; with no stored item, the list starts with nothing
            // selected.
            if(adherenceItem != null) {
                for(AdherenceTagModel item : data) {
                    if (item.getServerId() == adherenceItem.getParentTagId()) {
                        selectionListView.setSelection(item);
                        rightButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            else
                selectionListView.setSelection(null);

            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // No title and a translucent theme, so the layout's own title bar is the only header
            // shown.
            int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Translucent;
            setStyle(style, theme);
            // Restored by the system after a recreation, it has neither its fragment nor its data:
            // it closes, and the answer on the reloaded screen opens it again.
            if (fragmentWeakReference == null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            // Also requests the no-title window feature on the dialog itself, matching
            // STYLE_NO_TITLE.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.leftButton:
                    dismiss();
                    break;
                case R.id.rightButton:
                    dismiss();
                    fragmentWeakReference.get().saveWizardValues();
                    break;
                default:
                    break;
            }
        }

        /**
         * Sets the reason choices and the stored item; init and setData both receive the same item
         * from answeredTakingMedication.
         */
        public void setData(ArrayList<AdherenceTagModel> data, UserTrackingItemModel selectedAdherenceTagModel){
            this.data = data;
            this.adherenceItem = selectedAdherenceTagModel;
        }
    }

    /**
     * Loads everything the wizard needs for the current day. It returns the tracked symptom tags
     * and hands the rest to the fragment through setters from the background thread, holding the
     * fragment only weakly.
     */
    private static final class SymptomsDataLoader extends AbstractLoader<SymptomTagModel> {

        private final WeakReference<TrackSymptomsFragment> fragmentWeakReference;
        /**
         * Created with the loader and moved to the day bounds during each load.
         */
        private final Calendar calendar = DateUtils.getGMTCalendar();

        private SymptomsDataLoader(Context context, TrackSymptomsFragment trackSymptomsFragment) {
            super(context);
            this.fragmentWeakReference = new WeakReference<>(trackSymptomsFragment);
        }

        @Override
        public ArrayList<SymptomTagModel> loadInBackground() {
            ArrayList<SymptomTagModel> data = new ArrayList<>();

            // Tracked symptom ids come from user preferences; ids with no matching catalog tag are
            // dropped.
            ArrayList<Long> tags = UserPreferences.getInstance().getTrackedSymptoms(getContext());
            for(Long tag : tags){
                SymptomTagModel symptomTagModel = (SymptomTagModel) INCatalogManager.getTagByServerId(getContext(), tag, SymptomTagsCursorFactory.FACTORY);
                if(symptomTagModel != null)
                    data.add(symptomTagModel);
            }

            Map<TagModel, UserTrackingItemModel> userTrackingItemModelMap = new LinkedHashMap<>();
            // removeTime and setMidnightDate give the lower and upper timestamps of the day window
            // used by every query below.
            DateUtils.removeTime(calendar);
            long lowerTimeStamp = calendar.getTimeInMillis();
            DateUtils.setMidnightDate(calendar);
            long upperTimeStamp = calendar.getTimeInMillis();
            for(SymptomTagModel symptomTagModel : data){
                // Only the first item returned in the window is kept per symptom; symptoms with
                // none get no entry.
                ArrayList<UserTrackingItemModel> itemModelArrayList = INCatalogManager.getItemsFoTagBetweenDates(getContext(), symptomTagModel, lowerTimeStamp, upperTimeStamp, UserTrackingItemsCursorFactory.FACTORY);
                if(!itemModelArrayList.isEmpty()){
                    userTrackingItemModelMap.put(symptomTagModel, itemModelArrayList.get(0));
                }

            }

            // If the fragment is gone, the symptom list is still returned but none of the setters
            // run.
            TrackSymptomsFragment fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return data;
            }
            fragment.setUserTrackingItemsMap(userTrackingItemModelMap);

            UserTrackingItemModel previousAdherenceItem = null;
            // Reason tags are the children of the adherence question group, ordered by sort_order.
            ArrayList<AdherenceTagModel> adherences = INCatalogManager.getChildrenTags(getContext(), INCatalogManager.getSymptomsQuestionAdherenceGroup(getContext()), "sort_order", false, QuestionAdherenceTagsCursorFactory.FACTORY);
            fragment.setSymptomQuestionAdherences(adherences);
            // The first reason tag with an item in the window wins; its server id is copied onto
            // that item as parent tag id, which the dialog matches later.
            for(AdherenceTagModel adherenceTagModel : adherences){
                ArrayList<UserTrackingItemModel> itemModelArrayList = INCatalogManager.getItemsFoTagBetweenDates(getContext(), adherenceTagModel, lowerTimeStamp, upperTimeStamp, UserTrackingItemsCursorFactory.FACTORY);
                if(!itemModelArrayList.isEmpty()){
                    previousAdherenceItem = itemModelArrayList.get(0);
                    previousAdherenceItem.setParentTagId(adherenceTagModel.getServerId());
                    break;
                }
            }

            fragment.setPreviousAdherenceItem(previousAdherenceItem);

            // The three medication options are built here with values 1, 2 and 3 and localized
            // labels, not read from the catalog.
            ArrayList<TakeMedicationTagModel> takeMedicationTagModels = new ArrayList<>();
            takeMedicationTagModels.add(new TakeMedicationTagModel(1, getContext().getString(R.string.track_adherence_view_option1)));
            takeMedicationTagModels.add(new TakeMedicationTagModel(2, getContext().getString(R.string.track_adherence_view_option2)));
            takeMedicationTagModels.add(new TakeMedicationTagModel(3, getContext().getString(R.string.track_adherence_view_option3)));
            fragment.setTakeMedicationTagModels(takeMedicationTagModels);

            UserTrackingItemModel takeMedicationItem = null;
            // The medication answer is the first item in the window under the taking-medication
            // group, or null when there is none.
            ArrayList<UserTrackingItemModel> itemModels = INCatalogManager.getItemsFoTagBetweenDates(getContext(), INCatalogManager.getAreYouTakingMedicationGroup(getContext()), lowerTimeStamp, upperTimeStamp, UserTrackingItemsCursorFactory.FACTORY);
            if(!itemModels.isEmpty())
                takeMedicationItem = itemModels.get(0);

            fragment.setTakeMedicationItem(takeMedicationItem);

            return data;
        }
    }

    /**
     * Builds the two wizard pages: position 0 is a scrolling list with one rating row per symptom,
     * and any other position is the medication question. Symptom ratings go straight into the
     * shared map, while medication answers go into an item that is passed back to the fragment.
     */
    private static final class FeedbackPagerAdapter extends AbstractViewPagerFragment.DetailsPagerAdapter {

        /**
         * Language read once, when the adapter is created, and used to pick symptom names.
         */
        private final String currentLocale = ApplicationController.getInstance().getLanguage();

        private TextView titleTextView;

        private RatingBar ratingBar;

        /**
         * Same map instance as the fragment's trackedSymptoms, so the writes made here are what
         * the save reads.
         */
        private Map<SymptomTagModel, Integer> selectionDataSymptoms;

        /**
         * Weak, so the adapter on its own does not keep the fragment reachable.
         */
        private final WeakReference<TrackSymptomsFragment> fragmentWeakReference;

        private ArrayList<TakeMedicationTagModel> takeMedicationTagModels;

        /**
         * After the first answer this shares its object with the fragment, since
         * answeredTakingMedication stores the same reference.
         */
        private UserTrackingItemModel takeMedicationItem;

        private UserTrackingItemModel adherenceItem;

        public FeedbackPagerAdapter(Context eContext, TrackSymptomsFragment tabsFragment) {
            super(eContext, tabsFragment);
            this.fragmentWeakReference = new WeakReference<>(tabsFragment);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            View v = null;
            switch (position) {
                case 0: {
                    // Page one wraps a vertical list in a scroll view so any number of symptom
                    // rows fits.
                    ScrollView scrollView = new ScrollView(container.getContext());

                    LinearLayout linearLayout = new LinearLayout(container.getContext());
                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                    scrollView.addView(linearLayout);

                    // Rows follow the map's insertion order, which is the order the loader
                    // returned the symptoms.
                    Set<SymptomTagModel> symptomSet = selectionDataSymptoms.keySet();
                    for (SymptomTagModel symptomTagModel : symptomSet){
                        v = inflater.inflate(R.layout.track_symptoms_page_layout, linearLayout, false);
                        linearLayout.addView(v);

                        // ratingBar and titleTextView are overwritten for each row; each listener
                        // reads its symptom from the bar's tag rather than from the field.
                        ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
                        ratingBar.setTag(symptomTagModel);
                        ratingBar.setScaleType();
                        ratingBar.setOnChangeEventListener(new RatingBar.OnChangeEventListener() {

                            @Override
                            public void onChangeEvent(RatingBar ratingBar, int value) {
                                // The new value replaces the MIN_VALUE marker, which is what lets
                                // page two open.
                                getSelectionDataSymptoms().put((SymptomTagModel) ratingBar.getTag(), value);
                            }
                        });

                        // Keys set in onLoadFinished all have a value, so unrated symptoms pass
                        // the MIN_VALUE marker to the bar.
                        if((selectionDataSymptoms != null) && (selectionDataSymptoms.get(symptomTagModel) != null))
                            ratingBar.setSelectedValue(selectionDataSymptoms.get(symptomTagModel));

                        titleTextView = (TextView) v.findViewById(android.R.id.text1);
                        titleTextView.setText(symptomTagModel.getName(currentLocale));

                    }
                    // The scroll view, not the last row, is the page view added to the container.
                    v = scrollView;
                    break;
                }
                default:
                    v = inflater.inflate(R.layout.preference_wizard_page_layout, container, false);

                    PrefSelectionListView selectionControl = (PrefSelectionListView) v.findViewById(android.R.id.list);
                    selectionControl.setRowLayout(R.layout.take_medication_row_layout);

                    TextView titleView = (TextView) v.findViewById(R.id.title);
                    titleView.setText(R.string.track_adherence_view_header);

                    // Options are filled in before the listener is registered.
                    selectionControl.setData(takeMedicationTagModels, false);
                    // Register a listener to set selected items
                    selectionControl.setOnChangeEventListener(new SelectionListView.OnChangeEventListener() {
                        @Override
                        public void onChangeEvent(SelectionListView selection, int eventId, boolean newItem) {
                            // The first answer creates a new item named after the current time;
                            // later answers only change its value, stored both as a number and as
                            // text.
                            TakeMedicationTagModel tagModel = (TakeMedicationTagModel)selection.getSingleSelection();

                            if(takeMedicationItem == null) {
                                String time = DateUtils.getDateString(DateUtils.getGMTCalendar().getTime());

                                takeMedicationItem = new UserTrackingItemModel();
                                takeMedicationItem.setName("Data / user tracking " + time);
                                takeMedicationItem.setRatingValue(tagModel.getRatingValue());
                                takeMedicationItem.setDescription(""+tagModel.getRatingValue());
                            }
                            else{
                                takeMedicationItem.setRatingValue(tagModel.getRatingValue());
                                takeMedicationItem.setDescription(""+tagModel.getRatingValue());
                            }
                            // The fragment then decides whether to open the reason dialog and
                            // whether to show the done button.
                            fragmentWeakReference.get().answeredTakingMedication(takeMedicationItem);
                        }
                    });

                    // When a page is rebuilt, an existing answer is selected again and the done
                    // button is set as answeredTakingMedication would set it: hidden for answer 2,
                    // but without reopening the dialog.
                    if(takeMedicationItem == null)
                        selectionControl.setSelection(null);
                    else {
                        for (TakeMedicationTagModel item : takeMedicationTagModels) {
                            if (item.getRatingValue() == takeMedicationItem.getRatingValue()) {
                                selectionControl.setSelection(item);
                                if(2 == takeMedicationItem.getRatingValue())
                                    fragmentWeakReference.get().rightButton.setVisibility(View.INVISIBLE);
                                else
                                    fragmentWeakReference.get().rightButton.setVisibility(View.VISIBLE);

                                break;
                            }
                        }

                    }
            }
            // Index 0 puts the new page first among the container's children.
            container.addView(v, 0);
            return v;
        }

        /**
         * Returns the live shared map, so the page-change check sees every rating the bars write.
         */
        public Map<SymptomTagModel, Integer> getSelectionDataSymptoms() {
            return selectionDataSymptoms;
        }

        public void setSelectionDataSymptoms(Map<SymptomTagModel, Integer> selectionDataSymptoms) {
            this.selectionDataSymptoms = selectionDataSymptoms;
        }

        public void setTakeMedicationTagModels(ArrayList<TakeMedicationTagModel> values){
            this.takeMedicationTagModels = values;
        }

        public void setTakeMedicationItem(UserTrackingItemModel values) {
            this.takeMedicationItem = values;
        }

        public void setAdherenceItem(UserTrackingItemModel itemModel) {
            this.adherenceItem = itemModel;
        }

    }
}
