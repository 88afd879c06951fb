package com.lansanix.mypso;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabHost and TabSpec keep the tabs to themselves: no indicator views
 * in the TabWidget, and no TabWidget until the host is in an activity's window. These empty
 * shadows take their place (robolectric.properties), so the framework's TabHost runs as on a
 * device and the main screen's tabs show.
 */
public final class RealTabHost {

    private RealTabHost() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
