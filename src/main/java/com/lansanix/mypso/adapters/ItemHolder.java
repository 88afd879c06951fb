package com.lansanix.mypso.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * Custom class to simplify records access
 * 
 */
public class ItemHolder {

	/**
	 * Public fields with no accessors; callers assign and read them directly.
	 */
	public ImageView image1;
	public TextView label1;
	public TextView label2;

}
