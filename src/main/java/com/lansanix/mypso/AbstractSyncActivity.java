/*
 * Adds database synchronisation to the base activity through a bound sync service, a worker thread
 * and a content observer, all of which report back by posting messages to uiHandler. onCreate
 * binds the service only when online, restores dbSynced, starts the worker thread and registers
 * the observer, and onDestroy undoes each of these. startSync clears dbSynced and either calls the
 * service at once or, if it has not connected yet, sets syncWhenConnected so that
 * onServiceConnected starts the sync. DBServiceHandler turns the service's results into an advance
 * to the next activity, an error dialog or a hidden wait dialog.
 */
package com.lansanix.mypso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.lansanix.mypso.handlers.DbHandler;
import com.lansanix.mypso.handlers.UIHandler;
import com.lansanix.mypso.threads.ApplicationWorkerThread;

import dk.alririo.platforms.bmp.handlers.ActivityMessageHandler;
import dk.alririo.platforms.bmp.services.AbstractBindService;
import dk.alririo.platforms.bmp.services.IUpdateDatabase;
import dk.alririo.platforms.bmp.services.NewSyncDatabaseService;
import dk.alririo.platforms.bmp.syncutils.SyncUtils;
import dk.alririo.platforms.bmp.utils.Utils;

import java.lang.ref.WeakReference;

public abstract class AbstractSyncActivity extends AbstractActivity
{

    /**
     * Database data synchronisation state
     */
    private IUpdateDatabase databaseService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected, while isDbServiceBound holds
     * the result of bindService; the two can differ while a bind is pending.
     */
    private boolean isDbServiceConnected = false;
    private boolean isDbServiceBound = false;
    /**
     * Set by startSync when the service is not yet connected, so that onServiceConnected runs the
     * deferred sync.
     */
    private boolean syncWhenConnected = false;
    /**
     * Guards startDataSync against repeating a finished sync, and survives recreation through
     * onSaveInstanceState and onCreate.
     */
    private boolean dbSynced = false;
    private final String DB_SYNCED_KEY = "db_synced";

    /**
     * Data synchronisation Used to manage all the sync and db updates
     */

    private DbServiceLocalConnectionClass dbServiceConnection;
    /**
     * Handed to the service in onServiceConnected; it receives the DATABASE_UPDATED,
     * DATABASE_UPDATED_ERROR and SESSION_EXPIRED results.
     */
    private DBServiceHandler dbServiceHandler;
    protected ApplicationWorkerThread dbWorkerThread;
    /**
     * Non-null only on a recreated activity; onResume posts message 8, whose handling sets it back
     * to null.
     */
    private Bundle mSavedBundle;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both objects must exist before bindDbService, because the binding uses
        // dbServiceConnection and onServiceConnected passes dbServiceHandler to the service.
        dbServiceConnection = new DbServiceLocalConnectionClass(this);
        dbServiceHandler = new DBServiceHandler(this);
        // The service is bound only when the check returns SyncUtils.CONNECTION_STATUS_OK.
        // Otherwise databaseService stays null until startSync binds it.
        int connectionStatus = SyncUtils.checkInternetConnection(getBaseContext());
        if (SyncUtils.CONNECTION_STATUS_OK == connectionStatus)
        {
            bindDbService();
        }
        mSavedBundle = savedInstanceState;
        if (null != mSavedBundle)
        {
            if (mSavedBundle.containsKey(DB_SYNCED_KEY))
            {
                dbSynced = mSavedBundle.getBoolean(DB_SYNCED_KEY);
            }
        }

