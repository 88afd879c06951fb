package com.lansanix.mypso.accesslayer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.lansanix.mypso.R;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.factory.TipTagsCursorFactory;
import com.lansanix.mypso.factory.TriggerTagsCursorFactory;
import com.lansanix.mypso.models.BodyPartSelectionModel;
import com.lansanix.mypso.models.ITopTagModel;
import com.lansanix.mypso.models.Point;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.TipTagModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.widgets.BodyHolder;

import dk.alririo.platforms.bmp.accesslayer.CatalogManager;
import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.db.ProductsTableDbAdapter;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.factory.ItemsCursorFactory;
import dk.alririo.platforms.bmp.factory.TagsCursorFactory;
import dk.alririo.platforms.bmp.providers.items.Items;
import dk.alririo.platforms.bmp.providers.models.ItemModel;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;
import dk.alririo.platforms.bmp.providers.tags.Tags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/*
 Catalog manager for the app's tags, items and media.
 */
public class INCatalogManager extends CatalogManager
{
	//cached tags
	private static TagModel symptomsGroupTagModel = null;
	private static TagModel triggersGroupTagModel = null;
	private static TagModel questionAdherenceTagModel = null;
	private static TagModel areYouTakingMedicationGroup = null;
	private static TagModel photosRootTag = null;
	private static TagModel trackingTipsRootTag = null;


	/**
	 * Looked up once and kept in a static field for the whole process. A missing tag returns null
	 * and is not cached, so the lookup runs again on the next call. The same applies to the other
	 * group getters below.
	 */
	public static TagModel getSymptomsGroup(Context context)
	{
		if(null == symptomsGroupTagModel)
		{
			symptomsGroupTagModel = INCatalogManager.getTagByElementKey(context, "INVICTUS_SYMPTOMS");
		}
		return symptomsGroupTagModel;
	}

	public static TagModel getTriggersGroup(Context context)
	{
		if(null == triggersGroupTagModel)
		{
			triggersGroupTagModel = INCatalogManager.getTagByElementKey(context, "INVICTUS_TRIGGERS");
		}
		return triggersGroupTagModel;
	}

	public static TagModel getSymptomsQuestionAdherenceGroup(Context context)
	{
		if(null == questionAdherenceTagModel)
		{
			questionAdherenceTagModel = INCatalogManager.getTagByElementKey(context, "INVICTUS_SYMPTOMS_QUESTION_ADHERENCE");
		}
		return questionAdherenceTagModel;
	}

	public static TagModel getAreYouTakingMedicationGroup(Context context)
	{
		if(null == areYouTakingMedicationGroup)
		{
			areYouTakingMedicationGroup = INCatalogManager.getTagByElementKey(context, "INVICTUS_SYMPTOMS_ARE_YOU_TAKING_MEDICATION");
		}
		return areYouTakingMedicationGroup;
	}


	public static TagModel getPhotosGroup(Context ctx)
	{
		if(null == photosRootTag)
		{
			photosRootTag = INCatalogManager.getTagByElementKey(ctx, "INVICTUS_PHOTOS");
		}
		return photosRootTag;
	}

	public static TagModel getTrackingTipsRootTag(Context ctx)
	{
		if(null == trackingTipsRootTag)
		{
			trackingTipsRootTag = INCatalogManager.getTagByElementKey(ctx, "INVICTUS_TRACKING_TIPS");
		}
		return trackingTipsRootTag;
	}


	/**
	 * Returns the server IDs of all children tags of the given parent tag
	 *
	 * @param ctx - the contex for the acces layer
	 * @param parentTag - the parent tag to fetch children tags for
	 * @param sortColumn - the column to sort by
	 * @param privateEntriesOnly - if true, only private entries will be returned
	 * @param maxReturnedItems - limit for the number of fetched IDs
	 * @return - arraylist of tag server IDs
	 */
	public static ArrayList<Long> getChildrenTagIds(Context ctx, TagModel parentTag, String sortColumn, boolean privateEntriesOnly, int maxReturnedItems)
	{
		ArrayList<Long> toReturn = new ArrayList<Long>();

		// A null parent gives an empty list without running a query.
		if(null != parentTag)
		{
			String selectTagsBy = "parent_tag_id=?";
			String[] parameters = new String[] {String.valueOf(parentTag.getServerId())};

			// Restricts to private entries by matching is_public = 0. The parameters array is
			// rebuilt so it stays in the same order as the placeholders.
			if(privateEntriesOnly)
			{
				selectTagsBy += " AND is_public=?";
				parameters = new String[] {String.valueOf(parentTag.getServerId()), "0"};
			}

			int noOfAddedItems = 0;
			// Only server_id is fetched. The sort column is passed straight to the provider as the
			// ORDER BY clause.
			Cursor tagIdsCursor = ctx.getContentResolver().query(Tags.CONTENT_URI, new String[]{"server_id"}, selectTagsBy, parameters , sortColumn); //use the sortColumn in the final call
			try
			{
				if (null != tagIdsCursor)
				{
					if (tagIdsCursor.moveToFirst())
					{
						do
						{
							toReturn.add(tagIdsCursor.getLong(0));
							noOfAddedItems++;
						} while (tagIdsCursor.moveToNext() && noOfAddedItems < maxReturnedItems);
					}
				}
			}
			finally
			{
				if (null != tagIdsCursor)
				{
					tagIdsCursor.close();
				}
			}
		}
		return toReturn;
	}

