/*
 * Base for services that update a database on a background thread. init starts a named
 * HandlerThread once and keeps a Handler on its looper, subclasses supply updateDatabase, and
 * dispatchUpdateComplete reports completion through the base class's messenger. The int constants
 * are message codes and the strings are broadcast actions and an extra key.
 */
package dk.alririo.platforms.bmp.services;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public abstract class AbstractDatabaseUpdateService<D> extends
		AbstractBindService<D> implements IUpdateDatabase {
	
	public static final String UPDATE_WITH_MEDIA_UPLOAD = "with_media_upload";

	public static final int DATABASE_UPDATED_ERROR = 0;
	
	public static final int DATABASE_UPDATED = 1;
	
	public static final int DATABASE_UPDATE_PROGRESS = 2;
	
	public static final int SESSION_EXPIRED = 3;
	
	
	public static final String DATABASE_UPDATED_BROADCAST = "dk.alririo.platforms.bmp.database_updated";
	
	public static final String BAD_SESSION_BROADCAST = "bad_session_key";
	
	/**
	 * These fields hide the same-named fields of AbstractBindService, so init and onDestroy here
	 * act on these, while the base class's onUnbind and onDestroy see only their own.
	 */
	protected HandlerThread workerThread;
	protected Handler workerThreadHandler;

	@Override
	protected void init() {
		
		if (workerThread == null) {
		
			workerThread = new HandlerThread("UpdateDatabaseServiceThread");
			workerThread.start();
			workerThreadHandler = new Handler(workerThread.getLooper());
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (workerThread != null) {
			workerThread.quit();
		}
	}

	public static final class UpdateDatabaseInfo {

		public final int progress;
		public final String categoryInProgress;
		
		public UpdateDatabaseInfo(int _progress, String _categoryInProgress) {
			
			progress = _progress;
			categoryInProgress = _categoryInProgress;
		}

	}
	
	@Override
	public void dispatchUpdateComplete() {
		
		// The message is dropped when no messenger has been set through initServiceMessenger.
		Message m = Message.obtain(null, DATABASE_UPDATED);
		sendMessage(m);
	}

	@Override
	public abstract void updateDatabase();

}