        dbWorkerThread = new ApplicationWorkerThread(getApplicationContext());
        dbWorkerThread.init();
        // dbHandler is a field initializer, so it already exists when onCreate runs; worker
        // results reach it through this Messenger.
        dbWorkerThread.setCallback(new Messenger(dbHandler));
        // The second argument is true, so changes under descendant URIs of UPDATE_CONTENT_URI also
        // trigger the observer.
        getContentResolver().registerContentObserver(NewSyncDatabaseService.UPDATE_CONTENT_URI, true, onDataSyncContentObserver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (null != mSavedBundle)
        {
            // clears the saved state once the activity is shown again
            uiHandler.sendMessage(Message.obtain(null, 8));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the initServiceMessenger call in onServiceConnected, and runs only if a
        // connection was made.
        if ((isDbServiceConnected) && (databaseService != null))
        {
            databaseService.dismissServiceMessenger();
        }
        // unbindService is called only when bindService returned true; both flags are then reset.
        if (isDbServiceBound)
        {
            unbindService(dbServiceConnection);
            isDbServiceBound = false;
            isDbServiceConnected = false;
        }

        if (dbWorkerThread != null)
            dbWorkerThread.quit();

        dbWorkerThread = null;
        dbHandler = null;
        // After clear, onServiceConnected finds a null reference and returns without touching the
        // activity.
        dbServiceConnection.clear();
        dbServiceConnection = null;

        // Exceptions from unregistering are printed and not rethrown, so onDestroy always
        // finishes.
        try
        {
            getContentResolver().unregisterContentObserver(onDataSyncContentObserver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored so a recreated activity with a finished sync skips it, since startDataSync checks
        // dbSynced.
        outState.putBoolean(DB_SYNCED_KEY, dbSynced);
    }

    /**************************************** DATA SYNCHRONISATION ******************************************/

    private void bindDbService()
    {
        Intent i = new Intent(this, NewSyncDatabaseService.class);
        i.putExtra("with_media_upload", false);
        // isDbServiceBound keeps bindService's result, which decides whether onDestroy unbinds and
        // whether startSync binds again.
        isDbServiceBound = bindService(i, dbServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void startDataSync()
    {
        // Does nothing when the sync is already done or the service has not connected; in the
        // latter case onServiceConnected calls this again if syncWhenConnected is set.
        if (!dbSynced && (null != databaseService))
        {
            // show the wait dialog while the database is updated
            uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_WAIT_DIALOG, R.string.please_wait, R.string.processing_data_message));
            databaseService.updateDatabase(true, 0, getResources().getInteger(R.integer.privateCatalogFeatureId));
        }
    }

    protected void startSync()
    {
        // When offline, no sync is attempted and advanceToNextActivity(0, 0) is called directly
        // rather than through uiHandler.
        if (Utils.getInstance().getInternetConnection(this))
        {
            dbSynced = false;
            // Offline at creation, the service is bound now; until it connects, the sync waits.
            if (!isDbServiceBound)
            {
                bindDbService();
            }
            // Example: offline at creation, so startSync binds now, databaseService is still null,
            // the flag becomes true and startDataSync returns; the later onServiceConnected sees
            // the flag and starts the sync. If the service is already connected, the flag is false
            // and the sync starts here.
            syncWhenConnected = (null == databaseService);
            startDataSync();
        }
        else
        {
            advanceToNextActivity(0, 0);
        }
    }

    @Override
    protected boolean processUIHandlerMessage(Message message)
    {

        // The base class is asked first, so case 8 is reached only when it reports the message
        // unhandled; case 8 returns true even if mSavedBundle was already null.
        if (!super.processUIHandlerMessage(message))
        {
            switch (message.what)
            {
                case 8:
                    if (null != mSavedBundle)
                    {
                        mSavedBundle = null;
                    }
                    return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    protected void processUntreatedMessage(Message message)
    {
    }

    /*
     * Message handler for the DatabaseSyncService
     */
    private static class DBServiceHandler extends ActivityMessageHandler<AbstractSyncActivity>
    {
        public DBServiceHandler(AbstractSyncActivity activity)
        {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AbstractSyncActivity activ = getReferencedActivity();
            // The activity is held by the base handler class; once it is gone, results are
            // dropped.
            if (null != activ)
            {
                switch (msg.what)
                {
                    // Service results: NewSyncDatabaseService.DATABASE_UPDATED means done,
                    // DATABASE_UPDATED_ERROR means failed, SESSION_EXPIRED only hides the wait
                    // dialog.
                    case NewSyncDatabaseService.DATABASE_UPDATED:
                        // sync done: advance to the next activity
                        activ.dbSynced = true;
                        activ.uiHandler.sendMessage(Message.obtain(null, UIHandler.ADVANCE_TO_NEXT_ACTIVITY));
                        break;

                    case NewSyncDatabaseService.DATABASE_UPDATED_ERROR:
                        // sync failed: hide the wait dialog and show an error
                        activ.uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
                        activ.uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ERROR_DIALOG, R.string.server_error, R.string.server_error_message));
                        break;

                    case NewSyncDatabaseService.SESSION_EXPIRED:
                        activ.uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
                        break;
                }
            }
        }
    }

    /**
     * Service connection for the DbSyncService
     */
    private static class DbServiceLocalConnectionClass implements ServiceConnection
    {
        private WeakReference<AbstractSyncActivity> activityReference;

        public DbServiceLocalConnectionClass(AbstractSyncActivity activity)
        {
            activityReference = new WeakReference<AbstractSyncActivity>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            if (null != activityReference)
            {
                AbstractSyncActivity activ = activityReference.get();
                if (null != activ)
                {
                    activ.isDbServiceConnected = true;
                    activ.databaseService = (IUpdateDatabase) ((AbstractBindService.LocalBinder) service).getService();
                    activ.databaseService.initServiceMessenger(activityReference.get().dbServiceHandler);
                    // The flag is not reset here, but a later connection still starts nothing once
                    // dbSynced is true.
                    if (activ.syncWhenConnected)
                    {
                        activ.startDataSync();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With databaseService null, startDataSync is a no-op until a reconnect;
            // isDbServiceBound stays true, so startSync does not bind again.
            if (activityReference.get() != null)
            {
                activityReference.get().isDbServiceConnected = false;
                activityReference.get().databaseService = null;
            }

        }

        public void clear()
        {
            if (null != activityReference)
            {
                activityReference.clear();
                activityReference = null;
            }
        }

    }

    /**
     * Worker-thread results. ApplicationWorkerThread.ACTION_SUCCESS hides the wait dialog,
     * ApplicationWorkerThread.ACTION_ERROR also shows the server error directly through
     * showDialog, and other codes go to processUntreatedMessage.
     */
    private DbHandler dbHandler = new DbHandler()
    {

        @Override
        protected boolean storeMessage(Message message)
        {
            return true;
        }

        @Override
        protected void processMessage(Message message)
        {
            // The base DbHandler processing runs before this switch.
            super.processMessage(message);
            switch (message.what)
            {
                case ApplicationWorkerThread.ACTION_SUCCESS:
                    uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
                    break;
                case ApplicationWorkerThread.ACTION_ERROR:
                    uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
                    // showDialog runs at once while the hide is queued; hideDialog removes only
                    // the WAIT tag, so the INFO_ERROR dialog stays regardless of order.
                    showDialog(AbstractActivity.INFO_ERROR, R.string.server_error, R.string.server_error_message);
                    break;
                default:
                    // Subclasses override processUntreatedMessage to handle their own worker
                    // results.
                    processUntreatedMessage(message);
                    break;
            }
        }

    };

    /*
     * Observer that hides the wait dialog when the synced data has been updated.
     */
    private final ContentObserver onDataSyncContentObserver = new ContentObserver(null)
    {
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            // Any change under the observed URI hides the wait dialog, independently of the
            // service's DATABASE_UPDATED message.
            uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
        }
    };
}