	/**
	 * Get list of items for tag and timestamp
	 *
	 * @return list of items
	 */
	public static ArrayList<ItemModel> getItemsFoTagBetweenDates(Context context, TagModel tagModel, long startTimestamp, long endTimestamp)
	{
		return getTagItemsBetweenTimestamps(context, tagModel, startTimestamp, endTimestamp, ItemsCursorFactory.FACTORY);
	}

	/**
	 * Get list of items for tag and timestamp
	 *
	 * @return list of items
	 */
	public static ArrayList getItemsFoTagBetweenDates(Context context, TagModel tagModel, long startTimestamp, long endTimestamp, ItemsCursorFactory factory)
	{
		return getTagItemsBetweenTimestamps(context, tagModel, startTimestamp, endTimestamp, factory);
	}

	/**
	 * Get list of items for tag and timestamp
	 *
	 * @return list of items
	 */
	public static ArrayList getItemsFoTagBetweenDatesSAME_TRANS(Context context, TagModel tagModel, long startTimestamp, long endTimestamp, ItemsCursorFactory factory)
	{
		return getTagItemsBetweenTimestampsSAME_TRANS(context, tagModel, startTimestamp, endTimestamp, factory);
	}

	/**
	 * Get the tag items
	 * Enabled the caller to supply a custom factory
	 *
	 * @param context       - the context for the application
	 * @param parentTag     - the parent tag to use for the query
	 * @return ArrayList of item models
	 */
	public static ArrayList getTagItemsBetweenTimestampsSAME_TRANS(Context context, TagModel parentTag, long startTimestamp, long endTimestamp, ItemsCursorFactory factory)
	{
		ArrayList result = new ArrayList();

		// Selects items created at or after start and before end. Unlike the count queries,
		// deleted items are not excluded here.
		Cursor itemsCursor = context.getContentResolver().query(ContentUris.withAppendedId(Items.CONTENT_BY_TAG_URI_BASE,
				parentTag.getServerId()), null, "created_timestamp>=? AND created_timestamp<?", new String[] {String.valueOf(startTimestamp), String.valueOf(endTimestamp)}, null);
		try
		{
			if (null != itemsCursor)
			{
				if (itemsCursor.moveToFirst())
				{
					do
					{
						ItemModel itemModel = factory.createFromCursor(itemsCursor);
						result.add(itemModel);
					} while (itemsCursor.moveToNext());
				}
			}
		}
		finally
		{
			if (null != itemsCursor)
			{
				itemsCursor.close();
			}
		}

		// The caller's factory is cleared after the batch, even when no rows were read.
		factory.clear();

		return result;
	}

	/**
	 * Return the count of items that are below a given tag that are with timestamp between the supplied values
	 *
	 * @param context - the context to use for the query
	 * @param parentTag - the tag to query items for
	 * @param startTimestamp - the min timestamp of the items
	 * @param endTimestamp - the max timestamp of the items
	 * @return int value representing the count of items
	 */
	public static int getCountOfTagItemsBetweenTimestamps(Context context, TagModel parentTag, long startTimestamp, long endTimestamp)
	{
		int result = 0;

		// Counts items in [start, end) and skips deleted ones. The count comes from the cursor's
		// row count, so only server_id is loaded. parentTag must not be null.
		Cursor itemsCursor = context.getContentResolver().query(ContentUris.withAppendedId(Items.CONTENT_BY_TAG_URI_BASE,
				parentTag.getServerId()), new String[]{"server_id"}, "created_timestamp>=? AND created_timestamp<? AND is_deleted = 0", new String[]{String.valueOf(startTimestamp), String.valueOf(endTimestamp)}, null);

		if(null != itemsCursor)
		{
			result = itemsCursor.getCount();
			itemsCursor.close();
		}

		return result;
	}

	/**
	 * Return the count of items that are below a given tag
	 *
	 * @param context - the context to use for the query
	 * @param parentTag - the tag to query items for
	 * @param privateEntriesOnly - if true, only private entries are counted
	 * @return int value representing the count of items
	 */
	public static int getCountOfTagItems(Context context, TagModel parentTag, boolean privateEntriesOnly)
	{
		int result = 0;

		String selectTagsBy = null;
		String[] parameters = null;

		// Without the private flag there is no selection, so every item under the tag is counted,
		// including deleted ones.
		if(privateEntriesOnly)
		{
			selectTagsBy = "is_public=?";
			parameters = new String[] {"0"};
		}

		Cursor itemsCursor = context.getContentResolver().query(ContentUris.withAppendedId(Items.CONTENT_BY_TAG_URI_BASE,
				parentTag.getServerId()), new String[]{"server_id"}, selectTagsBy, parameters, null);

		if(null != itemsCursor)
		{
			result = itemsCursor.getCount();
			itemsCursor.close();
		}
		return result;
	}

	/**
	 * Return the count of media that are below a given tag that are with timestamp between the supplied values
	 *
	 * @param context - the context to use for the query
	 * @param parentTag - the tag to query media for
	 * @param startTimestamp - the min timestamp of the media
	 * @param endTimestamp - the max timestamp of the media
	 * @return int value representing the count of media
	 */
	public static int getCountOfTagMediasBetweenTimestamps(Context context, TagModel parentTag, long startTimestamp, long endTimestamp)
	{
		int result = 0;

		Cursor mediaCursor = null;
		// Opens and closes its own adapter around the query. An SQLException is printed and the
		// method returns 0.
		GeneralDbAdapter adapter = new GeneralDbAdapter(context);
		adapter.openReadableDatabase();
		try
		{

			// Counts media linked to the tag through categories_to_media and created in [start,
			// end).
			mediaCursor = adapter.getDb().rawQuery("SELECT media.* FROM media INNER JOIN categories_to_media ON media.server_id=media_id WHERE cat_id=? AND created_timestamp>=? AND created_timestamp<? ORDER BY media.name ASC, created_timestamp ASC ", new String[]{String.valueOf(parentTag.getServerId()), String.valueOf(startTimestamp), String.valueOf(endTimestamp)});

			if(null != mediaCursor)
			{
				result = mediaCursor.getCount();
				mediaCursor.close();
			}
		}
		catch (SQLException e1) {
			e1.printStackTrace();
		}
		finally
		{
			if(null != mediaCursor)
			{
				mediaCursor.close();
			}
			adapter.closeDatabase();
		}
		return result;
	}

