package dk.alririo.platforms.bmp.loaders;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Asynchronous task that shares the reference to the activity
 * @param <D> Activity instance
 */
public class LoaderAsyncTask<D, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Avoid memory leaks with a reference to the activity */
    protected WeakReference<D> activityReference;


    /**
     * Constructor
     * @param activity activity creating the background task
     */
    public LoaderAsyncTask(D activity) {
        // Only a weak reference is kept. get() returns null once the activity has been collected,
        // so subclasses must check before use.
        activityReference = new WeakReference<D>(activity);
    }

    @Override
    protected Result doInBackground(Params... params) {
        return null;
    }
}
