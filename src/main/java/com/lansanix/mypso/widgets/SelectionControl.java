/*
 * Vertical control that turns a list of AbstractBmpModel items into a column of radio buttons, or
 * check boxes when multiple selection is asked for, inside the layout's RadioGroup. setData stores
 * the items and rebuilds the buttons, tagging each with its 1-based position. That tag links a
 * button back to data, and it is the value reported to the OnChangeEventListener when a button is
 * checked. The selection setters and getSelectedValue walk the buttons array built there, so
 * setData must run before any of them.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansanix.mypso.R;

import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;

import java.util.ArrayList;
import java.util.List;

public class SelectionControl extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private RadioGroup scaleRadioGroup;
    private OnChangeEventListener mListener;
    /**
     * Same order and length as data: radioButtons[i] shows data.get(i) and carries tag i + 1.
     */
    private CompoundButton radioButtons[];
    private TextView title;
    private TextView subtitle;
    private ArrayList<AbstractBmpModel> data;
    private boolean multipleSelection;

    public SelectionControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initConfig(context);
    }

    public SelectionControl(Context context) {
        super(context);
        initConfig(context);
    }

    public SelectionControl(Context context, AttributeSet attrs){
        super(context, attrs);
        initConfig(context);
    }

    private void initConfig(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selection_control_layout, this, true);

        scaleRadioGroup = (RadioGroup) findViewById(R.id.scaleRadioGroup);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
    }

    private void init() {

        // Clears the previous buttons first, so repeated setData calls replace the buttons rather
        // than append to them.
        scaleRadioGroup.removeAllViews();

        if (data != null) {
            int size = data.size();
            radioButtons = new CompoundButton[size];
            for (int i = 0; i < size; i++) {

                CompoundButton item;

                // A RadioGroup makes only its RadioButton children exclusive, so with check boxes
                // several items can stay checked at once.
                if(multipleSelection){
                    item = new CheckBox(getContext());
                }else{
                    item = new RadioButton(getContext());
                }

                // Tags are 1-based values
                item.setTag(i+1);
                item.setText(data.get(i).getName());
                item.setAllCaps(true);

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 1;
                params.rightMargin = 1;
                item.setLayoutParams(params);

                // Every button reports to this control's onCheckedChanged, which forwards checks
                // but not unchecks.
                item.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)this);

                scaleRadioGroup.addView(item);

                radioButtons[i] = item;
            }

            scaleRadioGroup.setWeightSum(size);
        }
    }



    public void setData(ArrayList data , boolean multipleSelection){
        this.data = data;
        this.multipleSelection = multipleSelection;
        init();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            // Checking the first item reports 1, because tags are i + 1.
            if(mListener != null) mListener.onChangeEvent((Integer)buttonView.getTag());
        }
    }

    public void setOnChangeEventListener(OnChangeEventListener eventListener) {
        this.mListener = eventListener;
    }

    public void setSelectedValue(int value){

        // Unboxes each tag and compares it to value. setChecked(true) fires onCheckedChanged, so
        // the listener also hears this programmatic selection. Values outside 1..size select
        // nothing.
        for(CompoundButton radioButton : radioButtons) {
            if((Integer)radioButton.getTag() == value){
                radioButton.setChecked(true);
            }
        }
    }

    public void setSelectedValues(List<AbstractBmpModel> selectedValues){

        for(CompoundButton radioButton : radioButtons) {
            // Tag minus one recovers the data index, and membership is tested with the models'
            // equals through contains. Buttons whose item is not in selectedValues are left as
            // they were, not unchecked.
            if(selectedValues.contains(data.get((Integer)radioButton.getTag() - 1))){
                radioButton.setChecked(true);
            }
        }
    }

    public List<AbstractBmpModel> getSelectedValue(){

        List<AbstractBmpModel> selectedValues = new ArrayList<>();

        // Collects the checked items in display order. The result is empty when nothing is
        // checked.
        for(CompoundButton radioButton : radioButtons){
            if(radioButton.isChecked()){
                selectedValues.add(data.get((Integer)radioButton.getTag() - 1));
            }
        }

        return selectedValues;
    }

    public void setTitle(String value){
        title.setText(value);
    }

    public void setSubtitle(String value){
        subtitle.setText(value);
    }

    public void showSubtitle(boolean visible){
        subtitle.setVisibility(visible ? VISIBLE : GONE);
    }


    public interface OnChangeEventListener {
        public void onChangeEvent(int value);
    }
}
