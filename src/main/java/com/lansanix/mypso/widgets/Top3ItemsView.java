/*
 * Shows up to three ITopTagModel entries in three CustomImageButton slots, or a no-data message
 * when there are none. The attribute constructors read that message from the Top3ItemsView
 * styleable before initConfig inflates the layout and copies it onto the message view. The
 * one-argument constructor leaves the message null. setTop3Triggers fills the slots in list order
 * with an icon, the localized name and a whole percentage, and onMeasure fixes the height from the
 * width.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.R;
import com.lansanix.mypso.models.ITopTagModel;
import com.lansanix.mypso.utils.Utils;

import java.util.List;

public class Top3ItemsView extends LinearLayout {

    private CustomImageButton top1Trigger;
    private CustomImageButton top2Trigger;
    private CustomImageButton top3Trigger;
    private TextView noTriggersTracked;
    private String noDataMessage;
    private String text;
    private LayoutInflater inflater;
    private List<ITopTagModel> top3Triggers;

    public Top3ItemsView(Context context) {
        super(context);
        initConfig(context);
    }

    public Top3ItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.Top3ItemsView, 0, 0);
        // Index 0 is the first attribute declared in the Top3ItemsView styleable. It must be read
        // before initConfig, which copies it into the message view.
        noDataMessage = styledAttributes.getString(0);
        styledAttributes.recycle();
        initConfig(context);
    }

    public Top3ItemsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.Top3ItemsView, 0, 0);
        noDataMessage = styledAttributes.getString(0);
        styledAttributes.recycle();
        initConfig(context);
    }

    private void initConfig(Context context) {
        setOrientation(VERTICAL);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.top3_items_view_layout, this, true);
        noTriggersTracked = (TextView) findViewById(R.id.noTriggersTracked);
        noTriggersTracked.setText(noDataMessage);
        top1Trigger = (CustomImageButton) findViewById(R.id.top1Trigger);
        top2Trigger = (CustomImageButton) findViewById(R.id.top2Trigger);
        top3Trigger = (CustomImageButton) findViewById(R.id.top3Trigger);
        // text is still null when this runs from a constructor; setText supplies it later.
        top1Trigger.setText(text);
    }

    public void setText(String value) {
        this.text = value;
        // setTop3Triggers overwrites this text when it fills the first slot.
        top1Trigger.setText(value);
    }

    public void setTop3Triggers(List<ITopTagModel> values) {
        // Read on every call, so a language change shows on the next update.
        String currentLocale = ApplicationController.getInstance().getLanguage();

        this.top3Triggers = values;
        if (this.top3Triggers != null && !this.top3Triggers.isEmpty()) {
            noTriggersTracked.setVisibility(GONE);

            // Items beyond the third fall through the switch and are ignored.
            for (int i = 0; i < values.size(); i++) {
                ITopTagModel triggerTagModel = values.get(i);

                switch (i) {
                    case 0:
                        top1Trigger.setVisibility(VISIBLE);
                        top1Trigger.setIcon(triggerTagModel.getIconDrawable());
                        // intValue drops the fraction, so a percentage of 42.7 shows as 42%.
                        top1Trigger.setText(triggerTagModel.getName(currentLocale) + "\n" + triggerTagModel.getPercentage().intValue() + "%");
                        break;
                    case 1:
                        top2Trigger.setVisibility(VISIBLE);
                        top2Trigger.setIcon(triggerTagModel.getIconDrawable());
                        top2Trigger.setText(triggerTagModel.getName(currentLocale) + "\n" + triggerTagModel.getPercentage().intValue() + "%");
                        break;
                    case 2:
                        top3Trigger.setVisibility(VISIBLE);
                        top3Trigger.setIcon(triggerTagModel.getIconDrawable());
                        top3Trigger.setText(triggerTagModel.getName(currentLocale) + "\n" + triggerTagModel.getPercentage().intValue() + "%");
                        break;
                }
            }

            // Hide other views if data is missing.
            for (int i = values.size(); i < 3; i++) {
                // INVISIBLE, unlike GONE, keeps each empty slot's space, so the filled slots stay
                // in place. With two items, only the third slot is hidden.
                switch (i) {
                    case 0:
                        top1Trigger.setVisibility(INVISIBLE);
                        break;
                    case 1:
                        top2Trigger.setVisibility(INVISIBLE);
                        break;
                    case 2:
                        top3Trigger.setVisibility(INVISIBLE);
                        break;
                }
            }
        } else {
            // A null list and an empty list both hide all three slots and show the no-data
            // message.
            top1Trigger.setVisibility(INVISIBLE);
            top2Trigger.setVisibility(INVISIBLE);
            top3Trigger.setVisibility(INVISIBLE);
            noTriggersTracked.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is used; its mode is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Height is forced to exactly (width + pxFromDp(14)) / 3. If pxFromDp returned 42, a width
        // of 1080 would give (1080 + 42) / 3 = 374 pixels.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((width + Utils.pxFromDp(getContext(), 14)) / 3), MeasureSpec.EXACTLY));
    }
}
