/*
 * Base Handler that reaches its activity only through a weak reference, so queued messages do not
 * keep the activity reachable. Subclasses fetch it with getReferencedActivity and must cope with
 * null once it has been collected.
 */
package dk.alririo.platforms.bmp.handlers;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class ActivityMessageHandler<D> extends Handler {
    private WeakReference<D> activityReference;

    public ActivityMessageHandler(D activity) {
        activityReference = new WeakReference<D>(activity);
    }

    /**
     * After this runs, the field is null and getReferencedActivity would dereference it.
     * setReferencedActivity must be called before the handler is used again.
     */
    public void clear() {
        if (activityReference != null) {
            activityReference.clear();
            activityReference = null;
        }
    }

    public D getReferencedActivity() {
        return activityReference.get();
    }

    public void setReferencedActivity(D activity) {
        activityReference = new WeakReference<D>(activity);
    }
}
