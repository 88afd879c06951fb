package dk.alririo.platforms.bmp.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.util.SparseArray;

/**
 * Loader for sparse array data.
 * This loader is abstract and must be extended to load different sort of arrays. Using it,
 * the loaded data is held as SparseArray<D> and managed.
 * This loader can load data asynchronously.
 *
 * @param <D> type of the data element
 */
public abstract class AbstractSparseDataLoader<D> extends AsyncTaskLoader<SparseArray<D>> {

    /**
     * Last delivered result, kept so that a restart can deliver it again without reloading.
     */
    private SparseArray<D> data; //states of retained data
    /** {@link Uri} to use to observe */
    private Uri observerUri;
    /** {@link CustomContentObserver} to observe changes to {@link Uri} */
    private CustomContentObserver mObserver;


    /**
     * Constructor
     * @param context context to use, generally the {@link android.app.Activity}
     */
    public AbstractSparseDataLoader(Context context) {
        super(context);
    }

    /**
     * Loads data in background. Should be overriding by all extensions
     * @return loaded data
     */
    @Override
    public SparseArray<D> loadInBackground() {
        // Returning null leaves data null, so every onStartLoading forces another load.
        return null;
    }

    @Override
    public void deliverResult(SparseArray<D> newData) {
        // After a reset, the held data is cleared before it is replaced.
        if (isReset()) {
            // if the loader was reset, let the system release the resources.
            onReleaseResource(data);
        }
        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        SparseArray<D> oldData = data;
        // Assigned before delivery so the cache and the consumer refer to the same array.
        data = newData;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Old data is cleared only after the new data has been delivered. It is never cleared when
        // the same array is delivered again, as onStartLoading does.
        if (oldData != null && oldData != newData) {
            // if the old data is no-null and not being given to the loader, release it.
            onReleaseResource(oldData);
        }
    }

    /**
     * Called to immediately deliver the current results, which is called immediately when the loader is called
     * if the data exists, otherwise it will deliver the data already loaded.
     */
    @Override
    protected void onStartLoading() {

        if (data != null) {
            // Cached data is delivered at once, and a reload may still follow below.
            deliverResult(data);
        }

        // The observer is registered only once, and only if setObserverUri was called before the
        // loader started. With notifyForDescendants true, changes under child URIs are reported
        // too.
        if (mObserver == null && observerUri != null ) {
            // new Handler() binds to the calling thread's looper, so this thread must have one.
            mObserver = new CustomContentObserver(new Handler());
            getContext().getContentResolver().registerContentObserver(observerUri, true, mObserver);
        }

        //creation application has just started or data has changed, in both cases we need
        // to load the data in background
        if (takeContentChanged() || data == null) {
            // takeContentChanged also clears the changed flag, so one change causes one reload.
            forceLoad();
        }
    }

    /**
     * Happens when the loading is told to stop
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        super.onStopLoading();
        // A cancelled result reaches onCanceled, which clears it.
        cancelLoad();

    }

    /**
     * Called to reset the loader
     */
    @Override
    public void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'data'.
        if (isReset()) {
            onReleaseResource(data);
            data = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            // Set to null so that the next start registers a fresh observer.
            mObserver = null;
        }
    }

    /**
     * Releases the data of a canceled load.
     */
    @Override
    public void onCanceled(SparseArray<D> data) {
        super.onCanceled(data);
        onReleaseResource(data);
    }

    /**
     * Release the resources associated with a given set of data.
     *
     * @param data set of data
     */
    public void onReleaseResource(SparseArray<D> data) {
        if (data != null) {
            // Clears the array in place, so every holder of this reference sees it empty,
            // including a consumer that was given it earlier.
            data.clear();
        }
    }

    /**
     * Sets the {@link Uri} to be observed
     * @param observerUri the new uri to observe
     */
    public void setObserverUri(Uri observerUri) {
        this.observerUri = observerUri;
    }

    /**
     * Returns the {@link Uri} being observed
     * @return the observed uri
     */
    public Uri getObserverUri() {
        return observerUri;
    }

    /**
     * Sets the observer watching the {@link Uri}
     * @param mObserver the observer
     */
    public void setObserver(CustomContentObserver mObserver) {
        // An observer set here is not registered by this class. onStartLoading then skips
        // registration, but onReset still unregisters it.
        this.mObserver = mObserver;
    }

    /**
     * Returns the observer watching the {@link Uri}
     * @return the observer
     */
    public CustomContentObserver getObserver() {
        return mObserver;
    }

    /**
     * Watches for changes in a {@link Uri}
     */
    public class CustomContentObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public CustomContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Reloads if the loader is started; otherwise it flags the change so the next
            // onStartLoading reloads.
            onContentChanged();
        }
    }
}
