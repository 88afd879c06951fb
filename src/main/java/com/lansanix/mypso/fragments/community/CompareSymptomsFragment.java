/*
 * Shows one page per tracked symptom, comparing the user's own tracking with all users: the share
 * of tracking and the average rating for the user against community statistics. A background
 * loader builds a list of SymptomStatisticModel from catalog tags, user preferences and tracked
 * items. onLoadFinished hands that list to the pager adapter, whose pages each fill four compare
 * widgets, and a page listener keeps the symptom label and an analytics event in step. The
 * controller's wait indicator is shown before the first load and hidden when any load finishes.
 * The load starts in onActivityCreated and is restarted on every onResume.
 */
package com.lansanix.mypso.fragments.community;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.StatisticTagsCursorFactory;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.factory.UserTrackingItemsCursorFactory;
import com.lansanix.mypso.fragments.AbstractViewPagerFragment;
import com.lansanix.mypso.fragments.ActionTaker;
import com.lansanix.mypso.models.StatisticTagModel;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.widgets.CompareItemPercentageView;
import com.lansanix.mypso.widgets.CompareItemView;
import com.lansanix.mypso.widgets.CustomViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;

import java.util.ArrayList;
import java.util.Stack;

public class CompareSymptomsFragment extends AbstractViewPagerFragment implements LoaderManager.LoaderCallbacks<ArrayList<CompareSymptomsFragment.SymptomStatisticModel>> {


