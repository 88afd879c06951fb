/*
 * Shows the details of one catalog item in the container layout. onCreate takes the model from the
 * intent extras and passes it to acceptOperation(DETAILS, ...), which swaps in an
 * ElementWebViewDetailsFragment. Back presses go to that fragment's web view first.
 */
package com.lansanix.mypso;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.lansanix.mypso.fragments.ElementWebViewDetailsFragment;

import dk.alririo.platforms.bmp.models.ICatalogModel;

public class FragmentViewer extends AbstractActivity {

    public static final String FRAGMENT_CONTROLLER_TYPE_KEY = "f_controller_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container);

        // getExtras() must not be null here, so the starting intent needs extras; a model that is
        // not an ICatalogModel leaves the container empty.
        if (getIntent().getExtras().getParcelable(MODEL_KEY) instanceof ICatalogModel) {
            acceptOperation(DETAILS, (Parcelable) getIntent().getExtras().getParcelable(MODEL_KEY));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void acceptOperation(int operation, Parcelable model) {
        // The superclass handles the operation first, and only DETAILS adds the details fragment
        // on top of that.
        super.acceptOperation(operation, model);

        switch (operation) {
            case DETAILS:
                if (model != null && model instanceof ICatalogModel) {
                    switchToFragment(ElementWebViewDetailsFragment.newInstance((ICatalogModel) model), "", false, false);
                }
                break;
        }
    }

    @Override
    public void acceptOperation(int operation, String... params) {
        // Does not call super, so every code except REFRESH_TITLE is dropped here; params must
        // hold at least one value, or params[0] throws.
        switch (operation) {
            case REFRESH_TITLE:
                setTitle(params[0]);
                break;
        }
    }

	@Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (f instanceof ElementWebViewDetailsFragment) {
            // The activity's normal back handling runs only when goBackWebView returns false.
            boolean goBack = ((ElementWebViewDetailsFragment) f).goBackWebView();
            if (!goBack) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
