/*
 * Handler base that holds its fragment weakly, so pending messages don't keep it reachable.
 * getReferencedFragment returns null once the fragment is collected.
 */
package dk.alririo.platforms.bmp.handlers;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class FragmentMessageHandler<D> extends Handler {
    private WeakReference<D> fragmentReference;

    public FragmentMessageHandler(D fragment) {
        fragmentReference = new WeakReference<D>(fragment);
    }

    public D getReferencedFragment() {
        return fragmentReference.get();
    }

    /**
     * Swaps in a new weak reference, pointing the handler at another instance.
     */
    public void setReferencedFragment(D fragment) {
        fragmentReference = new WeakReference<D>(fragment);
    }
}
