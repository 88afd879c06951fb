/*
 * Writes items to the products table and the items' media, with links, through a GeneralDbAdapter
 * passed in by the caller. The database is never opened or closed here, so the caller must supply
 * a usable connection. Inserts take a new server id from an application-wide counter, write the
 * product row, then hand the item's media to MediaAdapter and record each link in
 * products_to_media. Updates rewrite the row by server id and then run the same media step.
 */
package dk.alririo.platforms.bmp.accesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.providers.models.ItemModel;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;

public class ItemsAdapter {

    protected GeneralDbAdapter adapter;
    protected Context context;

    public ItemsAdapter(Context context, GeneralDbAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
    }

    /**
     * Stamps the current time when the item carries no creation time (0) before delegating. The
     * timestamp is later copied to each media entry.
     */
    public boolean insertItem(ItemModel item, long readerGroupId, long writerGroupId, int featureID) {
        ContentValues contentValues = new ContentValues();
        if (item.getCreatedTimestamp() == 0) {
            item.setCreatedTimestamp(System.currentTimeMillis());
        }
        return insertItem(item, readerGroupId, writerGroupId, featureID, contentValues);
    }

    public boolean insertItem(ItemModel item, long readerGroupId, long writerGroupId, int featureID,
                              ContentValues contentValues) {
        // The counter is incremented before it is read, so each insert gets the next value as the
        // item's server id. The item object is mutated, so callers see the new id.
        BmpApplication.getInstance().incrementExerciseLastInsertId();
        item.setServerId(BmpApplication.getInstance().getExerciseLastInsertId());

        item.setWriterGroupId(writerGroupId);
        item.setReaderGroupId(readerGroupId);

        item.setCreatedTimestamp(item.getCreatedTimestamp());
        fillContentValuesFromItemModel(item, featureID, contentValues);

        long result = -1;
        // With CONFLICT_IGNORE the insert returns -1 when the row is ignored or fails. Media is
        // then skipped and the method reports false.
        result = adapter.getDb().insertWithOnConflict("products", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if (result >= 0) {
            return insertMediaForItem(item, readerGroupId, writerGroupId, featureID);
        } else {
            return false;
        }
    }

    /**
     * Stores the group ids on the item before delegating, because the media step reads them back
     * from the item.
     */
    public boolean updateItem(ItemModel item, long readerGroupId, long writerGroupId, int featureID) {
        item.setWriterGroupId(writerGroupId);
        item.setReaderGroupId(readerGroupId);
        return updateItem(item, featureID);
    }

    public boolean updateItem(ItemModel item, int featureID) {
        ContentValues contentValues = new ContentValues();
        if (item.getCreatedTimestamp() == 0) {
            item.setCreatedTimestamp(System.currentTimeMillis());
        }
        return updateItem(item, featureID, contentValues);
    }

    public boolean updateItem(ItemModel item, long readerGroupId, long writerGroupId, int featureID,
                              ContentValues contentValues) {
        item.setWriterGroupId(writerGroupId);
        item.setReaderGroupId(readerGroupId);
        return updateItem(item, featureID, contentValues);
    }

    /**
     * is_updated is reset to 0 on the item before the values are built, so the stored row is
     * marked as not pending.
     */
    public boolean updateItem(ItemModel item, int featureID, ContentValues contentValues) {
        item.setIsUpdated(0);

        fillContentValuesFromItemModel(item, featureID, contentValues);

        long result = -1;
        result = adapter.getDb().updateWithOnConflict("products", contentValues,
                "server_id=?",
                new String[]{String.valueOf(item.getServerId())}, SQLiteDatabase.CONFLICT_IGNORE);

        // updateWithOnConflict returns the number of rows changed, so a result of 0 (no row with
        // that server id) still passes this check and leads to the media insertion.
        if (result >= 0) {
            return insertMediaForItem(item, item.getReaderGroupId(), item.getWriterGroupId(), featureID);
        } else {
            return false;
        }

    }

    /**
     * Returns true at once when the item has no media. Otherwise it stops at the first failed
     * media or link insert, and rows already written by earlier iterations stay in the database.
     * Both ContentValues objects are reused and cleared on every pass.
     */
    protected boolean insertMediaForItem(ItemModel item, long readerGroupId, long writerGroupId, int featureID) {
        int orderCount = 0;
        if (item.getMediaSize() > 0) {
            MediaAdapter mediaAdapter = new MediaAdapter(context, adapter);
            long result = 0;
            ContentValues contentValues = new ContentValues();
            ContentValues relationContentValue = new ContentValues();
            for (MediaItemTagModel media : item.getMedia()) {
                contentValues.clear();
                media.setCreatedTimestamp(item.getCreatedTimestamp());
                if (mediaAdapter.insertMedia(media, readerGroupId, writerGroupId, featureID, contentValues)) {
                    // Link sort_order counts only successful inserts, starting at 1: three media
                    // get 1, 2 and 3.
                    orderCount++;
                    //table products_to_media
                    relationContentValue.clear();
                    relationContentValue.put("media_id", media.getServerId());
                    relationContentValue.put("prod_id", item.getServerId());
                    relationContentValue.put("sort_order", orderCount);
                    result = adapter.getDb().insertWithOnConflict("products_to_media",
                            null, relationContentValue, SQLiteDatabase.CONFLICT_IGNORE);

                    if (result < 0) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps model fields onto products column names. The description is stored under "desc", and
     * featureID comes from the caller, not from the item.
     */
    private void fillContentValuesFromItemModel(ItemModel item, int featureID, ContentValues contentValues) {
        contentValues.put("server_id", item.getServerId());
        contentValues.put("is_updated", item.getIsUpdated());
        contentValues.put("is_deleted", item.getIsDeleted());
        contentValues.put("is_public", item.getIsPublic());
        contentValues.put("feature_id", featureID);

        contentValues.put("name", item.getName());
        contentValues.put("desc", item.getDescription());
        contentValues.put("json_data", item.getJsonData());

        contentValues.put("type", item.getType());

        contentValues.put("writer_group_id", item.getWriterGroupId());
        contentValues.put("reader_group_id", item.getReaderGroupId());

        contentValues.put("created_timestamp", item.getCreatedTimestamp());
        contentValues.put("element_key", item.getElementKey());
    }
}
