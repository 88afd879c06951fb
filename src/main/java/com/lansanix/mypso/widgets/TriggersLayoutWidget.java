/*
 * Shows a list of ItemModel entries inside a LinearLayout, with one inflated row per entry.
 * setData copies the given list into the widget's own list and clearData empties it. Both then
 * call notifyDataSetChanged, which rebuilds every row and marks the widget initialized. No rows
 * are built while the row layout id is 0 or less, so setRowResourceId must come first.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.alririo.platforms.bmp.providers.models.ItemModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TriggersLayoutWidget extends LinearLayout {

    /**
     * Owned list, created on the first setData call. getData hands out this same list, so outside
     * changes show only after notifyDataSetChanged.
     */
    private List<ItemModel> data;

    /**
     * Layout inflated for each row. It must contain a TextView with id text1.
     */
    private int rowResourceId;

    private boolean isInitialized;

    public TriggersLayoutWidget(Context context) {
        super(context);
    }

    public TriggersLayoutWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TriggersLayoutWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRowResourceId(int rowResourceId) {
        this.rowResourceId = rowResourceId;
    }

    /**
     * Copies the entries instead of keeping mData, so later changes to the caller's list do not
     * reach the rows.
     */
    public void setData(List<ItemModel> mData) {
        if (this.data == null) {
            this.data = new ArrayList<ItemModel>();
        }
        this.data.clear();
        this.data.addAll(mData);
        this.notifyDataSetChanged();
    }

    public void clearData() {
        if (this.data != null) {
            this.data.clear();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Becomes true after the first render, even when that render built no rows.
     */
    public boolean isInitialized() {
        return this.isInitialized;
    }

    public List<ItemModel> getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        renderChildren();
        this.isInitialized = true;
    }

    @SuppressWarnings("ResourceType")
    private void renderChildren() {
        // Rebuilds every row on each change. removeAllViews requests a layout pass, so rows
        // removed with nothing added in their place leave the screen too.
        removeAllViews();
        if (data != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            ItemModel currentObj;
            int index = 0;

            TextView label;
            for (Iterator<ItemModel> localModelIterator = data.iterator(); localModelIterator.hasNext(); index++) {
                currentObj = localModelIterator.next();
                if (this.rowResourceId > 0) {
                    // Inflated with attachToRoot false so the row gets layout params from this
                    // parent, then added explicitly below.
                    View view = inflater.inflate(this.rowResourceId, this, false);
                    label = ((TextView) view.findViewById(android.R.id.text1));
                    label.setText(currentObj.getName());
                    // The tag holds the item's position in data; the third item gets 2, so the
                    // label maps back to data.get(tag).
                    label.setTag(index);
                    addView(view);
                }
            }
        }
    }
}
