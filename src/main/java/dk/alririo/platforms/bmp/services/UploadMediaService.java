/*
 * Uploads media rows that are not yet marked as uploaded and reports progress through broadcasts.
 * Each start command that carries a URL extra, while a connection is available, builds one shared
 * SyncHttpClient if none exists and runs an UploadMediaRunnable on a new single-thread executor.
 * The runnable reads the pending rows and streams each eligible item's content from assets or a
 * content resolver into memory. It posts the bytes to a formatted URL, parses the JSON reply into
 * a MediaModel and marks the row uploaded. getHttpClient blocks on taskLocker until init has
 * created the client, and starts that arrive during a run only record pendingStartId for the final
 * stopSelf.
 */
package dk.alririo.platforms.bmp.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import dk.alririo.platforms.bmp.R;
import dk.alririo.platforms.bmp.db.MediaTableAdapter;
import dk.alririo.platforms.bmp.deserializers.MediaModelDeserializer;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.log.LogsHandler;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload service
 * 
 */
public class UploadMediaService extends Service {

    /**
     * Extra key for the upload URL format, which is filled in this order: server id, business id,
     * solution id, feature id.
     */
    public final static String UPLOAD_SERVICE_URL = "service_url";
    /**
     * Extra key for the feature id; without it the featureId integer resource is used.
     */
    public static final String FEATURE_ID = "feature_id";
    public static final String UPLOAD_MEDIA_PROGRESS_BROADCAST = "bmp_media_upload_progress";
    public static final String UPLOAD_MEDIA_FINALIZED_BROADCAST = "bmp_media_upload_finalized";
    /**
     * Extra key carrying the integer percentage in each progress broadcast.
     */
    public static final String UPLOAD_MEDIA_PROGRESS = "upload_progress";

    /**
     * Replaced only after the previous executor has terminated, and shut down right after its
     * single task is submitted.
     */
    private ExecutorService executor;

    /**
     * Created once by init and handed to each runnable through getHttpClient, so every upload
     * shares one cookie store.
     */
    private SyncHttpClient httpClient;

    private final Object taskLocker = new Object();

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onServiceFinished, hence volatile.
     */
    private volatile int pendingStartId;


    /**
     * At most one upload task runs at a time, and a start arriving during a run is not queued.
     * START_REDELIVER_INTENT makes the system redeliver the intent if the process dies before
     * stopSelf is reached.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // Without a URL extra or a connection, this start is stopped immediately.
        if (intent.hasExtra(UPLOAD_SERVICE_URL) && Utils.getInstance().getInternetConnection(this)) {
            init();
            // isTerminated turns true only after shutdown and once the previous task has ended, so
            // a running upload sends later starts to the else branch.
            if (httpClient != null && (executor == null || executor.isTerminated())) {

                executor = Executors.newSingleThreadExecutor();

                executor.execute(new UploadMediaRunnable(intent.getStringExtra(UPLOAD_SERVICE_URL), this, startId,
                        intent.getIntExtra(FEATURE_ID, getResources().getInteger(R.integer.featureId)), Thread.MIN_PRIORITY));
                // shutdown lets the submitted task finish but accepts no more tasks.
                executor.shutdown();
            } else {
                // Only the latest start id is kept; the running task stops with the larger of its
                // own id and this one.
                pendingStartId = startId;
            }
        } else {
            stopSelf(startId);
        }

        return Service.START_REDELIVER_INTENT;
    }


    /**
     * Used to run the uploading of media groceries service in the same thread as the calling UI thread
     * 
     * @param url
     * @param context
     */
    public void runOnUiThread(String url, Context context) {
        // Creating the client first means getHttpClient inside run returns without waiting.
        init();
        // Runs synchronously on the calling thread, and its finally block calls onServiceFinished
        // when done.
        new UploadMediaRunnable(url, context, -1, context.getResources().getInteger(R.integer.featureId)).run();
    }


    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Idempotent, and it must have run once before getHttpClient can return.
     */
    protected void init() {

        // Guarded so that a later start does not replace the client and its cookie store.
        if (httpClient == null) {

            httpClient = new SyncHttpClient() {
                // Logs the failure message and hands the raw response body back to the client.
                @Override public String onRequestFailed(Throwable t, String responseBody) {
                    // Print the exact error message from the service
                    LogsHandler.logErrorMessage(t.getMessage());
                    return responseBody;
                }
            };
            // Cookies persist across runs through the application context.
            httpClient.setCookieStore(new PersistentCookieStore(getApplicationContext()));

            // Wakes any worker thread blocked in getHttpClient.
            synchronized (taskLocker) {
                taskLocker.notifyAll();
            }
        }
    }


