/*
 * Callback pair bracketing a wheel's scrolling, one at start, one at finish.
 */
package com.lansanix.mypso.widgets.wheel;

public interface OnWheelScrollListener {
	void onScrollingStarted(AbstractWheel wheel);
	void onScrollingFinished(AbstractWheel wheel);
}
