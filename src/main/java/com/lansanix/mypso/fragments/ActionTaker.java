package com.lansanix.mypso.fragments;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Special Activity interface to supply a simple fragment to activity way of communication
 */
@SuppressWarnings("unused")
public interface ActionTaker {
	/** Action codes */

	/**
	 * Action to play some media
	 */
	public static final int PLAY_MEDIA = 0;

	/**
	 * Action to play next track
	 */
	public static final int NEXT = 1;

	/**
	 * Action to play previous track
	 */
	public static final int PREVIOUS = 2;

	/**
	 * Action to render the UI
	 */
	public static final int RENDER_UI = 3;

	/**
	 * Action to enable UI interaction
	 */
	public static final int ENABLE_UI = 4;

	/**
	 * Action to Refresh data. Useful on update scenarios
	 */
	public static final int REFRESH_DATA = 5;

	/**
	 * Action to stop all loading processes/threads
	 */
	public static final int STOP_LOADER = 6;

	/** Storage keys */
	/**
	 * Key to be used to store or retrieve previous/current model
	 */
	public static final String MODEL_KEY = "model_key";

	/**
	 * Key to be used to store or retrieve the parent model to load children data
	 */
	public static final String PARENT_MODEL_KEY = "parent_model_key";

	/**
	 * Bundle keys for an index, a payload and a mode; their meaning is agreed only between sender
	 * and receiver.
	 */
	public static final String INDEX_KEY = "index";
	public static final String DATA_KEY = "data";
	public static final String MODE_KEY = "mode_key";

	/**
	 * Each overload carries an action code, usually one of the constants 0 to 6 above, plus an
	 * optional payload. The base fragments implement all four as no-ops.
	 */
	public void performAction(final int actionCode, Parcelable data);

	public void performAction(final int actionCode, final Bundle data);

	public void performAction(final int actionCode, final ArrayList<?> data);

	public void performAction(final int actionCode);

}
