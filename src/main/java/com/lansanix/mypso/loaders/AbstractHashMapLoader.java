package com.lansanix.mypso.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import java.util.HashMap;

/**
 * Loader that keeps the last delivered map, hands it straight back when started again, and reloads
 * when the observer on observerUri reports a change. Subclasses supply the data by overriding
 * loadInBackground, which returns null here.
 */
public class AbstractHashMapLoader<K,V> extends AsyncTaskLoader<HashMap<K,V>> {

	private HashMap<K,V> data;
	/**
	 * Every change notification goes to onContentChanged. A started loader then reloads at once,
	 * and a stopped one reloads on its next start.
	 */
	public class CustomContentObserver extends ContentObserver {
		public CustomContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			onContentChanged();
		}
	}
	private CustomContentObserver mObserver;
	private Uri observerUri;

	public AbstractHashMapLoader(Context context) {
		super(context);
	}

	/*
	 * Run asynchronously from the UI Thread. This base implementation
	 * loads nothing.
	 */
	@Override
	public HashMap<K, V> loadInBackground() {
		return null;
	}

	/*
	 * This will be called in the UI Thread once the data is done loading in
	 * the loadInBackground()-method.
	 */
	@Override
	public void deliverResult(HashMap<K, V> _data) {
		if (isReset()) {
			// An asynchronous query came in while the loader is stopped. We
			// don't need the result.
			onReleaseResource(this.data);
		}
		// The new map is stored before it is delivered, so data always holds what the client last
		// received.
		HashMap<K, V> oldData = data;
		data = _data;

		if (isStarted()) {
			// If the Loader is in a started state, have the super class deliver
			// the results to the client.
			super.deliverResult(data);
		}

		// Release the old data now that it is being replaced with a new one
		// If the old data is the same object as the new data, do not delete
		// it!!!
		if (oldData != null && oldData != _data) {
			onReleaseResource(oldData);
		}
	}

	/*
	 * This gets called when this class first start up. It starts the data load
	 * by calling forceLoad()
	 */
	@Override
	protected void onStartLoading() {
		if (data != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(data);
		}
		// The observer is registered at most once, and only after observerUri is set. Passing true
		// also reports changes to any URI beneath observerUri.
		if (mObserver == null && observerUri != null) {
			mObserver = new CustomContentObserver(new Handler());
			getContext()
					.getContentResolver().registerContentObserver(observerUri, true, mObserver);
		}
		if (takeContentChanged() || data == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			// Will do nothing if loading has already started for this
			// Loader.
			forceLoad();
		}
	}

	/*
	 * Just stop the loading
	 */
	@Override
	protected void onStopLoading() {
		super.onStopLoading();

		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/*
	 * Stops and resets the Loader, clears out the data, and unregisters the
	 * content observer
	 */
	@Override
	public void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// Release the rest of the resources associated with the Loader
		if (isReset()) {
			onReleaseResource(this.data);
			this.data = null;
		}

		// Unregistering stops change callbacks into a reset loader. Setting the field back to null
		// lets the next start register again.
		if (mObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					mObserver);
			mObserver = null;
		}
	}

	/*
	 * The loader can be canceled, we just want to make sure all resources in
	 * regards to the canceled task comes back.
	 */
	@Override
	public void onCanceled(HashMap<K, V> data) {
		super.onCanceled(data);

		// At this point we can release the resources associated with 'data'
		// if needed.
		onReleaseResource(data);
	}

	/*
	 * Helper to make sure all resources related to a Loader are released.
	 * @param data The data associated with this Loader.
	 */
	public void onReleaseResource(HashMap<K, V> data) {
		if (data != null) {
			data.clear();
		}
	}

	/**
	 * Takes effect at the next onStartLoading that finds no observer registered.
	 */
	public void setObserverUri(Uri observerUri) {
		this.observerUri = observerUri;
	}
	
	public Uri getObserverUri(){
		return observerUri;
	}

	public void setObserver(CustomContentObserver observer) {
		this.mObserver = observer;
	}
	
	public CustomContentObserver getObserver(){
		return this.mObserver;
	}
}
