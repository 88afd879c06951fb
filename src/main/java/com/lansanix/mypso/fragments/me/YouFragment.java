/*
 * Shows a user's symptom scores as a line graph over a chosen two-week, month or year range, with
 * a per-position details panel and a list for hiding or showing each symptom's series. Loading
 * runs in two steps: onActivityCreated starts the symptoms loader, whose result builds one legend
 * model per symptom and then starts the tracking-data loader with the calendar controller's state
 * and date arrays. That result becomes data points and series, which are handed to the series
 * widget and then to the graph according to orientation. Later range changes come back through the
 * controller's listener, which restarts only the tracking-data load. The selection list and the
 * three position-keyed maps are shared by the data-point builder, the seek bar handler and the
 * public accessors.
 */
package com.lansanix.mypso.fragments.me;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.invictus.InvictusDataPoint;
import com.jjoe64.graphview.invictus.InvictusLineGraphSeries;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.MainActivity;
import com.lansanix.mypso.R;
import com.lansanix.mypso.dialogs.HelpDialogFragment;
import com.lansanix.mypso.dialogs.ShareDialogFragment;
import com.lansanix.mypso.fragments.AbstractFragment;
import com.lansanix.mypso.models.ChartColorModel;
import com.lansanix.mypso.models.ITopTagModel;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.utils.BitmapUtils;
import com.lansanix.mypso.utils.CustomFontUtil;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.utils.Utils;
import com.lansanix.mypso.widgets.CusFontButton;
import com.lansanix.mypso.widgets.GraphHideShowSeriesWidget;
import com.lansanix.mypso.widgets.Top3ItemsView;
import com.lansanix.mypso.widgets.graph.CalendarController;
import com.lansanix.mypso.widgets.graph.GraphLegendModel;
import com.lansanix.mypso.widgets.graph.GraphSeekBar;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the callback for both loaders, which are told apart only by loader id because both
 * deliver an ArrayList of SymptomTagModel. It also receives the series widget's selection events
 * and the clicks from the action bar buttons, the arrow buttons and the graph.
 */
