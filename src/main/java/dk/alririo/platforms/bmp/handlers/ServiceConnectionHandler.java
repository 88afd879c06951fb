/*
 * ServiceConnection base that keeps its activity behind a weak reference, so a bound connection
 * does not hold the activity in memory. Both callbacks do nothing here; subclasses override the
 * ones they need. They reach the activity through getReferencedActivity, which returns null after
 * collection.
 */
package dk.alririo.platforms.bmp.handlers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

public abstract class ServiceConnectionHandler<D> implements ServiceConnection {

    private WeakReference<D> activityReference;

    public ServiceConnectionHandler(D activity) {
        activityReference = new WeakReference<D>(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    public D getReferencedActivity() {
        return activityReference.get();
    }

    /**
     * Replaces the weak reference so the connection can serve a different activity instance.
     */
    public void setReferencedActivity(D activity) {
        activityReference = new WeakReference<D>(activity);
    }
}
