package dk.alririo.platforms.bmp.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;

import dk.alririo.platforms.bmp.threads.GetLocationThread;
import dk.alririo.platforms.bmp.utils.PlatformSpecificFactory;

/**
 * Class that asnychronously retrieve location data.
 * 
**/
public class GetCurrentLocationService extends Service
{

	/**
	 * Key to identify the intent data containing the minimum elapsed time since
	 * the last location update.
	 */
	public static final String LAST_LOC_MIN_TIME = "last_loc_min_time";
	/**
	 * Key to identify the intent data containing the minimum distance between
	 * two location updates.
	 */
	public static final String LAST_LOC_MIN_DISTANCE = "last_loc_min_distance";
	/**
	 * Key to identify the intent data containing the Integer that specifies the
	 * location providers criteria.
	 * 
	 */
	public static final String LOCATION_PROVIDERS_CRITERIA = "location_providers_criteria";
	/**
	 * Broadcast name when a new location is available.
	 * 
	 */
	public static final String ON_LOCATION_UPDATED = "onLocationUpdated";
	/**
	 * Broadcast name when location failed to be updated.
	 * 
	 */
	public static final String ON_LOCATION_UPDATED_ERROR = "onLocationUpdatedError";
	/**
	 * Key to identify data in the broadcast indicating the location latitude.
	 * 
	 */
	public static final String LOCATION_LATITUDE = "loc_latitude";
	/**
	 * Key to identify data in the broadcast indicating the location longitude.
	 * 
	 */
	public static final String LOCATION_LONGITUDE = "loc_longitude";

	// the LocationManager used as Service to interact with the available
	// location providers.
	private LocationManager manager;
	// Thraed to asynchronously request for location updates.
	private GetLocationThread workerThread;
	// Name for the Lock used to prevent the CPU from going to sleep while the
	// service is still running.
	private static final String LOCK_NAME_STATIC = "com.android.townandweather.wakelock";
	// Inner Lock used.
	private static volatile PowerManager.WakeLock lockStatic = null;

	/**
	 * Creates one partial wake lock lazily and shares it across the process. The method is
	 * synchronized, so concurrent starts cannot create two locks.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			// Uses the application context, so the static lock never keeps this service instance
			// reachable.
			PowerManager mgr = (PowerManager) context.getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);

			// the wake lock used prevent the CPU from going to sleep when the
			// service is running.
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME_STATIC);
			// Reference counted: every acquire() needs its own release() before the CPU is allowed
			// to sleep again.
			lockStatic.setReferenceCounted(true);
		}
		return (lockStatic);
	}

	/**
	 * Start-only service; binding is not supported.
	 */
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onCreate()
	{
		super.onCreate();
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);

		return;
	}

	public void onDestroy()
	{
		super.onDestroy();

		manager = null;

		// Stops a still-running worker, so it does not outlive the service.
		if (workerThread != null)
		{
			if (workerThread.isAlive())
			{
				workerThread.quit();
			}

			workerThread = null;
		}
	}

	/**
	 * Extra data in the intent that starts this Service must contain the
	 * following keys /parameters :
	 * <P>
	 * {@link GetCurrentLocationService#LAST_LOC_MIN_DISTANCE} as Integer.
	 * <P>
	 * {@link GetCurrentLocationService#LAST_LOC_MIN_TIME} as Long.
	 * <P>
	 * {@link GetCurrentLocationService#LOCATION_PROVIDERS_CRITERIA} as
	 * Integer.
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) throws RuntimeException
	{

		// All three extras are required. If any one is missing, the service stops itself and the
		// start fails with an exception.
		if (!intent.hasExtra(LAST_LOC_MIN_DISTANCE)
				|| !intent.hasExtra(LAST_LOC_MIN_TIME)
				|| !intent.hasExtra(LOCATION_PROVIDERS_CRITERIA))
		{
			stopSelf();

			throw new RuntimeException(
					"You must provide all required parameters to the CurrentLocatioService intent");
		}

		lockStatic = getLock(this);

		// Acquired before the worker starts, so the CPU stays awake while it runs. The same lock
		// is handed to the worker.
		lockStatic.acquire();

		// create the worker thread and pass the required parameters.
		workerThread = PlatformSpecificFactory.getInstance()
				.getLocationUpdaterThread(lockStatic, manager,
						intent.getIntExtra(LOCATION_PROVIDERS_CRITERIA, 1),
						intent.getIntExtra(LAST_LOC_MIN_DISTANCE, 0),
						intent.getLongExtra(LAST_LOC_MIN_TIME, 0),
						new GetLocationThread.ThreadLocationsListener() {

							@Override
							public void onLocationUpdated(Location location)
							{

								// Latitude and longitude are sent as doubles under the keys
								// declared above.
								Intent i = new Intent(ON_LOCATION_UPDATED);

								i.putExtra(LOCATION_LATITUDE, location.getLatitude());

								i.putExtra(LOCATION_LONGITUDE,
										location.getLongitude());

								sendBroadcast(i);
							}

							@Override
							public void onLocationNotFound()
							{
								// On failure the broadcast carries no extras.
								Intent i = new Intent(ON_LOCATION_UPDATED_ERROR);

								sendBroadcast(i);
							}
						});

		// start running the thread.
		workerThread.start();

		// If the process is killed, the system restarts the service with the same intent, so the
		// required extras are present again.
		return Service.START_REDELIVER_INTENT;

	}

}
