package dk.alririo.platforms.bmp.threads;

import android.os.HandlerThread;
import android.os.PowerManager;

/**
 * A HandlerThread that works under a wake lock its starter acquired. onPreExecute runs on this
 * thread once its looper is ready; after quit() ends the looper, onPostExecute releases the lock
 * once, and onUnlocked follows when no one holds it any more.
 */
public abstract class WakefulThread extends HandlerThread {

	private final PowerManager.WakeLock wakeLock;

	public WakefulThread(PowerManager.WakeLock wakeLock, String name) {
		super(name);
		this.wakeLock = wakeLock;
	}

	protected void onPreExecute() {
	}

	protected void onPostExecute() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (!wakeLock.isHeld()) {
			onUnlocked();
		}
	}

	protected abstract void onUnlocked();

	@Override
	protected void onLooperPrepared() {
		onPreExecute();
	}

	@Override
	public void run() {
		try {
			super.run();
		} finally {
			onPostExecute();
		}
	}
}