public class YouFragment extends AbstractFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<SymptomTagModel>>,
        GraphHideShowSeriesWidget.OnSwitchSelectionListener, View.OnClickListener {

    //region Constants
    private static final int SYMPTOMS_LOADER_ID = 0;
    /**
     * Selects GraphDataLoader in onCreateLoader and the graph-building branch in onLoadFinished.
     * Any id other than this one falls to the symptoms branch.
     */
    private static final int TRACKING_DATA_LOADER_ID = 1;

    //endregion
    //region widgets and layouts
    private View noDataContainer;
    private RadioGroup radioGroup;
    private TextView calendarLabel;
    private ImageButton nextButton;
    private ImageButton previousButton;

    // full legend shown in landscape and the details container shown in portrait
    private LinearLayout graphFullLegend;
    private LinearLayout detailsContainer;

    // layout that shows the list of series that can be visible and hidden
    private GraphHideShowSeriesWidget showChartSeriesWidget;

    // layout that shows the details of the selected point on the graph
    private Top3ItemsView top3TriggersView;
    private Top3ItemsView top3AdherenceView;

    // chart and graph layout components
    private GraphView graph;
    private GraphSeekBar seekBar;
    //endregion
    //region objects and models
    private final String INTERVAL_SELECTION_KEY = "calendar_interval";
    // the symptom tags that are loaded by the symptoms loader
    private ArrayList<SymptomTagModel> symptomTagModels;
    /**
     * Server ids of the symptoms whose series are on the graph. The list is kept across
     * tracking-data reloads, so the selection survives a range change. It is cleared when the
     * symptoms reload. If it is empty when the graph is built, the first legend's id is added so
     * that one series is shown.
     */
    private final ArrayList<Long> visibleSymptomsTags = new ArrayList<>();
    /**
     * Filled only through setTriggersTagModels, which copies into this same list, so a reference
     * taken from getTriggersTagModels stays current.
     */
    private ArrayList<TriggerTagTopTagModel> triggersTagModels = new ArrayList<>();
    // the object that takes the user selected date interval, state, and sets the appropriate data to display in the graph.
    private CalendarController calendarController;
    // the underlying data that holds the graph series
    private ArrayList<GraphLegendModel> legendTags;
    // the key is the position on the tracking data, the value is the trigger tags
    private final HashMap<Integer, List<ITopTagModel>> top3triggers = new HashMap<>();
    // the key is the position on the tracking data, the value is the medication taken tags
    private final HashMap<Integer, List<ITopTagModel>> top3Adherence = new HashMap<>();
    // the key is the position on the tracking data, the value is the data point type
    private final HashMap<Integer, InvictusDataPoint.DataPointType> takeMedication = new HashMap<>();
    //endregion
    //region others
    private Handler uiHandler;
    /**
     * Builds the period label. It is posted through uiHandler so that it reads the controller
     * after the date change has been applied.
     */
    private final Runnable refreshViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (calendarLabel != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                Locale locale = ApplicationController.getInstance().getLocale();
                Calendar startCalendar = DateUtils.getGMTCalendar();
                Calendar endCalendar = DateUtils.getGMTCalendar();
                // Week state shows a day range. If both ends fall in the same month, the month
                // name appears once: start day 3 and end day 16 give "3 - 16 <month> <start
                // year>". Otherwise each day carries its own month name.
                if (calendarController.getState() == CalendarController.PERIOD_TYPE.WEEK_STATE) {
                    // The first slot starts the evening before the first day shown and ends on it.
                    startCalendar.setTimeInMillis(calendarController.getEndDateArray()[0]);
                    int startInterval = startCalendar.get(Calendar.MONTH);

                    endCalendar.setTimeInMillis(calendarController.getEndDate());
                    int endInterval = endCalendar.get(Calendar.MONTH);

                    if (startInterval == endInterval) {
                        sb.append(startCalendar.get(Calendar.DATE)).append(" - ").append(endCalendar.get(Calendar.DATE)).append(" ").append(startCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG,locale));
                    }
                    else {
                        sb.append(startCalendar.get(Calendar.DATE)).append(" ").append(startCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG,locale)).append(" - ").append(endCalendar.get(Calendar.DATE)).append(" ").append(endCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
                    }
                    sb.append(" ");
                    // The year always comes from the start calendar, so a range that crosses into
                    // a new year shows only the earlier year.
                    sb.append(startCalendar.get(Calendar.YEAR));

                    calendarLabel.setText(sb.toString());
                }
                else if (calendarController.getState() == CalendarController.PERIOD_TYPE.MONTH_STATE) {
                    if(calendarLabel != null){
                        // Month state shows just the month name of getDate(), with no year.
                        calendarLabel.setText(DateUtils.getGMTCalendar(calendarController.getDate().getTime()).getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
                    }
                }
                else if (calendarController.getState() == CalendarController.PERIOD_TYPE.YEAR_STATE) {
                    if(calendarLabel != null){
                        // Year state shows only the four-digit year of getDate(), built by
                        // concatenating with an empty string.
                        calendarLabel.setText("" + DateUtils.getGMTCalendar(calendarController.getDate().getTime()).get(Calendar.YEAR));
                    }
                }
            }
            // Any point selected on the seek bar refers to a position in the previous range, so
            // the selection is dropped on every label refresh.
            seekBar.hideGraphDetailsSelection();
        }
    };
    // if there is any tracking data
    private boolean hasTrackingData;
    /**
     * Receives the new period state and its start and end arrays from CalendarController. These
     * are the same three values that weeklyEntriesLoadFinished puts into the tracking-data bundle.
     */
    private final CalendarController.CalendarControllerListener callback = new CalendarController.CalendarControllerListener() {

        @Override
        public void onDateChanged(CalendarController.PERIOD_TYPE state, long[] startDate, long[] endDate) {
            // GraphDataLoader is built with symptomTagModels, so no tracking load starts until
            // symptoms exist. Before that, weeklyEntriesLoadFinished starts the first tracking
            // load itself.
            if (symptomTagModels != null) {
                Bundle b = new Bundle();
                b.putSerializable(CalendarController.STATE_KEY, state);
                b.putLongArray(CalendarController.START_DATE_KEY, startDate);
                b.putLongArray(CalendarController.END_DATE_KEY, endDate);

                // The blocking loader shown here is hidden in onLoadFinished when the tracking
                // data arrives.
                getActivityController().acceptOperation(Controller.SHOW_LOADER, new int[]{R.string.please_wait, R.string.processing_data_message});

                // initLoader on an existing id keeps the old loader and ignores the new bundle, so
                // restartLoader is needed for the new range to reach the loader.
                Loader<?> l = getLoaderManager().getLoader(TRACKING_DATA_LOADER_ID);
                if (l != null) {
                    getLoaderManager().restartLoader(TRACKING_DATA_LOADER_ID, b, YouFragment.this);
                }
                else {
                    getLoaderManager().initLoader(TRACKING_DATA_LOADER_ID, b, YouFragment.this);
                }
            }
            // Runs even before symptoms are loaded, so the label follows every date change.
            refreshViewState();
        }
    };
    //endregion
    //region AbstractFragment Members
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both objects are created at most once per fragment instance. The controller, its
        // listener and its period state therefore outlive view destruction and recreation.
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
        if (calendarController == null) {
            // The listener is attached here once. The null checks on getCallback() elsewhere
            // decide whether to show the progress indicator.
            calendarController = new CalendarController(getActivity().getBaseContext());
            calendarController.setCallback(callback);
        }
    }
    //endregion
    //region Fragment inherited methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_you, container, false);

        initActionBar();

        return view;
    }

    /**
     * Expects the action bar to have a custom view containing the title, leftButton and
     * rightButton ids. Both buttons route to onClick, where leftButton opens settings and
     * rightButton opens the share dialog.
     */
    protected void initActionBar() {
        ActionBar actionBar = getActionBar();

        TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
        titleView.setText(R.string.me_view_navigation_bar_title);

        TextView settingsButton = (TextView) actionBar.getCustomView().findViewById(R.id.leftButton);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setText(R.string.btn_title_settings);

        TextView shareButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setText(R.string.btn_title_share);

        settingsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // View lookups happen here rather than in onCreateView. onDestroyView clears the same
        // fields.
        noDataContainer = view.findViewById(R.id.no_data_container);
        View noDataButton = view.findViewById(R.id.no_data_button);
        noDataButton.setOnClickListener(this);

        graphFullLegend = (LinearLayout) view.findViewById(R.id.graphFullLegend);
        detailsContainer = (LinearLayout) view.findViewById(R.id.detailsContainer);

        top3TriggersView = (Top3ItemsView) view.findViewById(R.id.graphDetailsView);
        top3AdherenceView = (Top3ItemsView) view.findViewById(R.id.graphDetailsView2);

        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
        calendarLabel = (TextView) view.findViewById(android.R.id.text2);
        nextButton = (ImageButton) view.findViewById(R.id.nextButton);
        previousButton = (ImageButton) view.findViewById(R.id.previousButton);


        showChartSeriesWidget = (GraphHideShowSeriesWidget) view.findViewById(R.id.graphHideShowSeriesWidget);
        showChartSeriesWidget.setFragmentManager(getFragmentManager());

        // The graph is created in code and given the graphUI id, which onClick uses to recognise
        // taps on it. The manual Y range from -0.5 to 4 lines up with the ten vertical labels set
        // in graphDataLoadFinished.
        graph = new GraphView(getActivity());
        graph.setId(R.id.graphUI);
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(-0.5);
        graph.getViewport().setMaxY(4);
        graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.WHITE);
        graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
        graph.getGridLabelRenderer().setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_labels_text_size));
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
        graph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.white60));

        LinearLayout graphContainer = (LinearLayout) view.findViewById(R.id.graphViewContainer);
        graphContainer.addView(graph);
        graph.setOnClickListener(this);

        showChartSeriesWidget.setCallback(this);

        // A new checked button shows the indeterminate progress only when the controller has a
        // listener and an activity controller exists. The new period is then passed to the
        // controller.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (calendarController.getCallback() != null && getActivityController() != null) {
                    getActivityController().acceptOperation(Controller.SHOW_INDETEREMINATE_PROGRESS, 0);
                }

                refreshCalendarState();
            }
        });

        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        Bundle b = getArguments();

        // The initial period comes from the fragment arguments, defaulting to radio2, which
        // refreshCalendarState maps to MONTH_STATE.
        if (b != null) {
            radioGroup.check(b.getInt(INTERVAL_SELECTION_KEY, R.id.radio2));
        }
        else {
            radioGroup.check(R.id.radio2);
        }

        // RadioGroup does not call its listener when check() selects the id that is already
        // checked, so the state is applied here explicitly as well.
        if (calendarController != null && calendarController.getCallback() != null && getActivityController() != null) {
            getActivityController().acceptOperation(Controller.SHOW_INDETEREMINATE_PROGRESS, 0);
        }

        refreshCalendarState();

        // The seek bar is looked up after refreshCalendarState. The label refresh that uses it is
        // posted through uiHandler and so runs after this method returns.
        seekBar = (GraphSeekBar) view.findViewById(R.id.graphSeekBar);
        seekBar.attachToGraph(graph);
        // The seek bar progress is used as a position key into the trigger and adherence maps. A
        // position with no entry passes null, which clears that details view.
        seekBar.setOnSelectionChange(new GraphSeekBar.SelectionChangeHandler() {
            @Override
            public void onSelectionChange(int progress) {
                top3TriggersView.setTop3Triggers(top3triggers.get(progress));
                top3AdherenceView.setTop3Triggers(top3Adherence.get(progress));
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is where the whole load chain starts. The symptoms branch in onLoadFinished does
        // not hide this loader; the tracking-data result that follows it does.
        getActivityController().acceptOperation(Controller.SHOW_LOADER, new int[]{R.string.please_wait, R.string.processing_data_message});
        getLoaderManager().initLoader(SYMPTOMS_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The help dialog may appear on every resume until its dismiss listener turns the
        // preference off.
        showHelpDialog();

        // Reapplies the checked period and clears both details views, since no point on the seek
        // bar is selected after a resume.
        refreshCalendarState();
        top3TriggersView.setTop3Triggers(null);
        top3AdherenceView.setTop3Triggers(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when the group has no view or no checked button, because NO_ID would
        // not match any radio case.
        if (radioGroup != null && radioGroup.getCheckedRadioButtonId() != View.NO_ID) {
            outState.putInt(INTERVAL_SELECTION_KEY, radioGroup.getCheckedRadioButtonId());
        }
        super.onSaveInstanceState(outState);
    }

    private void showHelpDialog() {

        // The help is shown while the preference stays true. Only dismissing the dialog sets it to
        // false, so a dialog that is never dismissed shows again next time.
        if (UserPreferences.getInstance().showMeHelp(getActivity())) {
            HelpDialogFragment helpDialogFragment = HelpDialogFragment.newInstance(HelpDialogFragment.ScreenType.ME_SCREEN);
            helpDialogFragment.setDialogListener(new HelpDialogFragment.DialogListener() {
                @Override
                public void onDismiss() {
                    UserPreferences.getInstance().setShowMeHelp(getActivity(), false);
                }
            });

            showDialog(helpDialogFragment);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view fields are nulled so the fragment holds no views between onDestroyView and the
        // next onCreateView. Removing all callbacks and messages drops any pending label refresh
        // that would otherwise reach seekBar.
        radioGroup = null;
        calendarLabel = null;
        nextButton = null;
        previousButton = null;
        graphFullLegend = null;
        detailsContainer = null;
        showChartSeriesWidget = null;
        graph = null;
        seekBar = null;

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the settings wizard returns OK, the symptom set may have changed, so the load
        // chain is restarted from the symptoms step rather than only the tracking data.
        if (requestCode == MainActivity.SETTINGS_WIZARD && resultCode == Activity.RESULT_OK) {
            getActivityController().acceptOperation(Controller.SHOW_LOADER, new int[]{R.string.please_wait, R.string.processing_data_message});
            getLoaderManager().restartLoader(SYMPTOMS_LOADER_ID, null, this);
        }
    }

    //endregion
    //region LoaderManager.LoaderCallbacks members

    @Override
    public Loader<ArrayList<SymptomTagModel>> onCreateLoader(int id, Bundle b) {
        AbstractLoader<SymptomTagModel> loader = null;
        switch (id) {
            case TRACKING_DATA_LOADER_ID:
                // Every caller of the tracking-data id passes a bundle holding the state and both
                // date arrays. The loader also receives the symptomTagModels reference that is
                // current at creation time.
                loader = new GraphDataLoader(getActivity().getBaseContext(), this, symptomTagModels, (CalendarController.PERIOD_TYPE) b.getSerializable(CalendarController.STATE_KEY), b.getLongArray(CalendarController.START_DATE_KEY), b.getLongArray(CalendarController.END_DATE_KEY));
                break;
            case SYMPTOMS_LOADER_ID:
            default:
                // The symptoms loader gets the application context, and the default case sends any
                // unknown id here.
                loader = new SymptomsDataLoader(getActivity().getApplicationContext(), this);
                break;
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SymptomTagModel>> loader, ArrayList<SymptomTagModel> data) {
        switch (loader.getId()) {
            case TRACKING_DATA_LOADER_ID:
                // hasTrackingData is set from outside through setHasTrackingData. Its value at the
                // moment the tracking result arrives decides whether the no-data panel covers the
                // graph.
                if (hasTrackingData) {
                    noDataContainer.setVisibility(View.GONE);
                }
                else {
                    noDataContainer.setVisibility(View.VISIBLE);
                }

                graphDataLoadFinished(data);
                getActivityController().acceptOperation(Controller.HIDE_LOADER, 0);
                break;
            case SYMPTOMS_LOADER_ID:
            default:
                // The selection and the widget rows are cleared before the new symptoms are
                // stored. This forces graphDataLoadFinished to rebuild the widget from the new
                // legend models and pick a default visible series.
                visibleSymptomsTags.clear();
                showChartSeriesWidget.clearData();
                symptomTagModels = data;
                weeklyEntriesLoadFinished(symptomTagModels);
                break;
        }
    }

    /**
     * The parameter shadows the field of the same name and carries the tracking-data result. The
     * graph section is skipped when the view is gone or the result is null. The series rebuild
     * further down still uses whatever rows the widget already holds.
     */
    private void graphDataLoadFinished(ArrayList<SymptomTagModel> symptomTagModels) {
        if (graph != null && symptomTagModels != null) {
            StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graph);

            String[] temp = calendarController.getGraphXValues();

            // With n slots, the X range runs from -0.5 to n - 0.5, so a point at integer position
            // i sits in the middle of its slot. For n = 3 the range is -0.5 to 2.5.
            final int numberOfValidValues = temp.length;
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setMinX(-0.5);
            graph.getViewport().setMaxX(numberOfValidValues - 0.5);

            // Labels are interleaved with blanks, and StaticLabelsFormatter spreads them evenly.
            // For temp A, B, C the array becomes "", A, "", B, "", C, "" over -0.5 to 2.5 in steps
            // of 0.5, which puts A, B and C at x = 0, 1 and 2.
            String[] graphXValues = new String[temp.length * 2 + 1];
            graphXValues[graphXValues.length - 1] = "";
            for (int i = 0; i < temp.length; i++) {
                graphXValues[i * 2] = "";
                graphXValues[i * 2 + 1] = temp[i];
            }

            staticLabelsFormatter.setHorizontalLabels(graphXValues);
            // The same scheme applies to the Y axis. Ten labels spread over -0.5 to 4 put "0" to
            // "4" at the whole numbers and blanks at the halves.
            staticLabelsFormatter.setVerticalLabels(new String[]{"", "0", "", "1", "", "2", "", "3", "", "4"});
            graph.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);
            graph.getGridLabelRenderer().setHighlightZeroLines(false);

            graph.removeAllSeries();

            // The seek bar's max equals the number of slots, so its progress maps to the same
            // position keys as the maps and data points.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            seekBar.setLayoutParams(layoutParams);
            seekBar.setMax(numberOfValidValues);

            // Each legend model gets fresh points for the new range. The first pass after a
            // symptoms reload adds rows to the widget; later passes only replace each row's data.
            for (GraphLegendModel key : legendTags) {
                key.setData(getGraphData(key.getTagId(), takeMedication, top3triggers));
                if (visibleSymptomsTags.isEmpty()) {
                    visibleSymptomsTags.add(key.getTagId().getServerId());
                }
                key.setSelected(visibleSymptomsTags.contains(key.getTagId().getServerId()));
                if (!showChartSeriesWidget.isInitialized()) {
                    showChartSeriesWidget.addElement(key);
                }
                else {
                    showChartSeriesWidget.updateElementData(key, key.getData());
                }
            }

            // The row layout is set and the widget notified only when the rows were added in this
            // pass.
            if (!showChartSeriesWidget.isInitialized()) {
                showChartSeriesWidget.setRowResourceId(android.R.layout.simple_list_item_multiple_choice);
                showChartSeriesWidget.notifyDataSetChanged();
            }
        }

        if (graph != null) {
            graph.removeAllSeries();
        }

        // Series are rebuilt for every widget row, whether visible or not. updateOrientationUI
        // then decides which rows reach the graph: all of them in landscape, only the selected
        // ones in portrait.
        List<GraphLegendModel> graphLegendModels = showChartSeriesWidget.getData();
        if (graphLegendModels != null) {
            for (GraphLegendModel model : graphLegendModels) {
                model.setGraphViewSeries(createGraphSeries(model, model.getData()));
            }

            int orientation = getResources().getConfiguration().orientation;
            updateOrientationUI(orientation);
        }

        getActivityController().acceptOperation(Controller.HIDE_INDETEREMINATE_PROGRESS, 0);
    }

    /**
     * Turns one symptom's history into points, with x equal to the position index from 0 to size -
     * 1. A value of -1 marks a position with no entry and is skipped. Each point is flagged when
     * its position has a non-empty trigger list, and its type is taken from takeMedication, which
     * is null when the position has no key.
     */
    private InvictusDataPoint[] getGraphData(SymptomTagModel symptomTagModel, HashMap<Integer, InvictusDataPoint.DataPointType> takeMedication, HashMap<Integer, List<ITopTagModel>> top3triggers) {

        int size = symptomTagModel.historyItemsMap.size();
        List<InvictusDataPoint> graphData = new ArrayList<>();
        for (int i = 0; i < size; i++) {

            Float value = symptomTagModel.historyItemsMap.get(i);
            if (value != -1) {
                List<ITopTagModel> triggerTagModels = top3triggers.get(i);
                InvictusDataPoint invictusDataPoint = new InvictusDataPoint(i, value, triggerTagModels != null && !triggerTagModels.isEmpty());
                invictusDataPoint.setDataPointType(takeMedication.get(i));
                graphData.add(invictusDataPoint);
            }
		}

        // previousItem and nextItem are the nearest values just outside the range, with -1 meaning
        // none exists. Adding them lets the line run off the edges of the graph.
        double previousValue = symptomTagModel.previousItem.y;
        double nextValue = symptomTagModel.nextItem.y;

        // a single point without neighbours gets a zero point next to it so a line can be drawn
        if ((previousValue == -1 && nextValue == -1) && graphData.size() == 1) {
            float currentX = (float) graphData.get(0).getX();
            if (currentX == 0) {
                currentX = 0.5f;
            } else {
                currentX = currentX - 1;
            }
            InvictusDataPoint invictusDataPoint = new InvictusDataPoint(currentX, 0, false);
            invictusDataPoint.setDataPointType(InvictusDataPoint.DataPointType.NONE);
            graphData.add(currentX > graphData.get(0).getX() ? 1 : 0, invictusDataPoint);
        }

        // The previous point goes to index 0 and the next point to the end, which keeps x
        // ascending on both sides.
        if (previousValue != -1) {
            InvictusDataPoint invictusDataPoint = new InvictusDataPoint(symptomTagModel.previousItem.x, previousValue, false);
            invictusDataPoint.setDataPointType(InvictusDataPoint.DataPointType.NONE);
            graphData.add(0, invictusDataPoint);
        }

        if (nextValue != -1) {
            InvictusDataPoint invictusDataPoint = new InvictusDataPoint(symptomTagModel.nextItem.x, nextValue, false);
            invictusDataPoint.setDataPointType(InvictusDataPoint.DataPointType.NONE);
            graphData.add(invictusDataPoint);
        }

        return graphData.toArray(new InvictusDataPoint[graphData.size()]);
    }

    /**
     * Every legend model's chart color is overwritten with a model whose red, green and blue are
     * all 255, so each series starts white with a translucent fill and large data points. This is
     * the same look showSelectedSeries applies.
     */
    private LineGraphSeries createGraphSeries(GraphLegendModel legendModel, InvictusDataPoint[] graphData) {

        ChartColorModel chartColorModel = new ChartColorModel(255, 255, 255, 255f);
        legendModel.setChartColor(chartColorModel);

        final ChartColorModel chartColor = legendModel.getChartColor();
        LineGraphSeries<InvictusDataPoint> graphSeries = new InvictusLineGraphSeries(graphData);
        graphSeries.setTitle(legendModel.getName());
        graphSeries.setBackgroundColor(getResources().getColor(R.color.app_white_transparent_color25));
        graphSeries.setDrawBackground(true);
        graphSeries.setColor(Color.rgb(chartColor.getRed(), chartColor.getGreen(), chartColor.getBlue()));
        graphSeries.setThickness(4);
        graphSeries.setDrawDataPoints(true);
        graphSeries.setDataPointsRadius(getResources().getDimension(R.dimen.chart_datapoint_radius_large));

        return graphSeries;
    }

    /**
     * Builds one legend model per symptom, named in the app's current language. Right after a
     * symptoms reload, visibleSymptomsTags is empty, so every model starts unselected and
     * graphDataLoadFinished later picks the default.
     */
    private void weeklyEntriesLoadFinished(ArrayList<SymptomTagModel> symptomTagModels) {
        legendTags = new ArrayList<>();
        GraphLegendModel legendModel;

        final int symptomTagModelsSize = symptomTagModels.size();
        for (int i = 0; i < symptomTagModelsSize; i++) {
            SymptomTagModel symptomTagModel = symptomTagModels.get(i);
            legendModel = new GraphLegendModel();
            legendModel.setTagId(symptomTagModel);

            legendModel.setName(symptomTagModel.getName(ApplicationController.getInstance().getLanguage()));

            legendModel.setSelected(visibleSymptomsTags.contains(symptomTagModel.getServerId()));

            legendTags.add(legendModel);
        }

        // The tracking load is started with the controller's current state and arrays, using the
        // same restart-or-init rule as the controller listener.
        Bundle b = new Bundle();

        b.putSerializable(CalendarController.STATE_KEY, calendarController.getState());
        b.putLongArray(CalendarController.START_DATE_KEY, calendarController.getStartDateArray());
        b.putLongArray(CalendarController.END_DATE_KEY, calendarController.getEndDateArray());

        Loader<?> l = getLoaderManager().getLoader(TRACKING_DATA_LOADER_ID);
        if (l != null) {
            getLoaderManager().restartLoader(TRACKING_DATA_LOADER_ID, b, this);
        }
        else {
            getLoaderManager().initLoader(TRACKING_DATA_LOADER_ID, b, this);
        }
    }

    //endregion
    //region private methods
    private void refreshViewState() {
        // Without a handler nothing is posted, so the label is not refreshed.
        if (uiHandler != null) {
            uiHandler.post(refreshViewRunnable);
        }
    }

    /**
     * Maps radio1 to the week state, radio3 to the year state and anything else to the month
     * state. Each call pushes an open-screen analytics event for that period, even when the period
     * is unchanged.
     */
    private void refreshCalendarState() {
        CalendarController.PERIOD_TYPE state;
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio1:
                state = CalendarController.PERIOD_TYPE.WEEK_STATE;
                GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.ME_2_WEEKS);
                break;
            case R.id.radio3:
                state = CalendarController.PERIOD_TYPE.YEAR_STATE;
                GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.ME_1_YEAR);
                break;
            case R.id.radio2:
            default:
                state = CalendarController.PERIOD_TYPE.MONTH_STATE;
                GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.ME_3_MONTHS);
                break;
        }

        if (calendarController != null) {
            calendarController.setState(state);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        updateOrientationUI(orientation);
    }

    /**
     * Landscape hides the action bar and the details panel and shows the full colored legend. The
     * seek bar is made INVISIBLE, not GONE, so it keeps its space. Portrait reverses this. Any
     * other orientation value changes nothing.
     */
    private void updateOrientationUI(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActionBar().hide();
            detailsContainer.setVisibility(View.GONE);
            seekBar.setVisibility(View.INVISIBLE);
            graphFullLegend.setVisibility(View.VISIBLE);

            showAllSeries();
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActionBar().show();
            detailsContainer.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            graphFullLegend.setVisibility(View.GONE);

            // back in portrait only the selected series are shown again
            showSelectedSeries();
        }
    }

    @Override
    public void onSwitchSelection(GraphLegendModel model, boolean show) {
        seekBar.hideGraphDetailsSelection();
        if (!show) {
            graph.removeSeries(model.getGraphViewSeries());
        }
        else {
            graph.addSeries(model.getGraphViewSeries());
        }
    }

    @Override
    public void onSwitchSelection(GraphLegendModel[] models) {
        CalendarController.PERIOD_TYPE calendarState = calendarController.getState();
        GtmUtils.ScreenName screenName;
        switch (calendarState) {
            case WEEK_STATE:
                screenName = GtmUtils.ScreenName.ME_2_WEEKS;
                break;
            case YEAR_STATE:
                screenName = GtmUtils.ScreenName.ME_1_YEAR;
                break;
            case MONTH_STATE:
            default:
                screenName = GtmUtils.ScreenName.ME_3_MONTHS;
                break;
        }

        if (seekBar != null) {
            seekBar.hideGraphDetailsSelection();
        }
        graph.removeAllSeries();
        visibleSymptomsTags.clear();
        if (models != null) {
            for (GraphLegendModel model : models) {
                if (model.isSelected()) {
                    graph.addSeries(model.getGraphViewSeries());
                    visibleSymptomsTags.add(model.getTagId().getServerId());
                    GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.ME_SWITCH_SYMPTOM, model.getTagId().getName(), GtmUtils.EventLabel.NA, screenName);
                }
            }
        }
    }

    /**
     * Portrait styling: every series is reset to white with fill and large points, including
     * hidden ones, so a series switched on later already has the right look. Only the selected
     * series are added, and the visible id list is rebuilt from them.
     */
    public void showSelectedSeries() {
        List<GraphLegendModel> models = showChartSeriesWidget.getData();
        graph.removeAllSeries();
        visibleSymptomsTags.clear();
        final int size = models.size();
        for (int i = 0; i < size; i++) {
            InvictusLineGraphSeries graphViewSeries = (InvictusLineGraphSeries) models.get(i).getGraphViewSeries();
            graphViewSeries.setColor(Color.WHITE);
            graphViewSeries.setBackgroundColor(getResources().getColor(R.color.app_white_transparent_color25));
            graphViewSeries.setDrawBackground(true);
            graphViewSeries.setDrawInvictusDataPoints(true);
            graphViewSeries.setDataPointsRadius(getResources().getDimension(R.dimen.chart_datapoint_radius_large));
            if (models.get(i).isSelected()) {
                graph.addSeries(graphViewSeries);
                visibleSymptomsTags.add(models.get(i).getTagId().getServerId());
            }
        }
    }

    /**
     * Landscape styling: every series is drawn, colored by its index in Constants.CHART_COLORS, so
     * the number of widget rows must not exceed that array's length. Each series also gets a
     * legend button with a 10dp filled dot in the same color. One layout params object with 5dp
     * side margins is shared by all the buttons.
     */
    public void showAllSeries() {
        List<GraphLegendModel> models = showChartSeriesWidget.getData();
        graph.removeAllSeries();
        graphFullLegend.removeAllViews();
        int[] symptomScaleColors = Constants.CHART_COLORS;
        int width = (int) Utils.pxFromDp(getActivity(), 10f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) Utils.pxFromDp(getActivity(), 5f);
        params.setMargins(margin, 0, margin, 0);

        final int size = models.size();
        for (int i = 0; i < size; i++) {
            InvictusLineGraphSeries graphViewSeries = (InvictusLineGraphSeries) models.get(i).getGraphViewSeries();
            final int color = getResources().getColor(symptomScaleColors[i]);
            graphViewSeries.setColor(color);
            graphViewSeries.setDrawBackground(false);
            graphViewSeries.setDrawInvictusDataPoints(false);
            graphViewSeries.setDataPointsRadius(getResources().getDimension(R.dimen.chart_datapoint_radius_small));
            graph.addSeries(graphViewSeries);

            CusFontButton legendItem = new CusFontButton(getActivity());
            legendItem.setText(" " + graphViewSeries.getTitle());
            legendItem.setBackgroundColor(Color.TRANSPARENT);
            legendItem.setTextColor(Color.WHITE);
            legendItem.setCustomFont(CustomFontUtil.Font.DEMI_BOLD);
            legendItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.chart_full_legend_text_size));


            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            
			drawable.setIntrinsicHeight(width);
            drawable.setIntrinsicWidth(width);
            drawable
                    .getPaint()
                    .setStyle(Paint.Style.FILL);

            drawable.getPaint().setAntiAlias(true);
            legendItem.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getColoredDrawable(drawable, color), null, null, null);

            legendItem.setLayoutParams(params);
            graphFullLegend.addView(legendItem);
        }

    }

    @Override
    public void onClick(View v) {

        // Dispatches on view id. Ids with no case, such as the no-data button, do nothing here.
        switch (v.getId()) {
            case R.id.leftButton:
                getActivityController().acceptOperation(Controller.GO_TO_SETTINGS);
                break;
            // The details views are cleared because the selected position belongs to the range
            // being left. Progress is shown only when the controller has a listener to report the
            // change.
            case R.id.nextButton:
                if (calendarController != null) {
                    if (calendarController.getCallback() != null) {
                        getActivityController().acceptOperation(Controller.SHOW_INDETEREMINATE_PROGRESS, 0);
                    }
                    calendarController.next();
                    top3TriggersView.setTop3Triggers(null);
                    top3AdherenceView.setTop3Triggers(null);
                }
                break;
            case R.id.previousButton:
                if (calendarController != null) {
                    if (calendarController.getCallback() != null) {
                        getActivityController().acceptOperation(Controller.SHOW_INDETEREMINATE_PROGRESS, 0);
                    }
                    calendarController.back();
                    top3TriggersView.setTop3Triggers(null);
                    top3AdherenceView.setTop3Triggers(null);
                }
                break;
            case R.id.rightButton:
                ShareDialogFragment newFragment = new ShareDialogFragment();
                showDialog(newFragment);
                break;
            // Tapping the graph resets the seek bar selection only in portrait, since the seek bar
            // is invisible in landscape.
            case R.id.graphUI:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    seekBar.resetGraphDetailsSelection();
                }
                break;
        }
    }

    //endregion

    public void setTriggersTagModels(ArrayList<TriggerTagTopTagModel> triggersTagModels) {
        // The list is copied into the existing instance rather than the reference being replaced.
        this.triggersTagModels.clear();
        this.triggersTagModels.addAll(triggersTagModels);
    }

    public ArrayList<TriggerTagTopTagModel> getTriggersTagModels() {
        return triggersTagModels;
    }

    public void setFirstLastTrackingDates(ArrayList<Long> firstLastTrackingDates) {
        // Expects at least two entries, with the first tracking date at index 0 and the last at
        // index 1. They become the controller's time interval bounds.
        calendarController.setTimeInterval(firstLastTrackingDates.get(0), firstLastTrackingDates.get(1));
    }

    /**
     * Returns the live map, not a copy. Entries put into it are what getGraphData uses for trigger
     * flags and what the seek bar handler passes to the triggers view.
     */
    public HashMap<Integer, List<ITopTagModel>> getTop3triggers() {
        return top3triggers;
    }

    /**
     * Returns the live adherence map that the seek bar handler reads by position for the second
     * details view.
     */
    public HashMap<Integer, List<ITopTagModel>> getTop3Adherence() {
        return top3Adherence;
    }

    /**
     * Returns the live map from which getGraphData takes each point's type. A position with no key
     * gives a null type.
     */
    public HashMap<Integer, InvictusDataPoint.DataPointType> getTakeMedication() {
        return takeMedication;
    }

    public void setHasTrackingData(boolean hasTrackingData) {
        // Read only when a tracking-data result arrives, so it must be set before that result is
        // delivered to take effect.
        this.hasTrackingData = hasTrackingData;
    }

}
