/*
 * Base for services that talk to one client through Messengers. AbstractServiceHandler reads the
 * REGISTER_DISPATCHER, UNREGISTER_DISPATCHER and CLEAR_QUEUE codes and sets or clears the
 * service's clientMessenger. It reaches the service through a weak reference.
 */
package dk.alririo.platforms.bmp.services;

import android.app.Service;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;

public abstract class AbstractNewBindService extends Service {
	
	public String TAG_NAME = "AbstractNewBindService";
	
	public static final int REGISTER_DISPATCHER = 1;
	public static final int UNREGISTER_DISPATCHER = 2;
	public static final int CLEAR_QUEUE = 3;
	
	protected Messenger clientMessenger;
	protected Messenger serviceMessenger;

	
	public AbstractNewBindService(String tagName) {
		
		TAG_NAME = tagName;
	}
	
	protected static class AbstractServiceHandler extends Handler {

		/**
		 * The weak reference keeps a queued message from holding the service in memory, and once
		 * the service is collected, messages are ignored.
		 */
		protected final WeakReference<AbstractNewBindService> serviceReference;		
		
		public AbstractServiceHandler(AbstractNewBindService service) {
			serviceReference = new WeakReference<AbstractNewBindService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if(serviceReference != null && serviceReference.get() != null) {
				switch (msg.what) {

				case REGISTER_DISPATCHER:
					
					// A register message without replyTo leaves the current client in place.
					if(msg.replyTo != null) {
						
						serviceReference.get().clientMessenger = msg.replyTo;
						
					}
						
					break;
				case UNREGISTER_DISPATCHER:
					
					serviceReference.get().clientMessenger = null;
					
					break;
				case CLEAR_QUEUE:
					
					break;
				default:
					break;
				}
			}
		}

	}
}
