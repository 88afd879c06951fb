/*
 * Gets one location fix on a wakeful looper thread and reports it to a ThreadLocationsListener.
 * onPreExecute posts onGetLocation, which first asks the subclass for a cached fix. If the fix is
 * good enough, it is reported and the thread quits. Otherwise a fresh fix is requested and a
 * timeout is armed. Either a fresh fix or the timeout ends the thread, and onPostExecute removes
 * the location updates. The listener can therefore hear about a cached fix and then also about a
 * fresh fix, or about a cached fix and then onLocationNotFound.
 */
package dk.alririo.platforms.bmp.threads;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

public abstract class GetLocationThread extends WakefulThread
{
	public static final String ON_LOCATION_UPDATED = "onLocationUpdated";
	
	protected int currentProviderIndex = 0;

	protected final int criteriaAccuracy;
	protected final int lastLocationMinDistance;
	protected final long lastLocationMinTime;
	
	protected LocationManager manager;
	
	private Handler h;
	
	/**
	 * The value is in milliseconds because it goes to postDelayed, so the thread waits 10 seconds
	 * for a fresh fix.
	 */
	private int timeoutLocationListener = 10000;

	private ThreadLocationsListener listener;
	
	protected boolean requestUpdate = false;
	
	private Runnable onGetLocation = new Runnable() {
		
		@Override
		public void run() {
			
			Location l = getLastKnownLocation();
			if( l != null )
			{
				if( listener != null )
					listener.onLocationUpdated(l);
				h.removeCallbacks(onLocationNotFound);
				// getLastKnownLocation sets this flag when the cached fix is too old or too
				// inaccurate.
				if( requestUpdate )
				{
					getLocation();
					h.postDelayed(onLocationNotFound, timeoutLocationListener);
				}
				else
					quit();
			}
			else
			{
				
				getLocation();
				h.postDelayed(onLocationNotFound, timeoutLocationListener);
			}	
		}
	};

	private Runnable onLocationNotFound = new Runnable() {
		
		@Override
		public void run() {
			if( listener != null )
				listener.onLocationNotFound();
			// Quitting here cancels any fix still pending, so a late onGetLocation cannot request
			// a new one.
			h.removeCallbacks(onGetLocation);
			quit();
		}
	};
	
	protected LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// The first fresh fix ends the work, and both pending runnables are cancelled so
			// neither reports again.
			h.removeCallbacks(onGetLocation);
			h.removeCallbacks(onLocationNotFound);
			if( listener != null )
				listener.onLocationUpdated(location);
			quit();
		}
	};
	
	public GetLocationThread( PowerManager.WakeLock wakeLock, LocationManager _manager, int _criteriaAccuracy, int _lastLocMinDistance, long _lastLocMinTime, ThreadLocationsListener _listener) {
		super(wakeLock, "GetLocationThread");
		criteriaAccuracy = _criteriaAccuracy;
		manager = _manager;
		lastLocationMinDistance = _lastLocMinDistance;
		lastLocationMinTime = _lastLocMinTime;
		listener = _listener;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		// The handler runs on this thread's looper, so onGetLocation, the timeout and getLocation
		// all run here.
		h = new Handler(getLooper());
		h.post(onGetLocation);
	}
		
	@Override
	protected void onPostExecute() {
		// This stops any request that getLocation left open, for example after the timeout.
		manager.removeUpdates(locationListener);
		super.onPostExecute();
	}
	
	@Override
	protected void onUnlocked() {
	}

	public interface ThreadLocationsListener
	{
		void onLocationUpdated(Location l);
		void onLocationNotFound();
	}
	
	/**
	 * Implementations must deliver to locationListener, since only its onLocationChanged cancels
	 * the timeout.
	 */
	public abstract void getLocation();
	
	public abstract Location getLastKnownLocation();
		
}
