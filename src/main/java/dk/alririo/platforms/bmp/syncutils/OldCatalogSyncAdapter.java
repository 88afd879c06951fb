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
 * Sync adapter for the old catalog; it only logs the extras it is given.
 */
public class OldCatalogSyncAdapter extends AbstractThreadedSyncAdapter{
	
/**
 * Same tag as the other sync adapters.
 */
public final String TAG = "SyncAdapterDemo";
	
	public static final String SYNC_FEATURE_ID = "feature_id";

	public OldCatalogSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Set the sync adapter to perform parallel syncing so that multiple accounts can sync simultaneously.
	 * 
	 * This constructor is only available in Honeycomb and later.
	 */
    @SuppressLint("NewApi")
    public OldCatalogSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// Message text is identical to DataSyncAdapter's, so log lines from these two adapters
		// cannot be told apart.
		Log.v(TAG, "Bundle content:"+extras.toString());
	}

}
