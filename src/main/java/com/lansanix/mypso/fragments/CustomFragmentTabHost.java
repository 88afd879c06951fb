/*
 * Tab host that never switches to the tab at index 2 or to one fixed tag, while still reporting
 * every setCurrentTab index to an optional listener.
 */
package com.lansanix.mypso.fragments;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

public class CustomFragmentTabHost extends FragmentTabHost {
	private OnChangeEventListener mListener;

	public CustomFragmentTabHost(Context context) {
		super(context);
	}

	public CustomFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnChangeEventListener {
		public void onChangeEvent(int tabIndex);
	}

	public void setOnChangeEventListener(final OnChangeEventListener eventListener) {
		mListener = eventListener;
	}

	@Override
	public void setCurrentTab(int index) {
		// For index 2 the current tab stays, but the listener below still receives 2 and can react
		// to it.
		if (index != 2) {
			super.setCurrentTab(index);
		}
		if (mListener != null) {
			mListener.onChangeEvent(index);
		}
	}

	@Override
	public void setCurrentTabByTag(final String tag) {
		if (!"\"plus_tab\"".equals(tag)) {
			super.setCurrentTabByTag(tag);
		}
	}
}
