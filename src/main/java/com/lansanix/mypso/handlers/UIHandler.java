/*
 * Declares integer message codes for UI actions and passes each constructor straight to
 * PauseHandler. Its storeMessage override returns false for every message and processMessage is
 * empty, so this class adds no handling of its own beyond the codes.
 */
package com.lansanix.mypso.handlers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import dk.alririo.platforms.bmp.handlers.PauseHandler;

public class UIHandler extends PauseHandler {
	/**
	 * Codes run without gaps from 0 to 18, so a new code needs a value not already used here to
	 * keep messages distinct.
	 */
	public final static int HIDE_WAIT_DIALOG = 0;
	public final static int SHOW_WAIT_DIALOG = 1;
	public final static int ADVANCE_TO_NEXT_ACTIVITY = 2;
	public final static int SHOW_ERROR_DIALOG = 3;
	public final static int SHOW_TRANSPARENT_WAIT_DIALOG = 4;

	public final static int ENABLE_UI = 5;
	public final static int DIABLE_UI = 6;
	
	public final static int REFRESH_ACTION_TAKER_UI = 7;
	public final static int REFRESH_UI = 8;

	public final static int SHOW_TOAST_MESSAGE = 9;
	
	public final static int SHOW_ACTIVITY_PROGRESS = 10;
	public final static int HIDE_ACTIVITY_PROGRESS = 11;

	public final static int REFRESH_ACTION_TAKER_WITH_REFERENCE = 12;
	public final static int REFRESH_ACTIVITY_CONTAINER_UI = 13;

	public final static int POP_UP_BACKSTACK = 14;

	public final static int LOCK_DRAWER = 15;
	public final static int UNLOCK_DRAWER = 16;
	public final static int SHOW_INFO_MESSAGE = 17;

	public final static int CLIENT_VERSION_CHECKED = 18;
	public final static int LOGGED_IN_SUCCESSFUL = 19;

	public UIHandler() {
		super();
	}

	public UIHandler(Handler.Callback callback){
		super(callback);
	}
	
	public UIHandler(Looper looper){
		super(looper);		
	}
	
	public UIHandler(Looper looper, Handler.Callback callback){
		super(looper, callback);		
	}
	
	/**
	 * Answers false for every message, whatever its code.
	 */
	@Override
	protected boolean storeMessage(Message message) {
		return false;
	}

	@Override
	protected void processMessage(Message message) {
		
	}

}