	/**
	 * Get tag by element key
	 *
	 * @param context - the context to use
	 * @param elementKey - the key of the tag
	 * @param includeMedia - whether to include related media
	 * @return the tag model
	 */
	public static TagModel getTagByElementKey(Context context, String elementKey, boolean includeMedia)
	{
		TagModel tagModel = null;

		// Only the first row matching the element key is used. The method returns null when none
		// matches.
		Cursor tagCursor = context.getContentResolver().query(Tags.CONTENT_URI, null, "element_key=?", new String[] {elementKey}, null);
		try
		{
			if (null != tagCursor)
			{
				if (tagCursor.moveToFirst())
				{

					// When includeMedia is set, media linked to the tag are attached before the factory is cleared below.
					tagModel = TagsCursorFactory.FACTORY.createFromCursor(tagCursor);
					if (includeMedia)
					{
						tagModel.addMediaAll(getMediaItemsForTagModel(context, tagModel));
					}
				}
			}
		}
		finally
		{
			if (null != tagCursor)
			{
				tagCursor.close();
			}
		}
		TagsCursorFactory.FACTORY.clear();

		return tagModel;
	}

	/**
	 * Get tag by element key
	 *
	 * @param context - the context to use
	 * @param elementKey - the key of the tag
	 * @param includeMedia - whether to include related media
	 * @return the tag model
	 */
	public static TagModel getTagByElementKey(Context context, String elementKey, boolean includeMedia, long startDate, long endDate)
	{
		TagModel tagModel = null;

		Cursor tagCursor = context.getContentResolver().query(Tags.CONTENT_URI, null, "element_key=?", new String[] {elementKey}, null);
		try
		{
			if (null != tagCursor)
			{
				if (tagCursor.moveToFirst())
				{

					tagModel = TagsCursorFactory.FACTORY.createFromCursor(tagCursor);
					// When includeMedia is set, attaches only media created in [startDate, endDate).
					if (includeMedia)
					{
						tagModel.addMediaAll(getMediaItemsForTagModelBetweenDates(context, tagModel, startDate, endDate));
					}
				}
			}
		}
		finally
		{
			if (null != tagCursor)
			{
				tagCursor.close();
			}
		}
		TagsCursorFactory.FACTORY.clear();

		return tagModel;
	}

	/**
	 * Returns List of Media Items associated to Category Model(Tag)
	 * Executes an inner join Media/MediaToCategory
	 *
	 * @return MediaItemModel array association to Category Model
	 */
	public static ArrayList<MediaItemTagModel> getMediaItemsForTagModelBetweenDates(Context context, TagModel tagModel, long startTimestamp, long endTimestamp)
	{
		// Media are ordered by name first and then by creation time. The variant below without
		// dates orders by time only.
		return getMediaItemTagModels(context, "SELECT media.* FROM media INNER JOIN categories_to_media ON media.server_id=media_id WHERE cat_id=? AND created_timestamp>=? AND created_timestamp<? ORDER BY media.name ASC, created_timestamp ASC ", new String[] {String.valueOf(tagModel.getServerId()), String.valueOf(startTimestamp), String.valueOf(endTimestamp)});
	}

	/**
	 * Returns List of Media Items associated to Category Model(Tag)
	 * Executes an inner join Media/MediaToCategory
	 *
	 * @return MediaItemModel array association to Category Model
	 */
	public static ArrayList<MediaItemTagModel> getMediaItemsForTagModel(Context context, TagModel tagModel)
	{
		return getMediaItemTagModels(context, "SELECT media.* FROM media INNER JOIN categories_to_media ON media.server_id=media_id WHERE cat_id=? ORDER BY created_timestamp ASC ", new String[] { String.valueOf(tagModel.getServerId())} );
	}

	/**
	 * Return the count of items that are below a given tag that are with timestamp between the supplied values and satisfy the condition for "Are you taking the medication?" (desc flag value)
	 *
	 * @param context - the context to use for the query
	 * @param startTimestamp - the min timestamp of the items
	 * @param endTimestamp - the max timestamp of the items
	 * @param ratingValue  - rating value to use in the query
	 * @return	int value representing the count of items
	 */
	public static int getCountOfTakeMedicationItemsBetweenTimestamps(Context context, long startTimestamp, long endTimestamp, int ratingValue)
	{
		int result = 0;

		// Needs the medication group tag to exist, because its server ID is read directly. Counts
		// non-deleted items in [start, end) whose desc equals ratingValue.
		Cursor itemsCursor = context.getContentResolver().query(ContentUris.withAppendedId(Items.CONTENT_BY_TAG_URI_BASE,
				getAreYouTakingMedicationGroup(context).getServerId()), new String[]{"server_id"}, "created_timestamp>=? AND created_timestamp<? AND is_deleted = 0 AND desc = " + ratingValue, new String[]{String.valueOf(startTimestamp), String.valueOf(endTimestamp)}, null);

		if(null != itemsCursor)
		{
			result = itemsCursor.getCount();
			itemsCursor.close();
		}
		return result;
	}

