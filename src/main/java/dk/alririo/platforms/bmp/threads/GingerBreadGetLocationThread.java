package dk.alririo.platforms.bmp.threads;

import android.annotation.SuppressLint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import java.util.List;

public class GingerBreadGetLocationThread extends GetLocationThread
{

	public GingerBreadGetLocationThread(PowerManager.WakeLock wakeLock, LocationManager _manager, int _criteriaAccuracy, int _lastLocMinDistance, long _lastLocMinTime,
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
        for (String provider: providers) 
        {
        	Location l = manager.getLastKnownLocation(provider);
            if (l != null) 
            {
                float accuracy = l.getAccuracy();
                long time = l.getTime();
                // Fixes with a time above lastLocationMinTime compete on accuracy. A fix below it
                // is taken, highest time first, only while no fix above has been chosen.
                if (time > minTime)
                {
                	if( accuracy < bestAccuracy )
                	{
                		bestTime = time;
	                    bestAccuracy = accuracy;
	                    bestResult = l;
                	}
                }
                else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) 
                {
                    bestResult = l;
                    bestTime = time;
                }
            }
       }
       // Asks for a fresh fix when the chosen time is below lastLocationMinTime (including no fix,
       // which leaves bestTime at Long.MIN_VALUE) or its accuracy exceeds lastLocationMinDistance.
       if( bestTime < minTime || bestAccuracy > lastLocationMinDistance )
    	   requestUpdate = true;
       return bestResult;
	}

	@SuppressLint("NewApi")
	@Override
	public void getLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(criteriaAccuracy);
		
	    // A single update, delivered on this thread's looper; the listener then quits the thread.
	    manager.requestSingleUpdate(criteria, locationListener, getLooper());
	}
}
