/*
 * Extends the platform tags adapter with transactional writes for the symptom report, the trigger
 * report and attaching media to a tag. Each method opens the shared writable database, begins a
 * transaction, runs its inserts and soft deletes, and marks success only when every step passed.
 * Its finally block ends the transaction and closes the database on every exit from the try.
 * Observers of Tags.CONTENT_URI are notified afterwards, except when an SQLException was caught.
 */
package com.lansanix.mypso.accesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lansanix.mypso.models.AdherenceTagModel;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.utils.DateUtils;

import dk.alririo.platforms.bmp.providers.models.ItemModel;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;
import dk.alririo.platforms.bmp.providers.tags.Tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagsAdapter extends dk.alririo.platforms.bmp.accesslayer.TagsAdapter {

	public TagsAdapter (Context activity)
	{
		super (activity);
	}

	/**
	 * Inserts the User tracking Data on symptoms report screen
	 * @param usertracking
	 * @param areYouTakingMedicationItem
	 * @param adherenceTopTag
	 * @param areYouTakingRelationMedicationItem
	 * @param readrGroupID
	 * @param writerGroupID
	 * @param familyId
	 */
	public final boolean insertUpdateUserTrackSymptomsReport(Map<SymptomTagModel, UserTrackingItemModel> usertracking, UserTrackingItemModel areYouTakingMedicationItem,
														AdherenceTagModel adherenceTopTag, UserTrackingItemModel areYouTakingRelationMedicationItem, long readrGroupID, long writerGroupID , int familyId)
	{
		// If usertracking or adapter is null, nothing is written, but the change is still notified
		// and true is returned.
		if (usertracking != null && adapter != null)
		{
			// Taken from the GMT calendar and used only to name the adherence item.
			String currentDateString = DateUtils.getDateString(DateUtils.getGMTCalendar().getTime());

			adapter.openWritableDatabase ();
			adapter.beginTransaction ();

			try
			{
				// traverse different tags
				for (SymptomTagModel symptomTag : usertracking.keySet())
				{
					// Each symptom's single tracking item is wrapped in a one-element list because
					// customInsertItemsToTag takes a list.
					UserTrackingItemModel selectedItemNew = usertracking.get(symptomTag);
					List<ItemModel> selectedItemForModelList = new ArrayList<> ();
					selectedItemForModelList.add (selectedItemNew);
					// On failure the transaction is ended without being marked successful; the
					// finally block still runs its own end and close.
					if (!customInsertItemsToTag(symptomTag, selectedItemForModelList, readrGroupID, writerGroupID, familyId, false))
					{
						adapter.endTransaction ();
						adapter.closeDatabase ();
						return false;
					}
				}

				// write are you taking your medication item
				insertUpdateItem(INCatalogManager.getAreYouTakingMedicationGroup(context), areYouTakingMedicationItem, readrGroupID, writerGroupID, familyId);

				// Check if old value is there, then delete from database
				if (areYouTakingRelationMedicationItem != null) {
					// Shares this method's database adapter, so the soft delete runs on the same
					// open database.
					ItemsAdapter itemsAdapter = new ItemsAdapter(context, adapter);
					// The old relation item is flagged as deleted and updated rather than removed
					// from the table.
					areYouTakingRelationMedicationItem.setIsDeleted(1);
					itemsAdapter.updateItem(areYouTakingRelationMedicationItem, familyId);
				}

				if (adherenceTopTag != null)
				{
					List<ItemModel> adherenceItems = new ArrayList<> ();
					ItemModel item = new ItemModel ();
					// A new item named with the current date string records this report under the
					// adherence tag.
					item.setName("Data / user tracking " + currentDateString);
					adherenceItems.add(item);

					if (!customInsertItemsToTag(adherenceTopTag, adherenceItems, readrGroupID, writerGroupID, familyId, false))
					{
						adapter.endTransaction ();
						adapter.closeDatabase ();
						return false;
					}
				}

				// Reached only when every symptom tag and, if present, the adherence tag were
				// written.
				adapter.setTranasactionSuccessfull ();

			} catch (SQLException ex)
			{
				// Returning here leaves the transaction unmarked and skips the change notification
				// below.
				ex.printStackTrace();
				return false;
			} finally
			{
				adapter.endTransaction ();
				adapter.closeDatabase ();
			}
		}

		context.getContentResolver().notifyChange(Tags.CONTENT_URI, null);

		return true;
	}

	/**
	 * Inserts the User tracking Trigger Data on Triggers report screen
	 * @param selectedItems
	 * @param deletedItems
	 * @param readerGroupId
	 * @param writerGroupId
	 * @param familyId
	 */
	public boolean insertUpdateUserTrackTriggersReport(HashMap<TriggerTagTopTagModel, UserTrackingItemModel> selectedItems, ArrayList<UserTrackingItemModel> deletedItems, long readerGroupId,
			long writerGroupId, int familyId)
	{
		// selectedItems and deletedItems must not be null, because both are iterated without a
		// check.
		if (adapter != null)
		{
			adapter.openWritableDatabase ();
			adapter.beginTransaction ();

			try
			{
				// Saving user tracking data
				boolean userTrackingResult = true;
				// Created once and reused for every soft delete below.
				ItemsAdapter itemsAdapter = new ItemsAdapter(context, adapter);
				for (TriggerTagTopTagModel topTagModel : selectedItems.keySet())
				{
					UserTrackingItemModel userTrackingItem = selectedItems.get(topTagModel);
					List<ItemModel> items = new ArrayList<> ();
					items.add(userTrackingItem);
					// Stops at the first top tag whose item cannot be inserted.
					userTrackingResult = customInsertItemsToTag(topTagModel, items, readerGroupId, writerGroupId, familyId, false);
					if (!userTrackingResult) {
						adapter.endTransaction ();
						adapter.closeDatabase ();
						return false;
					}
				}

				// Removed selections are flagged as deleted and updated rather than deleted from
				// the table.
				for (UserTrackingItemModel item : deletedItems) {
					item.setIsDeleted(1);
					itemsAdapter.updateItem(item, familyId);
				}
				adapter.setTranasactionSuccessfull ();

			} catch (SQLException ex)
			{
				ex.printStackTrace();
				return false;
			} finally
			{
				adapter.endTransaction ();
				adapter.closeDatabase ();
			}
		}

		context.getContentResolver().notifyChange(Tags.CONTENT_URI, null);

		return true;
	}

	@Override
	public boolean insertMediaForTag(TagModel tag, long readrGroupID,
			long writerGroupID, int familyId) {
		if (adapter != null)
		{
			adapter.openWritableDatabase ();
			adapter.beginTransaction ();
			// Holds the row id returned by the most recent relation insert.
			long result = 1;
			try
			{
				// With no media, the empty transaction is marked successful and true is returned.
				if (tag.getMediaSize() > 0)
				{
					boolean insertMediaResult = true;
					// Uses the platform MediaAdapter rather than this package's subclass, built on
					// the same database adapter.
					dk.alririo.platforms.bmp.accesslayer.MediaAdapter mediaAdapter = new dk.alririo.platforms.bmp.accesslayer.MediaAdapter(context, adapter);

					ContentValues toAddMedia = new ContentValues ();
					ContentValues toAddMediaRelation = new ContentValues ();
					int mediaIndex = 0;

					for (MediaItemTagModel media : tag.getMedia()) {
						// Both ContentValues are reused across iterations, so each is cleared
						// before it is filled.
						toAddMedia.clear ();
						insertMediaResult = mediaAdapter.insertMedia(media, readrGroupID, writerGroupID, familyId, toAddMedia);
						if (!insertMediaResult) {
							// Returning here skips marking the transaction successful, so the
							// finally block ends it that way.
							return false;
						}

						// Incremented before use, so sort_order starts at 1; for example, three
						// media get 1, 2 and 3.
						mediaIndex++;

						// Associate media and tag in relationships table
						toAddMediaRelation.clear ();
						// The relation row links the media and the tag by their server ids.
						toAddMediaRelation.put ("media_id", media.getServerId ());
						toAddMediaRelation.put ("cat_id", tag.getServerId ());
						toAddMediaRelation.put ("sort_order", mediaIndex);

						result = adapter.getDb().insertWithOnConflict ("categories_to_media", null, toAddMediaRelation, SQLiteDatabase.CONFLICT_IGNORE);
						// A negative result from insertWithOnConflict is treated as failure and
						// ends the loop.
						if (result < 0)
						{
							return false;
						}
					}
				}

				adapter.setTranasactionSuccessfull ();

			} catch (SQLException ex)
			{
				ex.printStackTrace();
				return false;
			} finally
			{
				adapter.endTransaction ();
				adapter.closeDatabase ();
			}
		}

		context.getContentResolver().notifyChange(Tags.CONTENT_URI, null);

		return true;
	}
}
