/*
 * Shows the quality care screen: it inflates its layout, titles the activity's custom action bar
 * and hides both side buttons, and wires the continue button to open a web page. Each click first
 * logs an analytics event, then takes the page address from a string resource, adds campaign
 * tracking parameters and hands it to the system as a view intent.
 */
package com.lansanix.mypso.fragments.qualitycare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansanix.mypso.R;
import com.lansanix.mypso.fragments.AbstractFragment;
import com.lansanix.mypso.tagmanager.GtmUtils;

public class QualityCareFragment extends AbstractFragment {

	// -----------------------------------v--------------------------:
	// Constructor

	public static QualityCareFragment	newInstance() {
		return new QualityCareFragment();
	}

	// ---------------------------------^----------------------------:

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_quality, container, false);
		initActionBar();
		return view;
	}

	// -----------------------------------v--------------------------:
	// AbstractFragment

	protected void initActionBar() {
		ActionBar actionBar = getActionBar();
		// getCustomView() must already return a view holding these ids, because this method reads
		// the custom view but never installs one.
		TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
		titleView.setText(R.string.quality_care_view_navigation_title);

		// INVISIBLE rather than GONE keeps the buttons' space, so the title keeps its place in the
		// layout.
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);
		actionBar.getCustomView().findViewById(R.id.rightButton).setVisibility(View.INVISIBLE);
	}

	// ---------------------------------^----------------------------:

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.continueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Send event to GTM
						GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.LINK_TO_QUALITY_CARE, GtmUtils.EventAction.QUALITY_CARE,
								GtmUtils.EventLabel.NA, GtmUtils.ScreenName.QUALITY_CARE);

						String urlStr = getString(R.string.quality_care_view_join_today_url);

						// Picks the separator so the added parameters form a valid query: "join"
						// becomes "join?utm_source=...", "join?a=1" becomes
						// "join?a=1&utm_source=...", and "join?a=1&" gets nothing extra.
						if (!urlStr.contains("?")) {
							urlStr += "?";
						} else if (!urlStr.endsWith("&")) {
							urlStr += "&";
						}
						urlStr += "utm_source=MyPso&utm_medium=app&utm_campaign=Join-today-app-traffic";

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
						startActivity(browserIntent);
					}
				}
		);

		// Logged once each time the view is created, whether or not the button is ever pressed.
		GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.QUALITY_CARE);
	}
}
