/*
 * IntentService base that hands out one partial wake lock shared by all instances and releases it
 * when the service is destroyed.
 */
package dk.alririo.platforms.bmp.services;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public abstract class AbstractWakefulIntentService extends IntentService {
	
	private static final String LOCK_NAME = "dk.alririo.teamdenmark.AbstractWakefulIntentService";
	private static volatile WakeLock lockStatic;
	
	

	/**
	 * Creates the lock on the first call, and later calls return the same object until onDestroy
	 * clears it.
	 */
	synchronized protected WakeLock getLocker() {
		if (lockStatic != null) {
			return lockStatic;
		} else {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME);
			return lockStatic;
		}
	}
	
	public AbstractWakefulIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY replaces the value IntentService returns, so the system may restart the
		// service after killing it.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		
		// A lock that is not held keeps its reference and is reused by getLocker.
		if (lockStatic != null && lockStatic.isHeld()) {

			lockStatic.release();
			lockStatic = null;
		}
		
		super.onDestroy();

	}



}
