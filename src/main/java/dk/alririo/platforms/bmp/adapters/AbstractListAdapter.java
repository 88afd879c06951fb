/*
 * Base list adapter keeping items in a lazily created list guarded by a private lock; setData
 * copies items in and notifies observers, while getCount and getItem report 0 and null until data
 * is first set.
 */
package dk.alririo.platforms.bmp.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListAdapter<D> extends BaseAdapter {

	protected List<D> data;

	private final Object mLock = new Object();

	public void clearData() {
		synchronized (mLock) {
			if (data != null)
				data.clear();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Copies the elements, so later changes to the caller's list aren't seen here.
	 */
	public synchronized void setData(List<D> _data) {
		if (data == null)
			data = new ArrayList<D>();
		synchronized (mLock) {
			data.clear();
			data.addAll(_data);
		}
		this.notifyDataSetChanged();
	}

	public int getCount() {
		synchronized (mLock) {
			return data != null ? data.size() : 0;
		}
	}

	@Override
	public D getItem(int position) {
		synchronized (mLock) {
			return data != null ? data.get(position) : null;
		}
	}

	/**
	 * Ids equal positions, so they shift whenever setData reorders items.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the live list; changes made through it skip the lock and notification.
	 */
	public List<D> getData() {
		synchronized (mLock) {
			return data;
		}
	}

	public static final class ItemHolder {
		public ImageView imageField;
		public TextView label1;
		public TextView label2;
		public ImageView imageButton;
		public ImageView imageField2;
		public int position = 0;
	}
}
