/*
 * A SelectionListView whose rows show a model's name, with a check icon on selected rows. It
 * supplies its own adapter through createAdapter. That adapter inflates rows from a replaceable
 * layout, caches the label and icon views in an ItemHolder, and picks the label text by the
 * model's type.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.R;
import com.lansanix.mypso.models.IBmpModelLocalization;
import com.lansanix.mypso.widgets.graph.GraphLegendModel;

import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;

public final class PrefSelectionListView<D> extends SelectionListView<D> {

    /**
     * Read only when a row is inflated, so a change made through setRowLayout reaches new rows
     * while recycled rows keep their old layout.
     */
    private int rowLayout = R.layout.preference_row_layout;

    public PrefSelectionListView(Context context) {
        super(context);
    }

    public PrefSelectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefSelectionListView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected DataAdapter createAdapter() {
        // The simple_list_item_1 resource goes to the parent adapter; getView here inflates
        // rowLayout instead.
        return new PrefDataAdapter(getContext(), android.R.layout.simple_list_item_1);
    }

    public void setRowLayout(int rowLayout){
        this.rowLayout=rowLayout;
        invalidate();
    }

    protected class PrefDataAdapter extends DataAdapter {

        private final String locale;

        private PrefDataAdapter(Context context, int resource) {
            super(context, resource, PrefSelectionListView.this.imageProvider);
            // The language is read once at construction, and rows keep using it for as long as
            // this adapter exists.
            this.locale = ApplicationController.getInstance().getLanguage();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final D model = getItem(position);
            View row = convertView;

            if (row == null) {
                row = inflater.inflate(rowLayout, parent, false);
                final ItemHolder itemHolder = new ItemHolder();
                row.setTag(itemHolder);
                itemHolder.titleLabel = (TextView) row.findViewById(android.R.id.text1);
                // rowLayout must contain android.R.id.text1 and android.R.id.icon for these
                // lookups.
                itemHolder.imageView = (ImageView) row.findViewById(android.R.id.icon);

            }

            if (row.getTag() != null) {
                final ItemHolder itemHolder = (ItemHolder) row.getTag();
                // The types are checked in order, so a model that is both localizable and an
                // AbstractBmpModel gets its localized name. Any other type leaves the label text
                // as it was.
                if (model instanceof IBmpModelLocalization) {
                    itemHolder.titleLabel.setText(((IBmpModelLocalization) model).getName(locale));
                } else if (model instanceof AbstractBmpModel) {
                    itemHolder.titleLabel.setText(((AbstractBmpModel) model).getName());
                } else if (model instanceof GraphLegendModel) {
                    itemHolder.titleLabel.setText(((GraphLegendModel) model).getName());
                }

                applySelectionBackground(position, itemHolder.titleLabel);

                // Selected rows get the check image and others have it cleared, which matters
                // because rows are recycled.
                if (isSelected(position)) {
                    itemHolder.imageView.setImageResource(R.drawable.button_yes);
                } else {
                    itemHolder.imageView.setImageDrawable(null);
                }

            }
            return row;
        }

    }


}
