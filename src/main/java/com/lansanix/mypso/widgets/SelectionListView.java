/*
 * Grid of selectable items whose selection lives in the inner DataAdapter as a SparseBooleanArray
 * keyed by position. A tap goes through the item click listener to toggleSelection, which applies
 * the maxSelection rule, redraws, and reports the position and its new state to the
 * OnChangeEventListener. setData sets the rule and swaps the items, and the setSelection and
 * getSelection methods map between positions and item objects by equals. Each cell is a
 * CustomImageButton labelled according to its model type. setExpanded makes the grid measure to
 * its full height.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.R;
import com.lansanix.mypso.models.IBmpModelLocalization;
import com.lansanix.mypso.widgets.graph.GraphLegendModel;

import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectionListView<D> extends GridView {
    private DataAdapter listAdapter;
    private OnChangeEventListener mListener;

    /**
     * When true, onMeasure sizes the grid to hold all its rows instead of the height its parent
     * offers.
     */
    boolean expanded = false;

    public interface OnChangeEventListener<D> {
        public void onChangeEvent(SelectionListView<D> selectionListView, int position, boolean selected);
    }

    public SelectionListView(Context context) {
        super(context);
        init();
    }

    public SelectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataAdapter adapter = (DataAdapter)getAdapter();
                // The reported value is the state after the maxSelection rule ran, so a refused
                // tap reports false.
                boolean newValue = adapter.toggleSelection(position);
                if (mListener != null) {
                    mListener.onChangeEvent(SelectionListView.this, position, newValue);
                }
            }
        });

        if (listAdapter == null) {
            listAdapter = createAdapter();
        }
        setAdapter(listAdapter);
    }

    public interface ImageProvider {
        public int getDrawable(Object model);
    }

    protected ImageProvider imageProvider;

    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }

    /**
     * Called from the constructor, when imageProvider is still null. getView reads the view's
     * imageProvider field at draw time, so a later setImageProvider still applies.
     */
    protected DataAdapter createAdapter() {
        return new DataAdapter(getContext(), android.R.layout.simple_list_item_1, imageProvider);
    }

    public void setData(List<D> data, boolean multipleSelection) {
        // true maps to -1 (no limit) and false to 1 (single choice).
        setData(data, multipleSelection ? -1 : 1);
    }

    public void setData(List<D> data, int maxSelection) {
        // Any other value caps the selected count, for example 3. Only the items are replaced:
        // positions already marked selected stay marked and apply to whatever items now sit there.
        listAdapter.setMaxSelection(maxSelection);
        listAdapter.clear();
        if (data != null) {
            listAdapter.addAll(data);
        }
    }

    public List<D> getSelection() {
        return listAdapter.getSelection();
    }

    public D getSingleSelection() {
        // Returns the selected item with the lowest position, or null when none is selected.
        List<D> selection = listAdapter.getSelection();
        return selection != null && !selection.isEmpty() ? selection.get(0) : null;
    }

    public Collection<? extends D> getData() {
        return listAdapter.getData();
    }

    public D getItem(int position) {
        return listAdapter.getItem(position);
    }

    protected boolean isSelected(int position) {
        return listAdapter.isSelected(position);
    }

    public void setSelection(Collection<D> values) {
        // Adds matches to the current selection without clearing it and without applying
        // maxSelection.
        listAdapter.setSelection(values);
    }

    public void setSelection(D value) {
        // Leaves only the matching position selected. If several items equal value, the last one
        // wins.
        listAdapter.setSelection(value);
    }

    public void setOnChangeEventListener(OnChangeEventListener eventListener) {
        this.mListener = eventListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MEASURED_SIZE_MASK with AT_MOST is the largest size a spec can carry, so GridView lays
        // out every row. Writing the result into the layout params makes the parent keep that full
        // height.
        if (isExpanded()) {
            // Calculate entire height by providing a very large height hint.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    protected class DataAdapter extends ArrayAdapter<D> {
        /**
         * The collection last passed to addAll, returned by getData. getView and the selection
         * methods use the adapter's own item list instead.
         */
        Collection<? extends D> data;
        private int maxSelection = -1;
        /**
         * Read once when the adapter is built, so a later language change does not reach the
         * labels.
         */
        private final String locale = ApplicationController.getInstance().getLanguage();
        protected LayoutInflater inflater;
        /**
         * Holds only selected positions, because deselecting deletes the key. As a result size()
         * equals the selected count, which the maxSelection cap relies on.
         */
        private SparseBooleanArray mSelectedItemsIds;

        protected DataAdapter(Context context, int resource, ImageProvider imageProvider) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
            mSelectedItemsIds = new SparseBooleanArray();
        }

        @Override
        public void addAll(Collection<? extends D> data) {
            super.addAll(data);
            this.data = data;
        }

        public Collection<? extends D> getData() {
            return data;
        }

        public void setMaxSelection(int maxSelection) {
            this.maxSelection = maxSelection;
        }

        public boolean toggleSelection(int position) {
            // -1 toggles freely. 1 moves the single selection to position, so tapping the selected
            // item keeps it selected. Any other n toggles only when deselecting or when fewer than
            // n are selected: with n = 3 and three selected, a fourth tap changes nothing and
            // returns false.
            boolean isSelected = mSelectedItemsIds.get(position);
            if (maxSelection == -1) {
                selectView(position, isSelected ? false : true);
            } else if (maxSelection == 1) {
                selectSingleView(position);
            } else {
                if (isSelected || mSelectedItemsIds.size() < maxSelection) {
                    selectView(position, isSelected ? false : true);
                }
            }

            return mSelectedItemsIds.get(position);
        }


        public void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        public void selectView(int position, boolean value) {
            if (value)
                mSelectedItemsIds.put(position, value);
            else
                mSelectedItemsIds.delete(position);
            // notifyDataSetChanged redraws the visible cells so applySelectionBackground picks up
            // the new state.
            notifyDataSetChanged();
        }

        public void selectSingleView(int position) {
            mSelectedItemsIds.clear();
            mSelectedItemsIds.put(position, true);
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }

        public class ItemHolder {
            public ImageView imageView;
            public TextView titleLabel;
            public LinearLayout imageContainer;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            D model = getItem(position);
            View view = convertView;
            ItemHolder holder;
            // A new cell gets a holder pointing at the icon and text1 views inside the
            // CustomImageButton. A recycled cell reuses the holder stored in its tag.
            if (view == null) {
                view = new CustomImageButton(getContext());
                holder = new ItemHolder();
                view.setTag(holder);
                holder.imageView = (ImageView) view.findViewById(android.R.id.icon);
                holder.titleLabel = (TextView) view.findViewById(android.R.id.text1);
            }

            // Applied to every cell, new or recycled, so each shows its current selection colour.
            applySelectionBackground(position, view);

            if (view.getTag() != null) {
                holder = (ItemHolder) view.getTag();

                // Localized models are checked first so they use the adapter's locale. A model of
                // none of these types keeps whatever label a recycled cell already had.
                if (model instanceof IBmpModelLocalization) {
                    holder.titleLabel.setText(((IBmpModelLocalization) model).getName(locale));
                } else if (model instanceof AbstractBmpModel) {
                    holder.titleLabel.setText(((AbstractBmpModel) model).getName());
                } else if (model instanceof GraphLegendModel) {
                    holder.titleLabel.setText(((GraphLegendModel) model).getName());
                }

                if (imageProvider != null) {

                    int imageId = imageProvider.getDrawable(model);

                    holder.imageView.setImageResource(imageId);
                }
            }

            return view;
        }

        protected void applySelectionBackground(int position, View view) {
            view.setBackgroundColor(isSelected(position) ? getContext().getResources().getColor(R.color.app_black_transparent_color55)
                    : getContext().getResources().getColor(R.color.app_black_transparent_color80));
        }

        protected boolean isSelected(int position) {
            return mSelectedItemsIds.get(position);
        }

        public List<D> getSelection() {
            List<D> selectedItems = new ArrayList<>();
            // Walks positions 0 to getCount() - 1, so items come back in list order. Marked
            // positions beyond the current item count are ignored.
            for (int i = 0; i < getCount(); i++) {
                boolean isSelected = isSelected(i);
                if (isSelected) {
                    selectedItems.add(getItem(i));
                }
            }
            return selectedItems;
        }

        public void setSelection(Collection<D> selection) {
            if (selection != null) {
                for (int i = 0; i < getCount(); i++) {
                    D item = getItem(i);
                    if (selection.contains(item)) {
                        selectView(i, true);
                    }
                }
            }
        }

        public void setSelection(D selection) {
            if (selection != null) {
                for (int i = 0; i < getCount(); i++) {
                    D item = getItem(i);
                    if (selection.equals(item)) {
                        selectSingleView(i);
                    }
                }
            }
        }
    }
}
