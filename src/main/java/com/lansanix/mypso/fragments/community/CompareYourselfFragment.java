/*
 * Hosts the community screen, which has a symptoms tab and a triggers tab in a FragmentTabHost
 * backed by the child fragment manager. Switching tabs swaps the header image. A help dialog is
 * shown on each creation until the user dismisses it once, and activity results are forwarded to
 * the fragment behind the current tab.
 */
package com.lansanix.mypso.fragments.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lansanix.mypso.R;
import com.lansanix.mypso.dialogs.HelpDialogFragment;
import com.lansanix.mypso.fragments.AbstractFragment;
import com.lansanix.mypso.preferences.UserPreferences;

public class CompareYourselfFragment extends AbstractFragment {
	
	private ImageView mImage;
	private FragmentTabHost mTabHost;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_compare_yourself, container, false);
        
        // Sets the shared action bar's title and hides both of its buttons for this screen.
        initActionBar();
		
		// The help stays enabled until a dismissal clears the preference, so it reappears on every
		// view creation until then.
		if(UserPreferences.getInstance().showCommunityHelp(getActivity())){
			HelpDialogFragment helpDialogFragment = HelpDialogFragment.newInstance(HelpDialogFragment.ScreenType.COMMUNITY);
			helpDialogFragment.setDialogListener(new HelpDialogFragment.DialogListener() {
				@Override
				public void onDismiss() {
					UserPreferences.getInstance().setShowCommunityHelp(getActivity(), false);
				}
			});
			showDialog(helpDialogFragment);
		}
		
        mImage = (ImageView) v.findViewById(R.id.image);
        
        mTabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
        // FragmentTabHost must be set up with the child manager and the content container id
        // before any addTab call.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Only "triggers_tab" selects the triggers image; any other id, including
				// "symptoms_tab", falls back to the symptoms image.
				switch (tabId) {
				case "triggers_tab":
					mImage.setImageResource(R.drawable.triggers_img);
					break;
				default:
					mImage.setImageResource(R.drawable.symptoms_img);
					break;
				}
			}
		});
        // The order of the calls fixes the tab indexes: symptoms is 0 and triggers is 1.
        addTab("symptoms_tab", R.string.community_view_segment_button_show_symptoms, CompareSymptomsFragment.class);
        addTab("triggers_tab", R.string.community_view_segment_button_show_triggers, CompareTriggersFragment.class);
        
        mTabHost.getTabWidget().setStripEnabled(false);
        
        return mTabHost;
    }
	
	protected void initActionBar(){
        ActionBar actionBar = getActionBar();
        // Requires the action bar to have a custom view containing action_bar_title, leftButton
        // and rightButton, or this throws.
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
        title.setText(R.string.community_view_navigation_title);
        actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);
        actionBar.getCustomView().findViewById(R.id.rightButton).setVisibility(View.INVISIBLE);
	}
	
	private void addTab(String tabId, int text, Class fragmentClass){
		 TabHost.TabSpec spec = mTabHost.newTabSpec(tabId);
		 // The indicator is inflated against the tab widget for its layout params but is not
		 // attached; addTab attaches it.
		 View indicatorView = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator2, mTabHost.getTabWidget(), false);
		 TextView titleText = (TextView) indicatorView.findViewById(R.id.title);
		 titleText.setText(text);
		 spec.setIndicator(indicatorView);
		 mTabHost.addTab(spec, fragmentClass, null);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the tab host reference along with the view; onActivityResult reads it, so it must
		// not run after this.
		mTabHost = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Takes the child fragment at the position of the current tab index in the child manager's
		// fragment list. A null entry there is skipped.
		Fragment currentFragment = getChildFragmentManager().getFragments().get(mTabHost.getCurrentTab());
		if (currentFragment != null){
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
