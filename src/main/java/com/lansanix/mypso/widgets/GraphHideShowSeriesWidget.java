/*
 * A button that shows which graph series are selected and opens a dialog for toggling them when
 * tapped. The widget keeps its own list of legend models, and setData and clearData rebuild the
 * button text from each model's selected flag. A click hands the list and a back-reference to a
 * CustomDialogFragment. When the dialog saves, it writes each model's new flag, reports the whole
 * array to the OnSwitchSelectionListener and sets the button text directly. setFragmentManager has
 * to be called before the first click.
 */
package com.lansanix.mypso.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;

import com.jjoe64.graphview.invictus.InvictusDataPoint;
import com.lansanix.mypso.R;
import com.lansanix.mypso.widgets.graph.GraphLegendModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphHideShowSeriesWidget extends CustomButton implements View.OnClickListener {

    /**
     * The widget owns this list, but setData adds the caller's model objects themselves, so flags
     * the dialog changes are visible wherever those models are held.
     */
    private final List<GraphLegendModel> data = new ArrayList<GraphLegendModel>();
    private OnSwitchSelectionListener callback;
    private int rowResourceId;
    /**
     * Held weakly so the widget does not keep the manager alive. onClick passes what it holds
     * straight to show(), so it must be set and still reachable when the button is tapped.
     */
    private WeakReference<FragmentManager> fragmentManagerWeakReference;
    /**
     * True once the text has been built from the data since the last clearData.
     */
    private boolean isInitialized;

    public GraphHideShowSeriesWidget(Context context) {
        super(context);
        init();
    }

    public GraphHideShowSeriesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphHideShowSeriesWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnClickListener(this);
    }

    public void setRowResourceId(int rowResourceId) {
        this.rowResourceId = rowResourceId;
    }

    public void setCallback(OnSwitchSelectionListener callback) {
        this.callback = callback;
    }

    /**
     * A null list leaves the widget empty; either way the text is rebuilt.
     */
    public void setData(List<GraphLegendModel> mData) {
        data.clear();
        if (mData != null) {
            data.addAll(mData);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends without rebuilding the text or touching isInitialized; notifyDataSetChanged has to
     * run after the additions for the text to reflect them.
     */
    public void addElement(GraphLegendModel mModel){
    	data.add(mModel);
    }
    
    public void clearData() {
        data.clear();
        notifyDataSetChanged();
        // Set after notifyDataSetChanged because that call sets the flag to true; this order
        // leaves it false.
        isInitialized = false;
    }

    public boolean isInitialized(){
        return isInitialized;
    }

    public List<GraphLegendModel> getData() {
        return data;
    }

    /**
     * Builds the text from the names of selected models, each preceded by a space. For A
     * (selected), B (not) and C (selected) the text is " A C"; an empty or all-unselected list
     * gives an empty string.
     */
    public void notifyDataSetChanged() {
        String selected = "";
        for (int i = 0; i < data.size(); i++) {
            GraphLegendModel graphLegendModel = data.get(i);
            if(data.get(i).isSelected()){
            	selected += " " + graphLegendModel.getName();
            }
        }
        setText2(selected);
        isInitialized = true;
    }

    /**
     * Inflates one row per model from rowResourceId, tags its CheckedTextView with the model's
     * position and routes its clicks to onClick. With no row resource set, nothing is added, but
     * the index still advances.
     */
    private void renderChildren() {
        removeAllViewsInLayout();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int index = 0;
        for (GraphLegendModel model : data) {
            if (rowResourceId > 0) {
                //inflate item
                View view = inflater.inflate(rowResourceId, this, false);
                //fill item
                CheckedTextView label = (CheckedTextView) view.findViewById(android.R.id.text1);
                label.setText(model.getName());
                label.setTag(index);

                //update UI
                label.setChecked(model.isSelected());
                label.setOnClickListener(this);

                //add view
                addView(view);
            }
            index++;
        }
    }

    @Override
    public void onClick(View v) {
        // Each click builds a new dialog holding a copy of the list (the same model objects) and
        // this widget, which it uses when saving.
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.setFragment(this, data);
        newFragment.show(fragmentManagerWeakReference.get(), "dialog");
    }

    /**
     * Updates one model's flag and reports it singly, passing the value read back from the model.
     */
    private void itemSelected(GraphLegendModel model, boolean selected) {
        model.setSelected(selected);
        if (callback != null) {
            callback.onSwitchSelection(model, model.isSelected());
        }
    }

    private void itemsUpdated(GraphLegendModel[] models) {
        if (callback != null) {
            callback.onSwitchSelection(models);
        }
    }

    public void setFragmentManager(FragmentManager fragment) {
        this.fragmentManagerWeakReference = new WeakReference<>(fragment);
    }

    /**
     * Matches by hashCode and replaces the data points of the first stored model that matches;
     * with no match nothing changes.
     */
    public void updateElementData(GraphLegendModel model, InvictusDataPoint[] graphViewData) {
        for (GraphLegendModel graphLegendModel : data) {
            if (graphLegendModel.hashCode() == model.hashCode()) {
                graphLegendModel.setData(graphViewData);
                break;
            }
        }
    }

    /**
     * One callback reports a single model, and the other reports the whole array after the dialog
     * saves.
     */
    public interface OnSwitchSelectionListener {

        void onSwitchSelection(GraphLegendModel model, boolean selected);

        void onSwitchSelection(GraphLegendModel[] models);

    }

    /**
     * Translucent dialog with no title that lists the series. The left button or any change in the
     * list saves and closes it; the right button closes it without saving.
     */
    public static class CustomDialogFragment extends DialogFragment implements View.OnClickListener {

        private final List<GraphLegendModel> data = new ArrayList<GraphLegendModel>();
        private PrefSelectionListView<GraphLegendModel> selectionListView;
        private GraphHideShowSeriesWidget graphHideShowSeriesWidget;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
        }

        /**
         * Must be called before show(). Copying the list keeps the dialog's rows stable if the
         * widget's list is cleared or replaced while the dialog is open.
         */
        public void setFragment(GraphHideShowSeriesWidget graphHideShowSeriesWidget, List<GraphLegendModel> data) {
            this.data.clear();
            if (data != null) {
                this.data.addAll(data);
            }
            this.graphHideShowSeriesWidget = graphHideShowSeriesWidget;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.chart_legend_layout, container, false);

            // The layout must provide a PrefSelectionListView under android.R.id.list, plus
            // leftButton and rightButton.
            selectionListView = (PrefSelectionListView) v.findViewById(android.R.id.list);
            selectionListView.setOnChangeEventListener(new SelectionListView.OnChangeEventListener() {
                @Override
                public void onChangeEvent(SelectionListView selectionListView, int idx, boolean selected) {
                    // Every toggle commits at once, so the dialog closes after each change.
                    onSave();
                }
            });
            v.findViewById(R.id.rightButton).setOnClickListener(this);
            v.findViewById(R.id.leftButton).setOnClickListener(this);
            selectionListView.setData(data, false);
            // Collects the models already flagged as selected, so the list opens showing the
            // current state.
            List<GraphLegendModel> selection = new ArrayList<GraphLegendModel>();
            for (GraphLegendModel model : data) {

                if (model.isSelected()) {
                    selection.add(model);
                }
            }
            selectionListView.setSelection(selection);
            return v;
        }

        private void onSave() {
            if (graphHideShowSeriesWidget == null) {
                // Recreated by the system without its widget and data; just close.
                dismiss();
                return;
            }
            Collection<? extends GraphLegendModel> items = selectionListView.getData();
            // The loop pairs isSelected(i) with the array's position, so the order returned by
            // getData() decides which model gets which row state.
            final GraphLegendModel[] selection = items.toArray(new GraphLegendModel[items.size()]);
            // Rebuilds the text in the same form as notifyDataSetChanged: each selected name
            // preceded by a space.
            String selected = "";
            for (int i = 0; i < selection.length; i++) {
                boolean isSelected = selectionListView.isSelected(i);
                selection[i].setSelected(isSelected);
                if(isSelected){
                	selected+=" "+ selection[i].getName();
                }
            }

            // The listener gets the whole array, unselected models included. The text is set
            // directly rather than through notifyDataSetChanged, so isInitialized keeps its value.
            graphHideShowSeriesWidget.itemsUpdated(selection);
            graphHideShowSeriesWidget.setText2(selected);
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.leftButton:
                    onSave();
                    break;
                case R.id.rightButton:
                    this.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

}
