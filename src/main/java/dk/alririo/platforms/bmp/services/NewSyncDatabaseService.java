/*
 * Keeps a local catalog of tags, items and media in step with a server. It collects local rows
 * that are new, edited or marked deleted, posts them as one JSON body to a feature-specific server
 * path, and writes the server's answer back into the categories, products, media and relation
 * tables. The updateDatabase overloads read the last sync date from the default shared preferences
 * and start a DownloadDatabaseDataRunnable, either inline or on workerThreadHandler. That runnable
 * builds the payload, calls WebServices, then applies the response through the category, product
 * and media update runnables in that order, with MiscellaneousOperationsRunnable before media when
 * a feature id is set. Progress, completion, error and session-expired states go out through
 * sendMessage, and a database_updated broadcast and stopSelf follow on the worker handler.
 */
package dk.alririo.platforms.bmp.services;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.R;
import dk.alririo.platforms.bmp.db.CategoriesTableDbAdapter;
import dk.alririo.platforms.bmp.db.CategoriesToMediaTableAdapter;
import dk.alririo.platforms.bmp.db.IDbAdapter;
import dk.alririo.platforms.bmp.db.IDbRelationAdapter;
import dk.alririo.platforms.bmp.db.MediaTableAdapter;
import dk.alririo.platforms.bmp.db.ProductsTableDbAdapter;
import dk.alririo.platforms.bmp.db.ProductsToCategoriesTableAdapter;
import dk.alririo.platforms.bmp.db.ProductsToMediaTableAdapter;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.log.LogsHandler;
import dk.alririo.platforms.bmp.models.CategoryModel;
import dk.alririo.platforms.bmp.models.ICatalogModel;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.ProductModel;
import dk.alririo.platforms.bmp.models.StandardRelationModel;
import dk.alririo.platforms.bmp.models.SyncItemModel;
import dk.alririo.platforms.bmp.models.SyncMediaModel;
import dk.alririo.platforms.bmp.models.SyncServerPostDataModel;
import dk.alririo.platforms.bmp.models.SyncTagModel;
import dk.alririo.platforms.bmp.utils.SyncModelParser;
import dk.alririo.platforms.bmp.utils.WebServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteException;

import org.acra.ACRA;
import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A service that updates the application database from local and remote server
 * database
 * </p>
 */
