/*
 * Maps the current row of an item cursor onto an ItemModel through ItemModel.ItemsBuilder.
 * createFromCursor obtains a builder, lets fillFromCursor copy the columns into it, then builds
 * the model. Column positions are looked up by name on the first fill and reused for every later
 * row. The shared FACTORY therefore assumes each cursor it reads has the same column layout until
 * clear() is called.
 */
package dk.alririo.platforms.bmp.factory;

import android.database.Cursor;

import dk.alririo.platforms.bmp.providers.models.ItemModel;

public class ItemsCursorFactory implements CursorCreator<ItemModel> {

    /**
     * Shared instance. Because it caches column positions, using it on cursors with different
     * projections needs clear() between them.
     */
    public static final ItemsCursorFactory FACTORY = new ItemsCursorFactory();

    private int serverIdColumnIndex;
    private int nameColumnIndex;
    private int descColumnIndex;
    private int jsonDataColumnIndex;
    private int createdAtColumnIndex;
    private int readerGroupIdColumnIndex;
    private int writerGroupIdColumnIndex;
    private int elementKeyColumnIndex;
    private int featureIdColumnIndex;
    private int typeColumnIndex;
    private int isUpdatedColumnIndex;
    private int isPublicColumnIndex;
    private int isDeletedColumnIndex;
    private int sortOrderColumnIndex;

    /**
     * False until fillFromCursor has resolved the column indexes; clear() sets it back to false.
     */
    private boolean columnIndexesInitialized;

    public ItemsCursorFactory() {
        columnIndexesInitialized = false;
    }

    @Override
    public ItemModel createFromCursor(Cursor c) {
        // A null cursor yields null rather than an empty model.
        if (c == null) return null;

        ItemModel.ItemsBuilder builder = ItemModel.ItemsBuilder.getInstance();
        fillFromCursor(c, builder);
        return builder.build();
    }

    @Override
    public ItemModel createEmptyModel(){
        return new ItemModel();
    }


    public void fillFromCursor(Cursor c, ItemModel.ItemsBuilder builder){
        // Lookups run once per layout, not once per row. getColumnIndex returns -1 for a column
        // the cursor lacks.
        if (!columnIndexesInitialized) {
            serverIdColumnIndex = c.getColumnIndex("server_id");
            nameColumnIndex = c.getColumnIndex("name");
            descColumnIndex = c.getColumnIndex("desc");
            jsonDataColumnIndex = c.getColumnIndex("json_data");
            createdAtColumnIndex = c.getColumnIndex("created_timestamp");
            readerGroupIdColumnIndex = c.getColumnIndex("reader_group_id");
            writerGroupIdColumnIndex = c.getColumnIndex("writer_group_id");
            elementKeyColumnIndex = c.getColumnIndex("element_key");
            featureIdColumnIndex = c.getColumnIndex("feature_id");
            typeColumnIndex = c.getColumnIndex("type");
            isUpdatedColumnIndex = c.getColumnIndex("is_updated");
            isPublicColumnIndex = c.getColumnIndex("is_public");
            isDeletedColumnIndex = c.getColumnIndex("is_deleted");
            sortOrderColumnIndex = c.getColumnIndex("sort_order");
            columnIndexesInitialized = true;
        }

        builder.setServerId(c.getLong(serverIdColumnIndex)).setName(c.getString(nameColumnIndex)).
                setDesc(c.getString(descColumnIndex)).setJsonData(c.getString(jsonDataColumnIndex)).
                setCreatedTimestamp(c.getLong(createdAtColumnIndex)).setReaderGroupId(c.getLong(readerGroupIdColumnIndex)).
                setWriterGroupId(c.getLong(writerGroupIdColumnIndex)).setElementKey(c.getString(elementKeyColumnIndex)).
                setFeatureId(c.getInt(featureIdColumnIndex)).setType(c.getInt(typeColumnIndex)).
                setIsUpdated(c.getInt(isUpdatedColumnIndex)).setIsPublic(c.getInt(isPublicColumnIndex)).
                setIsDeleted(c.getInt(isDeletedColumnIndex)).build();
        // sort_order is optional. If the column was absent, its index is -1 and the builder's sort
        // order is left as it was.
        if(sortOrderColumnIndex >= 0) {
            builder.setSortOrder(c.getInt(sortOrderColumnIndex));
        }
    }

    /**
     * Makes the next fill re-resolve every column index, which is needed before reading a cursor
     * whose columns differ in set or order.
     */
    public void clear(){
        columnIndexesInitialized = false;
    }
}