	/**
	 * Get the first and last date for tracking, by going through the items of the symptoms and the triggers
	 *
	 * @param context the context for the app
	 */
	public static ArrayList<Long> getFirstLastTrackingDates(Context context)
	{
		ArrayList<Long> toReturn = new ArrayList<Long>();

		//define limit marks
		long startDate = Long.MAX_VALUE;
		long endDate = Long.MIN_VALUE;

		//fetch all items within symptoms tag
		ArrayList<Long> symptomsIds = getChildrenTagIds(context, getSymptomsGroup(context), "sort_order", false, Integer.MAX_VALUE);
		for(Long symptomId: symptomsIds)
		{
			// Sorted ascending, so the first row is the earliest and the last row is the latest
			// for this child tag. Deleted items are not filtered out here.
			Cursor itemsCursor = context.getContentResolver().query(ContentUris.withAppendedId(Items.CONTENT_BY_TAG_URI_BASE, (long)symptomId),
																	new String[]{"created_timestamp"},
		 															null, null,
																	"created_timestamp");
			try
			{
				if (null != itemsCursor)
				{
					if (itemsCursor.moveToFirst())
					{
						long createdTimestamp = itemsCursor.getLong(0);
						startDate = Math.min(startDate, createdTimestamp);

						itemsCursor.moveToLast();

						createdTimestamp = itemsCursor.getLong(0);
						endDate = Math.max(endDate, createdTimestamp);
					}
				}
			}
			finally
			{
				if (null != itemsCursor)
				{
					itemsCursor.close();
				}
			}
		}//end: fetching symptom

		//fetch all items within triggers tag
		ArrayList<Long> triggersIds = getChildrenTagIds(context, getTriggersGroup(context), "sort_order", false, Integer.MAX_VALUE);
		for(Long triggerId: triggersIds)
		{
			Cursor itemsCursor = context.getContentResolver().query(ContentUris.withAppendedId(Items.CONTENT_BY_TAG_URI_BASE, (long)triggerId),
																	new String[]{"created_timestamp"},
																	null, null,
																	"created_timestamp");
			try
			{
				if (null != itemsCursor)
				{
					if (itemsCursor.moveToFirst())
					{
						long createdTimestamp = itemsCursor.getLong(0);
						startDate = Math.min(startDate, createdTimestamp);

						itemsCursor.moveToLast();

						createdTimestamp = itemsCursor.getLong(0);
						endDate = Math.max(endDate, createdTimestamp);
					}
				}
			}
			finally
			{
				if (null != itemsCursor)
				{
					itemsCursor.close();
				}
			}
		}//end: fetching triggers

		//add the start and end dates
		toReturn.add(startDate);
		toReturn.add(endDate);

		return toReturn;
	}

	/**
	 * A method to sort Map
	 *
	 * @param map, maximum toReturned items
	 * @return sorted List
	 */
	public static List<ITopTagModel> getTopTags(Map map, final int maxReturnedItems)
	{
		//sort the entries by value, descending
		List list = new LinkedList(map.entrySet());
		// Sorts entries by value from highest to lowest: o2 is compared to o1, not the other way
		// round. All values must be Comparable with each other. Collections.sort is stable, so
		// equal values keep the map's iteration order.
		Collections.sort(list, new Comparator()
		{
			@Override
			@SuppressWarnings("unchecked")
			public int compare(Object o1, Object o2)
			{
				return ((Comparable) ((Map.Entry) (o2)).getValue()).compareTo(((Map.Entry) (o1)).getValue());
			}
		});

		int i = 0;
		List<ITopTagModel> result = new ArrayList<ITopTagModel>();
		// Takes at most maxReturnedItems keys. Zero or a negative limit gives an empty list. For
		// example, {A=3, B=5, C=1} with a limit of 2 gives [B, A].
		for (Object aList : list)
		{
			if( i >= maxReturnedItems)
				break;
			Map.Entry<ITopTagModel, Number> entry = (Map.Entry<ITopTagModel, Number>) aList;
			result.add(i, entry.getKey());
			i++;
		}
		return result;
	}

	/**
	 * Check if a given time slot contains any entries for the symptoms group
	 *
	 * @param context - the context to use
	 * @param startDate - min date
	 * @param endDate - max date
	 * @return - true if there are symptom entries for the interval
	 */
	public static boolean hasTrackedSymptoms(Context context, long startDate, long endDate)
	{
		boolean hasTrackedSymptoms = false;

		ArrayList<SymptomTagModel> symptomTagModels = getChildrenTags(context, getSymptomsGroup(context), "sort_order", false, SymptomTagsCursorFactory.FACTORY);
		for(SymptomTagModel symptomTagModel: symptomTagModels)
		{
			// Stops at the first symptom child that has a non-deleted item in [start, end).
			int countOfTagItemsBetweenTimestamps = getCountOfTagItemsBetweenTimestamps(context, symptomTagModel, startDate, endDate);
			if(countOfTagItemsBetweenTimestamps > 0)
			{
				hasTrackedSymptoms = true;
				break;
			}
		}

		return hasTrackedSymptoms;
	}

