/*
 * Builds the graph data for the "me" screen on a background thread. For each symptom model it
 * fills historyItemsMap with one rating per period, with the periods given by the parallel start
 * and end arrays. It also rates one period before and one after the shown range, placing each as a
 * point whose x is counted in periods. If the fragment still exists, the loader then refills the
 * fragment's per-period maps for medication-taking type, top three triggers and top three
 * adherence answers. The symptom models passed in are changed in place and returned as the same
 * list, and the readable database opened at the start is closed on both return paths.
 */
package com.lansanix.mypso.fragments.me;

import android.content.Context;

import com.jjoe64.graphview.invictus.InvictusDataPoint;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.QuestionAdherenceTagsCursorFactory;
import com.lansanix.mypso.models.AdherenceTagModel;
import com.lansanix.mypso.models.ITopTagModel;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.widgets.graph.CalendarController;

import dk.alririo.platforms.bmp.db.ProductsTableDbAdapter;
import dk.alririo.platforms.bmp.loaders.AbstractLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GraphDataLoader extends AbstractLoader<SymptomTagModel> {

	/**
	 * Supplied by the caller and changed in place: history, previousItem and nextItem are
	 * rewritten for each model.
	 */
	private final ArrayList<SymptomTagModel> mSymptomTagModels;
	private CalendarController.PERIOD_TYPE mPeriodType;
	/**
	 * mStartDate and mEndDate are parallel, with index i bounding period i. Both are read at index
	 * 0 and at the last index, so they must be non-empty.
	 */
	private final long[] mStartDate;
	private final long[] mEndDate;
	private final WeakReference<YouFragment> fragmentWeakReference;

	public GraphDataLoader(final Context context, YouFragment  fragment, final ArrayList<SymptomTagModel> symptomTagModels, final CalendarController.PERIOD_TYPE periodType, final long[]
            startDate, final long[] endDate) {
		super(context);
		mSymptomTagModels = symptomTagModels;
		mPeriodType = periodType;
		mStartDate = startDate;
		mEndDate = endDate;
		fragmentWeakReference = new WeakReference<>(fragment);
	}

	@Override
	public ArrayList<SymptomTagModel> loadInBackground() {
		ProductsTableDbAdapter prodAdapter = new ProductsTableDbAdapter(getContext());
		prodAdapter.openReadableDatabase();
		float ratingValue;
		Calendar calendar;
		long nextTimestamp;
		long prevTimestamp;
		long prevItemEndTimestamp;
		long prevItemStartTimestamp;
		long nextItemEndTimestamp;
		long nextItemStartTimestamp;
		int splitDays;
		for (SymptomTagModel symptomTagModel : mSymptomTagModels) {
			// The map is cleared first so a reused model keeps no periods from an earlier range.
			symptomTagModel.historyItemsMap.clear();
			for (int ind = 0; ind < mStartDate.length; ind++) {
                // Keys are period indexes 0 to length-1, matching the keys of the fragment's maps
                // below.
                symptomTagModel.historyItemsMap.put(ind,
                    INCatalogManager.getRatingValueForSymptom(prodAdapter, symptomTagModel, mStartDate[ind], mEndDate[ind]));
			}
			// These timestamps come from ratings before the first period start and after the last
			// period end, and they anchor the neighbouring points.
			prevTimestamp = INCatalogManager.getPreviousRatingValueForSymptom(prodAdapter, symptomTagModel, mStartDate[0]);
			nextTimestamp = INCatalogManager.getNextRatingValueForSymptom(prodAdapter, symptomTagModel, mEndDate[mStartDate.length - 1]);
			calendar = DateUtils.getGMTCalendar();
			// WEEK_STATE uses day-long neighbour periods; every other period type uses month-long
			// ones.
			switch (mPeriodType) {
				case WEEK_STATE:
					splitDays = 1;
					calendar.setTimeInMillis(prevTimestamp);
					prevItemStartTimestamp = DateUtils.removeTime(calendar);
					calendar.setTimeInMillis(nextTimestamp);
					nextItemStartTimestamp = DateUtils.removeTime(calendar);
					// The neighbour window runs from the removeTime result for the rating's day to
					// one day later.
					prevItemEndTimestamp = DateUtils.addDays(prevItemStartTimestamp, 1);
					nextItemEndTimestamp = DateUtils.addDays(nextItemStartTimestamp, 1);
					break;
				default:
					splitDays = 30;
					calendar = DateUtils.getGMTCalendar(prevTimestamp);
					// The window ends on the last day of the rating's month at 23:59:59, with the
					// millisecond field set to 59.
					calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					calendar.set(Calendar.MILLISECOND, 59);
					prevItemEndTimestamp = calendar.getTimeInMillis();
					// The start is the last day of the month before at the same time. For a rating
					// on 15 March of a non-leap year, the window runs from 28 Feb 23:59:59 to 31
					// Mar 23:59:59.
					calendar.add(Calendar.MONTH, -1);
					calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
					prevItemStartTimestamp = calendar.getTimeInMillis();

					calendar = DateUtils.getGMTCalendar(nextTimestamp);
					calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					calendar.set(Calendar.MILLISECOND, 59);
					nextItemEndTimestamp = calendar.getTimeInMillis();
					calendar.add(Calendar.MONTH, -1);
					calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
					nextItemStartTimestamp = calendar.getTimeInMillis();
					break;
			}
			// x positions are measured in periods (days or ~months) relative to the first period end
			ratingValue = INCatalogManager.getRatingValueForSymptom(prodAdapter, symptomTagModel, prevItemStartTimestamp, prevItemEndTimestamp);
			// Long division truncates toward zero at each step. In month mode, an end 61 days
			// before mEndDate[0] gives 5,270,400,000 ms, then /30 = 175,680,000, and after the day
			// conversion the result is 2033 ms-per-day units /1000 = 2, so x = -2.
			symptomTagModel.previousItem.x = ((prevItemEndTimestamp - mEndDate[0]) / splitDays / 24L / 60L / 60L / 1000L);
			symptomTagModel.previousItem.y = ratingValue;

			ratingValue = INCatalogManager.getRatingValueForSymptom(prodAdapter, symptomTagModel, nextItemStartTimestamp, nextItemEndTimestamp);
			symptomTagModel.nextItem.x = ((nextItemEndTimestamp - mEndDate[0]) / splitDays / 24L / 60L / 60L / 1000L);
			symptomTagModel.nextItem.y = ratingValue;
		}

		YouFragment fragment = fragmentWeakReference.get();
		// With the fragment gone there is nowhere to store the trigger and adherence statistics,
		// so only the symptom data is returned.
		if (fragment == null) {
			prodAdapter.closeDatabase();
			return mSymptomTagModels;
		}
		// These maps belong to the fragment and are cleared and refilled in place from this
		// background thread.
		HashMap<Integer, List<ITopTagModel>> top3triggers = fragment.getTop3triggers();
		HashMap<Integer, List<ITopTagModel>> top3Adherence = fragment.getTop3Adherence();
		HashMap<Integer, InvictusDataPoint.DataPointType> takeMedication = fragment.getTakeMedication();
		top3triggers.clear();
		top3Adherence.clear();
		takeMedication.clear();
		ArrayList<TriggerTagTopTagModel> triggersTagModels = new ArrayList<>();
		// Iterates a local copy of the fragment's trigger list, which is empty when
		// SymptomsDataLoader found no tracking data.
		triggersTagModels.addAll(fragment.getTriggersTagModels());
		List<ITopTagModel> top3Tags;
		Map<TriggerTagTopTagModel, Integer> triggerTracked = new HashMap<>();
		Map<AdherenceTagModel, Integer> adherenceTagsStatistics = new HashMap<>();
		Integer count;
		int totalCount;
		TriggerTagTopTagModel triggerTagModel;
		AdherenceTagModel adherenceTag;
		ArrayList<AdherenceTagModel> adherenceTags = INCatalogManager.getChildrenTags(getContext(), INCatalogManager.getSymptomsQuestionAdherenceGroup(getContext()), "sort_order", false, QuestionAdherenceTagsCursorFactory.FACTORY);
		float countOfTakeMedicationItemsBetweenTimestamps;
		float countOfNotAllTheTimeTakeMedicationItemsBetweenTimestamps;
		float countOfDoesntUseAnyTakeMedicationItemsBetweenTimestamps;
		InvictusDataPoint.DataPointType takeMedicationType;

		for (int i = 0; i < mStartDate.length; i++) {
			// Re-read on every period, though it does not depend on i.
			long areYouTakingMedicationGroupServerId = INCatalogManager.getAreYouTakingMedicationGroup(getContext()).getServerId();
			countOfTakeMedicationItemsBetweenTimestamps = INCatalogManager.getCountOfTakeMedicationItemsBetweenTimestamps(prodAdapter, areYouTakingMedicationGroupServerId, mStartDate[i], mEndDate[i], 1);
			countOfNotAllTheTimeTakeMedicationItemsBetweenTimestamps = INCatalogManager.getCountOfTakeMedicationItemsBetweenTimestamps(prodAdapter, areYouTakingMedicationGroupServerId, mStartDate[i], mEndDate[i], 2);
			countOfDoesntUseAnyTakeMedicationItemsBetweenTimestamps = INCatalogManager.getCountOfTakeMedicationItemsBetweenTimestamps(prodAdapter, areYouTakingMedicationGroupServerId, mStartDate[i], mEndDate[i], 3);
			// a single kind of answer in the period gives that type, a mix of answers counts as "not all the time"
			if (countOfTakeMedicationItemsBetweenTimestamps > 0 && countOfNotAllTheTimeTakeMedicationItemsBetweenTimestamps == 0 && countOfDoesntUseAnyTakeMedicationItemsBetweenTimestamps == 0) {
				takeMedicationType = InvictusDataPoint.DataPointType.MOST_OF_THE_TIME;
			} else if (countOfDoesntUseAnyTakeMedicationItemsBetweenTimestamps > 0 && countOfNotAllTheTimeTakeMedicationItemsBetweenTimestamps == 0 && countOfTakeMedicationItemsBetweenTimestamps == 0) {
				takeMedicationType = InvictusDataPoint.DataPointType.I_DONT_USE_ANY;
			} else if (countOfNotAllTheTimeTakeMedicationItemsBetweenTimestamps > 0 || countOfTakeMedicationItemsBetweenTimestamps > 0 || countOfDoesntUseAnyTakeMedicationItemsBetweenTimestamps > 0) {
				takeMedicationType = InvictusDataPoint.DataPointType.NOT_ALL_THE_TIME;
			} else {
				takeMedicationType = InvictusDataPoint.DataPointType.NONE;
			}

			// Every period index gets an entry, even when its type is NONE.
			takeMedication.put(i, takeMedicationType);

			// Reset for each period, so the percentages below are shares within period i only.
			totalCount = 0;
			triggerTracked.clear();
			for (int j = 0, size = triggersTagModels.size(); j < size; j++) {
				triggerTagModel = triggersTagModels.get(j);
				count = INCatalogManager.getCountItemsBetweenTimestamps(prodAdapter, triggerTagModel.getServerId(), mStartDate[i], mEndDate[i]);
				if (count > 0)
					triggerTracked.put(triggerTagModel.getCopy(), count);
				totalCount += count;
			}
			for (Iterator<TriggerTagTopTagModel> iterator = triggerTracked.keySet().iterator(); iterator.hasNext(); ) {
				triggerTagModel = iterator.next();
				// Every key has a count above zero, so totalCount is positive here. For counts 3
				// and 1, the shares are 75 and 25.
				triggerTagModel.setPercentage(triggerTracked.get(triggerTagModel) * 100.0F / totalCount);
			}
			// A period with no tracked triggers gets no key in top3triggers at all, rather than an
			// empty list.
			if (!triggerTracked.isEmpty()) {
				top3Tags = INCatalogManager.getTopTags(triggerTracked, 3);
				top3triggers.put(i, top3Tags);
			}

			totalCount = 0;
			adherenceTagsStatistics.clear();
			// Adherence answers follow the same per-period counting, share and top-three steps as
			// the triggers above.
			for (Iterator<AdherenceTagModel> iterator = adherenceTags.iterator(); iterator.hasNext(); ) {
				adherenceTag = iterator.next();
				count = INCatalogManager.getCountItemsBetweenTimestamps(prodAdapter, adherenceTag.getServerId(), mStartDate[i], mEndDate[i]);
				if (count > 0)
					adherenceTagsStatistics.put(adherenceTag.getCopy(), count);
				totalCount += count;
			}
			for (Iterator<AdherenceTagModel> iterator = adherenceTagsStatistics.keySet().iterator(); iterator.hasNext(); ) {
				adherenceTag = iterator.next();
				adherenceTag.setPercentage(adherenceTagsStatistics.get(adherenceTag) * 100.0F / totalCount);
			}
			// As with triggers, a period with no adherence items is left out of top3Adherence.
			if (!adherenceTagsStatistics.isEmpty()) {
				top3Tags = INCatalogManager.getTopTags(adherenceTagsStatistics, 3);
				top3Adherence.put(i, top3Tags);
			}
		}
		prodAdapter.closeDatabase();
		// Clears only the local copy; the fragment's trigger list is untouched.
		triggersTagModels.clear();
		return mSymptomTagModels;
	}

}
