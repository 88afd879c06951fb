package dk.alririo.platforms.bmp.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Base for bound services. D is the type handed out by LocalBinder.getService(), which comes from
 * getBindedService().
 */
public abstract class AbstractBindService<D> extends Service {

	protected Binder binder;

	protected HandlerThread workerThread;
	protected Handler workerThreadHandler;
	
	protected Messenger serviceMessenger;
	
	/**
	 * Makes a binder to the service.
	 */
	public class LocalBinder extends Binder {

		public D getService() {

			return getBindedService();
		}
	}

	protected abstract D getBindedService();

	/**
	 * Inits the service and its {@link HandlerThread}, if it is not already
	 * initialized.
	 */
	protected abstract void init();

	/**
	 * Creates a LocalBinder and invokes the {@link #init()} method.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		binder = new LocalBinder();
		init();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// onDestroy sets binder to null, so it is rebuilt here and onBind never returns null.
		if (binder == null) {
			binder = new LocalBinder();
		}
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * The default implementation is to do nothing and return
	 * {@link Service#START_STICKY}, but subclasses may override to perform
	 * actual work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * Tries to clean up the object's references, by calling QUIT on the used
	 * thread(s) and NULL'ifying their reference and all of the this class's
	 * references
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
		
		if (binder != null) {
			binder = null;
		}
		workerThreadHandler = null;
		serviceMessenger = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
		
		serviceMessenger = null;	
		workerThreadHandler = null;

		// Returning false means onRebind is not called for later binds. The worker thread quit
		// above exists again only if a subclass calls init() again.
		return false;
	}

	/**
	 * Messages passed to sendMessage go to h until dismissServiceMessenger, onUnbind or onDestroy
	 * clears the messenger.
	 */
	public void initServiceMessenger(Handler h) {
		
		serviceMessenger = new Messenger(h);
	}
	
	public void dismissServiceMessenger() {

		serviceMessenger = null;
	}

	/**
	 * With no messenger set, the message is dropped silently. A RemoteException is only logged.
	 */
	protected void sendMessage(Message m) {
		
		try {
		
			if (serviceMessenger != null) {
				
				serviceMessenger.send(m);	
			}

		} catch (RemoteException e) {

			e.printStackTrace();
		}
	}

	public HandlerThread getWorkerThread() {

		return workerThread;
	}
}
