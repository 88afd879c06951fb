/*
 * Reads the catalog's tags, items and media for display. Tags and items come through the app's
 * content provider: a query runs, each row is built into a model by a cursor factory, and the
 * cursor is closed in a finally block. Media rows come from raw SQL join queries on a database
 * opened through GeneralDbAdapter, and the media lists can be attached to items. Most methods come
 * in pairs: one form uses the shared FACTORY instance and the other takes a caller-supplied
 * factory. Every method is static and keeps no state between calls.
 */
package dk.alririo.platforms.bmp.accesslayer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.factory.ItemsCursorFactory;
import dk.alririo.platforms.bmp.factory.TagsCursorFactory;
import dk.alririo.platforms.bmp.providers.items.Items;
import dk.alririo.platforms.bmp.providers.models.ItemModel;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;
import dk.alririo.platforms.bmp.providers.tags.Tags;

import java.util.ArrayList;

public class CatalogManager {

    /**
     * Selection fragments with ? placeholders, so values go in as selection arguments instead of
     * being joined into the SQL text. selectTagsByParentSelection and selectByPrivate are joined
     * with AND when private filtering is requested.
     */
    protected static final String selectTagsByParentSelection = "parent_tag_id=?";
    protected static final String selectTagByServerIdKey = "server_id=?";
    protected static final String selectByPrivate = "is_public=?";
    protected static final String selectTagsByElementKey = "element_key=?";
    /**
     * Half-open range: with arguments 1000 and 2000, a row created at 1000 matches and one created
     * at 2000 does not.
     */
    protected static final String selectItemsByCreatedTimestamp = "created_timestamp>=? AND created_timestamp<?";

