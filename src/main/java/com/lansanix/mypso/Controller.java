/*
 * Contract between fragments and their host. A fragment passes an int operation code, optionally
 * with data, to one of the acceptOperation overloads, and the implementer switches on that code to
 * act. Keys for the passed data travel alongside the models. ActionTaker instances can be
 * registered and unregistered, and isInBackground reports the app state. FragmentViewer handles
 * DETAILS and REFRESH_TITLE through matching acceptOperation methods.
 */
package com.lansanix.mypso;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.lansanix.mypso.fragments.ActionTaker;

import java.util.ArrayList;

public interface Controller {

    /**
     * Controller keys used in communication between fragment and controller
     */
    public static final String SELECTED_INDEX_KEY = "index_key";
    /**
     * FragmentViewer reads its starting model from the intent extras under MODEL_KEY.
     */
    public static final String MODEL_KEY = "model_key";
    public static final String DATA_KEY = "data_key";
    public static final String MODEL_ID_KEY = "model_id_key";

    /**
     * List of message codes
     */
    final static int REFRESH_TITLE = 2;
    /**
     * Every field of an interface is implicitly public, static and final, so the codes declared
     * without public are just as visible as the rest.
     */
    final static int HIDE_EXTRA_UI_ELEMENTS = 4;
    final static int SHOW_EXTRA_UI_ELEMENTS = 3;
    public static final int SET_PROGRESS = 5;
    static final int PERFORM_ACTION = 7;
    /**
     * Each code value is distinct, and the range has gaps (12, 28 to 30 and 39 are among the
     * unused values). A new code must not reuse a value, because implementers tell operations
     * apart only by this int in their switch statements.
     */
    public static final int DETAILS = 1;
    public static final int SHOW_SHARING_DIALOG = 8;
    public static final int SHARE_MEETING = 9;
    public static final int FULL_ARTICLE = 6;
    public static final int PLAY_MEDIA = 10;
    public static final int SYNC_DATA = 11;
    public static final int REFRESH_TITLE_WITH_ICON = 13;
    public static final int SHOW_LOADER = 14;
    public static final int HIDE_LOADER = 15;
    static final int SHOW_ACTION_BAR_LOADER = 16;
    static final int HIDE_ACTION_BAR_LOADER = 17;
    public static final int SHOW_TRANSPARENT_LOADER = 18;
    public static final int HIDE_TRANSPARENT_LOADER = 19;
    public static final int REFRESH_SUBTITLE = 20;
    static final int SHOW_UI_ELEMENT = 21;
    static final int HIDE_UI_ELEMENT = 22;
    static final int EDIT_ELEMENT = 23;
    static final int SHOW_PLAY_SERVICES_ERROR_DIALOG = 24;
    static final int SHOW_CUSTOM_ERROR_DIALOG = 25;
    public static final int WEB_VIEW_PAGER = 26;
    static final int SHOW_INFO_MESSAGE = 27;
    public static final int GO_BACK = 31;
    public static final int REFRESH_ACTION_TAKER_UI = 32;
    static final int SHOW_ERROR_DIALOG = 33;
    public static final int SHOW_INDETEREMINATE_PROGRESS = 34;
    static final int HIDE_INDETEREMINATE_PROGRESS = 35;
    public static final int SHOW_TOAST_MESSAGE = 36;
    public static final int PERFORM_CALL = 37;
    public static final int REFRESH_UI = 38;
    public static final int RESET = 40;
    public static final int GO_NEXT = 41;
    public static final int GO_PREVIOUS = 42;
    public static final int GO_TO_MAIN_SCREEN = 43;
    public static final int GO_TO_WIZZARD = 44;
    public static final int GO_TO_TRACK_SYMPTOMS = 45;
    public static final int GO_TO_TRACK_TRIGGERS = 46;
    public static final int GO_TO_SELECT_CHART_ENTRY = 47;
    public static final int GO_TO_TRACK_PHOTOS = 48;
    public static final int GO_TO_LEGAL_TERMS = 49;
    public static final int GO_TO_SETTINGS = 50;
    public static final int GO_TO_SELECT_GENDER = 54;
    public static final int GO_TO_SELECT_SYMPTOMS = 56;
    public static final int GO_TO_SELECT_GOAL = 57;
    public static final int GO_TO_SELECT_TRACK_REMINDER = 58;
    public static final int ADD_REMINDER = 61;
	public static final int SAVE_SYMPTOMS_TRACKING = 62;
	public static final int SAVE_TRIGGERS_TRACKING = 64;
    static final int FINISH = 66;
	public static final int SAVE_PHOTOS_TRACKING = 65;
	public static final int REMOVE_MEDIA_WITHOUT_LOCAL_IMAGE = 67;
	public static final int SHOW_WHY_MYPSO_QC = 69;
	public static final int SHOW_WHAT_DOES_MYPSO_QC = 70;
	static final int SHOW_WHO_ARE_WE = 71;
	public static final int SHOW_LEGAL_TERMS = 72;
	public static final int HIDE_KEYBOARD = 73;
	public static final int START_PHONE_INTENT = 74;
	public static final int START_EMAIL_INTENT = 75;
	public static final int SAVE_EMERGENCY_PLAN = 76;
	public static final int GET_EMERGENCY_PLAN = 77;
	public static final int START_SMS_INTENT = 78;
	public static final int POP_STACK_BACK = 79;

    void acceptOperation(int operation);

    /**
     * A single int argument binds to this fixed-arity overload rather than the int... one, because
     * Java prefers a match without varargs.
     */
    void acceptOperation(int operation, int param);
    void acceptOperation(int operation, int... params);
    void acceptOperation(int operation, Bundle data);
    void acceptOperation(int operation, String... params);

    /**
     * Passing one Parcelable selects the single-Parcelable overload below instead of this varargs
     * one. A bare null as the second argument is ambiguous among the reference-typed overloads and
     * does not compile.
     */
    void acceptOperation(int operation, Parcelable... params);
    void acceptOperation(int operation, Parcelable catalogModel);

	/**
	 * The list is passed together with the key it belongs under, in the same way as the
	 * single-model overload below.
	 */
	void acceptOperation(int operation, ArrayList<Parcelable> data, String modelKey);

	/**
	 *
	 * Similar to the method acceptOperation but with a model and the key under which it is passed.
	 * @param operation the operation
	 * @param model the model
	 * @param modelKey the key which identifies which Model we need to return to the fragment and vice versa
	 */
	void acceptOperation(int operation, Parcelable model, String modelKey);

	/**
	 * Similar to the method acceptOperation but with a Fragment as parameter. Fragment can be casted and used internally in the Controller
	 * @param operation the operation
	 * @param fragment the fragment
	 */
	void acceptOperation(int operation, Fragment fragment);

	/**
	 * Same data shape as the keyed list overload above but with no key, so the implementer decides
	 * where the list goes.
	 */
	public void acceptOperation(int operation, ArrayList<Parcelable> models);

    public void acceptOperation(int operation, ActionTaker newActionTaker);

    /**
     * Uses a separate name, so long ids never compete with the int... overload during resolution,
     * and int arguments never widen into this method by accident.
     */
    public void acceptOperationWithLongParams(int operation, long... ids);

    public void registerActionTaker(ActionTaker actionTaker);

    public void unregisterActionTaker();

    /**
     * Offered next to the no-argument form; what each variant clears is left to the implementer.
     */
    public void unregisterActionTaker(ActionTaker actionTaker);

    /**
     * Returns if the application is in background
     * @return true or false
     */
    public boolean isInBackground();
}