    private TextView symptomLabel;
    private CirclePageIndicator circlePagerIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compare_symptoms, container, false);
        // The label shows the current page's symptom name; onLoadFinished sets it for page 0 and
        // the page listener sets it afterwards.
        symptomLabel = (TextView) view.findViewById(R.id.symptomName);

        circlePagerIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        circlePagerIndicator.setRadius(12);
        circlePagerIndicator.setFillColor(getResources().getColor(R.color.white));

        pager = (CustomViewPager) view.findViewById(R.id.viewPager);

        if (Constants.SUPPORTS_JELLYBEAN == false && Constants.SUPPORTS_HONEYCOMB) {
            pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is kept across view recreation; its data arrives later, from onLoadFinished.
        if (pagerAdapter == null) {
            pagerAdapter = new FeedbackPagerAdapter(getActivity(), this);
        }
        // The indicator and its listener are wired together with the adapter; the indicator
        // forwards the pager's page changes to this listener.
        if (pager.getAdapter() == null) {
            pager.setAdapter(pagerAdapter);
            circlePagerIndicator.setViewPager(pager);
            circlePagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The cast holds because the adapter's data is the loader's
                    // SymptomStatisticModel list; page 0 is not announced here, since the initial
                    // page fires no change.
                    SymptomStatisticModel symptomStatisticModel =
                            (SymptomStatisticModel) pagerAdapter.getItemAtPosition(position);
                    symptomLabel.setText(symptomStatisticModel.name);
                    // The screen name sent is the string form of COMMUNITY_SYMPTOMS, a slash and
                    // the localized symptom name.
                    GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.COMMUNITY_SYMPTOMS+"/"+symptomStatisticModel.name);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Operation SHOW_LOADER gets the wait title and message ids. onLoadFinished sends operation HIDE_LOADER
        // after the data is set.
        activityController
                .acceptOperation(Controller.SHOW_LOADER, new int[]{R.string.please_wait, R.string.processing_data_message});
        // Id 0 is the only loader; initLoader reuses an existing one with its last result, while
        // restartLoader in onResume forces a fresh run.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void performAction(int number, ArrayList<?> data) {

    }

    @Override
    public Loader<ArrayList<SymptomStatisticModel>> onCreateLoader(int id, Bundle args) {
        // The application context keeps the loader, which LoaderManager can keep across activity
        // recreation, from holding a reference to the activity.
        return new SymptomsDataLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume recomputes the statistics, so ratings tracked on other screens show on
        // return.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SymptomStatisticModel>> loader, ArrayList<SymptomStatisticModel> data) {
        // Replaces the whole page list; an empty result leaves the label unchanged but still hides
        // the wait indicator.
        pagerAdapter.setData(data);
        if (!data.isEmpty()) {
            symptomLabel.setText(data.get(0).name);
        }
        activityController
                .acceptOperation(Controller.HIDE_LOADER, 0);

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SymptomStatisticModel>> loader) {

    }

    /**
     * Turns catalog data into one SymptomStatisticModel per tracked symptom in a single background
     * pass.
     */
    private static final class SymptomsDataLoader extends AbstractLoader<SymptomStatisticModel> {

        private SymptomsDataLoader(Context c) {
            super(c);
        }

        @Override
        public ArrayList<SymptomStatisticModel> loadInBackground() {
            String currentLocale = ApplicationController.getInstance().getLanguage();
            // All symptom tags under the symptoms group, in the order given by the
            // "categories.name" column; that order becomes the page order.
            ArrayList<SymptomTagModel> symptomTagModels = INCatalogManager.getChildrenTags(getContext(),
                    INCatalogManager.getSymptomsGroup(getContext()),
                    "categories.name", false,
                    SymptomTagsCursorFactory.FACTORY);

            // Keeps the catalog symptoms whose server id appears in the tracked list; each
            // matching tracked id adds the symptom once more, so duplicate ids give duplicate
            // pages.
            ArrayList<Long> symphomsList = UserPreferences.getInstance().getTrackedSymptoms(ApplicationController.getInstance().getApplicationContext());
            ArrayList<SymptomTagModel> symptomTagModelsResult = new ArrayList<SymptomTagModel>();
            for (SymptomTagModel s : symptomTagModels) {
                for (Long serverId : symphomsList) {
                    if (serverId == s.getServerId()) {
                        symptomTagModelsResult.add(s);
                    }
                }
            }


            // Keyed by symptom server id: the number of tracked items and their mean rating;
            // totalCount sums the items over all kept symptoms.
            LongSparseArray<Integer> triggerTracked = new LongSparseArray<Integer>();
            LongSparseArray<Float> totalValuePerSymptom = new LongSparseArray<Float>();
            float totalValue;
            int totalCount = 0;

            ArrayList<UserTrackingItemModel> userTrackingItemModels;
            UserTrackingItemModel trackingItemModel;
            for (int i = 0, symptomTagModelsSize = symptomTagModelsResult.size(); i < symptomTagModelsSize; i++) {
                SymptomTagModel symptomTagModel = symptomTagModelsResult.get(i);
                userTrackingItemModels = INCatalogManager
                        .getItems(getContext(), symptomTagModel, UserTrackingItemsCursorFactory.FACTORY);


                // Reset for each symptom so that each mean uses only that symptom's items; for
                // example, ratings 2 and 4 give 6 / 2 = 3.0.
                totalValue=0;
                for (int i1 = 0, userTrackingItemModelsSize = userTrackingItemModels.size(); i1 < userTrackingItemModelsSize; i1++) {
                    trackingItemModel = userTrackingItemModels.get(i1);
                    totalValue += trackingItemModel.getRatingValue();
                }


                triggerTracked
                        .put(symptomTagModel.getServerId(), userTrackingItemModels.size());
                totalValuePerSymptom
                        .put(symptomTagModel.getServerId(), totalValue / userTrackingItemModels.size());
                // totalCount must be complete before the second loop, because every percentage
                // divides by it.
                totalCount += userTrackingItemModels.size();
            }

            StatisticTagModel statisticTagModel;
            SymptomStatisticModel symptomStatisticModel;
            ArrayList<SymptomStatisticModel> result = new ArrayList<SymptomStatisticModel>();
            for (int i = 0, symptomTagModelsSize = symptomTagModelsResult.size(); i < symptomTagModelsSize; i++) {
                SymptomTagModel symptomTagModel = symptomTagModelsResult.get(i);

                // Community figures come from a separate statistics tag, found through the
                // symptom's statistics element key.
                statisticTagModel = (StatisticTagModel) INCatalogManager
                        .getTagByElementKey(getContext(),
                                symptomTagModel.getStatisticsElementKey(),
                                StatisticTagsCursorFactory.FACTORY);


                symptomStatisticModel = new SymptomStatisticModel();
                symptomStatisticModel.name=symptomTagModel.getName(currentLocale);
                symptomStatisticModel.statisticsAverageAllUsers=statisticTagModel.getStatisticsAverageAllUsers();
                symptomStatisticModel.statisticsPercentageAllUsers=statisticTagModel.getStatisticsPercentageAllUsers();
                // Both maps were filled for every symptom in the filtered list, so these lookups
                // find a value.
                symptomStatisticModel.statisticsAverageYou=totalValuePerSymptom.get(symptomTagModel.getServerId());
                // This is the share of all the user's tracked items; with 2 items for this symptom
                // and 8 in total, 2 * 100 / 8 gives 25.0.
                symptomStatisticModel.statisticsPercentageYou=(triggerTracked.get(symptomTagModel.getServerId())*100.0f/totalCount);


                result.add(symptomStatisticModel);

            }

            return result;
        }
    }


    private static final class FeedbackPagerAdapter extends DetailsPagerAdapter {
        /**
         * The constructor leaves mInflater unset; inflateOrRecycleView assigns it before any
         * inflate.
         */
        private LayoutInflater mInflater;
        private Stack<View> mRecycledViewsList = new Stack<View>();
        /**
         * These four fields are overwritten on each instantiateItem and point only at the most
         * recently built page's widgets.
         */
        private CompareItemPercentageView userItemPercentageView;
        private CompareItemPercentageView allItemPercentageView;
        private CompareItemView userItemView;
        private CompareItemView allItemView;


        public FeedbackPagerAdapter(Context c, ActionTaker aTaker) {
            super(c, aTaker);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recycled page keeps its old values until all four widgets are set again below.
            View v = inflateOrRecycleView(container.getContext());
            SymptomStatisticModel statisticTagModel = (SymptomStatisticModel) data.get(position);

            userItemPercentageView = (CompareItemPercentageView) v.findViewById(R.id.compareYouAllTracking);
            allItemPercentageView = (CompareItemPercentageView) v.findViewById(R.id.compareAllAllTracking);
            userItemView = (CompareItemView) v.findViewById(R.id.compareYouAvgLevel);
            allItemView = (CompareItemView) v.findViewById(R.id.compareAllAvgLevel);


            // Each description string takes the symptom name as its format argument.
            userItemPercentageView
                    .setDescription(v.getContext().getString(R.string.community_view_percentage_of_symptom_tracking_for_user, statisticTagModel.name));
            userItemPercentageView.setValue(statisticTagModel.statisticsPercentageYou);

            allItemPercentageView
                    .setDescription(v.getContext().getString(R.string.community_view_percentage_of_symptom_tracking_for_all_users, statisticTagModel.name));
            allItemPercentageView.setValue(statisticTagModel.statisticsPercentageAllUsers);

            userItemView
                    .setDescription(v.getContext().getString(R.string.community_view_average_value_of_symptom_tracking_for_user, statisticTagModel.name));
            userItemView.setValue(statisticTagModel.statisticsAverageYou);

            allItemView
                    .setDescription(v.getContext().getString(R.string.community_view_average_value_of_symptom_tracking_for_all_users, statisticTagModel.name));
            allItemView.setValue(statisticTagModel.statisticsAverageAllUsers);

            container.addView(v, 0);
            return v;

        }

        private View inflateOrRecycleView(Context context) {
            mInflater = LayoutInflater.from(context);
            View viewToReturn;
            // inflate new view if the reuse list is empty, otherwise deque a existing view
            if (mRecycledViewsList.isEmpty()) {
                viewToReturn = mInflater.inflate(R.layout.compare_symptom, null, false);
            } else {
                viewToReturn = mRecycledViewsList.pop();
            }
            return viewToReturn;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Detaching before pushing lets the view be added to the pager again without a parent
            // conflict.
            ViewPager pager = (ViewPager) container;
            View recycledView = (View) view;
            pager.removeView(recycledView);
            mRecycledViewsList.push(recycledView);
        }
    }


    /**
     * A plain holder filled by the loader; its private fields are read by the enclosing fragment
     * and the adapter, which Java allows for nested classes.
     */
    public static final class SymptomStatisticModel {
        private Float statisticsAverageYou;
        private Float statisticsPercentageYou;
        private String name;
        private Float statisticsAverageAllUsers;
        private Float statisticsPercentageAllUsers;

    }


}
