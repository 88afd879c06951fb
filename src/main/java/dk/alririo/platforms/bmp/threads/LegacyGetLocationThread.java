/*
 * Finds the best cached fix across every provider and requests updates from the best enabled
 * provider. Updates are only requested when the cached fix is missing, too old or too inaccurate.
 */
package dk.alririo.platforms.bmp.threads;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import java.util.List;

public class LegacyGetLocationThread extends GetLocationThread
{
	
	public LegacyGetLocationThread(PowerManager.WakeLock wakeLock, LocationManager _manager, int _criteriaAccuracy, int _lastLocMinDistance, long _lastLocMinTime,
			ThreadLocationsListener _listener) {
		super(wakeLock, _manager, _criteriaAccuracy, _lastLocMinDistance, _lastLocMinTime, _listener);
	}

	@Override
	public Location getLastKnownLocation() {
		Location bestResult = null;
        long minTime = lastLocationMinTime;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        List<String> providers = manager.getAllProviders();
        for (String provider: providers) {
        	Location l = manager.getLastKnownLocation(provider);
            if (l != null) {
                float accuracy = l.getAccuracy();
                long time = l.getTime();
                // Same choice as the Gingerbread version, with both tests in one condition. A fix
                // above the time that is not more accurate falls to the else branch and fails its
                // time < minTime test.
                if (time > minTime && accuracy < bestAccuracy) {
                	bestTime = time;
                    bestAccuracy = accuracy;
                    bestResult = l;
                }
                else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                    bestResult = l;
                    bestTime = time;
                }
            }
       }
       // Example with lastLocationMinTime 1000 and lastLocationMinDistance 50: fixes (2000, 80)
       // and then (3000, 30) leave best (3000, 30), so no update is requested. A single fix at
       // time 500 is kept, but bestTime 500 is below 1000 and bestAccuracy stays Float.MAX_VALUE,
       // so an update is requested. A fix whose time equals minTime passes neither branch.
       if( bestTime < minTime || bestAccuracy > lastLocationMinDistance )
    	   requestUpdate = true;
       return bestResult;
	}

	@Override
	public void getLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(criteriaAccuracy);
	    // With enabledOnly true, the result is null when no provider is enabled. In that case no
	    // request is made and the onLocationNotFound timeout ends the thread.
	    String provider = manager.getBestProvider(criteria, true);
	    // A minimum time and distance of 0 ask for every update. Without a Looper argument the
	    // callbacks arrive on the calling thread, which is this thread when getLocation runs from
	    // onGetLocation.
	    if( provider != null )
	    	manager.requestLocationUpdates(provider, 0, 0, locationListener);
	}
}
