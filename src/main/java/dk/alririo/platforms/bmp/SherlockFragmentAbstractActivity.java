/*
 * Base activity that shows and removes dialog fragments keyed by DialogType, plus two nested
 * helpers for fragment navigation. The dialog methods first remove any fragment already tagged
 * with the dialog type's name. DialogFragment.show then commits that same transaction, so a new
 * dialog replaces the earlier one with that tag. CustomFragmentManager swaps fragments inside
 * R.id.fragmentContainer. TabAdapter keeps the action bar tabs, a ViewPager and its TabInfo list
 * in step, and it must not be used after clearCache.
 */
package dk.alririo.platforms.bmp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.support.v7.app.ActionBarActivity;

import dk.alririo.platforms.bmp.BmpConstants.DialogType;
import dk.alririo.platforms.bmp.dialogs.ConfirmationDialog;
import dk.alririo.platforms.bmp.dialogs.DeterminateProgressDialog;
import dk.alririo.platforms.bmp.dialogs.IndeterminateProgressDialog;
import dk.alririo.platforms.bmp.dialogs.InfoDialog;
import dk.alririo.platforms.bmp.dialogs.NoInternetConnectionDialog;
import dk.alririo.platforms.bmp.dialogs.WaitDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class SherlockFragmentAbstractActivity extends ActionBarActivity {
	/**
	 * Does nothing here; subclasses that need to move on override it.
	 */
	public void advanceToTheNextActivity() {
	}

	/**
	 * Returns the dialog it showed, or null for a type that has no case below.
	 */
	public DialogFragment showDialog(DialogType dialogId, int titleId, int messageId) throws Resources.NotFoundException {
		DialogFragment dialog = null;

		try {
			// The looked-up strings are thrown away. The lookups only make an invalid title or
			// message id throw Resources.NotFoundException before any transaction starts, and this
			// holds even for types that later ignore the ids.
			getResources().getString(titleId);
			getResources().getString(messageId);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			Fragment prevDialogFragment = getSupportFragmentManager().findFragmentByTag(dialogId.toString());
			if (prevDialogFragment != null) {
				ft.remove(prevDialogFragment);
			}

			switch (dialogId) {
			case MEDIA_VIEWER_NOT_FOUND:
				dialog = InfoDialog.newInstance(titleId, messageId);
				// show adds the dialog under its tag and commits ft, so the removal above happens
				// in the same commit.
				dialog.show(ft, dialogId.toString());
				break;
			case CONFIRMATION:
				dialog = ConfirmationDialog.newInstance(titleId, messageId, android.R.drawable.ic_dialog_info);
				dialog.show(ft, dialogId.toString());
				break;
			case INFO:
				dialog = InfoDialog.newInstance(titleId, messageId);
				dialog.show(ft, dialogId.toString());
				break;
			case INFO_ERROR:
				dialog = InfoDialog.newInstance(titleId, messageId, android.R.drawable.ic_dialog_alert);
				dialog.show(ft, dialogId.toString());
				break;
			case NO_INTERNET:
				// The passed ids are not used for this type.
				dialog = NoInternetConnectionDialog.newInstance();
				dialog.show(ft, dialogId.toString());
				break;
			case INDETERMINATE:
				// The progress dialogs take only the title id.
				dialog = IndeterminateProgressDialog.newInstance(titleId);
				dialog.show(ft, dialogId.toString());
				break;
			case PROGRESS:
				dialog = DeterminateProgressDialog.newInstance(titleId);
				dialog.show(ft, dialogId.toString());
				break;
			case WAIT:
				dialog = WaitDialog.newInstance(titleId, messageId);
				dialog.show(ft, dialogId.toString());
				break;
			// FORGOT_PASSWORD lands here: ft is never committed, any earlier dialog with that tag
			// stays, and null is returned.
			default:
				break;
			}

		} catch (Resources.NotFoundException e) {
			// Rethrows unchanged, so callers see the same exception they would get without the
			// try.
			throw e;
		}

		return dialog;
	}

	/**
	 * Shows a runtime message string. It shares the INFO tag with showDialog(INFO, ...), so each
	 * replaces the other's dialog.
	 */
	public DialogFragment showInfoDialog(int titleId, String message) throws Resources.NotFoundException {
		DialogFragment dialog = null;

		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			Fragment prevDialogFragment = getSupportFragmentManager().findFragmentByTag(DialogType.INFO.toString());
			if (prevDialogFragment != null) {
				ft.remove(prevDialogFragment);
			}
			// The back stack entry lets Back reverse the whole transaction, dismissing this dialog
			// and restoring any dialog removed above.
			ft.addToBackStack(null);

			dialog = InfoDialog.newInstance(titleId, message);
			dialog.show(ft, DialogType.INFO.toString());

		} catch (Resources.NotFoundException e) {
			throw e;
		}

		return dialog;
	}

	public void removeDialog(DialogType dialogId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment prevDialogFragment = getSupportFragmentManager().findFragmentByTag(dialogId.toString());
		if (prevDialogFragment != null)
			ft.remove(prevDialogFragment);

		// Commits even when no fragment carried the tag, which gives an empty transaction.
		ft.commit();
	}
	
	public static class CustomFragmentManager {
		private ActionBarActivity activity;
		
		/**
		 * Holds a strong reference to the activity, so this helper should not outlive it.
		 */
		public CustomFragmentManager(ActionBarActivity activity){
			this.activity = activity;
		}

		public void switchToFragment(Fragment fragment, String transactionId, Boolean withAddToBackstack) {
			// Custom slide animations default to on.
			switchToFragment(fragment, transactionId, withAddToBackstack, true);
		}

		/**
		 * Both Boolean flags are unboxed below, so passing null for either throws
		 * NullPointerException.
		 */
		public void switchToFragment(Fragment fragment, String transactionId, Boolean withAddToBackstack, Boolean withCustomAnimation) {
			Fragment toAdd = fragment;
			Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(dk.alririo.platforms.bmp.R.id.fragmentContainer);

			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			
			if (withCustomAnimation) {
				// The order is enter, exit, pop enter, pop exit. The animations are set before add
				// or replace so that those operations use them.
				ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
			}

			// Replace is used when the container already holds a fragment, and add is used the
			// first time.
			if (currentFragment != null) {
				ft.replace(dk.alririo.platforms.bmp.R.id.fragmentContainer, toAdd);
			} else {
				ft.add(dk.alririo.platforms.bmp.R.id.fragmentContainer, toAdd);
			}

			if (withAddToBackstack) {
				// Records the transaction under transactionId, so Back restores the fragment that
				// was replaced.
				ft.addToBackStack(transactionId);
			}

			ft.commit();
		}
	}
	
	/**
	 * Connects the action bar tabs with a ViewPager: selecting a tab moves the
	 * pager to its page, and swiping the pager selects the matching tab. Each
	 * tab's fragment is instantiated lazily on first request.
	 */
	public static class TabAdapter extends FragmentPagerAdapter implements TabListener, OnPageChangeListener {

		/**
		 * Weak references keep the adapter from holding the activity alive. The methods below call
		 * get() directly, so they assume the activity still exists.
		 */
		protected WeakReference<ActionBar> mActionBar;

		protected WeakReference<Context> mContext;

		protected ViewPager mViewPager;

		/**
		 * A list index is also the pager position and the action bar tab index, because addTab
		 * appends to both in the same order.
		 */
		protected ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		/**
		 * Describes one tab: the fragment class and arguments used to build it, its tag and title,
		 * and the fragment once getItem has created it.
		 */
		public static final class TabInfo {
			public Fragment fragment = null;
			public final String tag;
			public final String title;
			public final Class<?> clss;
			public final Bundle args;

			TabInfo(Class<?> _class, Bundle _args, String _tag, String _title) {
				clss = _class;
				args = _args;
				tag = _tag;
				title = _title;
			}
		}

		public TabAdapter(SherlockFragmentAbstractActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = new WeakReference<Context>(activity);
			mActionBar = new WeakReference<ActionBar>(activity.getSupportActionBar());
			mViewPager = pager;
			// Attached while mTabs is still empty; each addTab call then notifies the pager of the
			// new count.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public TabAdapter(SherlockFragmentAbstractActivity activity, ViewPager pager, boolean attachAdapter) {
			super(activity.getSupportFragmentManager());
			mContext = new WeakReference<Context>(activity);
			mActionBar = new WeakReference<ActionBar>(activity.getSupportActionBar());
			mViewPager = pager;
			// Passing false leaves attaching the adapter to the caller.
			if (attachAdapter)
				mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String tag, String title) {
			TabInfo info = new TabInfo(clss, args, tag, title);
			// This same tag object is what onTabSelected later matches to find the pager position.
			tab.setTag(tag);
			tab.setTabListener(this);

			mTabs.add(info);
			mActionBar.get().addTab(tab);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		public ArrayList<TabAdapter.TabInfo> getTabs() {
			return mTabs;
		}

		@Override
		public Fragment getItem(int position) {
			// A position outside 0..getCount()-1 throws IndexOutOfBoundsException.
			TabInfo info = mTabs.get(position);

			if (info.fragment == null) {
				// Built by class name and args, so the fragment class needs a public no-argument
				// constructor. It is cached in TabInfo, so later calls return the same instance.
				Fragment f = Fragment.instantiate(mContext.get(), info.clss.getName(), info.args);
				info.fragment = f;
			}

			return info.fragment;
		}

		@Override
		public void onPageScrolled(int i, float v, int i2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the selected tab and the title in step when the user swipes the pager.
			mActionBar.get().setSelectedNavigationItem(position);
			mActionBar.get().setTitle(mTabs.get(position).title);
		}

		@Override
		public void onPageScrollStateChanged(int i) {
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
			// getTag() returns the String stored in addTab, and toString on a String returns the
			// same object. The == test therefore finds the entry registered with that exact
			// string.
			String tag = tab.getTag().toString();
			// The loop does not stop at a match, so if two entries hold the same tag object, the
			// last one decides the page.
			for (int i = 0; i < mTabs.size(); i++) {
				if (mTabs.get(i).tag == tag) {
					mViewPager.setCurrentItem(i);
					mActionBar.get().setTitle(mTabs.get(i).title);
				}
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
		}

		/**
		 * Clean cache
		 */
		public void clearCache() {
			// Empties the list and the action bar, then drops every reference. After this, any
			// method that uses mViewPager or mActionBar throws NullPointerException, so the
			// adapter has to be discarded.
			if (mTabs != null) {
				mTabs.clear();
			}
			if (mActionBar != null && mActionBar.get() != null) {
				mActionBar.get().removeAllTabs();
			}

			mViewPager = null;
			mActionBar = null;
			mContext = null;
		}
	}
}
