/*
 * Starts UploadMediaService, or a subclass of it, through an explicit Intent that carries the
 * service URL and, in two of the four overloads, a feature id. Each overload trims the URL into
 * the "service_url" extra, calls startService on the given Context and returns true once that call
 * returns.
 */
package dk.alririo.platforms.bmp.syncutils;

import android.content.Context;
import android.content.Intent;

import dk.alririo.platforms.bmp.services.UploadMediaService;

public class MediaServicesUtils {
	
	public static final boolean startUploadMediaService(Context c, String serviceUrl)
	{
		Intent i = new Intent(c, UploadMediaService.class);
		// trim runs before anything is sent, so a null serviceUrl throws NullPointerException and
		// no service is started.
		i.putExtra("service_url", serviceUrl.trim());
		c.startService(i);
		return true;
	}
	
	public static final boolean startUploadMediaService(Context c, String serviceUrl, int featureId)
	{
		Intent i = new Intent(c, UploadMediaService.class);
		i.putExtra("service_url", serviceUrl.trim());
		// The "feature_id" key has the same value as SYNC_FEATURE_ID on the sync adapters.
		i.putExtra("feature_id", featureId);
		c.startService(i);
		return true;
	}
	
	public static final boolean startUploadMediaService(Context c, Class<? extends UploadMediaService> serviceClass, String serviceUrl) throws IllegalArgumentException
	{
		// A class that fails this runtime check makes the method throw before any Intent is built.
		if( UploadMediaService.class.isAssignableFrom(serviceClass) == false)
			throw new IllegalArgumentException("The provided service class must extend the UploadMediaService class");
		Intent i = new Intent(c, serviceClass);
		i.putExtra("service_url", serviceUrl.trim());
		c.startService(i);
		return true;
	}
	
	public static final boolean startUploadMediaService(Context c, Class<? extends UploadMediaService> serviceClass, String serviceUrl, int featureId) throws IllegalArgumentException
	{
		if( UploadMediaService.class.isAssignableFrom(serviceClass) == false)
			throw new IllegalArgumentException("The provided service class must extend the UploadMediaService class");
		Intent i = new Intent(c, serviceClass);
		i.putExtra("service_url", serviceUrl.trim());
		i.putExtra("feature_id", featureId);
		c.startService(i);
		return true;
	}

}
