/*
 * Shows the first-run welcome screen and its bundled legal terms, then hands over to MainActivity.
 * Reaching Controller.GO_TO_MAIN_SCREEN records in UserPreferences that the terms of use are done,
 * starts MainActivity and finishes this activity.
 */
package com.lansanix.mypso;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.lansanix.mypso.fragments.WebViewFragment;
import com.lansanix.mypso.fragments.WelcomeFragment;
import com.lansanix.mypso.preferences.UserPreferences;

import dk.alririo.platforms.bmp.models.ICatalogModel;

public class WelcomeActivity extends AbstractActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);


        // Same custom action bar setup as in MainActivity, hiding the title, home and up elements.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.action_bar_layout);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);



    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        switchToFragment(Fragment.instantiate(getBaseContext(), WelcomeFragment.class.getName()), "welcome_fragment", true, false);

    }

    @Override
    public void acceptOperation(int operation) {
        switch (operation) {

            case Controller.GO_BACK:
                onBackPressed();
                break;

            case Controller.GO_TO_MAIN_SCREEN:
                // This is recorded before MainActivity starts, and finish() removes this screen so
                // back from the main screen does not return to it.
                UserPreferences.getInstance().termsOfUseDone(this);
                Intent intent = new Intent(this,MainActivity.class);
                startActivity(intent);
                finish();
                break;

            case Controller.GO_TO_LEGAL_TERMS:
                // Controller.GO_TO_LEGAL_TERMS shows the bundled legal terms.
                switchToFragment(WebViewFragment.newInstance(R.raw.invictuslegalterms), "webview", true, false);
                break;

            default:
                super.acceptOperation(operation);
                break;
        }
    }

    @Override
    public void acceptOperation(int operation, Parcelable model) {
        // The base class sees every operation first, and Controller.WEB_VIEW_PAGER then opens the
        // web view as well.
        super.acceptOperation(operation,model);
        switch (operation) {
            case Controller.WEB_VIEW_PAGER:
                // Unlike the legal terms page, this switch passes true for both flags.
                switchToFragment(WebViewFragment.newInstance((ICatalogModel) model),"webview", true, true);
                break;
            default:
                break;
        }
    }
}
