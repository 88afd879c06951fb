/*
 * Stand-in for Google Tag Manager (no registry serves play-services-tagmanager): the container
 * is always the app's default container, read from its raw resource (a flat JSON object), and
 * nothing is fetched from the network. Only the members the app calls.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TagManager {
    static final String TAG = "TagManager";
    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();
    boolean verbose;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verbose = enabled;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    /**
     * The real call prefers a saved or network container, and its Container serves values through
     * getString and similar getters; here the default resource is always used, and the parsed
     * values reach only the verbose log, not the Container.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        Map<String, Object> values = new HashMap<String, Object>();
        try {
            InputStream in = context.getResources().openRawResource(defaultContainerResourceId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key));
            }
        } catch (IOException | org.json.JSONException e) {
            Log.e(TAG, "default container " + containerId + " not readable", e);
        }
        if (verbose) {
            Log.i(TAG, "container " + containerId + " loaded from the default container: " + values);
        }
        return new PendingResult<ContainerHolder>(new ContainerHolder(new Container(containerId)));
    }
}