    /**
     * Example: a task started with id 1, and starts 2 and 3 arrived during it, so pendingStartId
     * is 3 and stopSelf(3) is called. The id -1 from runOnUiThread is passed through unchanged.
     */
    protected void onServiceFinished(int startId) {
        stopSelf(startId > 0 ? Math.max(startId, pendingStartId) : startId);
    }


    /**
     * Waits until init has set the client and rethrows an interrupt, so run skips the upload and
     * goes straight to its finally block.
     */
    public SyncHttpClient getHttpClient() throws InterruptedException {
        synchronized (taskLocker) {
            // A loop rather than a single check, so a wakeup before the client is set waits again.
            while (httpClient == null) {
                try {
                    taskLocker.wait();
                } catch (InterruptedException e) {
                    throw e;
                }
            }
        }
        return httpClient;
    }

    /**
     * The inner class implementing {@link Runnable}
     * 
     * 
     */
    private final class UploadMediaRunnable implements Runnable {

        /**
         * Read from integer resources and inserted into every upload URL.
         */
        private final int businessID;
        private final int solutionID;
        private final int featureID;
        private final Context mContext;
        private final String mUploadServiceUrl;
        /**
         * Start id handed to onServiceFinished; it is -1 when the upload runs on the caller's
         * thread.
         */
        private final int mServiceId;
        /**
         * A value of 0 leaves the thread priority unchanged.
         */
        private final int mThreadPriority;

        /**
         * Both intents are reused for every broadcast, and the progress extra is overwritten for
         * each item.
         */
        private final Intent toBroadcast;
        private final Intent finalizedBroadcast;


        public UploadMediaRunnable(final String uploadServiceUrl, Context context, int serviceId, int featureID,
                int thread_priority) {
            this.mUploadServiceUrl = uploadServiceUrl;
            this.mContext = context;
            this.mServiceId = serviceId;
            businessID = context.getResources().getInteger(R.integer.businessId);
            solutionID = context.getResources().getInteger(R.integer.solutionId);
            this.featureID = featureID;
            toBroadcast = new Intent(UPLOAD_MEDIA_PROGRESS_BROADCAST);
            finalizedBroadcast = new Intent(UPLOAD_MEDIA_FINALIZED_BROADCAST);

            this.mThreadPriority = thread_priority;

        }


        /**
         * Sets priority 0, so run does not change the calling thread's priority.
         */
        public UploadMediaRunnable(final String uploadServiceUrl, Context context, int serviceId, int featureID) {
            this.mUploadServiceUrl = uploadServiceUrl;
            this.mThreadPriority = 0;
            this.mContext = context;
            this.mServiceId = serviceId;
            businessID = context.getResources().getInteger(R.integer.businessId);
            solutionID = context.getResources().getInteger(R.integer.solutionId);
            this.featureID = featureID;
            toBroadcast = new Intent(UPLOAD_MEDIA_PROGRESS_BROADCAST);
            finalizedBroadcast = new Intent(UPLOAD_MEDIA_FINALIZED_BROADCAST);

        }


