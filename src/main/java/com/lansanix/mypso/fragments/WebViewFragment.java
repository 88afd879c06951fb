/*
 * Shows one of the app's raw HTML resources in a WebView. newInstance stores the resource id in
 * the arguments; onViewCreated reads the resource as text and loads it as UTF-8 HTML with no base
 * URL. The ICatalogModel overload creates an ElementWebViewDetailsFragment, not a WebViewFragment.
 */
package com.lansanix.mypso.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.R;

import dk.alririo.platforms.bmp.models.ICatalogModel;

/**
 * Shows one of the app's raw HTML pages (legal terms, information pages). A catalog element is
 * shown by ElementWebViewDetailsFragment.
 */
public class WebViewFragment extends Fragment {

    private static final String RAW_RESOURCE_KEY = "raw_resource";

    /**
     * The resource id lives in the arguments, so it survives the fragment being recreated.
     */
    public static WebViewFragment newInstance(int rawResource) {
        Bundle b = new Bundle();
        b.putInt(RAW_RESOURCE_KEY, rawResource);
        WebViewFragment f = new WebViewFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Only a factory: the returned type is a different fragment class.
     */
    public static ElementWebViewDetailsFragment newInstance(ICatalogModel model) {
        return ElementWebViewDetailsFragment.newInstance(model);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_view_wiki_details_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read when the view is created, so every newly created view loads the page again.
        String page = ApplicationController.getInstance().loadRawTextAsString(getActivity(),
                getArguments().getInt(RAW_RESOURCE_KEY));
        ((WebView) view.findViewById(R.id.web1)).loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }
}
