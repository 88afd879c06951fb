/*
 * Fragment that shows one ICatalogModel, passed in its arguments, in a CustomWebView and sets the
 * host's title to the model name. When the model has JSON data, initData receives it along with
 * the model. Each time the model page is loaded, the web history is cleared once that page
 * finishes, so the model page becomes the root. goBackWebView walks back through later pages and
 * reloads the model page instead of stepping onto it.
 */
package com.lansanix.mypso.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.widgets.CustomWebView;

import dk.alririo.platforms.bmp.models.ICatalogModel;

import java.util.ArrayList;

public class ElementWebViewDetailsFragment extends Fragment implements ActionTaker {

    /**
     * Same value as ActionTaker.MODEL_KEY; newInstance stores the model under it and
     * onActivityCreated requires it.
     */
    protected static final String MODEL_KEY = "model_key";
    protected CustomWebView webView;
    protected ICatalogModel model;
    protected Controller activityController;
    private boolean markForClearHistory = false;
    private WebViewClient webClient;

    {
        webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag is consumed by the first page to finish after it is set, so history is
                // cleared only behind the page initData loads.
                if (markForClearHistory) {
                    markForClearHistory = false;
                    view.clearHistory();
                }
                super.onPageFinished(view, url);
            }
        };
    }

    public static ElementWebViewDetailsFragment newInstance(final ICatalogModel modelData) {
        final Bundle b = new Bundle();
        b.putParcelable(MODEL_KEY, modelData);
        final ElementWebViewDetailsFragment f = new ElementWebViewDetailsFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_view_wiki_details_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (CustomWebView) view.findViewById(R.id.web1);
        if (Constants.SUPPORTS_HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(webClient);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // webView is assigned in onViewCreated and is null here only if the layout has no
        // R.id.web1.
        if (webView == null) {
            throw new RuntimeException(
                    "Your fragment layout must contain a ElementDetailsWebView element");
        }
        if (!getArguments().containsKey(MODEL_KEY)) {
            throw new RuntimeException("You didn't provide a model to this fragment");
        }
        initializeData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a Controller leaves activityController null, and initializeData then
        // fails at acceptOperation.
        if (activity instanceof Controller) {
            activityController = (Controller) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityController = null;
    }

    protected void initializeData() {
        markForClearHistory = true;
        // The model is read from the arguments only once per instance; later calls reuse it.
        if (model == null) {
            model = (ICatalogModel) getArguments().getParcelable(MODEL_KEY);
        }
        // operation REFRESH_TITLE: show the model name as title
        activityController.acceptOperation(Controller.REFRESH_TITLE, new String[]{model.getName()});
        if (model.getJsonData() != null) {
            webView.initData(model, model.getJsonData());
        } else {
            webView.initData(model);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webClient = null;
    }

    @Override
    public void performAction(int actionCode) {
    }

    @Override
    public void performAction(int actionCode, Bundle data) {
    }

    @Override
    public void performAction(int actionCode, ArrayList<?> data) {
    }

    @Override
    public void performAction(int actionCode, Parcelable data) {
    }

    /**
     * Returns true when Back was handled inside the web view, and false when there is no web view
     * or no history, so the caller handles Back itself.
     */
    public boolean goBackWebView() {
        boolean value = true;
        if (webView != null && webView.canGoBack()) {
            final WebBackForwardList history = webView.copyBackForwardList();
            // After the model page and one link the index is 1, so Back reloads the model page
            // with history cleared; after two links the index is 2, so Back goes to the first
            // link.
            if (history.getCurrentIndex() > 1) {
                webView.goBack();
            } else {
                markForClearHistory = true;
                if (model.getJsonData() != null) {
                    webView.initData(model, model.getJsonData());
                } else {
                    webView.initData(model);
                }
            }
        } else {
            value = false;
        }
        return value;
    }
}
