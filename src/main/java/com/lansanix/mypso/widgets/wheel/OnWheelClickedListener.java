/*
 * Callback contract receiving the wheel and the index of a clicked item.
 */
package com.lansanix.mypso.widgets.wheel;

public interface OnWheelClickedListener {

	public void onItemClicked(AbstractWheel wheel, int itemIndex);
}
