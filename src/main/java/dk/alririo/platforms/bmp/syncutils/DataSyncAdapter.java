package dk.alririo.platforms.bmp.syncutils;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

/**
 * Sample sync adapter that only logs the extras it is given.
 * Extend it and override onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
 * to implement your own synchronisation.
 */
public class DataSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Log tag shared with the other sync adapters, so only the message text tells their entries
	 * apart.
	 */
	public final String TAG = "SyncAdapterDemo";
	
	/**
	 * Extras key for the feature id; MediaServicesUtils uses the same "feature_id" string.
	 */
	public static final String SYNC_FEATURE_ID = "feature_id";

	public DataSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Set the sync adapter to perform parallel syncing so that multiple accounts can sync simultaneously.
	 * 
	 * This constructor is only available in Honeycomb and later.
	 */
    @SuppressLint("NewApi")
    public DataSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// Logs only: provider and syncResult are left untouched, so every sync finishes with no
		// stats or errors recorded.
		Log.v(TAG, "Bundle content:"+extras.toString());
	}
	
	

}