    /**
     * Returns the tag in the first matching row, or null when nothing matched or the resolver
     * returned no cursor. The shared factory is cleared after the cursor closes, even when no row
     * was found. If the query throws, the finally block still closes the cursor, but clear is
     * skipped.
     */
    public static TagModel getTagByServerId(Context context, long serverId) {
        Cursor cursor = null;
        TagModel result = null;
        try {
            cursor = context.getContentResolver().query(Tags.CONTENT_URI, null, selectTagByServerIdKey,
                    new String[]{String.valueOf(serverId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = TagsCursorFactory.FACTORY.createFromCursor(cursor);

                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        TagsCursorFactory.FACTORY.clear();
        return result;
    }

    /**
     * Same lookup as the overload above, but it builds with and clears the caller's factory rather
     * than the shared FACTORY.
     */
    public static TagModel getTagByServerId(Context context, long serverId, TagsCursorFactory factory) {
        Cursor cursor = null;
        TagModel result = null;
        try {
            cursor = context.getContentResolver().query(Tags.CONTENT_URI, null, selectTagByServerIdKey,
                    new String[]{String.valueOf(serverId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = factory.createFromCursor(cursor);

                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        factory.clear();
        return result;
    }

    /**
     * Looks a tag up by element_key and returns only the first row when several match. The key is
     * passed as a selection argument unchanged.
     */
    public static TagModel getTagByElementKey(Context context, String elementKey) {
        Cursor cursor = null;
        TagModel result = null;
        try {
            cursor = context.getContentResolver().query(Tags.CONTENT_URI, null, selectTagsByElementKey,
                    new String[]{elementKey}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = TagsCursorFactory.FACTORY.createFromCursor(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        TagsCursorFactory.FACTORY.clear();
        return result;
    }

    public static TagModel getTagByElementKey(Context context, String elementKey, TagsCursorFactory factory) {
        Cursor cursor = null;
        TagModel result = null;
        try {
            cursor = context.getContentResolver().query(Tags.CONTENT_URI, null, selectTagsByElementKey,
                    new String[]{elementKey}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = factory.createFromCursor(cursor);

                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        factory.clear();
        return result;
    }

    /**
     * Convenience overload: Integer.MAX_VALUE as the limit means every matching child is returned.
     */
    public static ArrayList<TagModel> getChildrenTags(Context context, TagModel parentTag, String sortOrder,
                                                      boolean showPrivate) {
        return getChildrenTags(context, parentTag, sortOrder, showPrivate, Integer.MAX_VALUE,
                TagsCursorFactory.FACTORY);
    }

    public static ArrayList getChildrenTags(Context context, TagModel parentTag, String sortOrder,
                                            boolean showPrivate, TagsCursorFactory cursorFactory) {
        return getChildrenTags(context, parentTag, sortOrder, showPrivate, Integer.MAX_VALUE, cursorFactory);
    }

    /**
     * Runs the child query with a limit of 1 and turns an empty list into null. Any sort order
     * given decides which child counts as first.
     */
    public static TagModel getFirstChildTag(Context context, TagModel parentTag, String sortOrder,
                                            boolean showPrivate) {
        ArrayList<TagModel> result = getChildrenTags(context, parentTag, sortOrder, showPrivate, 1,
                TagsCursorFactory.FACTORY);
        return !result.isEmpty() ? result.get(0) : null;
    }

    public static TagModel getFirstChildTag(Context context, TagModel parentTag, String sortOrder,
                                            boolean showPrivate, TagsCursorFactory cursorFactory) {
        ArrayList<TagModel> result = getChildrenTags(context, parentTag, sortOrder, showPrivate, 1, cursorFactory);
        return !result.isEmpty() ? result.get(0) : null;
    }

    /**
     * Returns an empty list, never null, when parentTag is null or nothing matches. Children are
     * matched on the parent's server id, not on a local row id.
     */
    protected static ArrayList<TagModel> getChildrenTags(Context context, TagModel parentTag, String sortOrder,
                                                         boolean showPrivate, int maxReturnedItems,
                                                         TagsCursorFactory cursorFactory) {
        ArrayList<TagModel> result = new ArrayList<TagModel>();
        if (parentTag != null) {
            Cursor cursor = null;
            boolean areAllAdded = false;
            int noOfAddedItems = 0;
            String selectStatement = selectTagsByParentSelection;
            String[] selectionArgs = new String[]{String.valueOf(parentTag.getServerId())};
            try {
                // The extra placeholder means selectionArgs must be rebuilt so both ? positions
                // are filled, in order: parent server id, then "0".
                if (showPrivate) {
                    selectStatement += " AND " + selectByPrivate;
                    selectionArgs = new String[]{String.valueOf(parentTag.getServerId()), "0"};
                }
                cursor = context.getContentResolver().query(Tags.CONTENT_URI, null, selectStatement, selectionArgs,
                        sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            TagModel childTag = cursorFactory.createFromCursor(cursor);
                            result.add(childTag);
                            noOfAddedItems++;
                            // Stops when the cursor runs out of rows or the limit is reached. With
                            // a limit of 1 and three matching rows, the first pass adds one tag,
                            // noOfAddedItems becomes 1 >= 1, and the loop ends. moveToNext is
                            // evaluated before the count check, so the cursor still advances one
                            // row.
                            areAllAdded = !cursor.moveToNext() || noOfAddedItems >= maxReturnedItems;
                        } while (!areAllAdded);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Runs only when a parent was given; a null parent returns before the factory is
            // touched.
            cursorFactory.clear();
        }
        return result;
    }

    /**
     * Default ordering is the sort_order column; containerTag must be non-null because its server
     * id builds the URI.
     */
    public static ArrayList<ItemModel> getItems(Context context, TagModel containerTag) {
        return getItems(context, containerTag, ItemsCursorFactory.FACTORY, "sort_order");
    }

    public static ArrayList<ItemModel> getItems(Context context, TagModel containerTag, String sortOrder) {
        return getItems(context, containerTag, ItemsCursorFactory.FACTORY, sortOrder);
    }

    public static ArrayList getItems(Context context, TagModel containerTag, ItemsCursorFactory cursorFactory) {
        return getItems(context, containerTag, cursorFactory, "sort_order");
    }

    public static ArrayList getItems(Context context, TagModel containerTag, ItemsCursorFactory cursorFactory,
                                     String sortOrder) {
        ArrayList result = new ArrayList();
        Cursor cursor = null;
        try {
            // The tag's server id is appended to the items-by-tag URI as a path id, so the
            // provider does the filtering and no selection is passed.
            cursor = context.getContentResolver().query(ContentUris.withAppendedId(Items.CONTENT_BY_TAG_URI_BASE,
                    containerTag.getServerId()), null, null, null, sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursorFactory.createFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Each item gets its media through a separate raw query. Every one of those queries opens and
     * closes its own database handle, so cost grows with the number of items.
     */
    public static ArrayList<ItemModel> getItemsWithMedia(Context context, TagModel containerTag, String sortOrder) {
        ArrayList<ItemModel> result = getItems(context, containerTag, ItemsCursorFactory.FACTORY, sortOrder);
        ArrayList<MediaItemTagModel> mediaList = null;
        for (ItemModel item : result) {
            mediaList = getMediaItemsForItemModel(context, item);
            item.addMediaAll(mediaList);
        }
        return result;
    }

    public static ArrayList getItemsWithMedia(Context context, TagModel containerTag, ItemsCursorFactory cursorFactory,
                                              String sortOrder) {
        ArrayList<ItemModel> result = getItems(context, containerTag, cursorFactory, sortOrder);
        ArrayList<MediaItemTagModel> mediaList = null;
        for (ItemModel item : result) {
            mediaList = getMediaItemsForItemModel(context, item);
            item.addMediaAll(mediaList);
        }
        return result;
    }

    /**
     * Follows the category link table to media for one tag. Results are sorted by name, then by
     * creation time for equal names.
     */
    public static ArrayList<MediaItemTagModel> getMediaItemsForTagModel(Context context, TagModel tagModel) {
        //gets media for a category
        String fetchMediaQuery =
                "SELECT media.* FROM media INNER JOIN categories_to_media ON media.server_id=media_id " +
                        "WHERE cat_id=? ORDER BY media.name ASC, created_timestamp ASC ";
        return getMediaItemTagModels(context, fetchMediaQuery, new String[]{String.valueOf(tagModel.getServerId())});
    }

    /**
     * Shared runner for the media join queries. The SQL must select media columns named as
     * getMediaItemTagModelFromCursor expects. SQLException and NullPointerException are printed
     * and swallowed, so a caller gets an empty or partial list instead of an exception.
     */
    protected static ArrayList<MediaItemTagModel> getMediaItemTagModels(Context context,
                                                                        String fetchMediaQuery, String[] parameters) {
        ArrayList<MediaItemTagModel> result = new ArrayList<MediaItemTagModel>();
        Cursor mediaCursor = null;
        //our helper db adapter - used for "raw" queries
        GeneralDbAdapter dbAdapter = new GeneralDbAdapter(context);
        dbAdapter.openReadableDatabase();
        try {
            mediaCursor = dbAdapter.getDb().rawQuery(fetchMediaQuery, parameters);
            if (mediaCursor != null) {
                if (mediaCursor.moveToFirst()) {
                    do {
                        MediaItemTagModel mediaItem = getMediaItemTagModelFromCursor(mediaCursor);
                        result.add(mediaItem);
                    } while (mediaCursor.moveToNext());
                    mediaCursor.close();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
            // The adapter is created per call, so it is closed here whether the query succeeded or
            // not.
            dbAdapter.closeDatabase();
        }
        return result;
    }

    /**
     * Same as the category query but follows the products link table, keyed on the item's server
     * id.
     */
    public static ArrayList<MediaItemTagModel> getMediaItemsForItemModel(Context context, ItemModel itemModel) {
        //gets media for an item
        String fetchMediaQuery =
                "SELECT media.* FROM media INNER JOIN products_to_media ON media.server_id=media_id " +
                        "WHERE prod_id=? ORDER BY media.name ASC, created_timestamp ASC ";
        return getMediaItemTagModels(context, fetchMediaQuery, new String[]{String.valueOf(itemModel.getServerId())});
    }

    /**
     * Items under one tag whose created_timestamp lies in [startTimestamp, endTimestamp). Both
     * bounds go to the provider as strings, alongside the tag id in the URI.
     */
    protected static ArrayList getTagItemsBetweenTimestamps(Context context, TagModel tag, long startTimestamp,
                                                            long endTimestamp, ItemsCursorFactory cursorFactory) {
        ArrayList result = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContentUris.withAppendedId(Items.CONTENT_BY_TAG_URI_BASE,
                    tag.getServerId()), null, selectItemsByCreatedTimestamp, new String[]{
                    String.valueOf(startTimestamp),
                    String.valueOf(endTimestamp)
            }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursorFactory.createFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        cursorFactory.clear();
        return result;
    }


    /**
     * Builds one media model from the cursor's current row and does not move the cursor. Columns
     * are located by name, so every listed column must be present in the query result.
     */
    protected static MediaItemTagModel getMediaItemTagModelFromCursor(Cursor mediaCursor) {
        int urlDownColumnIndex =
                mediaCursor.getColumnIndex("download_url");
        int urlContentColumnIndex =
                mediaCursor.getColumnIndex("content_url");
        int createdDateColumnIndex =
                mediaCursor.getColumnIndex("created_timestamp");
        int nameColumnIndex = mediaCursor.getColumnIndex("name");
        int serverIdColIndex = mediaCursor.getColumnIndex("server_id");
        int mimeTypeIndex =
                mediaCursor.getColumnIndex("mime_type");
        MediaItemTagModel mediaItem = new MediaItemTagModel();
        mediaItem.setServerId(mediaCursor.getLong(serverIdColIndex));
        mediaItem.setCreatedTimestamp(mediaCursor.getLong(createdDateColumnIndex));
        mediaItem.setContentURL(mediaCursor.getString(urlContentColumnIndex));
        mediaItem.setDownloadURL(mediaCursor.getString(urlDownColumnIndex));
        mediaItem.setName(mediaCursor.getString(nameColumnIndex));
        mediaItem.setMimeType(mediaCursor.getString(mimeTypeIndex));
        return mediaItem;
    }
}
