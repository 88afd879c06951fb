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
 * Sync adapter for news; like DataSyncAdapter it only logs the extras it is given.
 */
public class NewsDataSyncAdapter extends AbstractThreadedSyncAdapter{
	
	public final String TAG = "SyncAdapterDemo";
	
	public static final String SYNC_FEATURE_ID = "feature_id";

	public NewsDataSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Set the sync adapter to perform parallel syncing so that multiple accounts can sync simultaneously.
	 * 
	 * This constructor is only available in Honeycomb and later.
	 */
    @SuppressLint("NewApi")
    public NewsDataSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// The tag is shared with the other adapters, so the "NewsSync" text is what marks this
		// adapter's log lines.
		Log.v(TAG, "Bundle on NewsSync content:"+extras.toString());
	}
	
}
