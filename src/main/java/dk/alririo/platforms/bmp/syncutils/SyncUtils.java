package dk.alririo.platforms.bmp.syncutils;

import android.content.Context;
import android.content.Intent;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.services.NewSyncDatabaseService;
import dk.alririo.platforms.bmp.utils.Utils;

public class SyncUtils
{
	/**
	 * Values match the codes in the checkInternetConnection javadoc; callers may compare against
	 * the raw numbers 1 to 3.
	 */
	public static final int CONNECTION_STATUS_OK					 = 1;
	public static final int CONNECTION_STATUS_OFFLINE_DB_NOT_INITIALIZED = 2;
	public static final int CONNECTION_STATUS_OFFLINE_DB_INITIALIZED	 = 3;
	
	/**
	 * Checks the Internet connection.
	 * @param c the Context of the application.
	 * @return int code: 1 if there is Internet, 2 if there is no Internet and phone is not initialized.; 3 if there is no Internet and phone is initialized
	 */
	public static int checkInternetConnection(Context c)
	{
		// Connectivity is checked first; the database state is only consulted offline, so online
		// always gives CONNECTION_STATUS_OK.
		if( !Utils.getInstance().getInternetConnection(c) )
		{
			if( BmpApplication.getInstance().isDbInitialized() )
				return CONNECTION_STATUS_OFFLINE_DB_INITIALIZED;
			else
				return CONNECTION_STATUS_OFFLINE_DB_NOT_INITIALIZED;
		}
		else
			return CONNECTION_STATUS_OK;
	}
	
	/**
	 * Starts the sync service, optionally with the media upload flag set.
	 * @param c
	 * @param feature_id the feature to sync.
	 * @param withUploadBroadcast
	 * @return true
	 */
	public static final boolean startSyncWithUploadBroadcast(Context c, int feature_id, boolean withUploadBroadcast)
	{
		Intent i = new Intent(c, NewSyncDatabaseService.class);
		// The feature id goes under "sync_service_feature_id", not the "feature_id" key used for
		// media uploads.
		i.putExtra("sync_service_feature_id", feature_id);
		i.putExtra("with_media_upload", withUploadBroadcast);
		c.startService(i);
		return true;
	}
	
	/**
	 * No feature id extra is added, so the service sees no "sync_service_feature_id" key.
	 */
	public static final boolean startSyncWithUploadBroadcast(Context c, boolean withUploadBroadcast)
	{
		Intent i = new Intent(c, NewSyncDatabaseService.class);
		i.putExtra("with_media_upload", withUploadBroadcast);
		c.startService(i);
		return true;
	}
}
