/*
 * Runs first for the "me" screen. It reads the first and last tracking dates, then passes them and
 * a has-tracking-data flag to the fragment. With data, it picks the symptoms to graph, either the
 * user's chosen symptoms or the whole symptoms group, and hands the fragment the trigger models
 * that GraphDataLoader later copies. Without data, it hands the fragment an empty trigger list and
 * returns an empty symptom list.
 */
package com.lansanix.mypso.fragments.me;

import android.content.Context;

import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.factory.TriggerTagsCursorFactory;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.preferences.UserPreferences;

import dk.alririo.platforms.bmp.loaders.AbstractLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class SymptomsDataLoader extends AbstractLoader<SymptomTagModel> {

	private final WeakReference<YouFragment> fragmentWeakReference;

	public SymptomsDataLoader(final Context context, YouFragment  fragment) {
		super(context);
		fragmentWeakReference = new WeakReference<>(fragment);
	}

	@Override
	public ArrayList<SymptomTagModel> loadInBackground() {
		ArrayList<Long> firstLastTrackingDates = INCatalogManager.getFirstLastTrackingDates(getContext());
		final YouFragment fragment = fragmentWeakReference.get();
		if (fragment != null) {
			fragment.setFirstLastTrackingDates(firstLastTrackingDates);
		}
		// The pair Long.MAX_VALUE and Long.MIN_VALUE is read as no tracking at all. The list must
		// hold at least two entries.
		boolean hasTrackingData = !(firstLastTrackingDates.get(0) == Long.MAX_VALUE && firstLastTrackingDates.get(1) == Long.MIN_VALUE);
		if (fragment != null) {
			fragment.setHasTrackingData(hasTrackingData);
		}
		ArrayList<SymptomTagModel> symptomTagModels = new ArrayList<>();
		if (hasTrackingData) {
			ArrayList<Long> trackedSymptoms = UserPreferences.getInstance().getTrackedSymptoms(getContext());
			// An empty preference means no selection was made, so every symptom in the group is
			// used, in sort_order.
			if (trackedSymptoms.isEmpty()) {
				symptomTagModels = INCatalogManager.getChildrenTags(getContext(), INCatalogManager.getSymptomsGroup(getContext()), "sort_order", false, SymptomTagsCursorFactory.FACTORY);
			} else {
				symptomTagModels = new ArrayList<>();
				SymptomTagModel symptomTagModel;
				for (Long symptomId : trackedSymptoms) {
					symptomTagModel = (SymptomTagModel) INCatalogManager.getTagByServerId(getContext(), symptomId, SymptomTagsCursorFactory.FACTORY);
					// Stored ids that no longer match a symptom tag are skipped, so the result can
					// be shorter than the preference list.
					if (symptomTagModel != null) {
						symptomTagModels.add(symptomTagModel);
					}
				}
			}
			ArrayList<TriggerTagTopTagModel> triggerTagModels = INCatalogManager.getChildrenTags(getContext(), INCatalogManager.getTriggersGroup(getContext()), "sort_order", false, TriggerTagsCursorFactory.FACTORY);
			if (fragment != null) {
				fragment.setTriggersTagModels(triggerTagModels);
			}
		} else {
			if (fragment != null) {
				// An empty list rather than null, because GraphDataLoader passes this list to
				// addAll.
				fragment.setTriggersTagModels(new ArrayList<TriggerTagTopTagModel>());
			}
		}
		return symptomTagModels;
	}
}
