/*
 * Writes tag trees (rows in the categories table), their items and their media into the local
 * database. The public entry points open the writable database, start a transaction, call the
 * protected helpers, mark the transaction successful only when every step succeeded, and then
 * notify observers of Tags.CONTENT_URI. Tag inserts walk the tree depth-first: each tag is
 * inserted before its sub-tags so that its newly assigned server id can become their parent id.
 * Its items are then written and linked through products_to_categories. The protected helpers
 * neither open the database nor start a transaction; they work on adapter.getDb() as opened by the
 * calling entry point and report failure by returning false or a negative id.
 */
package dk.alririo.platforms.bmp.accesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.providers.models.ItemModel;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;
import dk.alririo.platforms.bmp.providers.tags.Tags;

import java.util.List;

public class TagsAdapter {

    /**
     * Database wrapper used for every read and write here; it is also passed to each ItemsAdapter
     * and MediaAdapter this class creates.
     */
    protected GeneralDbAdapter adapter;
    /**
     * Used to build those helper adapters and to reach the ContentResolver for change
     * notifications.
     */
    protected Context context;

    /**
     * Each TagsAdapter creates its own GeneralDbAdapter; nothing is opened until an entry point
     * calls openWritableDatabase.
     */
    public TagsAdapter(Context context) {
        adapter = new GeneralDbAdapter(context);
        this.context = context;
    }


    /**
     * Inserts the tag and, if requested, its sub-tag tree together with their items
     */
    public long insertTag(TagModel tagModel, long readerGroupId, long writerGroupId, int featureId, boolean addSubCategories) {
        // Stays -1 when tagModel or adapter is null; in that case nothing is opened and no change
        // notification is sent.
        long rowId = -1;
        if (tagModel != null && adapter != null) {
            adapter.openWritableDatabase();
            adapter.beginTransaction();
            try {
                // The root is inserted with no parent model, so its created timestamp becomes the
                // current time and its parent_tag_id keeps whatever value the model already held.
                rowId = customInsertTagOnly(null, tagModel, readerGroupId, writerGroupId, featureId, false);
                // insertWithOnConflict with CONFLICT_IGNORE yields -1 both when the row is ignored
                // and on error, so either case aborts without marking the transaction successful.
                if (rowId < 0) {
                    adapter.endTransaction();
                    adapter.closeDatabase();
                    return -1;
                }
                // Only sub-tags and their items are written here; the root tag's own items are not
                // inserted by this method.
                if (addSubCategories && tagModel.getTagsSize() > 0){
                    for(TagModel cartegory : tagModel.getTags()){
                        // Each call recurses through the whole subtree; the root's server id,
                        // assigned by customInsertTagOnly above, becomes each child's
                        // parent_tag_id.
                        boolean result = customInsertTagTree(tagModel, cartegory, readerGroupId, writerGroupId, featureId);
                        if(result == false) {
                            adapter.endTransaction();
                            adapter.closeDatabase();
                            return -1;
                        }
                    }
                }
                // Reached only after the root and every subtree succeeded.
                adapter.setTranasactionSuccessfull();
            } catch (android.database.SQLException e) {
                e.printStackTrace();
                rowId = -1;
            } catch (net.sqlcipher.SQLException e) {
                e.printStackTrace();
                rowId = -1;
            } finally {
                adapter.endTransaction();
                adapter.closeDatabase();
            }
            // Sent after the transaction has ended, whether it succeeded or not.
            context.getContentResolver().notifyChange(Tags.CONTENT_URI, null);
        }
        return rowId;
    }

    /**
     * Used by insertTag; subclasses may override it to insert additional data
     */
    protected boolean customInsertTagTree(TagModel parentTagModel, TagModel childTagModel, long readerGroupId, long writerGroupId, int featureId) {
        // Passes copyTimeStamp as true, so every descendant inherits its parent's created
        // timestamp, which for insertTag is the root's insertion time.
        return customInsertTagTree(parentTagModel, childTagModel, readerGroupId, writerGroupId, featureId, true);
    }

