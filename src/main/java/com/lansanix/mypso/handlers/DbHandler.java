package com.lansanix.mypso.handlers;

import android.os.Message;

import dk.alririo.platforms.bmp.handlers.PauseHandler;

/**
 * Receives the replies of the database worker thread (through a Messenger). Like UIHandler it
 * keeps nothing while paused unless the subclass says so, and handles nothing by default.
 */
public class DbHandler extends PauseHandler {

	@Override
	protected boolean storeMessage(Message message) {
		return false;
	}

	@Override
	protected void processMessage(Message message) {

	}

}