        @Override public void run() {

            if (mThreadPriority != 0) {
                try {
                    // setPriority throws IllegalArgumentException for values outside
                    // MIN_PRIORITY..MAX_PRIORITY; this is logged and the upload goes on.
                    Thread.currentThread().setPriority(mThreadPriority);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            try {
                SyncHttpClient httpClient = getHttpClient();
                GsonBuilder builder = new GsonBuilder();
                // The custom deserializer builds the MediaModel from each upload reply.
                builder.registerTypeAdapter(MediaModel.class, new MediaModelDeserializer());
                Gson gson = builder.create();
                JsonParser parser = new JsonParser();
                // Thread.interrupted also clears the flag; an interrupted task sends neither
                // progress nor finalized broadcasts.
                if (!Thread.interrupted()) {
                    MediaTableAdapter mediaTable = new MediaTableAdapter(mContext);
                    String readQuery = "SELECT media.* FROM media WHERE is_uploaded=?";

                    ArrayList<MediaModel> tosync = null;

                    mediaTable.openReadableDatabase();
                    try {
                        // If the database is not open, an empty list is used, so the loop is
                        // skipped but the finalized broadcast is still sent.
                        tosync = mediaTable.fetchRowsByQuery(readQuery, new String[] { "0" });
                    } catch (DatabaseNotOpenedException e) {
                        LogsHandler.logException(e, false);
                        tosync = new ArrayList<MediaModel>();
                    } finally {
                        mediaTable.closeDatabase();
                    }

                    JSONObject results = null;

                    // Counts handled items for the progress percentage and also advances for
                    // skipped and failed items.
                    int counter = 0;

                    ContentValues updateValues = new ContentValues();


                    for (MediaModel m : tosync) {
                        // Skipped items: no content URL, already uploaded, no positive server id,
                        // or marked deleted. They still produce a progress broadcast.
                        if (TextUtils.isEmpty(m.contentURL) || m.isUploaded != 0 || m.getServerId() <= 0 || m.getIsDeleted() == 1) {
                            ;
                        } else {

                            // Locale.ENGLISH keeps the formatted numbers in ASCII digits whatever
                            // the device locale.
                            results = uploadMedia(
                                    httpClient,
                                    String.format(Locale.ENGLISH, mUploadServiceUrl, Long.valueOf(m.getServerId()),
                                            Integer.valueOf(businessID), Integer.valueOf(solutionID), Integer.valueOf(featureID)), m);

                            try {
                                // A reply with an "error" key is logged and the row stays
                                // unmarked. counter advances once and no progress broadcast is
                                // sent for that item.
                                if (results != null && results.has("error")) {

                                    // Current media was not uploaded
                                    try {
                                        LogsHandler.logErrorMessage("Error uploading media model" + m.getName() + "\nError:"
                                                + results.getString("error"));
                                    } catch (JSONException e) {
                                        LogsHandler.logException(e, false);
                                    }
                                    counter++;
                                    continue;

                                }

                                // A null reply from uploadMedia makes parseJsonToMedia throw
                                // NullPointerException, which is caught below. The row keeps
                                // is_uploaded=0 and is picked up again by the next run.
                                MediaModel model = parseJsonToMedia(gson, parser, results);
                                // Only a reply carrying a positive server id marks the row as
                                // uploaded.
                                if (model.getServerId() > 0) {
                                    mediaTable.openWritableDatabase();
                                    try {
                                        // The shared ContentValues is cleared so no values from an
                                        // earlier item carry over.
                                        updateValues.clear();
                                        updateValues.put("is_uploaded", 1);
                                        updateValues.put("binarychecksum", model.getBinarychecksum());
                                        updateValues.put("size", model.getSize());

                                        // Matches on the local row's server id, not the one in the
                                        // reply.
                                        mediaTable
                                                .update("server_id=?",
                                                        new String[] { String.valueOf(m.serverId) }, updateValues);
                                    } catch (DatabaseNotOpenedException e) {
                                        e.printStackTrace();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    } finally {
                                        mediaTable.closeDatabase();
                                    }
                                }

                            } catch (JsonParseException e) {
                                e.printStackTrace();
                                LogsHandler.logException(e);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                LogsHandler.logException(e);
                            }
                        }
                        // Integer division happens before Math.round. With 3 items the values sent
                        // are 0, 33 and 66, and completion is signalled by the finalized
                        // broadcast. tosync is never empty inside the loop.
                        toBroadcast.putExtra(UPLOAD_MEDIA_PROGRESS, Math.round((counter * 100) / tosync.size()));
                        sendBroadcast(toBroadcast);
                        counter++;
                    }

                    if (tosync != null) {
                        tosync.clear();
                    }
                    // Sent after the loop even when every item failed.
                    sendBroadcast(finalizedBroadcast);
                }
            } catch (InterruptedException e) {
                LogsHandler.logException(e, false);
            } finally {
                // Always runs, including after an interrupt, so every started command is stopped
                // with its own or the latest pending startId.
                onServiceFinished(mServiceId);
            }
            return;
        }


        /**
         * Buffers the whole media item in memory and posts it as application/octet-stream. It
         * returns the JSONObject reply, or null on a missing stream, a non-JSON reply or any
         * caught failure.
         */
        @SuppressWarnings("deprecation") private JSONObject uploadMedia(SyncHttpClient httpClient, String serviceURI, MediaModel m) {
            JSONObject result = null;
            InputStream is = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (m.contentURL.startsWith("file:///android_asset")) {
                    is = getAssets().open(m.contentURL.substring(m.contentURL.lastIndexOf("/") + 1, m.contentURL.length()));

                } else {

                    // Any other URI is opened through the content resolver.
                    Uri mediaUri = Uri.parse(m.contentURL);

                    is = getContentResolver().openInputStream(mediaUri);
                }

                // No stream means no upload, and the null return counts as a failure in run.
                if (is == null) {
                    return null;
                }
                byte[] buffer = new byte[1024];
                int read;

                while ((read = is.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.flush();
                HttpEntity entity = new ByteArrayEntity(out.toByteArray());
                // The client returns an Object; anything other than a JSONObject leaves result
                // null.
                Object o = httpClient.post(mContext, serviceURI, entity, "application/octet-stream");

                if (o instanceof JSONObject) {
                    result = (JSONObject) o;
                }

            } catch (FileNotFoundException e) {
                LogsHandler.logException(e);
                return null;
            } catch (JSONException e) {
                LogsHandler.logException(e);
                return null;
            } catch (IOException e) {
                LogsHandler.logException(e);
                return null;
            } catch (IllegalArgumentException e) {
                LogsHandler.logException(e, false);
                return null;
            } catch (NullPointerException e) {
                LogsHandler.logException(e, false);
                return null;
            } catch (ClassCastException e) {
                LogsHandler.logException(e, false);
                return null;
            } catch (OutOfMemoryError err) {
                LogsHandler.logErrorMessage("Out of memory while reading media " + m.getName() + ": " + err.getMessage());
                return null;
            } finally {
                // Both streams are closed on every path; errors while closing are ignored.
                try {
                    out.close();
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }

            return result;
        }


        /**
         * Round-trips the org.json reply through its string form into a Gson tree so the
         * registered MediaModelDeserializer builds the model. A null reply throws
         * NullPointerException, and parse errors are rethrown; run catches both.
         */
        private MediaModel parseJsonToMedia(Gson gson, JsonParser jparser, JSONObject uploaded) throws JsonParseException, NullPointerException {

            if (uploaded == null) {
                throw new NullPointerException("BMP the returned JSONObject in mediaUpload service is empty");
            }

            JsonElement elem = null;
            MediaModel model = null;
            try {

                elem = jparser.parse(uploaded.toString());

                model = gson.fromJson(elem, MediaModel.class);
            } catch (JsonParseException t) {
                throw t;
            }
            return model;

        }
    }
}