    /**
     * Inserts a tag, its sub-tags and its items
     */
    protected boolean customInsertTagTree(TagModel parentTagModel, TagModel childTagModel, long readerGroupId, long writerGroupId, int featureId, boolean copyTimeStamp) {
        // The tag must be inserted before recursing, because this call assigns the server id that
        // its sub-tags store as parent_tag_id.
        if(customInsertTagOnly(parentTagModel, childTagModel, readerGroupId, writerGroupId, featureId, copyTimeStamp) < 0){
            return false;
        }
        // Recursion is depth-first. For example, with the counter at 10, the root gets 11, its
        // first child 12, that child's first sub-tag 13, and the root's second child 14.
        if(childTagModel.getTagsSize() > 0){
            for(TagModel subCategory : childTagModel.getTags()){
                boolean result = customInsertTagTree(childTagModel, subCategory, readerGroupId, writerGroupId, featureId);
                if(result == false) {
                    return false;
                }
            }
        }
        // Items are written after the sub-tags; a failure at any level is passed back up as false.
        boolean result = customInsertTagItems(childTagModel, readerGroupId, writerGroupId, featureId);
        if(result == false){
            return false;
        }
        return true;
    }

    /**
     * Inserts a single tag without its sub-tags or items
     */
    protected long customInsertTagOnly(TagModel parentTagModel, TagModel childTagModel, long readerGroupId, long writerGroupId, int featureId, boolean copyTimeStamp) {
        // Mutates childTagModel: it sets the reader and writer groups, parent id, created
        // timestamp, a new server id and is_updated = 1, then inserts it. The result is the new
        // row id, or -1 when the insert was ignored or failed.
        ContentValues values = new ContentValues();

        childTagModel.setReaderGroupId(readerGroupId);
        childTagModel.setWriterGroupId(writerGroupId);
        // The parent's server id must already be assigned, which holds when the parent was
        // inserted earlier in the same walk.
        if (parentTagModel != null)
            childTagModel.setParentTagId(parentTagModel.getServerId());
        // With no parent, or with copyTimeStamp false, the current time is used instead.
        if (parentTagModel != null && copyTimeStamp) {
            childTagModel.setCreatedTimestamp(parentTagModel.getCreatedTimestamp());
        } else {
            childTagModel.setCreatedTimestamp(System.currentTimeMillis());
        }
        // The application-wide counter is incremented and then read, so a counter at 41 gives this
        // tag server id 42. The counter advances even if the insert below is ignored.
        BmpApplication.getInstance().incrementCategoryLastInsertId();
        childTagModel.setServerId(BmpApplication.getInstance().getCategoryLastInsertId());
        //set category as not updated for now
        childTagModel.setIsUpdated(1);
        fillContentValuesFromTagModel(values, childTagModel, featureId);
        // Conflicts are ignored rather than raised, so a clash shows up only as -1.
        return adapter.getDb().insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Function used by customInsertTagTree
     */
    protected boolean customInsertTagItems(TagModel tagModel, long readerGroupId, long writerGroupId, int featureId){
        // Returns true when the tag has no items.
        boolean result = true;
        if(tagModel.getItemsSize() > 0) {
            result = customInsertItemsToTag(tagModel, tagModel.getItems(), readerGroupId, writerGroupId, featureId, true);
        }
        return result;
    }

    /**
     * Items with server id 0 are inserted and linked to the tag; other items are only updated and
     * get no new link. sort_order counts inserted items only, so the items [new, existing, new]
     * are linked with sort orders 1 and 2. Stops at the first failure and leaves already written
     * rows to the caller's transaction.
     */
    protected boolean customInsertItemsToTag(TagModel tagModel, List<ItemModel> items, long readerGroupId, long writerGroupId, int featureId, boolean copyTimeStamp){
        boolean result = true;
        int sort_order = 0;
        ContentValues mediaValues = new ContentValues();
        ContentValues prodCatValues= new ContentValues();
        ItemsAdapter itemsAdapter = new ItemsAdapter(context, adapter);
        for (ItemModel item : items) {
            // Cleared on every pass so that columns from the previous item do not carry over into
            // the next insert or update.
            mediaValues.clear();
            // With copyTimeStamp true, every item takes the tag's created timestamp.
            if(copyTimeStamp)
                item.setCreatedTimestamp(tagModel.getCreatedTimestamp());
            else
                item.setCreatedTimestamp(System.currentTimeMillis());
            if (item.getServerId() == 0) {
                //insert
                boolean itemRes = itemsAdapter.insertItem(item, readerGroupId, writerGroupId, featureId, mediaValues);
                if (itemRes == false){
                    result = false;
                    break;
                }
                else {
                    prodCatValues.clear();
                    sort_order++;
                    prodCatValues.put("cat_id", tagModel.getServerId());
                    // Read after insertItem, so the link uses the server id the item holds once it
                    // has been inserted.
                    prodCatValues.put("prod_id", item.getServerId());
                    prodCatValues.put("sort_order", sort_order);
                    long producToCatId = adapter.getDb().insertWithOnConflict(
                                                                "products_to_categories",
                                                                null,
                                                                prodCatValues,
                                                                SQLiteDatabase.CONFLICT_IGNORE);
                    // An ignored duplicate link also returns -1 and therefore counts as a failure.
                    if(producToCatId < 0){
                        result = false;
                        break;
                    }
                }
            } else {
                //update
                boolean itemRes = itemsAdapter.updateItem(item, readerGroupId, writerGroupId, featureId, mediaValues);
                if (itemRes == false){
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Links already stored items to the tag with sort orders 1, 2, 3 and so on, in list order, and
     * stops at the first link that fails.
     */
    protected boolean attachItemsToTag(TagModel tagModel, List<ItemModel> items){
        boolean result = true;
        int sort_order = 0;
        ContentValues mediaValues = new ContentValues();
        for (ItemModel item : items) {
            sort_order++;
            mediaValues.clear();
            boolean attachRes = attachItemToTag(tagModel, item, sort_order, mediaValues);
            if (attachRes == false){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Writes is_updated = 0 on the category row and on the product row, matched by server_id,
     * before inserting the link. Only the link insert decides the result: true only for a row id
     * above zero.
     */
    protected boolean attachItemToTag(TagModel tagModel, ItemModel item, int sort_order, ContentValues prodCatValues){
        //update catgory
        ContentValues values = new ContentValues();
        values.put("is_updated", 0);
        adapter.getDb().updateWithOnConflict("categories", values, "server_id" + "=?", new String[]{String.valueOf(tagModel.getServerId())}, SQLiteDatabase.CONFLICT_IGNORE);
        //update product
        values.clear();
        values.put("is_updated", 0);
        adapter.getDb().updateWithOnConflict("products", values, "server_id" + "=?", new String[]{String.valueOf(item.getServerId())}, SQLiteDatabase.CONFLICT_IGNORE);
        //insert into products_to_categories
        prodCatValues.put("cat_id", tagModel.getServerId());
        prodCatValues.put("prod_id", item.getServerId());
        prodCatValues.put("sort_order", sort_order);
        long producToCatId = adapter.getDb().insertWithOnConflict(
                "products_to_categories",
                null,
                prodCatValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        if(producToCatId > 0)
            return true;
        else
            return false;
    }

    /**
     * Links a single item with sort order 0.
     */
    protected boolean attachItemToTag(TagModel tagModel, ItemModel item){
        ContentValues prodCatValues = new ContentValues();
        return attachItemToTag(tagModel, item, 0, prodCatValues);
    }

    /**
     * Resets is_updated to 0 on both rows, then deletes only the link row(s) for this tag and item
     * pair. It returns the number of deleted links, which is 0 when they were not linked; the item
     * row itself is kept.
     */
    protected int detachItemToTag(TagModel tagModel, ItemModel item){
        //update catgory
        ContentValues values = new ContentValues();
        values.put("is_updated", 0);
        adapter.getDb().updateWithOnConflict("categories", values, "server_id" + "=?", new String[]{String.valueOf(tagModel.getServerId())}, SQLiteDatabase.CONFLICT_IGNORE);
        //update product
        values.clear();
        values.put("is_updated", 0);
        adapter.getDb().updateWithOnConflict("products", values, "server_id" + "=?", new String[]{String.valueOf(item.getServerId())}, SQLiteDatabase.CONFLICT_IGNORE);

        int res = adapter.getDb().delete("products_to_categories", "cat_id" + "=? AND " + "prod_id" + "=?",
                new String[]{String.valueOf(tagModel.getServerId()), String.valueOf(item.getServerId())});
        return res;
    }

    /**
     * Unlike customInsertTagTree, parentTagModel must be non-null and its timestamp is always
     * copied. Every item is inserted as new whatever its server id. Sub-tags still go through the
     * overridable customInsertTagTree.
     */
    protected boolean insertTagTree(TagModel parentTagModel, TagModel childTagModel, long readerGroupId, long writerGroupId, int featureId) {
        ContentValues values = new ContentValues();
        childTagModel.setReaderGroupId(readerGroupId);
        childTagModel.setWriterGroupId(writerGroupId);
        childTagModel.setCreatedTimestamp(parentTagModel.getCreatedTimestamp());
        // Assigns the next counter value as the new server id, exactly as customInsertTagOnly
        // does.
        BmpApplication.getInstance().incrementCategoryLastInsertId();
        childTagModel.setServerId(BmpApplication.getInstance().getCategoryLastInsertId());
        //set category as not updated for now
        childTagModel.setIsUpdated(1);
        childTagModel.setParentTagId(parentTagModel.getServerId());
        fillContentValuesFromTagModel(values, childTagModel, featureId);
        long tagId = adapter.getDb().insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (tagId < 0)
            return false;
        // Sub-tags are inserted before this tag's items, matching customInsertTagTree.
        if (childTagModel.getTagsSize() > 0) {
            for (TagModel model : childTagModel.getTags()) {
                boolean res = customInsertTagTree(childTagModel, model, readerGroupId, writerGroupId, featureId);
                if (res == false)
                    return false;
            }
        }
        if (childTagModel.getItemsSize() > 0) {
            ItemsAdapter itemsAdapter = new ItemsAdapter(context, adapter);
            int sort_order = 0;
            ContentValues mediaValues = new ContentValues();
            ContentValues prodCatValues= new ContentValues();
            for (ItemModel item : childTagModel.getItems()) {
                mediaValues.clear();
                // Items take the tag's created timestamp, which was itself copied from the parent.
                item.setCreatedTimestamp(childTagModel.getCreatedTimestamp());
                boolean itemRes = itemsAdapter.insertItem(item, readerGroupId, writerGroupId, featureId, mediaValues);
                if (itemRes == false)
                    return false;
                else {
                    prodCatValues.clear();
                    sort_order++;
                    prodCatValues.put("cat_id", childTagModel.getServerId());
                    prodCatValues.put("prod_id", item.getServerId());
                    prodCatValues.put("sort_order", sort_order);
                    long producToCatId = adapter.getDb().insertWithOnConflict(
                            "products_to_categories",
                            null,
                            prodCatValues,
                            SQLiteDatabase.CONFLICT_IGNORE);
                    if (producToCatId < 0)
                        return false;
                }
            }

        }
        return true;
    }

    /**
     * Updates the tag row matched by its server id. Sub-tags go through customUpdateTagTree, which
     * in this class does nothing and returns true. The result is the updateWithOnConflict row
     * count, not a row id, so 0 means no category has this server id, and then the transaction is
     * not marked successful.
     */
    public long updateTag(TagModel tagModel, long readerGroupId, long writerGroupId, boolean addSubCategories) {
        long rowId = -1;
        if (tagModel != null && adapter != null) {
            adapter.openWritableDatabase();
            adapter.beginTransaction();
            try {
                tagModel.setReaderGroupId(readerGroupId);
                tagModel.setWriterGroupId(writerGroupId);
                // A created timestamp of 0 is treated as unset and replaced with the current time;
                // any other value is kept.
                if (tagModel.getCreatedTimestamp() == 0)
                    tagModel.setCreatedTimestamp(System.currentTimeMillis());
                //set tag as updated
                tagModel.setIsUpdated(0);
                ContentValues values = new ContentValues();
                // Uses the model's own feature id, whereas the insert paths take it as a
                // parameter.
                fillContentValuesFromTagModel(values, tagModel, tagModel.getFeatureId());
                rowId = adapter.getDb().updateWithOnConflict("categories", values, "server_id" + "=?", new String[]{String.valueOf(tagModel.getServerId())}, SQLiteDatabase.CONFLICT_IGNORE);
                // Sub-tags are processed only when the main row was actually updated.
                if (rowId > 0) {
                    if (addSubCategories && tagModel.getTagsSize() > 0) {
                        for (TagModel model : tagModel.getTags()) {
                            boolean res = customUpdateTagTree(tagModel, model, readerGroupId, writerGroupId);
                            if (res == false)
                                return -1;
                        }
                    }
                    adapter.setTranasactionSuccessfull();
                }
            } catch (android.database.SQLException e) {
                e.printStackTrace();
                rowId = -1;
            } catch (net.sqlcipher.SQLException e) {
                e.printStackTrace();
                rowId = -1;
            } finally {
                adapter.endTransaction();
                adapter.closeDatabase();
            }
            context.getContentResolver().notifyChange(Tags.CONTENT_URI, null);
        }
        return rowId;
    }

    /**
     * Copies every categories column from the model. The featureId argument overrides the model's
     * value, and server_id is written too, so an update rewrites it with the same value it was
     * matched on.
     */
    private void fillContentValuesFromTagModel(ContentValues values, TagModel model, int featureId) {
        values.put("server_id", model.getServerId());
        values.put("parent_tag_id", model.getParentTagId());
        values.put("is_updated", model.getIsUpdated());
        values.put("is_deleted", model.getIsDeleted());
        values.put("is_public", model.getIsPublic());
        values.put("feature_id", featureId);
        values.put("name", model.getName());
        values.put("desc", model.getDescription());
        values.put("json_data", model.getJsonData());
        values.put("collapse_details", model.getCollapseDetails());
        values.put("type", model.getType());
        values.put("sort_order", model.getSortOrder());
        values.put("writer_group_id", model.getWriterGroupId());
        values.put("reader_group_id", model.getReaderGroupId());
        values.put("created_timestamp", model.getCreatedTimestamp());
        values.put("element_key", model.getElementKey());
    }

    /**
     * Returns true when the tag has no media. Each media entry takes the tag's created timestamp
     * and is linked through categories_to_media with sort orders 1, 2, 3 and so on. The first
     * failed insert or link returns false.
     */
    protected boolean insertMediaForTag(TagModel tagModel, long readerGroupId, long writerGroupId, int featureId){
        if (tagModel.getMediaSize() > 0){
            MediaAdapter mediaAdapter = new MediaAdapter(context, adapter);
            ContentValues mediaValues = new ContentValues();
            ContentValues mediaToCatValues= new ContentValues();
            int mediaSortOrder= 0;
            for(MediaItemTagModel mediaModel : tagModel.getMedia()){
                mediaValues.clear();
                mediaModel.setCreatedTimestamp(tagModel.getCreatedTimestamp());
                boolean res = mediaAdapter.insertMedia(mediaModel, readerGroupId, writerGroupId, featureId, mediaValues);
                if(res){
                    mediaSortOrder++;
                    mediaToCatValues.clear();
                    mediaToCatValues.put("media_id", mediaModel.getServerId());
                    mediaToCatValues.put("cat_id", tagModel.getServerId());
                    mediaToCatValues.put("sort_order", mediaSortOrder);
                    long mediaToCatId = adapter.getDb().insertWithOnConflict(
                            "categories_to_media",
                            null,
                            mediaToCatValues,
                            SQLiteDatabase.CONFLICT_IGNORE);
                    if(mediaToCatId < 0)
                        return false;
                }
                else
                    return false;
            }
        }
        return true;
    }

    /**
     * Single-media variant: it keeps the media's own timestamp and writes no sort_order. It
     * succeeds when the link insert returns a row id of 0 or more.
     */
    protected boolean insertMediaToTag(TagModel tagModel, MediaItemTagModel mediaModel, long readerGroupId, long writerGroupId, int featureId){
        MediaAdapter mediaAdapter = new MediaAdapter(context, adapter);
        ContentValues mediaValues = new ContentValues();
        ContentValues mediaToCatValues= new ContentValues();
        boolean res = mediaAdapter.insertMedia(mediaModel, readerGroupId, writerGroupId, featureId, mediaValues);
        if(res){
            mediaToCatValues.clear();
            mediaToCatValues.put("media_id", mediaModel.getServerId());
            mediaToCatValues.put("cat_id", tagModel.getServerId());
            long mediaToCatId = adapter.getDb().insertWithOnConflict(
                    "categories_to_media",
                    null,
                    mediaToCatValues,
                    SQLiteDatabase.CONFLICT_IGNORE);
            return mediaToCatId >=0;
        }
        return false;
    }

    /**
     * Extension hook used by updateTag for each direct sub-tag; returning false makes updateTag
     * return -1.
     */
    protected boolean customUpdateTagTree(TagModel parentTagModel, TagModel childTagModel, long readerGroupId, long writerGroupId) {
        return true;
    }

    /**
     * Inserts the item and links it to the tag when it has no server id yet, otherwise updates it
     */
    public boolean insertUpdateItemONT(TagModel tagModel, ItemModel itemModel, long readerGroupId, long writerGroupId, int featureId) {
        boolean ok = true;
        if (tagModel != null && itemModel != null && adapter != null) {
            adapter.openWritableDatabase();
            adapter.beginTransaction();
            try {
                // A new ItemsAdapter per call, built on this class's database wrapper.
                ItemsAdapter itemsAdapter = new ItemsAdapter(context, adapter);
                // The transaction is kept only when the item write and its link both succeed.
                if (itemModel.getServerId() == 0) {
                    //insert
                    ok = itemsAdapter.insertItem(itemModel, readerGroupId, writerGroupId, featureId);
                    //insert into product to categories
                    ok = ok && attachItemToTag(tagModel, itemModel);
                } else {
                    //update
                    ok = itemsAdapter.updateItem(itemModel, readerGroupId, writerGroupId, featureId);
                }
                if (ok)
                    adapter.setTranasactionSuccessfull();
            } catch (android.database.SQLException e) {
                e.printStackTrace();
                ok = false;
            } catch (net.sqlcipher.SQLException e) {
                e.printStackTrace();
                ok = false;
            } finally {
                adapter.endTransaction();
                adapter.closeDatabase();
            }
        }
        // Sent even when an argument was null and nothing was written.
        context.getContentResolver().notifyChange(Tags.CONTENT_URI, null);
        return ok;
    }

    /**
     * Runs inside whatever database and transaction the caller has open. The boolean results of
     * insertItem, updateItem and attachItemToTag are not checked, so this returns false only when
     * one of the two SQLException types is thrown, and true otherwise, including when an argument
     * is null.
     */
    protected boolean insertUpdateItem(TagModel tagModel, ItemModel itemModel, long readerGroupId, long writerGroupId, int featureId) {
        if (tagModel != null && itemModel != null && adapter != null) {
            try {
                ItemsAdapter itemsAdapter = new ItemsAdapter(context, adapter);
                if (itemModel.getServerId() == 0) {
                    //insert
                    itemsAdapter.insertItem(itemModel, readerGroupId, writerGroupId, featureId);
                    //insert into product to categories
                    attachItemToTag(tagModel, itemModel);
                } else {
                    //update
                    itemsAdapter.updateItem(itemModel, readerGroupId, writerGroupId, featureId);
                }
            } catch (android.database.SQLException e) {
                e.printStackTrace();
                return false;
            } catch (net.sqlcipher.SQLException e) {
                e.printStackTrace();
                return false;
            }
        }
        context.getContentResolver().notifyChange(Tags.CONTENT_URI, null);
        return true;
    }

    /**
     * Declared final, so subclasses change this behaviour by overriding insertUpdateItemWithMedia,
     * which runs inside the transaction opened here.
     */
    public final boolean insertUpdateItemWithMediaONT(TagModel tagModel, ItemModel itemModel, long readerGroupId, long writerGroupId, int featureId) {
        boolean result = true;
        if (tagModel != null && itemModel != null && adapter != null) {
            adapter.openWritableDatabase();
            adapter.beginTransaction();
            try {
                // A false result takes the early-return path, which ends the transaction without
                // marking it successful and sends no change notification.
                boolean insertRes = insertUpdateItemWithMedia(tagModel, itemModel, readerGroupId, writerGroupId, featureId);
                if(insertRes){
                    adapter.setTranasactionSuccessfull();
                }
                else{
                    adapter.endTransaction();
                    adapter.closeDatabase();
                    return false;
                }
            } catch (android.database.SQLException e) {
                e.printStackTrace();
                result = false;
            } catch (net.sqlcipher.SQLException e) {
                e.printStackTrace();
                result = false;
            } finally {
                adapter.endTransaction();
                adapter.closeDatabase();
            }
        }
        context.getContentResolver().notifyChange(Tags.CONTENT_URI, null);
        // result is false after a caught exception, and stays true when an argument was null.
        return result;
    }

    /**
     * New items, with server id 0, are inserted and then linked with sort order 0; existing items
     * are only updated. Each step returns false at the first failure, so the caller can leave its
     * transaction unmarked.
     */
    protected boolean insertUpdateItemWithMedia(TagModel tagModel, ItemModel itemModel, long readerGroupId, long writerGroupId, int featureId) {
        ItemsAdapter itemsAdapter = new ItemsAdapter(context, adapter);
        if (itemModel.getServerId() == 0) {
            //insert
            boolean res = itemsAdapter.insertItem(itemModel, readerGroupId, writerGroupId, featureId);
            if (!res)
                return false;
            //insert into product to categories
            res = attachItemToTag(tagModel, itemModel);
            if (!res)
                return false;
        } else {
            //update
            boolean res = itemsAdapter.updateItem(itemModel, readerGroupId, writerGroupId, featureId);
            if (!res)
                return false;
        }
        return true;
    }
}
