/*
 * Hosts the app's main screen. On startup it shows either the preference wizard or the tab screen,
 * depending on a saved preference. Numbered Controller operations from fragments are routed either
 * to fragment swaps through mFragmentManager or to SettingsActivity and TrackingActivity, which
 * are started for a result. A result from settings comes back through onActivityResult and is
 * forwarded to the current TabsFragment. Back goes to the tabs' own history first, and leaving
 * then needs a second press within two seconds; operations not matched here fall through to the
 * AbstractSyncActivity base class.
 */
package com.lansanix.mypso;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.lansanix.mypso.fragments.PreferenceWizardFragment;
import com.lansanix.mypso.fragments.SelectionFragment;
import com.lansanix.mypso.fragments.TabsFragment;
import com.lansanix.mypso.fragments.WebViewFragment;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.utils.rating.AppRate;

import dk.alririo.platforms.bmp.SherlockFragmentAbstractActivity;
import dk.alririo.platforms.bmp.models.ICatalogModel;

import java.util.List;

public class MainActivity extends AbstractSyncActivity {

	/**
	 * Request code shared by all three TrackingActivity launches, so a returning result cannot
	 * tell symptoms, triggers and photos apart; onActivityResult hands it to the base class.
	 */
	private final static int ADD_FEEDBACK_WIZARD = 1;
	/**
	 * Request code for SettingsActivity; only this code is forwarded to the tabs in
	 * onActivityResult.
	 */
	public final static int SETTINGS_WIZARD = 2;
    public final static int SHARED_REPORT = 3;
    /**
     * Created in onCreate, so onPostCreate and every acceptOperation branch that swaps fragments
     * rely on onCreate having run first.
     */
    private SherlockFragmentAbstractActivity.CustomFragmentManager mFragmentManager;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; it is static, so it
     * is shared by every MainActivity instance and outlives a recreated activity within the same
     * process.
     */
    private static long back_pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.main_layout);
        mFragmentManager = new SherlockFragmentAbstractActivity.CustomFragmentManager(this);

        // A custom view replaces the title, home and up elements, leaving only the layout from
        // action_bar_layout visible.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.action_bar_layout);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The thresholds are set and monitor() is called before the check below, so the dialog
        // check runs against the configuration made here.
        AppRate.with(this)
                .setInstallDays(15)
                .setLaunchTimes(1)
                .setRemindInterval(30)
                .setShowNeutralButton(true)
                .setDebug(false)
                .setShowTitle(true)
                .monitor(); // Monitor app to check if this days and launches condition has been meet.

        AppRate.showRateDialogIfMeetsConditions(this); // Show rate dialog if meet conditions
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Decided on each creation: a pending wizard preference shows PreferenceWizardFragment,
        // otherwise the tabs open directly.
        boolean showStartupWizard = UserPreferences.getInstance().showStartupWizard(this);

        if(showStartupWizard) {
            mFragmentManager.switchToFragment(Fragment.instantiate(getBaseContext(), PreferenceWizardFragment.class.getName()), null, false);
        } else {
            mFragmentManager.switchToFragment(Fragment.instantiate(getBaseContext(), TabsFragment.class.getName()), null, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the tab screen may follow rotation; any other current fragment locks the activity
        // to portrait before the base class applies the new configuration.
        if (!(getCurrentFragment() instanceof TabsFragment))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void acceptOperation(int operation) {
        switch (operation) {
            case Controller.GO_TO_MAIN_SCREEN:
                // Both root screens here pass false to switchToFragment, while the chart selection
                // and web view screens pass true.
                mFragmentManager.switchToFragment(Fragment.instantiate(getBaseContext(), TabsFragment.class.getName()), null, false);
                break;
            case Controller.GO_TO_SETTINGS:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settingsIntent, SETTINGS_WIZARD);
                break;
            case Controller.GO_BACK:
                onBackPressed();
                break;
            case Controller.GO_TO_TRACK_SYMPTOMS:
                Intent trackSymptomsIntent = new Intent(this, TrackingActivity.class);
                trackSymptomsIntent.setAction(TrackingActivity.ACTION_TYPE_SYMPTOMS);
                startActivityForResult(trackSymptomsIntent, ADD_FEEDBACK_WIZARD);
                break;
            case Controller.GO_TO_TRACK_TRIGGERS:
                Intent trackTriggersIntent = new Intent(this, TrackingActivity.class);
                trackTriggersIntent.setAction(TrackingActivity.ACTION_TYPE_TRIGGERS);
                startActivityForResult(trackTriggersIntent, ADD_FEEDBACK_WIZARD);
                break;
            case Controller.GO_TO_TRACK_PHOTOS:
                Intent trackPhotosIntent = new Intent(this, TrackingActivity.class);
                trackPhotosIntent.setAction(TrackingActivity.ACTION_TYPE_PHOTOS);
                startActivityForResult(trackPhotosIntent, ADD_FEEDBACK_WIZARD);
                break;
            case Controller.REMOVE_MEDIA_WITHOUT_LOCAL_IMAGE:
                // Delegated to dbWorkerThread from the base class; no fragment change follows.
                dbWorkerThread.removeMediaWithoutLocalImage();
                break;
            case Controller.GO_TO_SELECT_CHART_ENTRY:
                final SelectionFragment selectionFragment = SelectionFragment.newInstance(SelectionFragment.SettingsType.SYMPTOMS_CHART);
                // Save and cancel both just go back; this activity does not store the chosen
                // entries.
                selectionFragment.setActionBarClickHandler(new SelectionFragment.IActionBarClick() {
                    @Override
                    public void onCancel() {
                        MainActivity.this.onBackPressed();
                    }

                    @Override
                    public void onSave(List selection, List removedSelection) {
                        MainActivity.this.onBackPressed();
                    }
                });
                mFragmentManager.switchToFragment(selectionFragment,null, true);
                break;
            default:
                super.acceptOperation(operation);
                break;
        }
    }

    @Override
    public void acceptOperation(int operation, Parcelable model) {
        // The base class sees every operation first, including Controller.WEB_VIEW_PAGER, which is
        // then handled here as well.
        super.acceptOperation(operation,model);
        switch (operation) {
            case Controller.WEB_VIEW_PAGER:
                mFragmentManager.switchToFragment(WebViewFragment.newInstance((ICatalogModel) model),null, true);
                break;
            default:
                break;
        }
    }

    @Override
	public void onBackPressed() {

		// Navigate back using the TabsFragment which handles the active tab history
        if (getCurrentFragment() instanceof TabsFragment) {
			// A true result from TabsFragment.onBackPressed means its tab history consumed the
			// press; only a false result reaches the double-press exit check.
			if (!((TabsFragment) getCurrentFragment()).onBackPressed()) {

				// Example: a hint shown at 10000 ms followed by a press at 11500 ms gives 12000 >
				// 11500, so the activity closes; a press at 12500 ms instead shows the hint again
				// and restarts the two-second window.
				if (back_pressed + 2000 > System.currentTimeMillis())
					super.onBackPressed();
				else {
					Toast.makeText(getBaseContext(), R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
					back_pressed = System.currentTimeMillis();
				}
			}
		} else
			super.onBackPressed();

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case SETTINGS_WIZARD: {
                Fragment activeFragment = getCurrentFragment();
                // If the tabs are no longer the current fragment when settings return, the result
                // is dropped.
                if (activeFragment != null && activeFragment instanceof TabsFragment) {
                    activeFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }
}