	/**
	 * Check if there ar any enrties within the triggers child tags for the given startDate and endDate
	 *
	 * @param context - the context to use
	 * @param startDate - min date
	 * @param endDate - max date
	 * @return - true if there are trigger entries for the interval
	 */
	public static boolean hasTrackedTriggers(Context context, long startDate, long endDate)
	{
		boolean hasTrackedTriggers = false;

		ArrayList<TriggerTagTopTagModel> triggerTagModels = getChildrenTags(context, INCatalogManager.getTriggersGroup(context), "sort_order", false, TriggerTagsCursorFactory.FACTORY);
		for(TriggerTagTopTagModel triggerTagModel: triggerTagModels)
		{
			// Stops at the first trigger child that has a non-deleted item in [start, end).
			int countOfTagItemsBetweenTimestamps = getCountOfTagItemsBetweenTimestamps(context, triggerTagModel, startDate, endDate);
			if(countOfTagItemsBetweenTimestamps > 0)
			{
				hasTrackedTriggers = true;
				break;
			}
		}

		return hasTrackedTriggers;
	}

	private static ArrayList<BodyPartSelectionModel> bodyPartsBack;
	private static ArrayList<BodyPartSelectionModel> bodyPartsFront;
	/**
	 * Get the body parts for orientation
	 *
	 * @param context - the context to use for loading the string resources
	 * @param orientation - the orientation
	 * @return the body parts that should be displayed
	 */
	public static ArrayList<BodyPartSelectionModel> getBodyPartsForBodyOrientation(Context context, BodyHolder.LPBodyOrientation orientation)
	{
		ArrayList<BodyPartSelectionModel> toReturn = null;

		switch (orientation)
		{
			case LPBodyOrientationBack:
			{
				// Built once per process and kept in a static field. The labels are read from
				// resources on the first call only.
				if(null == bodyPartsBack)
				{
					bodyPartsBack = new ArrayList<BodyPartSelectionModel>();
					// Point coordinates run from 0 to 1. Left-side parts on the front use x above
					// 0.5, and right-side parts use the mirrored value, for example 0.87 and 0.13
					// for the upper arms.
					bodyPartsBack.add(new BodyPartSelectionModel(context.getString(R.string.body_part_scalp), new Point(0.50, 0.02),  new Point(0.50, 0.02),  "INVICTUS_PHOTOS_SCALP", "back-scalp",  "Back - Scalp"));
					bodyPartsBack.add(new BodyPartSelectionModel(context.getString(R.string.body_part_upper_back), new Point(0.50, 0.25), new Point(0.50, 0.25), "INVICTUS_PHOTOS_UPPER_BACK", "back-upper-back", "Back - Upper back"));
					bodyPartsBack.add(new BodyPartSelectionModel(context.getString(R.string.body_part_lower_back), new Point(0.50, 0.40), new Point(0.50, 0.40), "INVICTUS_PHOTOS_LOWER_BACK", "back-lower-back", "Back - Lower back"));
					bodyPartsBack.add(new BodyPartSelectionModel(context.getString(R.string.body_part_buttocks),   new Point(0.50, 0.53), new Point(0.50, 0.53), "INVICTUS_PHOTOS_BUTTOCKS",   "back-buttocks", "Back - Buttocks"));
					bodyPartsBack.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_back_thigh),   new Point(0.63, 0.63), new Point(0.63, 0.63), "INVICTUS_PHOTOS_RIGHT_BACK_THIGH",   "back-right-back-thigh", "Back - Right back thigh"));
					bodyPartsBack.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_back_thigh),   new Point(0.37, 0.63), new Point(0.37, 0.63), "INVICTUS_PHOTOS_LEFT_BACK_THIGH",   "back-left-back-thigh", "Back - Left back thigh"));
				}
				// Returns a new list over the cached entries, so callers can add or remove items
				// without changing the cache. The entries themselves are shared.
				toReturn = new ArrayList<BodyPartSelectionModel>(bodyPartsBack);
			} break;

			case LPBodyOrientationFront:
			{
				if(null == bodyPartsFront)
				{
					bodyPartsFront = new ArrayList<BodyPartSelectionModel>();
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_face), new Point(0.50, 0.03), new Point(0.50, 0.03),  "INVICTUS_PHOTOS_FACE", "front-face", "Front - Face"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_neck), 		 new Point(0.50, 0.13), new Point(0.50, 0.13),  "INVICTUS_PHOTOS_NECK",   "front-neck", "Front - Neck"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_chest),    new Point(0.50, 0.25), new Point(0.50, 0.27), "INVICTUS_PHOTOS_CHEST",  "front-chest", "Front - Chest"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_stomach),  new Point(0.50, 0.40), new Point(0.50, 0.40),  "INVICTUS_PHOTOS_STOMACH", "front-stomach", "Front - Stomach"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_crotch),    new Point(0.50, 0.53), new Point(0.50, 0.53), "INVICTUS_PHOTOS_CROTCH",  "front-crotch", "Front - Crotch"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_upper_arm),  new Point(0.87, 0.210), new Point(0.800, 0.25), "INVICTUS_PHOTOS_LEFT_UPPER_ARM",  "front-left-upper-arm", "Front - Left upper arm"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_elbow),  	 new Point(0.860, 0.350), new Point(0.820, 0.35), "INVICTUS_PHOTOS_LEFT_ELBOW",  "front-left-elbow", "Front - Left elbow"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_lower_arm),  new Point(0.880, 0.430), new Point(0.870, 0.43), "INVICTUS_PHOTOS_LEFT_LOWER_ARM",  "front-left-lower-arm", "Front - Left lower arm"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_hand),  	 new Point(0.900, 0.540), new Point(0.860, 0.56), "INVICTUS_PHOTOS_LEFT_HAND",  "front-left-hand", "Front - Left hand"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_front_thigh),  	 new Point(0.63, 0.63), new Point(0.630, 0.63), "INVICTUS_PHOTOS_LEFT_FRONT_THIGH",   "front-left-front-thigh", "Front - Left front thigh"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_knee),  	  new Point(0.63, 0.74), new Point(0.630, 0.74), "INVICTUS_PHOTOS_LEFT_KNEE",   "front-left-knee", "Front - Left knee"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_lower_leg),   new Point(0.62, 0.86), new Point(0.620, 0.86), "INVICTUS_PHOTOS_LEFT_LOWER_LEG",   "front-left-lower-leg", "Front - Left lower leg"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_left_foot), 		new Point(0.61, 0.98), new Point(0.610, 0.98), "INVICTUS_PHOTOS_LEFT_FOOT", "front-left-foot", "Front - Left foot"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_upper_arm), 	 new Point(0.13, 0.210), new Point(0.200, 0.25), "INVICTUS_PHOTOS_RIGHT_UPPER_ARM",  "front-right-upper-arm", "Front - Right upper arm"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_elbow), 	 new Point(0.140, 0.350), new Point(0.180, 0.35), "INVICTUS_PHOTOS_RIGHT_ELBOW",  "front-right-elbow", "Front - Right elbow"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_lower_arm), new Point(0.120, 0.430), new Point(0.130, 0.43), "INVICTUS_PHOTOS_RIGHT_LOWER_ARM",  "front-right-lower-arm", "Front - Right lower arm"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_hand), 	 new Point(0.100, 0.540), new Point(0.140, 0.56), "INVICTUS_PHOTOS_RIGHT_HAND",  "front-right-hand", "Front - Right hand"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_front_thigh), 	 new Point(0.37, 0.63), new Point(0.370, 0.63), "INVICTUS_PHOTOS_RIGHT_FRONT_THIGH",   "front-right-front-thigh", "Front - Right front thigh"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_knee), 	  new Point(0.37, 0.74), new Point(0.370, 0.74), "INVICTUS_PHOTOS_RIGHT_KNEE",   "Front - Right knee", "Front - Right knee"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_lower_leg),   new Point(0.36, 0.86), new Point(0.360, 0.86), "INVICTUS_PHOTOS_RIGHT_LOWER_LEG",   "front-right-lower-leg", "Front - Right lower leg"));
					bodyPartsFront.add(new BodyPartSelectionModel(context.getString(R.string.body_part_right_foot), 	new Point(0.39, 0.98), new Point(0.390, 0.98), "INVICTUS_PHOTOS_RIGHT_FOOT", "front-right-foot", "Front - Right foot"));
				}
				toReturn = new ArrayList<BodyPartSelectionModel>(bodyPartsFront);
			} break;


			// Any other orientation gets an empty list, never null.
			default:
			{
				toReturn = new ArrayList<BodyPartSelectionModel>();
			} break;
		}

		return toReturn;
	}

	/**
	 * CHeck if there are any tracked photos in the given date interval [startDate, endDate)
	 *
	 * @param context - the context to use
	 * @param startDate - the start date to include
	 * @param endDate - the end date to exclude
	 * @return - true if it has tracked photos
	 */
	public static boolean hasTrackedPhotos(Context context, long startDate, long endDate)
	{
		boolean hasTrackedPhotos = false;

		ArrayList<TagModel> photoTagModels = getChildrenTags(context, getPhotosGroup(context), "sort_order", false, TriggerTagsCursorFactory.FACTORY);
		for(TagModel photoTagModel: photoTagModels)
		{
			// Counts media rather than items. The method stops at the first body part with a photo
			// in [start, end).
			int countOfTagItemsBetweenTimestamps = getCountOfTagMediasBetweenTimestamps(context, photoTagModel, startDate, endDate);
			if(countOfTagItemsBetweenTimestamps > 0)
			{
				hasTrackedPhotos = true;
				break;
			}
		}


		return hasTrackedPhotos;
	}

	/**
	 * Get the last tracked photo
	 * NOTE: This searches all body part tags below the photos group
	 *
	 * @param context - the context to use
	 * @return the latest Media item that was saved
	 */
	public static MediaItemTagModel getLastTrackedPhoto(Context context)
	{
		//fetch all children tag IDs first for the parent -> this will form the IN query for searching media via the Categories Table
		ArrayList<Long> bodyPartsIds = getChildrenTagIds(context, getPhotosGroup(context), "sort_order", false, Integer.MAX_VALUE);
		// List.toString gives "[1, 2]", which becomes "(1, 2)" for the IN clause. The elements are
		// Longs, so only digits, commas and spaces reach the SQL.
		String ids = bodyPartsIds.toString().replace("[", "(").replace("]", ")");
		String fetchMediaQuery = "SELECT media.* FROM media INNER JOIN categories_to_media ON media.server_id=media_id WHERE cat_id IN "+ ids +" ORDER BY created_timestamp DESC ";

		MediaItemTagModel toReturn = null;
		Cursor mediaCursor = null;
		GeneralDbAdapter adapter = new GeneralDbAdapter(context);
		adapter.openReadableDatabase();
		try
		{
			// Ordered newest first, so only the first row is read. Null is returned when there are
			// no photos or the query throws an SQLException.
			mediaCursor = adapter.getDb().rawQuery(fetchMediaQuery, null);
			if(null != mediaCursor && mediaCursor.moveToFirst())
			{
				toReturn = getMediaItemTagModelFromCursor(mediaCursor);
				mediaCursor.close();
			}
		}
		catch (SQLException e1) {
			e1.printStackTrace();
		}
		finally
		{
			if(null != mediaCursor)
			{
				mediaCursor.close();
			}
			adapter.closeDatabase();
		}
		return toReturn;
	}

	/**
	 * Get the tags with the given server IDs
	 *
	 * @param context - the context to use
	 * @param serverIds - the server IDs of the tags
	 * @param tagsCursorFactory - the factory creating the tag models
	 * @return list of tag models
	 */
	public static ArrayList getTagsByServerId(Context context, ArrayList<Long> serverIds, TagsCursorFactory tagsCursorFactory)
	{
		ArrayList<TagModel> toReturn = new ArrayList<TagModel>();

		//unfortunately it seems to be the best way in Android to manage list of ids in a query :(
		String ids = serverIds.toString().replace("[", "(").replace("]", ")");

		// The result follows the provider's row order, not the order of serverIds.
		Cursor tagsCursor = context.getContentResolver().query(Tags.CONTENT_URI, null, "server_id IN " + ids, null, null);
		try
		{
			if (null != tagsCursor)
			{
				if (tagsCursor.moveToFirst())
				{
					do
					{
						TagModel tagModel = tagsCursorFactory.createFromCursor(tagsCursor);
						toReturn.add(tagModel);
					} while (tagsCursor.moveToNext());
				}
			}
		}
		finally
		{
			if (null != tagsCursor)
			{
				tagsCursor.close();
			}
		}
		// The factory is cleared after every call, including calls that read no rows.
		tagsCursorFactory.clear();

		return toReturn;
	}

	/**
	 * Get the next tip, preferring tips connected to the selected symptoms
	 *
	 * @param context - the context to use
	 * @return	TipTagModel
	 */
	public static TipTagModel getNextTip(Context context, ArrayList<Long> selectedSymptomTagIds)
	{
		TagModel trackingTipsRootTag = getTrackingTipsRootTag(context);
		TipTagModel toReturn = null;

		if(null != trackingTipsRootTag)
		{
			//get all tips
			ArrayList<TipTagModel> allTips = getChildrenTags(context, trackingTipsRootTag, "sort_order", false, TipTagsCursorFactory.FACTORY);
			ArrayList<TipTagModel> sortedTipsList = new ArrayList<TipTagModel>();
			// With no selected symptoms the plain sort_order list is used. The list itself must
			// not be null.
			if(selectedSymptomTagIds.isEmpty())
			{
				sortedTipsList.addAll(allTips);
			}
			else
			{
				//get all symptom tags for the given ID's
				ArrayList<SymptomTagModel> selectedSymptomTags = getTagsByServerId(context, selectedSymptomTagIds, SymptomTagsCursorFactory.FACTORY);

				//fetch the symptoms element keys so that we can preferably match the user tracked symptom and the ones from the tips
				List<String> symptoms = new ArrayList<String>();
				for(SymptomTagModel symptomTag: selectedSymptomTags)
				{
					symptoms.add(symptomTag.getElementKey());
				}

				//fetch all tips that are related to the user tracked symptom and then if them to the MAIN SORTED LIST
				ArrayList<TipTagModel> remainingTipsList = new ArrayList<TipTagModel>();
				// Tips whose connected element key matches a selected symptom go first, and all
				// other tips follow. Both groups keep their sort_order, because allTips is walked
				// once in order.
				for(TipTagModel tipTagModel: allTips)
				{
					if(symptoms.contains(tipTagModel.getTipConnectedTagElementKey()))
					{
						sortedTipsList.add(tipTagModel);
					}
					else
					{
						remainingTipsList.add(tipTagModel);
					}
				}

				//add all remaining entries into the TIPS list
				sortedTipsList.addAll(remainingTipsList);
			}

			if(sortedTipsList.size() > 0)
			{
				// Rotates through the tips: the stored index plus one, wrapping to 0 at the end of
				// the list. With 3 tips and a stored index of 2, 2 + 1 = 3 is not below 3, so the
				// first tip is shown next. The stored index counts positions in this call's
				// ordering, so when the selected symptoms change, the same index can point at a
				// different tip.
				int tipIndex = UserPreferences.getInstance().getCurrentPostTrackingTipIndex(context) + 1;
				if(tipIndex >= sortedTipsList.size())
				{
					tipIndex = 0;
				}
				// The new index is saved before the tip is returned, so every call moves the
				// rotation on by one, even if the caller never shows the tip.
				UserPreferences.getInstance().setCurrentPostTrackingTipIndex(context, tipIndex);

				toReturn = sortedTipsList.get(tipIndex);
			}
		}

		return toReturn;
	}

	/**
	 * Get the count of Products for the time period provided
	 *
	 * @param prodAdapter db adapter for the Proudcts table
	 * @param modelId tag id
	 * @param startDate min timestamp
	 * @param endDate mmax timestamp
	 * @return
	 */
	public static int getCountItemsBetweenTimestamps(ProductsTableDbAdapter prodAdapter, long modelId, long startDate, long endDate)
	{
		//To run custom SQL Queries use prodAdapter.executeSql() but ensure that the db is open !
		int result = 0;
		Cursor productsCursor = null;
		try
		{
			// BETWEEN includes both ends, unlike the items and media queries in this class, which
			// include the start and exclude the end. With start 100 and end 200, a product at 200
			// is counted here but would not be counted there.
			productsCursor = prodAdapter.executeSql("SELECT count(*) FROM products INNER JOIN products_to_categories ON products.server_id=products_to_categories.prod_id WHERE products_to_categories.cat_id=? AND created_timestamp BETWEEN ? AND ?", new String[] {String.valueOf(modelId), String.valueOf(startDate), String.valueOf(endDate)});

			if(null != productsCursor)
			{
				if(productsCursor.moveToFirst())
				{
					result = productsCursor.getInt(0);
				}
			}
		}
		catch (DatabaseNotOpenedException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException( e );
		}
		finally
		{
			if(null != productsCursor)
			{
				productsCursor.close();
			}
		}
		return result;
	}

	/**
	 * Get the average rating value for 1 symptom for the given time period
	 *
	 * @param prodAdapter database adapter for the Products table
	 * @param model the related tag for the symptom
	 * @param startDate min timestamp
	 * @param endDate max timestamp
	 * @return
	 */
	public static float getRatingValueForSymptom(ProductsTableDbAdapter prodAdapter, TagModel model, long startDate, long endDate)
	{
		float result = -1;
		Cursor productsCursor = null;

		try
		{
			productsCursor = prodAdapter.executeSql("SELECT AVG(desc), count(*) FROM products INNER JOIN products_to_categories ON products.server_id=products_to_categories.prod_id WHERE products_to_categories.cat_id=? AND created_timestamp BETWEEN ? AND ?", new String[]{String.valueOf(model.getServerId()), String.valueOf(startDate), String.valueOf(endDate)});

			if (null != productsCursor)
			{
				if (productsCursor.moveToFirst())
				{
					// AVG over no rows is NULL, and reading it as a float does not give -1. The
					// row count tells "no entries" apart from a real average, so -1 means nothing
					// was rated in the window.
					result = productsCursor.getFloat(0);

					int count = productsCursor.getInt(1);
					if(count == 0)
						result = -1;
				}
			}
		} catch (DatabaseNotOpenedException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		} finally {
			if (null != productsCursor) {
				productsCursor.close();
			}
		}
		return result;
	}


	/**
	 * Get the count of Products with the given desc value for the time period provided
	 *
	 * @param prodAdapter db adapter for the Proudcts table
	 * @param modelId tag id
	 * @param startDate min timestamp
	 * @param endDate mmax timestamp
	 * @return
	 */
	public static int getCountOfTakeMedicationItemsBetweenTimestamps(ProductsTableDbAdapter prodAdapter, long modelId, long startDate, long endDate, int value)
	{
		//To run custom SQL Queries use prodAdapter.executeSql() but ensure that the db is open !
		int result = 0;
		Cursor productsCursor = null;
		try
		{
			// Counts only products whose desc equals value, inside the inclusive BETWEEN window.
			productsCursor = prodAdapter.executeSql("SELECT count(*) FROM products INNER JOIN products_to_categories ON products.server_id=products_to_categories.prod_id WHERE products_to_categories.cat_id=? AND created_timestamp BETWEEN ? AND ? AND products.desc=? ", new String[] {String.valueOf(modelId), String.valueOf(startDate), String.valueOf(endDate), String.valueOf(value)});

			if(null != productsCursor)
			{
				if(productsCursor.moveToFirst())
				{
					result = productsCursor.getInt(0);
				}
			}
		}
		catch (DatabaseNotOpenedException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException( e );
		}
		finally
		{
			if(null != productsCursor)
			{
				productsCursor.close();
			}
		}
		return result;
	}

	/**
	 * Get the previous entry for a given tag and date
	 *
	 * @param prodAdapter database adapter for the Products table
	 * @param model the related tag for the symptom
	 * @param date center date
	 * @return
	 */
	public static long getPreviousRatingValueForSymptom(ProductsTableDbAdapter prodAdapter, TagModel model, long date)
	{
		long result = -1;
		Cursor productsCursor = null;

		try
		{
			// Returns the timestamp of the nearest earlier entry, not its rating value. The
			// comparison is strict, so an entry at exactly the given date is skipped. -1 means
			// there is none.
			productsCursor = prodAdapter.executeSql("SELECT created_timestamp FROM products INNER JOIN products_to_categories ON products.server_id=products_to_categories.prod_id WHERE products_to_categories.cat_id=? AND created_timestamp < ? ORDER BY created_timestamp DESC LIMIT 1", new String[]{String.valueOf(model.getServerId()), String.valueOf(date)});
			if (null != productsCursor)
			{
				if (productsCursor.moveToFirst())
				{
					result = productsCursor.getLong(0);
				}
			}
		} catch (DatabaseNotOpenedException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		} finally {
			if (null != productsCursor) {
				productsCursor.close();
			}
		}

		return result;
	}

	/**
	 * Get the next entry for a given tag and date as history of a selected symptom
	 *
	 * @param prodAdapter database adapter for the Products table
	 * @param model the related tag for the symptom
	 * @param date center date
	 * @return
	 */
	public static long getNextRatingValueForSymptom(ProductsTableDbAdapter prodAdapter, TagModel model, long date)
	{
		long result = -1;
		Cursor productsCursor = null;

		try
		{
			// Returns the timestamp of the nearest later entry, with the same strict comparison.
			// -1 means there is none or the database was not open.
			productsCursor = prodAdapter.executeSql("SELECT created_timestamp FROM products INNER JOIN products_to_categories ON products.server_id=products_to_categories.prod_id WHERE products_to_categories.cat_id=? AND created_timestamp > ? ORDER BY created_timestamp ASC LIMIT 1", new String[]{String.valueOf(model.getServerId()), String.valueOf(date)});

			if (null != productsCursor)
			{
				if (productsCursor.moveToFirst())
				{
					result = productsCursor.getLong(0);
				}
			}
		} catch (DatabaseNotOpenedException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		} finally {
			if (null != productsCursor) {
				productsCursor.close();
			}
		}

		return result;
	}

	/**
	 * A value with its timestamp
	 */
	public static class HistoryItem
	{
		public float value;
		public long timestamp;

		public HistoryItem(float value, long timestamp)
		{
			this.value = value;
			this.timestamp = timestamp;
		}
	}

}
