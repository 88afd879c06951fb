/*
 * Runs a named background looper that executes posted Runnables and passes Messages to one
 * listener Handler. workerThreadHandler is bound to this thread's looper. It is created in
 * onLooperPrepared, or lazily in postRunner if that has not happened yet. setListener wraps the
 * listener in a Messenger, which sendMessage uses until dismissListener clears it. Two helpers
 * start mail and call activities from the application object.
 */
package dk.alririo.platforms.bmp.threads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import dk.alririo.platforms.bmp.BmpApplication;

public class ApplicationMainHandlerThread extends HandlerThread{
	public static final int SERVER_ERROR =0;
	public static final int VOUCHER_CODE_RECEIVED =1;
	
	private Messenger dispatcher;
	protected Handler workerThreadHandler;
		
	public ApplicationMainHandlerThread()
	{
		super("ApplicationMainHandlerThread");
	}
	
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		workerThreadHandler=new Handler(getLooper());
	}
	public void kill()
	{
		// Posting quit lets runnables that were queued earlier finish first. With no handler yet,
		// the looper quits at once.
		if(workerThreadHandler!=null)
		workerThreadHandler.post(new Runnable() {		
			@Override
			public void run() {
				quit();
			}
		});
		else
			quit();
	}
	
	
	public void setListener(Handler h)
	{
		dispatcher = new Messenger(h);
	}
	
	public void dismissListener()
	{
		dispatcher = null;
	}
	
	public void postRunner(Runnable r)
	{
		// This covers a call made before onLooperPrepared has set the handler. getLooper waits
		// until a started thread has its looper.
		if(workerThreadHandler==null)
		workerThreadHandler=new Handler(getLooper());
		workerThreadHandler.post(r);
	}
	
	
	public void sendMessage(Message m)
	{
		try {
			// With no listener set, the message is dropped without notice.
			if( dispatcher != null )
				dispatcher.send(m);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	public void newEmailIntent(String emailAddress) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
		"mailto", emailAddress, null));
		// The activity is started from the application object rather than an Activity, so it needs
		// its own task.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BmpApplication.getInstance().startActivity(emailIntent);
	}
	
	public void newCallIntent(String phoneNumber)
	{
		Intent phoneIntent = new Intent(Intent.ACTION_CALL);
		// The whole string is parsed as a URI, so it must carry its own scheme.
		phoneIntent.setData(Uri.parse(phoneNumber));
		phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try	{
			BmpApplication.getInstance().startActivity(phoneIntent);
		} catch (ActivityNotFoundException ex){
			// no activity can place the call; ignored
		}
	}

}
