package dk.alririo.platforms.bmp.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Loader for list data, with the lifecycle of AbstractSparseDataLoader: the last delivered list is
 * kept and handed straight back when the loader starts again, and a load runs when there is none
 * yet or the content changed. Subclasses supply loadInBackground. Delivered lists are never
 * cleared here, since the caller keeps them.
 *
 * @param <D> type of the data element
 */
public abstract class AbstractLoader<D> extends AsyncTaskLoader<ArrayList<D>> {

    private ArrayList<D> data;

    public AbstractLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(ArrayList<D> newData) {
        if (isReset()) {
            // A result that arrives after a reset is not wanted.
            return;
        }
        data = newData;
        if (isStarted()) {
            super.deliverResult(newData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}
