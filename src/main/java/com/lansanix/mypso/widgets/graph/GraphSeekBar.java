/*
 * Places a seek bar under a GraphView, with a value tooltip and a pointer that follow the thumb.
 * Each progress change moves the pointer to the centre of the selected slot and puts the tooltip
 * on the side with more room. It also shows that slot's y value from the graph's first series and
 * reports the position to the handler. When the user lets go, the bar snaps to the nearest slot
 * with content. attachToGraph and setOnSelectionChange must be called before the bar moves, since
 * both are used without null checks.
 */
package com.lansanix.mypso.widgets.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.invictus.InvictusDataPoint;
import com.jjoe64.graphview.invictus.InvictusLineGraphSeries;
import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.Utils;
import com.lansanix.mypso.widgets.ChartTooltip;

public class GraphSeekBar extends RelativeLayout {
    private SeekBar seekBar;
    private GraphView graphView;
    private ChartTooltip chartTipValue;
    private View chartTipPointer;
    private SelectionChangeHandler handler;

    public void setOnSelectionChange(SelectionChangeHandler handler) {
        this.handler = handler;
    }

    public GraphSeekBar(Context context) {
        super(context);
        init();
    }

    public GraphSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout must supply a SeekBar, a ChartTooltip and a pointer view with these ids, or
        // the casts fail.
        View rootView = inflate(getContext(), R.layout.graph_seekbar_layout, this);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        chartTipValue = (ChartTooltip) rootView.findViewById(R.id.chartTipValue);
        chartTipPointer = rootView.findViewById(R.id.chartTipPointer);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBar(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snapping happens only on release, so dragging passes freely over empty slots.
                selectClosestDataPoint(seekBar);
            }
        });
    }

    public void attachToGraph(GraphView graphView) {
        this.graphView = graphView;
    }

    /**
     * Moves the seek bar to the nearest position that has content, looking
     * ahead first and then back at each distance from the selected one.
     *
     * @param seekBar the seek bar to adjust
     */
    private void selectClosestDataPoint(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        // Only the first series is searched. A point counts as content when its type is not NONE
        // or it has trigger details.
        if (graphView.getSeries() != null && !graphView.getSeries().isEmpty()) {
            InvictusLineGraphSeries series = (InvictusLineGraphSeries) graphView.getSeries().get(0);
            InvictusDataPoint dataPoint = series.getDataPointByX(progress);
            if (dataPoint == null || (dataPoint.getDataPointType() == InvictusDataPoint.DataPointType.NONE && !dataPoint.hasTriggerDetails())) {
                int step = 1;
                boolean found = false;
                int position = progress;
                boolean hasPrevious = true;
                boolean hasNext = true;
                // Checks distance 1 ahead, then 1 back, then 2 ahead and so on, so ties go
                // forward. For example, with progress 5, max 10 and content at 3 and 7, step 1
                // checks 6 and 4, and step 2 finds 7 before 3. The search ahead stops at max - 1
                // and the search back stops at 0.
                while (!found && (hasPrevious || hasNext)) {
                    position = progress + step;
                    if (position >= seekBar.getMax()) {
                        hasNext = false;
                    } else {
                        InvictusDataPoint dataPointNext = series.getDataPointByX(position);
                        if (dataPointNext != null && (dataPointNext.getDataPointType() != InvictusDataPoint.DataPointType.NONE || dataPointNext.hasTriggerDetails())) {
                            found = true;
                            continue;
                        }
                    }
                    // Go back
                    position = progress - step;
                    if (position < 0) {
                        hasPrevious = false;
                    } else {
                        InvictusDataPoint dataPointPrevious = series.getDataPointByX(position);
                        if (dataPointPrevious != null && (dataPointPrevious.getDataPointType() != InvictusDataPoint.DataPointType.NONE || dataPointPrevious.hasTriggerDetails())) {
                            found = true;
                            continue;
                        }
                    }
                    step++;
                }
                // setProgress fires onProgressChanged when the value differs, which redraws the
                // tooltip for the new slot.
                seekBar.setProgress(position);
            }
        }
    }

    private void updateSeekBar(SeekBar seekBar, int progress) {
        // Progress equal to max has no slot of its own, so it is drawn in the last slot; slots run
        // from 0 to max - 1.
        int maxProgress = seekBar.getMax() - 1;
        progress = Math.min(progress, maxProgress);

        int seekBarWidth = seekBar.getWidth();
        // The width is split into max equal slots, and (progress * 2 + 1) * half is the slot's
        // centre. For example, width 700 and max 7 give half 50, and progress 2 gives 250 before
        // the pointer offset.
        float halfOfInterval = ((float) seekBarWidth / seekBar.getMax()) / 2.0f;
        int thumb_x = (int) ((progress * 2 + 1) * halfOfInterval) - (int) Utils.pxFromDp(getContext(), 1.5f); // minus width of tooltip pointer

        // Set position of tooltip pointer view
        RelativeLayout.LayoutParams paramsTipPointer = (LayoutParams) chartTipPointer.getLayoutParams();
        // The bottom margin is derived from the graph label text size, so it changes with that
        // dimension.
        paramsTipPointer.setMargins(thumb_x, 0, 0, (int) (((double) getResources().getDimensionPixelSize(R.dimen.graph_labels_text_size)) * 1.1 * 6.0 / 5.0));
        chartTipPointer.setLayoutParams(paramsTipPointer);

        // Set position chart tooltip
        LayoutParams paramsTipValue = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Past the middle, the tooltip aligns its right edge to the pointer and extends left;
        // otherwise it extends right.
        if (thumb_x > (seekBarWidth / 2)) {
            chartTipValue.setLeftSide(true);
            paramsTipValue.addRule(RelativeLayout.ALIGN_RIGHT, R.id.chartTipPointer);
        } else {
            paramsTipValue.addRule(RelativeLayout.ALIGN_LEFT, R.id.chartTipPointer);
            chartTipValue.setLeftSide(false);
        }
        chartTipValue.setLayoutParams(paramsTipValue);

        // Force a redraw of the chart tooltip
        chartTipValue.invalidate();

        // Set chart tip value
        double value = -1;
        if (graphView.getSeries() != null && !graphView.getSeries().isEmpty()) {
            InvictusLineGraphSeries series = (InvictusLineGraphSeries) graphView.getSeries().get(0);
            InvictusDataPoint dataPoint = series.getDataPointByX(progress);
            if (dataPoint != null && dataPoint.getDataPointType() != InvictusDataPoint.DataPointType.NONE) {
                value = dataPoint.getY();
            }
        }

        chartTipValue.setValue(value);

        // The handler gets the clamped progress, so it always receives a slot index below max.
        handler.onSelectionChange(progress);
    }

    /**
     * Hides the pointer, tooltip and bar; the progress is kept.
     */
    public void hideGraphDetailsSelection() {
        this.chartTipPointer.setVisibility(View.INVISIBLE);
        this.chartTipValue.setVisibility(View.INVISIBLE);
        this.seekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets to slot 0, then snaps to the nearest content from there before showing the views
     * again.
     */
    public void resetGraphDetailsSelection() {
        this.seekBar.setProgress(0);
        selectClosestDataPoint(this.seekBar);
        this.chartTipPointer.setVisibility(View.VISIBLE);
        this.chartTipValue.setVisibility(View.VISIBLE);
        this.seekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the slot count. Progress is looked up as an x value, so slot i shows the first series'
     * point at x = i.
     */
    public void setMax(int max) {
        this.seekBar.setMax(max);
    }

    public interface SelectionChangeHandler {
        public void onSelectionChange(int position);
    }
}
