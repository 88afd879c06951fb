/*
 * Stand-in for Google Tag Manager's ContainerHolder (no registry serves
 * play-services-tagmanager): holds the one container read from the default-container resource;
 * no newer container ever becomes available, so the listener is never called.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {
    private final Container container;

    ContainerHolder(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    public Status getStatus() {
        return Status.SUCCESS;
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
    }

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }
}
