/*
 * Builds the main screen's tab host with five tabs whose content fragments are children of this
 * fragment. The tab-change listener opens the tracking dialog when index 2 is chosen and then
 * re-checks the indicators, which are CompoundButtons that must mirror the current tab. Back
 * presses and activity results are passed to whichever child fragment the current tab shows.
 */
package com.lansanix.mypso.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TabHost;

import com.lansanix.mypso.R;
import com.lansanix.mypso.dialogs.TrackingDialogFragment;
import com.lansanix.mypso.fragments.community.CompareYourselfFragment;
import com.lansanix.mypso.fragments.me.YouFragment;
import com.lansanix.mypso.fragments.myphotos.PhotoLibraryFragment;
import com.lansanix.mypso.fragments.qualitycare.QualityCareFragment;

/**
 * The main screen's tabs: Me, Community, "+", My photos and Quality care. The "+" tab is never
 * selected (CustomFragmentTabHost keeps index 2 out); choosing it opens the tracking dialog.
 */
public class TabsFragment extends AbstractFragment {

    private static final String PLUS_TAB = "plus_tab";

    /**
     * Cleared in onDestroyView, so it holds a view only while the fragment's view exists.
     */
    private CustomFragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTabHost = (CustomFragmentTabHost) inflater.inflate(R.layout.fragment_tabs, container, false);
        // The child fragment manager makes the tab fragments nested children of this fragment.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        // Insertion order fixes the tab indices, and the "+" tab must stay third to match the
        // index 2 check in the listener.
        addTab("me_tab", R.string.me_view_navigation_bar_title, YouFragment.class);
        addTab("community_tab", R.string.community_view_navigation_title, CompareYourselfFragment.class);
        addTab(PLUS_TAB, R.string.tab_title_track, TrackingDialogFragment.class);
        addTab("photos_tab", R.string.photo_library_view_navigation_title, PhotoLibraryFragment.class);
        addTab("quality_care_tab", R.string.quality_care_view_navigation_title, QualityCareFragment.class);
        // No strip under the tabs; the checked state of each indicator marks the current one.
        mTabHost.getTabWidget().setStripEnabled(false);

        mTabHost.setOnChangeEventListener(new CustomFragmentTabHost.OnChangeEventListener() {
            @Override
            public void onChangeEvent(int tabIndex) {
                // Index 2 is the "+" tab; it opens a new tracking dialog each time, with this
                // fragment given to it through setFragment.
                if (tabIndex == 2) {
                    TrackingDialogFragment trackingDialog = new TrackingDialogFragment();
                    trackingDialog.setFragment(TabsFragment.this);
                    showDialog(trackingDialog);
                }
                // Called on every change, so a tapped indicator that did not become current is
                // unchecked again.
                checkCurrentTab();
            }
        });
        // Syncs the indicators once at creation, before any change event.
        checkCurrentTab();

        return mTabHost;
    }

    /**
     * Each indicator is an inflated CompoundButton with the tab title, and no arguments are passed
     * to the tab fragment.
     */
    private void addTab(String tag, int title, Class<?> fragmentClass) {
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        CompoundButton indicator = (CompoundButton) LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        indicator.setText(title);
        spec.setIndicator(indicator);
        mTabHost.addTab(spec, fragmentClass, null);
    }

    /**
     * The indicators are toggle buttons: only the current tab's stays checked, whichever was
     * tapped.
     */
    private void checkCurrentTab() {
        // Checks exactly the indicator at the current index and clears the rest.
        for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
            ((CompoundButton) mTabHost.getTabWidget().getChildTabViewAt(i)).setChecked(i == mTabHost.getCurrentTab());
        }
    }

    private Fragment getCurrentTabFragment() {
        // The tab's fragment is found in the child fragment manager by the current tab's tag; null
        // when none is attached.
        return getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
    }

    /**
     * @return true when the current tab used the back press (My photos leaving its album view)
     */
    public boolean onBackPressed() {
        Fragment current = getCurrentTabFragment();
        // Only My photos can use the press; for other tabs, or none, false lets the activity
        // handle it.
        return current instanceof PhotoLibraryFragment && ((PhotoLibraryFragment) current).onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on by hand because the result reaches this parent, not the nested tab fragment.
        Fragment current = getCurrentTabFragment();
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so a destroyed tab host is not kept.
        mTabHost = null;
    }
}
