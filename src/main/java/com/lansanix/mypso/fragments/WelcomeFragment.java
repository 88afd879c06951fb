/*
 * Runs the five-slide welcome tour. Each slide shows an image and text in a swipeable pager, and
 * the action bar title and an analytics screen event follow the selected slide. onCreateView wires
 * the views and the action bar; onViewCreated then fills the adapter with the fixed slide list and
 * pushes the first slide's title. That order matters because onPageSelected writes to the title
 * view that initActionBar finds. The continue button is gated by the legal-terms checkbox, and
 * both it and the legal-terms text go through onClick, which logs an action event for the current
 * slide and hands navigation to the activity controller.
 */
package com.lansanix.mypso.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.widgets.CustomViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Stack;

public class WelcomeFragment extends AbstractViewPagerFragment implements View.OnClickListener {

    private CirclePageIndicator circlePagerIndicator;
    private Button continueButton;
    private TextView actionBarTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        circlePagerIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        circlePagerIndicator.setRadius(12);
        circlePagerIndicator.setFillColor(getResources().getColor(R.color.white));

        pager = (CustomViewPager) view.findViewById(R.id.viewPager);

        // Software layering is applied only when the device supports Honeycomb but not Jelly Bean;
        // elsewhere the pager keeps its default layer type.
        if (Constants.SUPPORTS_JELLYBEAN == false && Constants.SUPPORTS_HONEYCOMB) {
            pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        continueButton = (Button) view.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.acceptLegalTermsCheck);
        // The continue button follows the checkbox exactly, so the user can continue only while
        // the legal terms are ticked; before the first change its state comes from the layout.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                continueButton.setEnabled(isChecked);
            }
        });


        // The legal-terms text shares onClick with the continue button, which tells them apart by
        // view id.
        view.findViewById(R.id.acceptLegalTermsText).setOnClickListener(this);

        // Must run here, before onViewCreated, because onPageSelected writes to actionBarTitle,
        // which only initActionBar sets.
        initActionBar();

        return view;
    }


    /**
     * Replaces the action bar's content with a custom layout that shows only the title; both side
     * buttons are hidden but keep their space, since INVISIBLE rather than GONE is used.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_layout);
        actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
        actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);
        actionBar.getCustomView().findViewById(R.id.rightButton).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is kept in a field across view recreation, so only a fresh fragment creates
        // one, while the slide data is set again every time.
        if (pagerAdapter == null) {
            pagerAdapter = new FeedbackPagerAdapter(getActivity(), this);
        }
        // The order of this list defines page indices 0 to 4, which getScreenName maps to
        // analytics names.
        ArrayList<Screen> screens = new ArrayList<Screen>();
        screens.add(new Screen(R.drawable.lang_welcome_slide_show_image1, R.string.welcome_view_navigation_bar_title_for_slide_1, R.string.welcome_view_text_for_slide_1));
        screens.add(new Screen(R.drawable.lang_welcome_slide_show_image2, R.string.welcome_view_navigation_bar_title_for_slide_2, R.string.welcome_view_text_for_slide_2));
        screens.add(new Screen(R.drawable.lang_welcome_slide_show_image3, R.string.welcome_view_navigation_bar_title_for_slide_3, R.string.welcome_view_text_for_slide_3));
        screens.add(new Screen(R.drawable.lang_welcome_slide_show_image4, R.string.welcome_view_navigation_bar_title_for_slide_4, R.string.welcome_view_text_for_slide_4));
        screens.add(new Screen(R.drawable.lang_welcome_slide_show_image5, R.string.welcome_view_navigation_bar_title_for_slide_5, R.string.welcome_view_text_for_slide_5));
        pagerAdapter.setData(screens);
        // Attaching only when the pager has no adapter avoids resetting a pager and indicator that
        // are already wired.
        if (pager.getAdapter() == null) {
            pager.setAdapter(pagerAdapter);
            circlePagerIndicator.setViewPager(pager);
        }

        // Showing the first page fires no page-change callback, so slide 0's title and open-screen
        // event are pushed by hand.
        onPageSelected(0);
        // The listener goes on the indicator, which after setViewPager receives the pager's page
        // changes and forwards them here.
        circlePagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                WelcomeFragment.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Reads the title resource id of the Screen at position, sets it on the action bar, then logs
     * that slide's screen name.
     */
    private void onPageSelected(int position) {
        actionBarTitle.setText(((Screen) pagerAdapter.getItemAtPosition(position)).title);
        GtmUtils.pushOpenScreenEvent(getActivity(), getScreenName(position));
    }

    @Override
    protected ActionBar getActionBar() {
        // Requires the host to be an ActionBarActivity; any other host makes this cast throw
        // ClassCastException.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }


    @Override
    public void onClick(View v) {
        // The screen name comes from the slide showing at tap time, so tapping continue on the
        // third slide (index 2) reports INTRODUCTION_3_MY_PHOTOS.
        int screen = pager.getCurrentItem();
        GtmUtils.ScreenName screenName = getScreenName(screen);
        switch (v.getId()) {
            case R.id.acceptLegalTermsText:
                GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.INTRODUCTION_SCREEN, GtmUtils.EventAction.LEGAL_TERMS, screenName);
                activityController.acceptOperation(Controller.GO_TO_LEGAL_TERMS);
                break;
            case R.id.continueButton:
                GtmUtils.pushActionEvent(getActivity(), GtmUtils.EventCategory.INTRODUCTION_SCREEN, GtmUtils.EventAction.CONTINUE, screenName);
                activityController.acceptOperation(Controller.GO_TO_MAIN_SCREEN);
                break;
        }
    }

    /**
     * Indices 1 to 4 get their own names, while index 0 and any other value fall to INTRODUCTION.
     */
    private GtmUtils.ScreenName getScreenName(int screen) {
        GtmUtils.ScreenName screenName;
        switch (screen) {
            case 1:
                screenName = GtmUtils.ScreenName.INTRODUCTION_2_TRIGGERS;
                break;
            case 2:
                screenName = GtmUtils.ScreenName.INTRODUCTION_3_MY_PHOTOS;
                break;
            case 3:
                screenName = GtmUtils.ScreenName.INTRODUCTION_4_COMMUNITY;
                break;
            case 4:
                screenName = GtmUtils.ScreenName.INTRODUCTION_5_PDF_REPORT;
                break;
            default:
                screenName = GtmUtils.ScreenName.INTRODUCTION;
                break;
        }
        return screenName;
    }


    /**
     * Holds resource ids only: title for the action bar, description and imageId for the adapter's
     * page view.
     */
    private class Screen {
        public Screen(int imageId, int title, int description) {
            this.imageId = imageId;
            this.title = title;
            this.description = description;
        }

        int imageId;
        int description;
        int title;
    }

    private static final class FeedbackPagerAdapter extends DetailsPagerAdapter {
        private LayoutInflater mInflater;
        /**
         * Views removed in destroyItem wait here and are popped by the next instantiateItem
         * instead of being inflated again.
         */
        private Stack<View> mRecycledViewsList = new Stack<View>();

        public FeedbackPagerAdapter(Context c, ActionTaker aTaker) {
            super(c, aTaker);
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recycled view still shows its previous slide, so the description and image are
            // always set again below.
            View v = inflateOrRecycleView(container.getContext());
            Screen screen = (Screen) data.get(position);
            ((TextView) v.findViewById(android.R.id.text2)).setText(screen.description);
            ((ImageView) v.findViewById(R.id.imageView)).setImageDrawable(v.getResources().getDrawable(screen.imageId));
            container.addView(v, 0);
            // The returned view is also the page key that the pager hands back to destroyItem.
            return v;
        }

        private View inflateOrRecycleView(Context context) {
            // The inflater is taken again from the container's context on each call, replacing the
            // one made in the constructor.
            mInflater = LayoutInflater.from(context);
            View viewToReturn;
            // inflate new view if the reuse list is empty, otherwise deque a existing view
            if (mRecycledViewsList.isEmpty()) {
                viewToReturn = mInflater.inflate(R.layout.welcome_wizard_page_layout, null, false);
            } else {
                viewToReturn = mRecycledViewsList.pop();
            }
            return viewToReturn;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // The container is assumed to be a ViewPager; the view is detached before being
            // stacked so it has no parent when reused.
            ViewPager pager = (ViewPager) container;
            View recycledView = (View) view;
            pager.removeView(recycledView);
            mRecycledViewsList.push(recycledView);
        }
    }
}
