/*
 * Shows two top-three trigger lists side by side: the user's own most-tracked triggers and the
 * community-wide trigger percentages. When the activity is created, the fragment asks the activity
 * controller to show a progress indicator and restarts loader 0. The nested DataLoader computes
 * both lists on a background thread and pushes them into the fragment through the two setters,
 * which post the update to the UI thread. The loader returns null, so onLoadFinished only hides
 * the indicator. The loader holds the fragment through a WeakReference, so the results are dropped
 * if the fragment has been collected.
 */
package com.lansanix.mypso.fragments.community;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansanix.mypso.Controller;
import com.lansanix.mypso.R;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.StatisticTagsCursorFactory;
import com.lansanix.mypso.factory.TriggerTagsCursorFactory;
import com.lansanix.mypso.fragments.AbstractFragment;
import com.lansanix.mypso.models.ITopTagModel;
import com.lansanix.mypso.models.StatisticTagModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.tagmanager.GtmUtils;
import com.lansanix.mypso.widgets.Top3ItemsView;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompareTriggersFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Both views are assigned in onCreateView; until then they are null, and the setters ignore
	 * any results that arrive.
	 */
	private Top3ItemsView allTop3TriggersView;
	private Top3ItemsView userTop3TriggersView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_compare_triggers, container, false);
		userTop3TriggersView = (Top3ItemsView) view.findViewById(R.id.userTop3Triggers);
		allTop3TriggersView = (Top3ItemsView) view.findViewById(R.id.allTop3Triggers);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		GtmUtils.pushOpenScreenEvent(getActivity(), GtmUtils.ScreenName.COMMUNITY_TRIGGERS);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Operation SHOW_LOADER is requested with the wait and processing messages before the loader
		// starts. onLoadFinished follows with operation HIDE_LOADER.
		getActivityController().acceptOperation(Controller.SHOW_LOADER, new int[] { R.string.please_wait, R.string.processing_data_message });
		// restartLoader discards any existing loader with id 0, so the statistics are recomputed
		// every time the activity is created rather than reused.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The application context is passed so the loader does not hold the activity itself.
		return new DataLoader(getActivity().getApplicationContext(), this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// data is always null here, because the lists have already been delivered through the
		// setters during loadInBackground.
		getActivityController().acceptOperation(Controller.HIDE_LOADER, 0);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * Called from the loader's background thread. A null list means the user has no tracked
	 * triggers, and it is handed to the view unchanged.
	 */
	public void setUserTop3Triggers(final List<ITopTagModel> userTop3Triggers) {
		final Activity activity = getActivity();
		// If the view or activity is gone, the update is dropped rather than posted.
		if (userTop3TriggersView != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					userTop3TriggersView.setTop3Triggers(userTop3Triggers);
				}
			});
		}
	}

	public void setAllTop3Triggers(final List<ITopTagModel> allTop3Triggers) {
		final Activity activity = getActivity();
		if (allTop3TriggersView != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					allTop3TriggersView.setTop3Triggers(allTop3Triggers);
				}
			});
		}
	}

	public static final class DataLoader extends AbstractLoader<Object> {

		private final WeakReference<CompareTriggersFragment> fragmentWeakReference;

		private DataLoader(Context context, CompareTriggersFragment fragment) {
			super(context);
			fragmentWeakReference = new WeakReference<>(fragment);
		}

		@Override
		public ArrayList<Object> loadInBackground() {
			List<ITopTagModel> top3UserTriggers = null;
			List<ITopTagModel> top3AllUsersTriggers = null;
			// All triggers in the triggers group, ordered by sort_order, are the candidates for
			// both lists.
			ArrayList<TriggerTagTopTagModel> triggersTagModels = INCatalogManager.getChildrenTags(getContext(), INCatalogManager.getTriggersGroup(getContext()), "sort_order", false, TriggerTagsCursorFactory.FACTORY);
			Map<TriggerTagTopTagModel, Integer> userTriggersTracked = new HashMap<>();
			Map<TriggerTagTopTagModel, Float> allUsersTriggersTracked = new HashMap<>();
			Integer count;
			int totalCount = 0;
			TriggerTagTopTagModel triggerTagModel;
			StatisticTagModel statisticTagModel;
			for (int i = 0, size = triggersTagModels.size(); i < size; i++) {
				triggerTagModel = triggersTagModels.get(i);
				// Items the user has tracked for this trigger. It is unboxed in the comparison and
				// in the running total, so it must not be null.
				count = INCatalogManager.getCountOfTagItems(getContext(), triggerTagModel, true);
				if (count > 0)
					userTriggersTracked.put(triggerTagModel.getCopy(), count);
				statisticTagModel = (StatisticTagModel) INCatalogManager.getTagByElementKey(getContext(), triggerTagModel.getStatisticsElementKey(), StatisticTagsCursorFactory.FACTORY);
				// Every trigger enters the community map, even one with a user count of zero.
				allUsersTriggersTracked.put(triggerTagModel.getCopy(), statisticTagModel.getStatisticsPercentageAllUsers());
				totalCount += count;
			}
			for (Iterator<TriggerTagTopTagModel> iterator = userTriggersTracked.keySet().iterator(); iterator.hasNext(); ) {
				triggerTagModel = iterator.next();
				// Share of all the user's tracked trigger items. For counts 6, 3 and 1, totalCount
				// is 10, giving 60, 30 and 10. Every key here has a count above zero, so
				// totalCount is positive whenever this loop runs.
				triggerTagModel.setPercentage(userTriggersTracked.get(triggerTagModel) * 100.0F / totalCount);
			}
			for (Iterator<TriggerTagTopTagModel> iterator = allUsersTriggersTracked.keySet().iterator(); iterator.hasNext(); ) {
				triggerTagModel = iterator.next();
				// The community value is stored as read from the statistic tag, with no rescaling.
				triggerTagModel.setPercentage(allUsersTriggersTracked.get(triggerTagModel));
			}
			if (!userTriggersTracked.isEmpty())
				top3UserTriggers = INCatalogManager.getTopTags(userTriggersTracked, 3);
			if (!allUsersTriggersTracked.isEmpty())
				top3AllUsersTriggers = INCatalogManager.getTopTags(allUsersTriggersTracked, 3);

			CompareTriggersFragment fragment = fragmentWeakReference.get();
			if (fragment != null) {
				fragment.setUserTop3Triggers(top3UserTriggers);
				fragment.setAllTop3Triggers(top3AllUsersTriggers);
			}
			// The result is unused because both lists were already handed to the fragment.
			return null;
		}
	}
}
