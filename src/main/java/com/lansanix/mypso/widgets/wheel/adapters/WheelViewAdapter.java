/*
 * Supplies views for wheel items by index, plus an empty-item view, an item count, and
 * registration of data-set observers for change notices.
 */
package com.lansanix.mypso.widgets.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	
	View getEmptyItem(View convertView, ViewGroup parent);
	
	View getItem(int index, View convertView, ViewGroup parent);
	
	int getItemsCount();
	
	void registerDataSetObserver(DataSetObserver observer);
	
	void unregisterDataSetObserver(DataSetObserver observer);
}
