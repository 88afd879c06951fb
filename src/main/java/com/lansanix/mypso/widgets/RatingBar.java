/*
 * A symptom rating scale of colored buttons with text labels under it, which reports the chosen
 * step to a listener. The constructors only inflate the layout. setScaleType builds one button per
 * color in Constants.SYMPTOM_SCALE_COLORS, each tagged with its index, plus the row of labels, so
 * it must run before setSelectedValue or any check. Checking a button repaints the scale so that
 * only the chosen color remains, then stores and reports the button's index.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.R;

public class RatingBar extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * What getSelectedValue returns until a button is checked; selectedValue starts at this same
     * value.
     */
    public static final int NO_SELECTION = Integer.MIN_VALUE;
    private int[] currentScaleColors;
    private RadioGroup scaleRadioGroup;
    private LinearLayout scaleUnderLabels;
    private SymptomRadioButton[] radioButtons;
    private OnChangeEventListener mListener;
    private boolean ratingEnabled = true;
    private int selectedValue = Integer.MIN_VALUE;

    public RatingBar(Context context) {
        super(context);
        init(context);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mp_rating_bar_layout, this, true);
        scaleRadioGroup = (RadioGroup) findViewById(R.id.scaleRadioGroup);
        scaleUnderLabels = (LinearLayout) findViewById(R.id.scaleUnderLabels);
    }

    private void init() {
        final String[] currentScaleLabels = getTitles(false);
        final String[] currentUnderScaleLabels = getTitles(true);
        currentScaleColors = Constants.SYMPTOM_SCALE_COLORS;
        radioButtons = new SymptomRadioButton[currentScaleColors.length];

        scaleRadioGroup.removeAllViews();
        scaleUnderLabels.removeAllViews();
        if (currentScaleLabels != null) {
            // Always true here, because getTitles(false) returns five labels.
            final boolean showTextOverColor = currentScaleLabels.length > 0;
            for (int i = 0; i < currentScaleColors.length; i++) {
                SymptomRadioButton item = new SymptomRadioButton(getContext());
                // The tag is the button's position in the scale; it is the value reported on
                // selection and the value setSelectedValue matches against.
                item.setTag(i);

                if (showTextOverColor) {
                    item.setText(currentScaleLabels[i]);
                }
                item.setAllCaps(true);
                item.setBgColor(getResources().getColor(currentScaleColors[i]));
                // Zero width with weight 1 splits the row evenly between the buttons, with a
                // one-pixel margin on each side.
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.leftMargin = 1;
                params.rightMargin = 1;
                item.setLayoutParams(params);
                item.setOnCheckedChangeListener(this);
                scaleRadioGroup.addView(item);
                radioButtons[i] = item;
            }
            // The weight sum is the label count, 5, so the buttons fill the row exactly when there
            // is one color per label.
            scaleRadioGroup.setWeightSum(currentScaleLabels.length);
        }

        if (currentUnderScaleLabels != null) {
            for (String currentUnderScaleLabel : currentUnderScaleLabels) {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setText(currentUnderScaleLabel);
                textView.setTextColor(getResources().getColor(R.color.white));
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.leftMargin = 1;
                params.rightMargin = 1;
                params.gravity = Gravity.CENTER;
                textView.setLayoutParams(params);
                scaleUnderLabels.addView(textView);
            }
            // The four under-labels share the row equally, so the none and severe texts sit under
            // the two ends of the scale with blank slots between them.
            scaleUnderLabels.setWeightSum(currentUnderScaleLabels.length);
        }
    }

    public void setScaleType() {
        init();
    }

    /**
     * Below the scale: a none label, two blanks and a severe label. On the buttons: the digits 0
     * to 4.
     */
    private String[] getTitles(boolean underScale) {
        String[] result = null;
        if (underScale) {
            result = new String[]{getResources().getString(R.string.track_symptom_rank_none), "", "", getResources().getString(R.string.track_symptom_rank_severe)};
        } else {
            result = new String[]{"0", "1", "2", "3", "4"};
        }
        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // While rating is disabled, check changes neither repaint the scale, store a value nor
        // notify the listener.
        if (ratingEnabled) {
            refreshUI();
            // Both the button losing its check and the one gaining it may call in here; only the
            // newly checked one stores its value and notifies.
            if (isChecked) {
                // The tag holds the Integer set in init(), which this cast unboxes.
                selectedValue = (int) buttonView.getTag();
                if (mListener != null) {
                    mListener.onChangeEvent(this, selectedValue);
                }
            }
        }
    }

    /**
     * With button 2 checked, it keeps its color and all other buttons turn transparent; with none
     * checked, every button shows its own color.
     */
    private void refreshUI() {
        boolean hasSelection = false;
        for (SymptomRadioButton button : radioButtons) {
            if (button.isChecked()) {
                hasSelection = true;
            }
        }

        for (int i = 0; i < radioButtons.length; i++) {
            SymptomRadioButton radioButton = radioButtons[i];
            if (radioButton.isChecked()) {
                radioButton.setBgColor(getResources().getColor(currentScaleColors[i]));
            } else if (hasSelection) {
                radioButton.setBgColor(getResources().getColor(android.R.color.transparent));
            } else {
                radioButton.setBgColor(getResources().getColor(currentScaleColors[i]));
            }
        }

    }

    public void setOnChangeEventListener(OnChangeEventListener eventListener) {
        mListener = eventListener;
    }

    public void setRatingEnabled(boolean ratingEnabled) {
        this.ratingEnabled = ratingEnabled;
        invalidate();
    }

    /**
     * A value that matches no tag, such as NO_SELECTION, checks nothing and leaves the stored
     * value as it was. While disabled, the call does nothing.
     */
    public void setSelectedValue(int value) {
        if (ratingEnabled) {
            for (SymptomRadioButton radioButton : radioButtons) {
                if ((int) radioButton.getTag() == value) {
                    // Checking a button that was not already checked fires onCheckedChanged, which
                    // also notifies the listener, so a value set from code is reported too.
                    radioButton.setChecked(true);
                    selectedValue = value;
                }
            }
            refreshUI();
        }
    }

    public int getSelectedValue() {
        return selectedValue;
    }

    public interface OnChangeEventListener {
        void onChangeEvent(RatingBar rating, int changedSymtomId);
    }
}