public class NewSyncDatabaseService extends
        AbstractDatabaseUpdateService<NewSyncDatabaseService> {
    /**
     * The URI to listen for database updated notifications using
     * {@link ContentResolver#registerContentObserver(Uri, boolean, ContentObserver)}
     * *
     */
    public static final Uri UPDATE_CONTENT_URI = BmpConstants.BMP_BASE_CONTENT_URI
            .buildUpon().appendPath("database_updated").build();

    /**
     * The type of data selection that should be used with the
     * {@link DownloadDatabaseDataRunnable#fetchInsertedUpdatedTags(SelectionType)}
     * and
     * {@link DownloadDatabaseDataRunnable#fetchInsertedUpdatedItems(SelectionType)}
     * methods
     * 
     */
    public enum SelectionType {
        /**
         * NEW queries pick rows whose server_id is below 0, and UPDATE picks rows whose is_updated
         * is 0 and whose server_id is above 0; both skip rows with is_deleted set. A row with
         * server_id exactly 0 matches neither value.
         */
        UPDATE, NEW
    }

    /**
     * The type of model to be selected, use with the
     * {@link DownloadDatabaseDataRunnable#fetchDeletedData(ModelType)} method
     * 
     */
    public enum ModelType {
        /**
         * Picks the table that fetchDeletedData reads: TAG maps to the categories adapter, ITEM to
         * products and MEDIA to media.
         */
        TAG, ITEM, MEDIA
    }

    /**
     * Copied into the with_media_upload extra of the database_updated broadcast. The broadcast
     * runnable reads this field when it runs, not when it is posted, so a later
     * updateDatabase(boolean...) call or start intent that changes it before then also changes
     * what an earlier sync reports.
     */
    private boolean brodcastWithMediaUpload = false;

    /**
     * Remove all pending messages and runnables from service thread handler
     * queue
     */
    @Override
    public void clearQueue() {
        // With no handler the method does nothing. Passing null to removeCallbacksAndMessages
        // drops every queued runnable and message, including any update steps or the final
        // broadcast step that a running download has posted but that have not run yet.
        if (workerThreadHandler != null) {
            workerThreadHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Stores the media-upload flag before delegating, so the broadcast sent at the end of this
     * sync carries it.
     */
    @Override
    public void updateDatabase(boolean brodcastWithMediaUpload) {
        this.brodcastWithMediaUpload = brodcastWithMediaUpload;
        updateDatabase();
    }

    /**
     * Same as the boolean overload, but routes to the feature-scoped update with an explicit start
     * id.
     */
    @Override
    public void updateDatabase(boolean brodcastWithMediaUpload, int serviceId,
            int featureId) {
        this.brodcastWithMediaUpload = brodcastWithMediaUpload;
        updateDatabase(serviceId, featureId);
    }

    /**
     * Try to obtain a data update
     */
    @Override
    public void updateDatabase() {
        // Every branch below requires the handler, including the inline ones that never post to it
        // here, because the download runnable posts its broadcast step to workerThreadHandler.
        if (workerThreadHandler != null) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // The application's version code, not the platform version, chooses between the
            // feature-scoped preference key and constructor (4 or above) and the legacy ones.
            int osVersion = BmpApplication.getInstance()
                    .getBmpVersionCode();

            // A ContextWrapper base context runs the download on the calling thread; any other
            // base context has the runnable posted to the worker handler instead.
            if (getBaseContext() instanceof ContextWrapper) {
                // if this is not unit test
                if(osVersion >= 4) {
                    // The last sync date key gets the configured feature id as a suffix; with a
                    // featureId resource of 7 the key is new_sync_last_update_date_7. A missing
                    // key yields 0, which is sent to the server as the previous sync date.
                    long tempDate = sharedPreferences.getLong(
                            "new_sync_last_update_date".concat(
                                    "_".concat(String.valueOf(getResources().getInteger(R.integer.featureId)))), 0);
                    // The server path is the format string filled with the business, solution and
                    // feature id resources. Passing serviceId 0 makes every stop at the end of the
                    // run use stopSelf() without a start id.
                    new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), getBaseContext(),
                            tempDate, 0, getResources().getInteger(R.integer.featureId)).run();
                } else {
                    // Below version 4 one unsuffixed key is shared by all features.
                    long tempDate = sharedPreferences.getLong(
                            "new_sync_last_update_date", 0);
                    // The four-argument constructor leaves featureId at -1, so the run stores the
                    // next sync date without a feature and applies the response with the
                    // deprecated update runnables, which write feature_id 0.
                    new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), getBaseContext(),
                            tempDate, 0).run();
                }
            } else {
                // Same choice between the feature-scoped and legacy download as above, but the
                // runnable is queued on the worker thread instead of running on the caller's
                // thread.
                if(osVersion >= 4) {
                    long tempDate = sharedPreferences.getLong(
                            "new_sync_last_update_date".concat(
                                    "_".concat(String.valueOf(getResources().getInteger(R.integer.featureId)))), 0);
                    // Feature-scoped download queued on the worker thread.
                    workerThreadHandler.post(
                            new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), getBaseContext(),
                                    tempDate, 0, getResources().getInteger(R.integer.featureId)));

                } else {
                    // Legacy key, read on the caller's thread before the runnable is queued, so
                    // the date is fixed at posting time.
                    long tempDate = sharedPreferences.getLong(
                            "new_sync_last_update_date", 0);
                    // Legacy download queued on the worker thread; featureId stays -1.
                    workerThreadHandler.post(
                            new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), getBaseContext(),
                                    tempDate, 0));
                }
            }
        }
    }

    /**
     * Try to obtain a data update and stop service when done
     * 
     * @param serviceId
     *            the service id to use for stopping the service
     */
    public void updateDatabase(int serviceId) {
        // Unlike updateDatabase(), the runnables here get the service itself as context and the
        // start id, so the run ends with stopSelf(serviceId), which stops the service only when no
        // newer start has arrived since.
        if (workerThreadHandler != null) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            int osVersion = BmpApplication.getInstance()
                    .getBmpVersionCode();

            // Only the choice between running inline and posting depends on the base context; the
            // service itself is passed as context on every branch.
            if (getBaseContext() instanceof ContextWrapper) {
                // if this is not unit test
                if(osVersion >= 4) {
                    long tempDate = sharedPreferences.getLong(
                            "new_sync_last_update_date".concat(
                                    "_".concat(String.valueOf(getResources().getInteger(R.integer.featureId)))), 0);
                    // Because a Service is a ContextWrapper, the run will also apply the response
                    // inline on this same thread rather than posting the update runnables.
                    new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), this,
                            tempDate, serviceId, getResources().getInteger(R.integer.featureId)).run();
                } else {
                    long tempDate = sharedPreferences.getLong(
                            "new_sync_last_update_date", 0);
                    new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), this,
                            tempDate, serviceId).run();
                }
            } else {
                // Posted branches: the download and, since the context is the service, all its
                // update steps run on the worker thread.
                if(osVersion >= 4) {
                    long tempDate = sharedPreferences.getLong(
                            "new_sync_last_update_date".concat(
                                    "_".concat(String.valueOf(getResources().getInteger(R.integer.featureId)))), 0);
                    // Feature-scoped download queued with the start id.
                    workerThreadHandler.post(
                            new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), this,
                                    tempDate, serviceId, getResources().getInteger(R.integer.featureId)));
                } else {
                    long tempDate = sharedPreferences.getLong(
                            "new_sync_last_update_date", 0);
                    // Legacy download queued with the start id; featureId stays -1.
                    workerThreadHandler.post(
                            new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), this,
                                    tempDate, serviceId));
                }
            }
        }
    }

    /**
     * Always posts to the worker handler, with no inline branch. At version 4 or above the
     * featureId argument picks both the preference key and the server path; below 4 the argument
     * is ignored and the resource feature id fills the path.
     */
    @TargetApi(4)
    @Override
    public void updateDatabase(int serviceId, int featureId) {
        if (workerThreadHandler != null) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            if (BmpApplication.getInstance().getBmpVersionCode() >= 4) {
                long tempDate = sharedPreferences.getLong(
                        "new_sync_last_update_date".concat(
                                "_".concat(String.valueOf(featureId))), 0);
                // Example: featureId 3 reads new_sync_last_update_date_3 and formats the path with
                // 3 as its last value, so one service can sync several features one after another
                // on the same queue.
                workerThreadHandler.post(
                        new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), featureId), this,
                                tempDate, serviceId, featureId));
            } else {
                // Below version 4 the legacy key is read and the deprecated constructor leaves
                // featureId at -1.
                long tempDate = sharedPreferences.getLong(
                        "new_sync_last_update_date", 0);
                workerThreadHandler.post(
                        new DownloadDatabaseDataRunnable(String.format(getString(R.string.new_catalog_service_path_format), getResources().getInteger(R.integer.businessId), getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.featureId)), this,
                                tempDate, serviceId));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The media-upload flag is reset from each start intent and defaults to false. A
        // "sync_service_feature_id" extra routes to the feature-scoped update. The start id is
        // passed on so this request can stop the service. A sticky restart has no intent and
        // runs the plain update.
        brodcastWithMediaUpload = intent != null && intent.getBooleanExtra("with_media_upload",
                false);
        if (intent != null && intent.hasExtra("sync_service_feature_id")) {
            // Because hasExtra already confirmed the key, getIntExtra falls back to the resource
            // feature id only when the extra holds something other than an int.
            updateDatabase(
                    startId,
                    intent.getIntExtra("sync_service_feature_id",
                            getResources().getInteger(R.integer.featureId)));
        } else {
            updateDatabase(startId);
        }
        return START_STICKY;
    }

    /**
     * A helper method that support testing by initializing the local
     * database tables from the passed JSONobject
     * 
     * @param c
     *            a context where the local database tables are located
     * @param obj
     *            a json object that has the format of server sync response and
     *            will be used to initialize empty tables
     */
    public void updateDatabaseForTestCase(Context c, JSONObject obj, int featureId) {
        // Applies a prepared response synchronously on the calling thread, in the same order as a
        // real sync: categories, then products, then media, so the media runnable's
        // DATABASE_UPDATED message and content notification come last.
        // MiscellaneousOperationsRunnable is not run here. Each runnable builds its own adapters
        // and opens its own database connection.
        if(BmpApplication.getInstance().getBmpVersionCode() >= 4) {
            new UpdateDbCategoriesRunnable(obj,
                    c,
                    "tags", featureId,
                    new CategoriesTableDbAdapter(c),
                    new ProductsTableDbAdapter(c),
                    new ProductsToCategoriesTableAdapter(c),
                    new CategoriesToMediaTableAdapter(c)).run();

            // When this returns, the products runnable has already sent progress 60.
            new UpdateDbProductsRunnable(obj, c,
                    "items", featureId,
                    new ProductsTableDbAdapter(c),
                    new ProductsTableDbAdapter(c),
                    new ProductsToCategoriesTableAdapter(c),
                    new ProductsToMediaTableAdapter(
                            c)).run();
            // Media goes last; its run sends DATABASE_UPDATED with arg1 set to featureId, notifies
            // UPDATE_CONTENT_URI and stamps the device update time.
            new UpdateDbMediaRunnable(obj, c,
                    "mediainfos", featureId,
                    new MediaTableAdapter(c),
                    new ProductsTableDbAdapter(c),
                    new CategoriesToMediaTableAdapter(c),
                    new ProductsToMediaTableAdapter(
                            c)).run();
        } else {
            // The deprecated constructors store featureId 0, so rows written here get feature_id 0
            // and the final DATABASE_UPDATED message carries arg1 0.
            new UpdateDbCategoriesRunnable(obj,
                    c,
                    "tags",
                    new CategoriesTableDbAdapter(c),
                    new ProductsTableDbAdapter(c),
                    new ProductsToCategoriesTableAdapter(c),
                    new CategoriesToMediaTableAdapter(c)).run();

            new UpdateDbProductsRunnable(obj, c,
                    "items",
                    new ProductsTableDbAdapter(c),
                    new ProductsTableDbAdapter(c),
                    new ProductsToCategoriesTableAdapter(c),
                    new ProductsToMediaTableAdapter(
                            c)).run();
            new UpdateDbMediaRunnable(obj, c,
                    "mediainfos",
                    new MediaTableAdapter(c),
                    new ProductsTableDbAdapter(c),
                    new CategoriesToMediaTableAdapter(c),
                    new ProductsToMediaTableAdapter(
                            c)).run();
        }
    }

    /**
     * Fetches a data that will be passed to server via sync http request
     * 
     * @param c
     *            the context holding the local database
     * @param lastSyncDate
     *            - the previous sync date
     * @return a JSON string to send to server
     */
    public String getToSyncDataForTestCase(Context c, int featureId, String serverPath, long lastSyncDate) {
        // Builds the payload exactly as a sync would, without any network call; serviceId 0 plays
        // no part because run is not called on this instance.
        DownloadDatabaseDataRunnable runnnable = new DownloadDatabaseDataRunnable(
                serverPath, c, lastSyncDate, 0, featureId);
        return runnnable.getToSyncData();
    }

    /**
     * Returns the service itself to the base class.
     */
    @Override
    protected NewSyncDatabaseService getBindedService() {
        return this;
    }

    // ///////////////////////////////////
    // Private helper Runnables classes //
    // ///////////////////////////////////

    /**
     * A runnable that downloads json data to sync from supplied server path
     * 
     */
    public class DownloadDatabaseDataRunnable implements Runnable {
        /**
         * Context used to build every adapter and to reach WebServices; when it is a
         * ContextWrapper the response is applied inline on the download's thread.
         */
        private Context c;
        /**
         * Endpoint passed to WebServices.getJsonString together with the payload.
         */
        private final String serverPath;
        /**
         * Start id for stopSelf; 0 selects stopSelf() with no id, which stops the service
         * regardless of later starts.
         */
        private final int serviceId;
        /**
         * Copied unchanged into the payload's lastServerSyncDateAsLong.
         */
        private final long lastServerSyncDateAsLong;

        /**
         * -1 marks a download made with the deprecated constructor; run checks for it to pick the
         * legacy next-sync-date setter and the feature-less update runnables. Otherwise, at
         * version 4 or above, it limits the local queries by feature_id and is passed on to the
         * update runnables.
         */
        protected final AtomicInteger featureId;

        /**
         * Leaves featureId at -1, selecting the legacy paths of run.
         */
        @Deprecated
        public DownloadDatabaseDataRunnable(String serverPath, Context context,
                long prevSyncDate, int serviceId) {
            this.c = context;
            this.serverPath = serverPath;
            this.serviceId = serviceId;
            this.lastServerSyncDateAsLong = prevSyncDate;
            this.featureId = new AtomicInteger(-1);
        }

        /**
         * Sets featureId from the argument, so the feature-scoped paths of run are taken.
         */
        @TargetApi(3)
        public DownloadDatabaseDataRunnable(String serverPath, Context context,
                long prevSyncDate, int serviceId, int featureId) {
            this.c = context;
            this.serverPath = serverPath;
            this.serviceId = serviceId;
            this.featureId = new AtomicInteger(featureId);
            this.lastServerSyncDateAsLong = prevSyncDate;
        }

        /**
         * A helper method that will fetch all updated or inserted tag records
         * that does not yet have a server id. This supposes that no duplicates
         * exists on server
         * 
         * @return a list the tags which needs update. If none returns an empty
         *         list
         */
        public ArrayList<SyncTagModel> fetchInsertedUpdatedTags(SelectionType selType) {
            // Builds the query from the version code and selType, then reads each matching
            // category and its child product ids. At version 4 or above the rows are also limited
            // to feature_id equal to featureId. The list is empty when nothing matches or the
            // database is not open.
            String selection;
            String[] selectionArgs;
            ArrayList<SyncTagModel> dataToReturn = new ArrayList<SyncTagModel>();

            if (BmpApplication.getInstance()
                    .getBmpVersionCode() >= 4) {
                // The default branch repeats the NEW query.
                switch (selType) {
                    case NEW:
                        selection = "SELECT categories.* FROM categories WHERE server_id<? AND is_deleted=? AND feature_id=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                                String.valueOf(featureId.get())};
                        break;
                    case UPDATE:
                        selection = "SELECT categories.* FROM categories WHERE is_updated=? AND is_deleted=? AND feature_id=? AND server_id>?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                                String.valueOf(featureId.get()), "0"};
                        break;
                    default:
                        selection = "SELECT categories.* FROM categories WHERE server_id<? AND is_deleted=? AND feature_id=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                                String.valueOf(featureId.get())};
                        break;
                }
            } else {
                switch (selType) {
                    case NEW:
                        selection = "SELECT categories.* FROM categories WHERE server_id<? AND is_deleted=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0"};
                        break;
                    case UPDATE:
                        selection = "SELECT categories.* FROM categories WHERE is_updated=? AND is_deleted=? AND server_id>?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0", "0"};
                        break;
                    default:
                        selection = "SELECT categories.* FROM categories WHERE server_id<? AND is_deleted=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0"};
                        break;
                }
            }
            // Product ids come from products_to_categories keyed by the tag's own server id, which
            // is negative for a NEW tag. They are ordered by sort_order ascending and then prod_id
            // descending, matching the positions UpdateDbCategoriesRunnable and
            // MiscellaneousOperationsRunnable store.
            CategoriesTableDbAdapter adapter = new CategoriesTableDbAdapter(c);
            final String childRelationsSelectionQuery = "SELECT "
                    + "prod_id" + " FROM "
                    + "products_to_categories" + " WHERE "
                    + "cat_id" + "=?"
                    + " ORDER BY "
                    + "sort_order" + " ASC, "
                    + "prod_id" + " DESC ";

            // Opened before the try so the finally can close it; the relation query below reuses
            // this adapter's connection through executeSql.
            adapter.openReadableDatabase();
            try {
                for (CategoryModel currentModel : adapter.fetchRowsByQuery(
                        selection, selectionArgs)) {
                    // Stays null when the tag has no relations or the relation query fails, and
                    // that null is what toSyncTagModel receives.
                    Cursor relationsCursor = null;
                    long[] relations = null;

                    try {
                        // fetch relations of the current tag and append them to
                        // SyncTagModel
                        relationsCursor = adapter.executeSql(
                                childRelationsSelectionQuery,
                                new String[]{String.valueOf(currentModel
                                        .getServerId())}
                        );
                        if (relationsCursor != null
                                && relationsCursor.moveToFirst()) {
                            // The array is sized from the row count and filled by cursor position,
                            // so three rows land at indices 0, 1 and 2 in query order.
                            relations = new long[relationsCursor.getCount()];
                            do {
                                relations[relationsCursor.getPosition()] = relationsCursor.getLong(0);
                            } while (relationsCursor.moveToNext());
                        }
                    } catch (SQLException e) {
                        // A failed relation query is only logged; the tag is still added below
                        // with relations left null.
                        LogsHandler.logException(e, false);
                    } catch (DatabaseNotOpenedException e) {
                        LogsHandler.logException(e, false);
                    } finally {
                        if (relationsCursor != null) {
                            relationsCursor.close();
                        }
                    }
                    SyncTagModel currentSyncModelTag = SyncModelParser
                            .getInstance().toSyncTagModel(currentModel,
                                    relations);

                    dataToReturn.add(currentSyncModelTag);
                }
            } catch (DatabaseNotOpenedException e) {
                // A closed database ends the loop; tags gathered so far are still returned.
                e.printStackTrace();
            } finally {
                adapter.closeDatabase();
            }
            return dataToReturn;
        }

        /**
         * A helper method that will fetch all updated or inserted Item records
         * that does not yet have a server id. This supposes that no duplicates
         * exists on server
         * 
         * @return a list the items which needs update. If none returns an empty
         *         list
         */
        public ArrayList<SyncItemModel> fetchInsertedUpdatedItems(
                SelectionType selType) {
            // Same selection rules as the tag query, applied to products. Each product's parent
            // tag ids come from its products_to_categories rows.
            String selection;
            String[] selectionArgs;
            ArrayList<SyncItemModel> dataToReturn = new ArrayList<SyncItemModel>();

            if (BmpApplication.getInstance()
                    .getBmpVersionCode() >= 4) {
                switch (selType) {
                    case NEW:
                        selection = "SELECT products.* FROM products WHERE server_id<? AND is_deleted=? AND feature_id=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                                String.valueOf(featureId.get())};
                        break;
                    case UPDATE:
                        selection = "SELECT products.* FROM products WHERE is_updated=? AND is_deleted=? AND feature_id=? AND server_id>?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                                String.valueOf(featureId.get()), "0"};
                        break;
                    default:
                        selection = "SELECT products.* FROM products WHERE server_id<? AND is_deleted=? AND feature_id=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                                String.valueOf(featureId.get())};
                        break;
                }
            } else {
                switch (selType) {
                    case NEW:
                        selection = "SELECT products.* FROM products WHERE server_id<? AND is_deleted=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0"};
                        break;
                    case UPDATE:
                        selection = "SELECT products.* FROM products WHERE is_updated=? AND is_deleted=? AND server_id>?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0", "0"};
                        break;
                    default:
                        selection = "SELECT products.* FROM products WHERE server_id<? AND is_deleted=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0"};
                        break;
                }
            }
            ProductsTableDbAdapter adapter = new ProductsTableDbAdapter(c);
            ProductsToCategoriesTableAdapter relAdapter = new ProductsToCategoriesTableAdapter(
                    c);

            adapter.openReadableDatabase();
            // The relation adapter shares the main adapter's open connection instead of opening
            // its own, which is why only the main adapter is closed in the finally.
            relAdapter.setDb(adapter.getDb());
            try {
                for (ProductModel currentModel : adapter.fetchRowsByQuery(
                        selection, selectionArgs)) {
                    // fetch relations of the current product and append them to
                    // SyncItemModel
                    SyncItemModel syncItemModel = SyncModelParser.getInstance()
                            .toSyncItemModel(currentModel, null);
                    // Rows are looked up with the product's server id as the second argument, and
                    // each row's parentId becomes one entry of parentTagIds; a product with no
                    // rows is sent with no parent ids added.
                    ArrayList<StandardRelationModel> rels = relAdapter
                            .fetchRows(null, currentModel.getServerId());

                    for (StandardRelationModel currentRel : rels) {
                        syncItemModel.parentTagIds.add(currentRel.parentId);
                    }
                    dataToReturn.add(syncItemModel);

                }
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } finally {
                adapter.closeDatabase();
            }
            return dataToReturn;
        }

        /**
         * A helper method that will fetch all updated or inserted media records
         * that does not yet have a server id. This supposes that no duplicates
         * exists on server
         * 
         * @return a list the media which needs update. If none returns an empty
         *         list
         */
        public ArrayList<SyncMediaModel> fetchInsertedUpdatedMedia(
                SelectionType selType) {
            // Same selection rules applied to the media table. A media row is sent only when it is
            // related to exactly one tag or exactly one item.
            String selection;
            String[] selectionArgs;
            ArrayList<SyncMediaModel> dataToReturn = new ArrayList<SyncMediaModel>();

            int osVersion = BmpApplication.getInstance()
                    .getBmpVersionCode();

            if (osVersion >= 4) {
                switch (selType) {
                    case NEW:
                        selection = "SELECT media.* FROM media WHERE server_id<? AND is_deleted=? AND feature_id=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                                String.valueOf(featureId.get())
                        };
                        break;
                    case UPDATE:
                        selection = "SELECT media.* FROM media WHERE is_updated=? AND is_deleted=? AND feature_id=? AND server_id>?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                                String.valueOf(featureId.get()), "0"};
                        break;
                    default:
                        selection = "SELECT media.* FROM media WHERE server_id<? AND is_deleted=? AND feature_id=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0", String.valueOf(featureId.get())
                        };
                        break;
                }
            } else {
                switch (selType) {
                    case NEW:
                        selection = "SELECT media.* FROM media WHERE server_id<? AND is_deleted=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0",
                        };
                        break;
                    case UPDATE:
                        selection = "SELECT media.* FROM media WHERE is_updated=? AND is_deleted=? AND server_id>?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0", "0"
                        };
                        break;
                    default:
                        selection = "SELECT media.* FROM media WHERE server_id<? AND is_deleted=?";
                        selectionArgs = new String[]{
                                String.valueOf(0),
                                "0"
                        };
                        break;
                }
            }
            MediaTableAdapter adapter = new MediaTableAdapter(c);
            CategoriesToMediaTableAdapter catRelAdapter = new CategoriesToMediaTableAdapter(
                    c);
            ProductsToMediaTableAdapter itemRelAdapter = new ProductsToMediaTableAdapter(
                    c);

            adapter.openReadableDatabase();
            // Both relation adapters share the media adapter's connection, so closing the media
            // adapter in the finally releases all three.
            catRelAdapter.setDb(adapter.getDb());
            itemRelAdapter.setDb(adapter.getDb());
            try {
                for (MediaModel currentModel : adapter.fetchRowsByQuery(
                        selection, selectionArgs)) {
                    // fetch relations of the current media
                    ArrayList<StandardRelationModel> catRels = catRelAdapter
                            .fetchRows(null, currentModel.getServerId());
                    // Both lookups use the media's server id as the child id.
                    ArrayList<StandardRelationModel> itemRels = itemRelAdapter
                            .fetchRows(null, currentModel.getServerId());

                    // a media object should be related to one object only
                    if (catRels.size() == 0 && itemRels.size() == 1) {
                        // Linked to one item and no tag: sent with a null tag id and that item's
                        // id. A media row with, for example, one tag and one item, or with no
                        // links at all, matches neither branch and is left out of the payload.
                        SyncMediaModel syncMediaModel = SyncModelParser
                                .getInstance().toSyncMediaModel(currentModel,
                                        null, itemRels.get(0).parentId);
                        dataToReturn.add(syncMediaModel);
                    } else if (catRels.size() == 1 && itemRels.size() == 0) {
                        // Linked to one tag and no item: sent with the tag id and a null item id.
                        SyncMediaModel syncMediaModel = SyncModelParser
                                .getInstance().toSyncMediaModel(currentModel,
                                        catRels.get(0).parentId, null);
                        dataToReturn.add(syncMediaModel);
                    }

                }
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } finally {
                adapter.closeDatabase();
            }
            return dataToReturn;
        }

        /**
         * A helper method that will fetch the server ids of all the records
         * of the given model type that have been marked as deleted
         * 
         * @return a list of the deleted server ids. If none returns an empty
         *         list
         */
        public List<Long> fetchDeletedData(ModelType modelType) {
            // Returns the server ids of rows marked is_deleted = 1 in the table chosen by
            // modelType, limited to the current feature at version 4 or above.
            List<Long> dataToReturn = new ArrayList<Long>();
            IDbAdapter adapter = null;

            switch (modelType) {
                case ITEM:
                    adapter = new ProductsTableDbAdapter(c);
                    break;
                case MEDIA:
                    adapter = new MediaTableAdapter(c);
                    break;
                case TAG:
                    adapter = new CategoriesTableDbAdapter(c);
                    break;
            }
            int osVersion = BmpApplication.getInstance()
                    .getBmpVersionCode();
            // The finally closes this connection whatever the outcome of the fetch.
            adapter.openWritableDatabase();
            try {
                if (adapter != null) {
                    ArrayList<ICatalogModel> resultsList = null;
                    if (osVersion >= 4) {
                        // The column list and the value array pair up by position: is_deleted with
                        // 1 and feature_id with featureId. With featureId 5 the rows matched are
                        // is_deleted = 1 and feature_id = 5.
                        ArrayList<String> columns = new ArrayList<String>(Arrays.asList("is_deleted",
                                "feature_id"));
                        resultsList = adapter.fetchRows(columns, new ArrayList<String>(),
                                new String[]{String.valueOf(1), String.valueOf(featureId.get())});
                    } else {
                        ArrayList<String> columns = new ArrayList<String>(Arrays.asList("is_deleted"));
                        resultsList = adapter.fetchRows(columns, new ArrayList<String>(),
                                new String[]{String.valueOf(1)});
                    }
                    for (ICatalogModel tagModel : resultsList) {
                        // Only positive server ids are reported; a row deleted before it ever got
                        // a server id, so still negative or zero, is left out of the payload.
                        if (tagModel.getServerId() > 0) {
                            dataToReturn.add(tagModel.getServerId());
                        }
                    }
                }
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (Exception e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            } finally {
                adapter.closeDatabase();
            }
            return dataToReturn;
        }

        /**
         * A helper method that will return a json string representation that
         * holds all data to be passed to server
         * 
         * @return a json string representing the data to be passed to the
         *         server
         */
        public String getToSyncData() {
            // Runs nine separate queries, each opening and closing its own database connection:
            // new rows, then edited rows, then deleted server ids, for each of the three entity
            // types. Nothing is written locally here, so calling it twice yields the same payload
            // until the tables change.
            SyncServerPostDataModel jsonSkeleton = new SyncServerPostDataModel();

            // POST data
            // inserted data
            jsonSkeleton.inserted.items
                    .addAll(fetchInsertedUpdatedItems(SelectionType.NEW));
            jsonSkeleton.inserted.tags
                    .addAll(fetchInsertedUpdatedTags(SelectionType.NEW));
            jsonSkeleton.inserted.mediainfos
                    .addAll(fetchInsertedUpdatedMedia(SelectionType.NEW));
            // edited data
            jsonSkeleton.edited.items
                    .addAll(fetchInsertedUpdatedItems(SelectionType.UPDATE));
            jsonSkeleton.edited.tags
                    .addAll(fetchInsertedUpdatedTags(SelectionType.UPDATE));
            jsonSkeleton.edited.mediainfos
                    .addAll(fetchInsertedUpdatedMedia(SelectionType.UPDATE));
            // deleted data
            jsonSkeleton.deleted.tags.addAll(fetchDeletedData(ModelType.TAG));
            jsonSkeleton.deleted.items.addAll(fetchDeletedData(ModelType.ITEM));
            jsonSkeleton.deleted.mediainfos
                    .addAll(fetchDeletedData(ModelType.MEDIA));
            // additional data not related to the data
            jsonSkeleton.lastServerSyncDateAsLong = lastServerSyncDateAsLong;
            // The user id saved in the application object goes into the same payload.
            jsonSkeleton.userId = BmpApplication
                    .getInstance()
                    .getSavedUserId();

            // A default GsonBuilder is used, so field names stay as declared and null fields, such
            // as a tag's null relations array, are left out of the JSON.
            GsonBuilder builder = new GsonBuilder();
            Gson myGson = builder.create();
            return myGson.toJson(jsonSkeleton).toString();
        }

        @Override
        public void run() {

            // A message with what DATABASE_UPDATED_ERROR signals failure. It is sent on every error path below except
            // the lost-session paths.
            Message msg = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED_ERROR);
            JSONObject syncResponse;

            // The payload is built on the runnable's thread before the request, so the local
            // queries run whether or not the server answers.
            final String toPostObject = getToSyncData();

            // The full request body is written to the verbose log under the BMP tag.
            Log.v("BMP", "DATA posted: \n" + toPostObject.toString());

            try {
                // A null result is handled below as a failed sync; exceptions from the call are
                // handled by the catch clauses at the end of run.
                final String fetchedJsonObject = WebServices.getInstance(c)
                        .getJsonString(serverPath, toPostObject);

                Log.v("BMP",
                        "DATA received: \n"
                                + (fetchedJsonObject == null ? "null"
                                        : fetchedJsonObject.toString()));

                // If no result, message the caller and stop the service
                if (fetchedJsonObject != null) {
                    // Parsing happens outside the inner try, so malformed text goes to the outer
                    // JSONException clause, which sends the error message, reports to ACRA, stops
                    // the service and ends run before the broadcast step is posted.
                    syncResponse = new JSONObject(fetchedJsonObject);

                    /*
                     * Lets try to fetch error if any and react according
                     */
                    try {
                        // These three error values are treated as a lost session, the same as a
                        // 401 or an IllegalArgumentException from the request. The user is marked
                        // logged out, a message with what SESSION_EXPIRED is sent, "bad_session_key" is
                        // broadcast, and the service is stopped without a start id. No database
                        // broadcast follows.
                        if (syncResponse.has("error")) {
                            final String error = syncResponse.getString("error");
                            if (error.equals("tokenWithoutUser")
                                    || error.equals("badAuthentication")
                                    || error.equals(("badAuthenticationKey"))) {
                                BmpApplication.getInstance().setIsLoggedIn(false);
                                sendMessage(Message.obtain(null, AbstractDatabaseUpdateService.SESSION_EXPIRED));

                                // send broadcast to notify caller
                                final Intent intent = new Intent(
                                        "bad_session_key");
                                NewSyncDatabaseService.this.sendBroadcast(intent);

                                NewSyncDatabaseService.this.stopSelf();
                                return;
                            }
                        }
                        // set new update time
                        if (syncResponse.has("nextSyncDateAsLong")) {
                            // The next sync date is stored before any table is updated. -1 uses
                            // the unscoped setter; any other feature id is passed to the scoped
                            // one.
                            if (featureId.get() == -1) {
                                BmpApplication
                                        .getInstance()
                                        .setNewSyncLastUpdate(
                                                syncResponse
                                                        .getLong("nextSyncDateAsLong"));
                            } else {
                                BmpApplication
                                        .getInstance()
                                        .setNewSyncLastUpdate(
                                                syncResponse
                                                        .getLong("nextSyncDateAsLong"),
                                                featureId.get());
                            }
                        }
                        // A message with what DATABASE_UPDATE_PROGRESS carries progress: 10 here, 30 after tags and 60
                        // after items.
                        final Message msgFetch = Message
                                .obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATE_PROGRESS,
                                        new UpdateDatabaseInfo(
                                                10,
                                                getResources()
                                                        .getString(
                                                                R.string.downloading_tags_message)));
                        sendMessage(msgFetch);
                        // A ContextWrapper context, which includes the service itself, applies the
                        // response inline on this thread; any other context has each step posted
                        // to workerThreadHandler, whose Looper runs them in posting order. Either
                        // way the broadcast runnable posted at the end of the try runs after the
                        // last update step.
                        if (c instanceof ContextWrapper) {
                            if (featureId.get() == -1) {
                                // Without a feature id the deprecated constructors are used,
                                // feature_id is written as 0, and MiscellaneousOperationsRunnable
                                // is not run.
                                new UpdateDbCategoriesRunnable(syncResponse, c,
                                        "tags",
                                        new CategoriesTableDbAdapter(c),
                                        new ProductsTableDbAdapter(c),
                                        new ProductsToCategoriesTableAdapter(c),
                                        new CategoriesToMediaTableAdapter(c)).run();

                                new UpdateDbProductsRunnable(syncResponse, c,
                                        "items",
                                        new ProductsTableDbAdapter(c),
                                        new ProductsTableDbAdapter(c),
                                        new ProductsToCategoriesTableAdapter(c),
                                        new ProductsToMediaTableAdapter(c)).run();

                                new UpdateDbMediaRunnable(syncResponse, c,
                                        "mediainfos",
                                        new MediaTableAdapter(c),
                                        new ProductsTableDbAdapter(c),
                                        new CategoriesToMediaTableAdapter(c),
                                        new ProductsToMediaTableAdapter(c)).run();
                            } else {
                                // Tags are applied first, then items, then the sort order pass,
                                // then media, which sends DATABASE_UPDATED. Each runnable opens
                                // and closes its own database connection.
                                new UpdateDbCategoriesRunnable(syncResponse, c,
                                        "tags",
                                        featureId.get(),
                                        new CategoriesTableDbAdapter(c),
                                        new ProductsTableDbAdapter(c),
                                        new ProductsToCategoriesTableAdapter(c),
                                        new CategoriesToMediaTableAdapter(c)).run();
                                new UpdateDbProductsRunnable(syncResponse, c,
                                        "items",
                                        featureId.get(),
                                        new ProductsTableDbAdapter(c),
                                        new ProductsTableDbAdapter(c),
                                        new ProductsToCategoriesTableAdapter(c),
                                        new ProductsToMediaTableAdapter(c)).run();
                                // Rewrites sort_order in products_to_categories from the edited
                                // tags' items arrays after the category and product runnables have
                                // finished.
                                new MiscellaneousOperationsRunnable(syncResponse, c, featureId.get()).run();
                                new UpdateDbMediaRunnable(syncResponse, c,
                                        "mediainfos",
                                        featureId.get(),
                                        new MediaTableAdapter(c),
                                        new ProductsTableDbAdapter(c),
                                        new CategoriesToMediaTableAdapter(c),
                                        new ProductsToMediaTableAdapter(c)).run();
                            }
                        } else {
                            if (featureId.get() == -1) {
                                // The same three-step order, queued; every step shares the one
                                // syncResponse object and runs on the handler's thread.
                                workerThreadHandler
                                        .post(new UpdateDbCategoriesRunnable(
                                                syncResponse, c,
                                                "tags",
                                                new CategoriesTableDbAdapter(c),
                                                new ProductsTableDbAdapter(c),
                                                new ProductsToCategoriesTableAdapter(
                                                        c),
                                                new CategoriesToMediaTableAdapter(
                                                        c)));

                                workerThreadHandler
                                        .post(new UpdateDbProductsRunnable(
                                                syncResponse, c,
                                                "items",
                                                new ProductsTableDbAdapter(c),
                                                new ProductsTableDbAdapter(c),
                                                new ProductsToCategoriesTableAdapter(
                                                        c),
                                                new ProductsToMediaTableAdapter(c)));
                                workerThreadHandler
                                        .post(new UpdateDbMediaRunnable(
                                                syncResponse, c,
                                                "mediainfos",
                                                new MediaTableAdapter(c),
                                                new ProductsTableDbAdapter(c),
                                                new CategoriesToMediaTableAdapter(
                                                        c),
                                                new ProductsToMediaTableAdapter(c)));
                            } else {
                                // Feature-scoped steps queued in the same order as the inline
                                // branch, including the sort order pass before media.
                                workerThreadHandler
                                        .post(new UpdateDbCategoriesRunnable(
                                                syncResponse, c,
                                                "tags",
                                                featureId.get(),
                                                new CategoriesTableDbAdapter(c),
                                                new ProductsTableDbAdapter(c),
                                                new ProductsToCategoriesTableAdapter(
                                                        c),
                                                new CategoriesToMediaTableAdapter(
                                                        c)));

                                workerThreadHandler
                                        .post(new UpdateDbProductsRunnable(
                                                syncResponse, c,
                                                "items",
                                                featureId.get(),
                                                new ProductsTableDbAdapter(c),
                                                new ProductsTableDbAdapter(c),
                                                new ProductsToCategoriesTableAdapter(
                                                        c),
                                                new ProductsToMediaTableAdapter(c)));
                                workerThreadHandler
                                        .post(new MiscellaneousOperationsRunnable(syncResponse, c, featureId.get()));
                                workerThreadHandler
                                        .post(new UpdateDbMediaRunnable(
                                                syncResponse, c,
                                                "mediainfos",
                                                featureId.get(),
                                                new MediaTableAdapter(c),
                                                new ProductsTableDbAdapter(c),
                                                new CategoriesToMediaTableAdapter(
                                                        c),
                                                new ProductsToMediaTableAdapter(c)));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        sendMessage(msg);
                        if (serviceId != 0) {
                            NewSyncDatabaseService.this.stopSelf(serviceId);
                        } else {
                            NewSyncDatabaseService.this.stopSelf();
                        }
                    }
                } else {
                    // A null response takes the same path: error message, stop, and then the
                    // broadcast step below is still posted.
                    sendMessage(msg);
                    if (serviceId != 0) {
                        NewSyncDatabaseService.this.stopSelf(serviceId);
                    } else {
                        NewSyncDatabaseService.this.stopSelf();
                    }
                }

                // Posted instead of run directly so that, on the queued path, it runs after the
                // update runnables. It sends the database_updated action with with_media_upload
                // taken from the field at that moment, then stops with the start id when there is
                // one.
                workerThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        final Intent updateIntent = new Intent(
                                "dk.alririo.platforms.bmp.database_updated");
                        // indicate whether to try media upload
                        updateIntent.putExtra("with_media_upload",
                                brodcastWithMediaUpload);
                        // send a broadcast with local database updated
                        NewSyncDatabaseService.this.sendBroadcast(updateIntent);

                        if (serviceId != 0) {
                            NewSyncDatabaseService.this
                                    .stopSelf(serviceId);
                        } else {
                            NewSyncDatabaseService.this.stopSelf();
                        }
                    }
                });

            } catch (NullPointerException e) {
                e.printStackTrace();
                sendMessage(msg);
                ACRA.getErrorReporter().handleException(e);
                if (serviceId != 0) {
                    NewSyncDatabaseService.this.stopSelf(serviceId);
                } else {
                    NewSyncDatabaseService.this.stopSelf();
                }
            } catch (JSONException e) {
                // Outer JSON failures, including an unparsable response, follow the same path as a
                // NullPointerException.
                e.printStackTrace();
                sendMessage(msg);
                ACRA.getErrorReporter().handleException(e);
                if (serviceId != 0) {
                    NewSyncDatabaseService.this.stopSelf(serviceId);
                } else {
                    NewSyncDatabaseService.this.stopSelf();
                }
            } catch (HttpException e) {
                // check for a bad session
                if (e.toString().contains("401")) {
                    BmpApplication.getInstance().setIsLoggedIn(false);
                    sendMessage(Message.obtain(null, AbstractDatabaseUpdateService.SESSION_EXPIRED));

                    // send broadcast to notify caller
                    final Intent intent = new Intent(
                            "bad_session_key");
                    NewSyncDatabaseService.this.sendBroadcast(intent);

                    NewSyncDatabaseService.this.stopSelf();
                    return;
                }
            } catch (IllegalArgumentException e) {
                BmpApplication.getInstance().setIsLoggedIn(false);
                sendMessage(Message.obtain(null, AbstractDatabaseUpdateService.SESSION_EXPIRED));

                // send broadcast to notify caller
                final Intent intent = new Intent(
                        "bad_session_key");
                NewSyncDatabaseService.this.sendBroadcast(intent);

                NewSyncDatabaseService.this.stopSelf();
                return;

            }
        }
        // end of run method
    }

    /**
     * A generic runnable for update database records
     * 
     * 
     * @param <D>
     *            The entity to update
     * @param <F>
     *            The relation entity
     * @param <G>
     *            The entity handled by the secondary adapter
     */
    private abstract class DbUpdateRunnable<D, G, F> implements Runnable {
        /**
         * The whole sync response; each subclass reads its own entries from insertedIds, deleted
         * and edited using tagName.
         */
        protected final JSONObject dataObj;
        protected Context c;
        /**
         * Key of this runnable's array inside those objects; the calls in this service pass tags,
         * items or mediainfos.
         */
        protected final String tagName;
        /**
         * Set at the start of run from mediaInfosURL, or empty; the media runnable prefixes it to
         * each media id to build download_url.
         */
        protected String downloadServiceUrl;

        /**
         * Owns the connection: run opens it on this adapter and hands the same handle to the other
         * three through setDb.
         */
        protected final IDbAdapter<D> adapter;
        protected final IDbAdapter<G> secondaryAdapter;
        protected final IDbRelationAdapter<F> relationAdapter;
        protected final IDbRelationAdapter<F> secondaryRelationAdapter;

        /**
         * 0 with the deprecated constructor; written to feature_id of each inserted or updated row
         * and, for media, sent as arg1 of DATABASE_UPDATED.
         */
        protected final AtomicInteger featureId;

        @TargetApi(4)
        public DbUpdateRunnable(JSONObject dataObj, Context context,
                                String tagName, int featureId, IDbAdapter<D> mainAdapter,
                                IDbAdapter<G> secondaryAdapter,
                                IDbRelationAdapter<F> mainRelationAdapter,
                                IDbRelationAdapter<F> secondaryRelationAdapter) {
            this.dataObj = dataObj;
            this.c = context;
            this.featureId = new AtomicInteger(featureId);
            this.tagName = tagName;
            adapter = mainAdapter;
            this.secondaryAdapter = secondaryAdapter;
            this.relationAdapter = mainRelationAdapter;
            this.secondaryRelationAdapter = secondaryRelationAdapter;
        }

        /**
         * Unlike the download runnable's deprecated constructor, which uses -1, this one sets
         * featureId to 0.
         */
        @Deprecated
        public DbUpdateRunnable(JSONObject dataObj, Context context,
                                String tagName, IDbAdapter<D> mainAdapter,
                                IDbAdapter<G> secondaryAdapter,
                                IDbRelationAdapter<F> mainRelationAdapter,
                                IDbRelationAdapter<F> secondaryRelationAdapter) {
            this.dataObj = dataObj;
            this.c = context;
            this.tagName = tagName;
            adapter = mainAdapter;
            this.secondaryAdapter = secondaryAdapter;
            this.relationAdapter = mainRelationAdapter;
            this.secondaryRelationAdapter = secondaryRelationAdapter;
            this.featureId = new AtomicInteger(0);
        }

        /**
         * Applies three phases, each in its own transaction on the main adapter: id remapping from
         * insertedIds, removals from deleted, and upserts from edited. Remapping runs first, so
         * the later phases, which address rows by server id, find rows that already carry the new
         * ids. A phase is skipped when its key or tagName entry is missing, except that an edited
         * object without tagName throws and goes to the outer JSONException clause.
         */
        @Override
        public void run() {
            // The three helper adapters receive the handle only after it is opened here; this
            // class does not open or close them separately.
            adapter.openWritableDatabase();
            secondaryAdapter.setDb(adapter.getDb());
            relationAdapter.setDb(adapter.getDb());
            secondaryRelationAdapter.setDb(adapter.getDb());

            try {
                downloadServiceUrl = dataObj.has("mediaInfosURL") ? dataObj
                        .getString("mediaInfosURL") : "";
                // check for new tags ids
                if (dataObj.has("insertedIds")
                        && dataObj.getJSONObject("insertedIds")
                        .has(tagName)) {
                    final JSONArray insertedTagsJsonArrayIds = dataObj
                            .getJSONObject("insertedIds").getJSONArray(tagName);
                    int lenInsertedTags = insertedTagsJsonArrayIds.length();

                    this.adapter.beginTransaction();

                    try {
                        // update the new placeholder tags with the server ids
                        while (--lenInsertedTags > -1) {
                            // The loop walks the array from its last element down to index 0; with
                            // three entries it handles 2, 1, then 0. A bad element is reported and
                            // skipped, while an SQL exception leaves the loop before the
                            // transaction is marked successful.
                            try {
                                this.insertNewEntityId(adapter,
                                        insertedTagsJsonArrayIds.getJSONObject(lenInsertedTags));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ACRA.getErrorReporter().handleSilentException(e);
                            }
                        }
                        this.adapter.setTranasactionSuccessfull();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (net.sqlcipher.SQLException e) {
                        e.printStackTrace();
                    } finally {
                        // endTransaction runs in every case; whether the phase's changes are kept
                        // depends on whether the success mark above was reached.
                        this.adapter.endTransaction();
                    }
                }
                // remove deleted entities
                if (dataObj.has("deleted") && dataObj.getJSONObject("deleted").has(tagName)) {
                    final JSONArray deletedTagsIdsJsonObject = dataObj
                            .getJSONObject("deleted").getJSONArray(tagName);
                    int lenDeletedTagsIds = deletedTagsIdsJsonObject
                            .length();

                    this.adapter.beginTransaction();
                    try {
                        // Deleted entries are plain server ids, not objects, and go through the
                        // same backward loop and per-element error handling.
                        while (--lenDeletedTagsIds > -1) {
                            try {
                                this.deleteEntity(adapter,
                                        deletedTagsIdsJsonObject.getLong(lenDeletedTagsIds));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ACRA.getErrorReporter().handleSilentException(e);
                            }
                        }
                        this.adapter.setTranasactionSuccessfull();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (net.sqlcipher.SQLException e) {
                        e.printStackTrace();
                    } finally {
                        this.adapter.endTransaction();
                    }

                }

                // update edited tags list
                if (dataObj.has("edited")) {
                    final JSONObject editedObj = dataObj.getJSONObject("edited");
                    // Unlike the other two phases, the tagName entry is read without a has check.
                    final JSONArray tagsJsonArray = editedObj
                            .getJSONArray(tagName);
                    int tagsLen = tagsJsonArray.length();

                    this.adapter.beginTransaction();
                    try {
                        while (--tagsLen > -1) {
                            try {
                                // Edited entries are full objects; the subclass inserts each one
                                // or, on a constraint conflict, updates the existing row.
                                this.insertUpdateEntity(adapter,
                                        tagsJsonArray.getJSONObject(tagsLen));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ACRA.getErrorReporter().handleSilentException(e);
                            }
                        }
                        this.adapter.setTranasactionSuccessfull();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (net.sqlcipher.SQLException e) {
                        e.printStackTrace();
                    } finally {
                        this.adapter.endTransaction();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                adapter.closeDatabase();
            }

        }

        /**
         * updates the local id entity record with the passed entity id object
         * (it should has two fields: oldId and newId)
         * 
         * @param entityIdObj
         *            the object to be used for updating the entity id
         */
        protected void insertNewEntityId(IDbAdapter<D> adapter,
                JSONObject entityIdObj) {
        }

        /**
         * Delete the entity with the passed server id
         * 
         * @param serverId
         *            the entity server id
         */
        protected abstract void deleteEntity(IDbAdapter<D> adapter,
                long serverId);

        /**
         * Insert a new entity, if the record already exists in the database it
         * will then be updated
         * 
         * @param entityObj
         *            the entity passed as JSON object
         */
        protected abstract void insertUpdateEntity(IDbAdapter<D> adapter,
                JSONObject entityObj);
    }

    /**
     * A runnable that updates the local media database with the passed JSON
     * object
     * 
     */
    private class UpdateDbMediaRunnable
            extends
            DbUpdateRunnable<MediaModel, ProductModel, StandardRelationModel> {

        /**
         * Finds the existing row for a server id only when its stored binarychecksum equals the
         * incoming one; in insertUpdateEntity a hit sets is_downloaded to 1 for a local file.
         */
        private final String checkBinaryCheckSumQuery = "SELECT "
                + "_id" + " FROM media WHERE "
                + "server_id" + "=? AND "
                + "binarychecksum" + "=?";
        /**
         * Reads the stored content_url so deleteEntity can remove the local file before deleting
         * the row.
         */
        private final String selectContentUrlQuery = "SELECT "
                + "media" + "." + "content_url"
                + " FROM " + "media" + " WHERE "
                + "media" + "."
                + "server_id" + "=?";


        /**
         * The main relation adapter is category-to-media and the secondary one product-to-media;
         * media is the child in both.
         */
        @TargetApi(4)
        public UpdateDbMediaRunnable(JSONObject dataObj, Context context,
                String tagName, int featureId, MediaTableAdapter mainAdapter,
                ProductsTableDbAdapter secondaryAdapter,
                CategoriesToMediaTableAdapter mainRelationAdapter,
                ProductsToMediaTableAdapter secondaryRelationAdapter) {
            super(dataObj, context, tagName, featureId, mainAdapter,
                    secondaryAdapter, mainRelationAdapter,
                    secondaryRelationAdapter);
        }

        /**
         * Same adapters as above, with featureId 0.
         */
        @Deprecated
        public UpdateDbMediaRunnable(JSONObject dataObj, Context context,
                                     String tagName, MediaTableAdapter mainAdapter,
                                     ProductsTableDbAdapter secondaryAdapter,
                                     CategoriesToMediaTableAdapter mainRelationAdapter,
                                     ProductsToMediaTableAdapter secondaryRelationAdapter) {
            super(dataObj, context, tagName, mainAdapter, secondaryAdapter,
                    mainRelationAdapter, secondaryRelationAdapter);
        }

        /**
         * In both call orders in this service media runs last. Its completion steps therefore mark
         * the end of a sync round: a message with what DATABASE_UPDATED and the feature id in arg1, a change
         * notification on UPDATE_CONTENT_URI, and the device update time. With the deprecated
         * constructor, arg1 is 0.
         */
        @Override
        public void run() {
            super.run(); // run the update database runnable
            // once done
            final Message msgFetch = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED);
            msgFetch.arg1 = featureId.get();
            sendMessage(msgFetch);
            c.getContentResolver().notifyChange(
                    NewSyncDatabaseService.UPDATE_CONTENT_URI, null);
            // Stamped with the wall clock even when the phases in super.run failed.
            BmpApplication.getInstance()
                    .setDeviceLastUpdate(System.currentTimeMillis());
        }

        @Override
        protected void deleteEntity(IDbAdapter<MediaModel> adapter,
                long entityServerId) {
            Cursor mediaCursor = null;
            try {
                mediaCursor = adapter.executeSql(selectContentUrlQuery,
                        new String[] {String.valueOf(entityServerId)}
                );
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    try {
                        final String fileDownloadPath = mediaCursor.getString(0);
                        if (fileDownloadPath != null
                                && !TextUtils.isEmpty(fileDownloadPath)) {
                            File file;
                            if (fileDownloadPath.startsWith("file://")) {
                                file = new File(Uri.parse(fileDownloadPath)
                                        .getPath());
                            } else {
                                file = new File(fileDownloadPath);
                            }

                            file.delete();
                        }
                    } finally {
                        mediaCursor.close();
                    }
                }
                adapter.deleteRow(entityServerId);
                secondaryRelationAdapter.deleteRow(null, entityServerId);
                relationAdapter.deleteRow(null, entityServerId);
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (mediaCursor != null) {
                    mediaCursor.close();
                }
            }

        }

        /**
         * Builds one ContentValues row from the JSON media object and tries an insert; on a
         * constraint conflict it updates the row with the same server_id and clears its relations.
         * Tag and item relations are then inserted from tagId and itemId.
         */
        @Override
        protected void insertUpdateEntity(IDbAdapter<MediaModel> adapter,
                JSONObject mediaObj) {
            final ContentValues values = new ContentValues();
            Cursor entityCursor = null;
            try {
                final long serverId = mediaObj.getLong("id");
                values.put("server_id", serverId);
                //feature id
                values.put("feature_id", featureId.get());
                if (mediaObj.has("name")) {
                    // Names are stored with the server id in front. With id 42: 42_photo.jpg is
                    // kept as is; photo.jpg becomes 42_photo; my_photo.jpg, whose prefix is not a
                    // number, becomes 42_my_photo. A numeric prefix for a different id, such as
                    // 41_photo.jpg, leaves name out of the values entirely.
                    final int separatorIndex = mediaObj.getString("name")
                            .indexOf("_");
                    if (separatorIndex > 0) {
                        // check if it has the server id infront of it
                        try {
                            final int savedname = Integer
                                    .parseInt(mediaObj.getString("name")
                                            .substring(0, separatorIndex));
                            if (savedname == serverId) {
                                values.put("name",
                                        mediaObj.getString("name"));
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            final String nameWithServerId = String.valueOf(serverId)
                                    + "_"
                                    + (mediaObj.getString("name").indexOf(".") > 0 ? mediaObj
                                    .getString("name").substring(0,
                                            mediaObj.getString("name").indexOf(".")) : mediaObj
                                    .getString("name"));
                            values.put("name",
                                    nameWithServerId);
                        }
                    } else {
                        // prepend its own server id infront of it
                        final String nameWithServerId = String.valueOf(serverId)
                                + "_"
                                + (mediaObj.getString("name").indexOf(".") > 0 ? mediaObj
                                .getString("name").substring(0,
                                        mediaObj.getString("name").indexOf(".")) : mediaObj
                                .getString("name"));
                        values.put("name",
                                nameWithServerId);
                    }
                }
                if (mediaObj.has("isPublic")) {
                    values.put("is_public",
                            mediaObj.getBoolean("isPublic") ? 1 : 0);
                }
                if (mediaObj.has("description")) {
                    values.put("description",
                            mediaObj.getString("description"));
                }
                if (mediaObj.has("readerGroupId")) {
                    values.put("reader_group_id",
                            mediaObj.getLong("readerGroupId"));
                }
                if (mediaObj.has("writerGroupId")) {
                    values.put("writer_group_id",
                            mediaObj.getLong("writerGroupId"));
                }
                String extension = null;
                // The type column falls back to the extension the platform MIME map gives for
                // mimeType, tried only when the map knows the type or it is video/youtube; a
                // server type value wins over it, and extension may stay null.
                if (mediaObj.has("mimeType")) {
                    String mimeType = mediaObj.getString("mimeType");
                    values.put("mime_type", mimeType);
                    if (MimeTypeMap.getSingleton().hasMimeType(mimeType) || "video/youtube".equals(mimeType)) {
                        extension = MimeTypeMap.getSingleton()
                                .getExtensionFromMimeType(mimeType);
                    }
                }
                if (mediaObj.has("type")) {
                    values.put("type",
                            mediaObj.getString("type"));
                } else if (extension != null) {
                    values.put("type",
                            extension);
                }
                if (mediaObj.has("createdTimestamp")) {
                    values.put("created_timestamp",
                            mediaObj.getLong("createdTimestamp"));
                }
                if (mediaObj.has("elementKey")) {
                    values.put("element_key",
                            mediaObj.getString("elementKey"));
                }
                if (mediaObj.has("binarychecksum")) {
                    values.put("binarychecksum",
                            mediaObj.getString("binarychecksum"));
                }

                // download_url is mediaInfosURL with the numeric id appended and no separator
                // added; with no mediaInfosURL in the response it is just the id, for example 42.
                values.put(
                        "download_url",
                        new StringBuilder().append(downloadServiceUrl)
                                .append(mediaObj.getLong("id")).toString());
                // Every row written from the server gets is_updated 1, so the UPDATE selection,
                // which matches is_updated 0, does not send it back.
                values.put("is_updated", 1);
                // is_downloaded is decided only when url is present and non-empty. A value
                // starting with http counts as downloaded; a local path counts only when the file
                // exists and, if a checksum came with the object, only when a stored row with this
                // server id already has the same checksum. Without a url neither column is
                // touched.
                if (mediaObj.has("url")
                        && !TextUtils.isEmpty(mediaObj.getString("url"))) {
                    values.put("content_url",
                            mediaObj.getString("url"));
                    String tempContentUri = mediaObj.getString("url");
                    values.put("content_url", tempContentUri);
                    if (tempContentUri.startsWith("http")) {
                        values.put("is_downloaded", 1);
                    } else {
                        if (tempContentUri.startsWith("file://")) {
                            tempContentUri = Uri
                                    .parse(tempContentUri)
                                    .getPath();
                        }
                        File contentFile = new File(tempContentUri);
                        if (contentFile.exists() && values
                                .containsKey("binarychecksum")) {
                            try {
                                entityCursor = adapter.executeSql(
                                        checkBinaryCheckSumQuery,
                                        new String[] {
                                                String.valueOf(serverId),
                                                values.getAsString("binarychecksum")
                                        }
                                );
                                if (entityCursor != null
                                        && entityCursor.getCount() > 0) {
                                    values.put("is_downloaded",
                                            1);
                                } else {
                                    values.put("is_downloaded",
                                            0);
                                }
                            } catch (DatabaseNotOpenedException e) {
                                e.printStackTrace();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            } finally {
                                if (entityCursor != null) {
                                    entityCursor.close();
                                }
                            }
                        } else {
                            if (contentFile.exists()) {
                                values.put("is_downloaded", 1);
                            } else {
                                values.put("is_downloaded", 0);
                            }
                        }
                    }
                }
                // The insert goes through the raw database handle; a constraint conflict switches
                // to an update by server_id, and the old relations of this media are removed so
                // the relation inserts below replace them rather than add to them.
                try {
                    adapter.getDb().insertOrThrow("media",
                            null, values);
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                    // remove the serverId from values
                    values.remove("server_id");
                    adapter.update("server_id" + "=?",
                            new String[]{String.valueOf(serverId)}, values);
                    // remove any created relations
                    relationAdapter.deleteRow(null, serverId);
                    secondaryRelationAdapter.deleteRow(null, serverId);
                } catch (net.sqlcipher.database.SQLiteConstraintException e) {
                    // Same fallback for the SQLCipher constraint exception type.
                    e.printStackTrace();
                    // remove the serverId from values
                    values.remove("server_id");
                    adapter.update("server_id" + "=?",
                            new String[]{String.valueOf(serverId)}, values);
                    // remove any created relations
                    relationAdapter.deleteRow(null, serverId);
                    secondaryRelationAdapter.deleteRow(null, serverId);
                }

                // tagId and itemId are read without a has check; if one is missing the
                // JSONException is caught below after the row is already written, and any relation
                // not yet inserted is skipped. A positive tagId links the media to a category, a
                // positive itemId to a product, and both may be set.
                if (mediaObj.getLong("tagId") > 0) {
                    final StandardRelationModel mediaTagRelationModel = new StandardRelationModel();
                    // set media as element of the relation
                    mediaTagRelationModel.elementId = serverId;
                    mediaTagRelationModel.parentId = mediaObj.getLong("tagId");
                    relationAdapter.insertRow(mediaTagRelationModel);
                }
                if (mediaObj.getLong("itemId") > 0) {
                    final StandardRelationModel mediaItemRelationModel = new StandardRelationModel();
                    // set media as element of the relation
                    mediaItemRelationModel.elementId = serverId;
                    mediaItemRelationModel.parentId = mediaObj
                            .getLong("itemId");
                    secondaryRelationAdapter.insertRow(mediaItemRelationModel);
                }

            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                values.clear();
            }

        }

        /**
         * Moves a media row from its local id to the server id, for example oldId -4 to newId 310,
         * and rewrites the child side of both the category-to-media and product-to-media rows.
         */
        @Override
        protected void insertNewEntityId(IDbAdapter<MediaModel> adapter,
                JSONObject enityIdObj) {
            try {
                final long oldId = enityIdObj.getLong("oldId");
                final long newId = enityIdObj.getLong("newId");
                adapter.updateRow(oldId, newId); // update media entity
                relationAdapter.updateRelationByChild(oldId, newId); // update
                // category->media
                // parent
                // relation
                secondaryRelationAdapter.updateRelationByChild(oldId, newId); // update
                // item->media
                // parent
                // relation

            } catch (DatabaseNotOpenedException e1) {
                e1.printStackTrace();
            } catch (SQLException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            }

        }
    }

    // //
    // //
    // //
    // A runnable that updates the local items database with the passed JSON
    // object
    private class UpdateDbProductsRunnable
            extends
            DbUpdateRunnable<ProductModel, ProductModel, StandardRelationModel> {

        /**
         * The main relation adapter is products-to-categories and the secondary one
         * products-to-media; the secondary adapter is a second products adapter.
         */
        @Deprecated
        public UpdateDbProductsRunnable(JSONObject dataObj, Context context,
                                        String tagName, ProductsTableDbAdapter mainAdapter,
                                        ProductsTableDbAdapter secondaryAdapter,
                                        ProductsToCategoriesTableAdapter mainRelationAdapter,
                                        ProductsToMediaTableAdapter secondaryRelationAdapter) {
            super(dataObj, context, tagName, mainAdapter, secondaryAdapter,
                    mainRelationAdapter, secondaryRelationAdapter);
        }

        @TargetApi(4)
        public UpdateDbProductsRunnable(JSONObject dataObj, Context context,
                                        String tagName, int featureId, ProductsTableDbAdapter mainAdapter,
                                        ProductsTableDbAdapter secondaryAdapter,
                                        ProductsToCategoriesTableAdapter mainRelationAdapter,
                                        ProductsToMediaTableAdapter secondaryRelationAdapter) {
            super(dataObj, context, tagName, featureId, mainAdapter, secondaryAdapter,
                    mainRelationAdapter, secondaryRelationAdapter);
        }

        /**
         * After the three phases, reports progress 60 whether or not they succeeded.
         */
        @Override
        public void run() {
            super.run(); // run the update database runnable
            // once done
            Message msgFetch = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATE_PROGRESS,
                    new UpdateDatabaseInfo(60,
                            getResources().getString(
                                    R.string.downloading_media_message)));
            sendMessage(msgFetch);
        }

        /**
         * Deletes the product row and the products_to_categories rows where it is the child; its
         * products_to_media rows are not touched here.
         */
        @Override
        protected void deleteEntity(IDbAdapter<ProductModel> adapter,
                long entityServerId) {
            try {
                adapter.deleteRow(entityServerId);
                // remove any created relations
                relationAdapter.deleteRow(null, entityServerId);
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        /**
         * An item object without parentTagIds is skipped entirely; the array's values are not
         * read, as tag membership comes from each tag's items list in the category runnable.
         * Fields absent from the JSON stay unset on the model, and a constraint conflict on insert
         * turns into updateRow with the same model.
         */
        @Override
        protected void insertUpdateEntity(IDbAdapter<ProductModel> adapter,
                JSONObject itemObj) {
            try {
                ProductModel product;
                if (itemObj.has("parentTagIds")) {
                    product = new ProductModel();
                    product.setServerId(itemObj.getLong("id"));
                    // set reader group id for the item
                    if (itemObj.has("readerGroupId")) {
                        product.setReaderGroupId(itemObj
                                .getLong("readerGroupId"));
                    }
                    if (itemObj.has("writerGroupId")) {
                        product.setWriterGroupId(itemObj
                                .getLong("writerGroupId"));
                    }
                    //feature id
                    product.setFeatureId(featureId.get());
                    // set the product name
                    if (itemObj.has("name")) {
                        product.setName(itemObj.getString("name"));
                    }
                    // set the product public access
                    if (itemObj.has("isPublic")) {
                        product.setIsPublic((itemObj.getBoolean("isPublic")) ? 1 : 0);
                    }
                    // save the product key value data
                    if (itemObj.has("keyvalues")) {
                        product.setJsonData(itemObj.getString("keyvalues"));
                    }
                    // set the product description
                    if (itemObj.has("description")) {
                        product.setDescription(itemObj.getString("description"));
                    }
                    // set the product created date if any
                    if (itemObj.has("createdTimestamp")) {
                        product.setCreatedTimestamp(itemObj
                                .getLong("createdTimestamp"));
                    }
                    // set the element key
                    if (itemObj.has("elementKey")) {
                        product.setElementKey(itemObj.getString("elementKey"));
                    }
                    try {
                        // insert the new values into local database
                        adapter.insertRow(product);
                    } catch (net.sqlcipher.database.SQLiteConstraintException e) {
                        e.printStackTrace();
                        adapter.updateRow(product);
                    } catch (SQLiteConstraintException e) {
                        e.printStackTrace();
                        adapter.updateRow(product);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * A product is the child in products_to_categories and the parent in products_to_media, so
         * its new id goes to the child side of one and the parent side of the other. With oldId -3
         * and newId 120 the product row and both relation tables end up referring to 120.
         */
        @Override
        protected void insertNewEntityId(IDbAdapter<ProductModel> adapter,
                JSONObject enityIdObj) {
            try {
                final long oldId = enityIdObj.getLong("oldId");
                final long newId = enityIdObj.getLong("newId");
                adapter.updateRow(oldId, newId); // update product entity
                relationAdapter.updateRelationByChild(oldId, newId); // update
                // product->category relation
                secondaryRelationAdapter.updateRelationByParent(oldId, newId); // update
                // product->media relation

            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            }

        }

    }

    /**
     * A runnable that updates the local categories database with the passed
     * JSON object
     * 
     */
    private class UpdateDbCategoriesRunnable
            extends
            DbUpdateRunnable<CategoryModel, ProductModel, StandardRelationModel> {

        /**
         * The main relation adapter is products-to-categories, with the category as parent; the
         * secondary adapter is the products table, used to remove orphaned items.
         */
        @Deprecated
        public UpdateDbCategoriesRunnable(JSONObject dataObj, Context context,
                                          String tagName, CategoriesTableDbAdapter mainAdapter,
                                          ProductsTableDbAdapter secondaryAdapter,
                                          ProductsToCategoriesTableAdapter mainRelationAdapter,
                                          CategoriesToMediaTableAdapter secondaryRelationAdapter) {
            super(dataObj, context, tagName, mainAdapter, secondaryAdapter,
                    mainRelationAdapter, secondaryRelationAdapter);
        }

        @TargetApi(4)
        public UpdateDbCategoriesRunnable(JSONObject dataObj, Context context,
                                          String tagName, int featureId, CategoriesTableDbAdapter mainAdapter,
                                          ProductsTableDbAdapter secondaryAdapter,
                                          ProductsToCategoriesTableAdapter mainRelationAdapter,
                                          CategoriesToMediaTableAdapter secondaryRelationAdapter) {
            super(dataObj, context, tagName, featureId, mainAdapter, secondaryAdapter,
                    mainRelationAdapter, secondaryRelationAdapter);
        }

        /**
         * Reports progress 30 after the three phases, whether or not they succeeded.
         */
        @Override
        public void run() {
            super.run(); // run the update database runnable
            // once done
            Message msgFetch = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATE_PROGRESS,
                    new UpdateDatabaseInfo(30,
                            getResources().getString(
                                    R.string.downloading_items_message)));
            sendMessage(msgFetch);
        }

        /**
         * The category's product relations are read before anything is removed, because deleting
         * them first would lose the list of products to check. After the category row,
         * deleteRowByParentTag with the same id and its relation rows are deleted; each former
         * product whose remaining relation count is 0 is deleted too. Example: a product in
         * categories 5 and 9 survives removal of 5 with one relation left; a product only in 5 is
         * removed.
         */
        @Override
        protected void deleteEntity(IDbAdapter<CategoryModel> adapter,
                                    long entityServerId) {
            try {
                final ArrayList<StandardRelationModel> relations = relationAdapter
                        .fetchRows(entityServerId, null);
                adapter.deleteRow(entityServerId);
                adapter.deleteRowByParentTag(entityServerId);
                // remove any created relations
                relationAdapter.deleteRow(entityServerId, null);
                for (StandardRelationModel relation : relations) {
                    // The cast relies on the main relation adapter being a
                    // ProductsToCategoriesTableAdapter, which both constructors require.
                    long count = ((ProductsToCategoriesTableAdapter) relationAdapter)
                            .countRelationsByChildId(relation.elementId);
                    // is the current item orphaned?
                    if (count <= 0) {
                        secondaryAdapter.deleteRow(relation.elementId);
                    }
                }
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        /**
         * Builds the category from the JSON object and inserts it; on a constraint conflict it
         * sets collapsed to -1, updates the existing row and drops its item relations. The item
         * relations are then rebuilt from the items array.
         */
        @Override
        protected void insertUpdateEntity(IDbAdapter<CategoryModel> adapter,
                JSONObject tagObj) {
            try {
                final CategoryModel category = new CategoryModel();
                category.setServerId(tagObj.getLong("id"));
                //feature id
                category.setFeatureId(featureId.get());
                if (tagObj.has("parentTagId")) {
                    category.setParentTagId(tagObj.getLong("parentTagId"));
                }
                // set the reader group id of the tag
                if (tagObj.has("readerGroupId")) {
                    category.setReaderGroupId(tagObj.getLong("readerGroupId"));
                }
                // set the writer group id of the tag
                if (tagObj.has("writerGroupId")) {
                    category.setWriterGroupId(tagObj.getLong("writerGroupId"));
                }
                // save the tag public access
                if (tagObj.has("isPublic")) {
                    category.setIsPublic((tagObj.getBoolean("isPublic")) ? 1 : 0);
                }
                // save the tag catalog values in json string format
                if (tagObj.has("keyvalues")) {
                    category.setJsonData(tagObj.getString("keyvalues"));
                }
                // save the tag sort order
                if (tagObj.has("sortOrder")) {
                    category.setSortOrder(tagObj.getInt("sortOrder"));
                }
                // save the tag name
                if (tagObj.has("name")) {
                    category.setName(tagObj.getString("name"));
                }
                // save the tag description
                if (tagObj.has("description")) {
                    category.setDescription(tagObj.getString("description"));
                }
                if (tagObj.has("createdTimestamp")) {
                    category.setCreatedTimestamp(tagObj
                            .getLong("createdTimestamp"));
                }
                if (tagObj.has("elementKey")) {
                    category.setElementKey(tagObj.getString("elementKey"));
                }
                try {
                    adapter.insertRow(category);
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                    category.setCollapsed(-1);
                    adapter.updateRow(category);
                    // delete any related tags for current parent
                    try {
                        relationAdapter.deleteRow(category.getServerId(), null);
                    } catch (SQLException e1) {
                        e.printStackTrace();
                    }
                } catch (net.sqlcipher.database.SQLiteConstraintException e) {
                    e.printStackTrace();
                    // mark the cat to being collapsed so not to interfere with
                    // queries
                    category.setCollapsed(-1);
                    adapter.updateRow(category);
                    // delete any related tags for current parent
                    try {
                        relationAdapter.deleteRow(category.getServerId(), null);
                    } catch (SQLException e1) {
                        e.printStackTrace();
                    }
                }
                // insert the tag->item relations
                JSONArray array = tagObj.getJSONArray("items");
                // items is read without a has check, so a tag without it throws after its row is
                // written and before its relations are rebuilt. Every existing row for this
                // category is removed first, and each product gets sortOrder equal to its index.
                // For items [11, 12, 13] the rows are (13, 2), (12, 1), (11, 0), which the
                // sort_order ascending query reads back as 11, 12, 13.
                int len = array.length();
                // start by deleting any previously created relation for current
                // cat
                relationAdapter.deleteRow(category.getServerId(), null);

                while (--len > -1) {
                    final StandardRelationModel relation = new StandardRelationModel();
                    relation.parentId = category.getServerId();
                    relation.elementId = array.getLong(len);
                    relation.sortOrder = len; // use reverse order to reflect
                    // the exact same order
                    try {
                        // A failed relation insert is printed and the loop carries on with the
                        // next product.
                        relationAdapter.insertRow(relation);
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Besides the category row, the same old and new id pair is passed to updateRowParentTag
         * and applied to the parent side of both products_to_categories and categories_to_media;
         * the casts rely on the constructor's adapter types.
         */
        @Override
        protected void insertNewEntityId(IDbAdapter<CategoryModel> adapter,
                                         JSONObject enityIdObj) {
            try {
                final long oldId = enityIdObj.getLong("oldId");
                final long newId = enityIdObj.getLong("newId");
                adapter.updateRow(oldId, newId); // update category entity

                // update parent category id
                ((CategoriesTableDbAdapter) adapter).updateRowParentTag(oldId,
                        newId);

                relationAdapter.updateRelationByParent(oldId, newId); // update
                // category->item
                // relation  'parent'
                secondaryRelationAdapter.updateRelationByParent(oldId, newId); // update
                // category->media
                // relation  'parent'
            } catch (DatabaseNotOpenedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            }

        }

    }

    /**
     * Rewrites sort_order in products_to_categories for every edited tag that has both id and
     * items, setting each product's value to its index in the tag's items array. It opens its own
     * connection and runs all updates in one transaction.
     */
    public class MiscellaneousOperationsRunnable implements Runnable {

        protected final AtomicInteger featureId;
        protected final JSONObject dataObj;
        protected Context c;
        protected String downloadServiceUrl;


        public MiscellaneousOperationsRunnable(JSONObject dataObj, Context context, int featureId) {
            this.dataObj = dataObj;
            this.c = context;
            this.featureId = new AtomicInteger(featureId);

        }

        @Override
        public void run() {
            ProductsToCategoriesTableAdapter relAdapter = new ProductsToCategoriesTableAdapter(c);
            try {
                downloadServiceUrl = dataObj.has("mediaInfosURL") ? dataObj
                        .getString("mediaInfosURL") : "";
                // An edited object without tags is turned into a NullPointerException before the
                // database is opened, and the catch at the end reports it silently.
                if (dataObj != null && dataObj.has("edited")) {
                    JSONObject editedObj = dataObj.getJSONObject("edited");
                    if (editedObj == null || !editedObj.has("tags")) {
                        throw new NullPointerException("JsonObject inside SYNC data is null");
                    }
                    final JSONArray tagsJsonArray = editedObj
                            .getJSONArray("tags");
                    final ContentValues values = new ContentValues();
                    // Matches one relation row with both cat_id and prod_id bound, for example
                    // category 5 and product 12.
                    final String selectionQuery = "products_to_categories".concat(".").concat("cat_id").concat(" =? AND ")
                            .concat("products_to_categories").concat(".").concat("prod_id").concat("=?");

                    int lenInsertedTags = tagsJsonArray.length();
                    //start running transactions
                    relAdapter.openWritableDatabase();
                    relAdapter.beginTransaction();
                    try {
                        // update the sort order of the items of each edited tag
                        while (--lenInsertedTags > -1) {
                            try {
                                JSONObject currentTagObject = tagsJsonArray
                                        .getJSONObject(lenInsertedTags);
                                if (currentTagObject != null) {
                                    if (currentTagObject.has("id") && currentTagObject.has("items")) {
                                        final JSONArray itemsIds = currentTagObject.getJSONArray("items");
                                        final long catId = currentTagObject.getLong("id");
                                        if (itemsIds != null && itemsIds.length() > 0) {
                                            final int len = itemsIds.length();
                                            int index = len;
                                            // Walks from the last item down: items [11, 12] under
                                            // tag 5 set (5, 12) to 1 and (5, 11) to 0, the same
                                            // positions the category runnable writes. values is
                                            // cleared each time so only sort_order is updated.
                                            while (--index > -1) {
                                                values.clear();
                                                values.put("sort_order", index);
                                                relAdapter.update(selectionQuery, new String[]{
                                                        String.valueOf(catId), String.valueOf(
                                                        itemsIds.getLong(index))}, values);
                                            }
                                        }
                                    }
                                }
                            } catch (DatabaseNotOpenedException e) {
                                // Any failure returns at once; the finally still ends the
                                // transaction and closes the connection, but the success mark is
                                // not reached for this run.
                                LogsHandler.logException(e, true);
                                return;
                            } catch (JSONException e) {
                                LogsHandler.logException(e, true);
                                return;
                            } catch (SQLException e) {
                                LogsHandler.logException(e, true);
                                return;
                            } catch (net.sqlcipher.SQLException e) {
                                LogsHandler.logException(e, true);
                                return;
                            }
                        }
                        relAdapter.setTranasactionSuccessfull();
                    } finally {
                        relAdapter.endTransaction();
                        relAdapter.closeDatabase();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (NullPointerException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
    }
}
