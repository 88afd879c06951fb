/*
 * Callback contract taking the wheel plus its old and new values.
 */
package com.lansanix.mypso.widgets.wheel;

public interface OnWheelChangedListener {
	
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);

}
