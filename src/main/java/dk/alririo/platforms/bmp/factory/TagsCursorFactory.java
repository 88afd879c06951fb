/*
 * Maps the current row of a tag cursor onto a TagModel through TagModel.TagsBuilder. The mapping
 * covers the parent tag id and collapse-details flag as well as the shared item fields.
 * createFromCursor gets a builder, has fillFromCursor copy the row into it, and builds the model.
 * Column indexes are resolved by name on the first fill and cached in the instance, so every later
 * cursor is read with the same positions until clear() resets them.
 */
package dk.alririo.platforms.bmp.factory;

import android.database.Cursor;

import dk.alririo.platforms.bmp.providers.models.TagModel;

public class TagsCursorFactory implements CursorCreator<TagModel> {

    /**
     * Shared instance. Its cached indexes tie it to one cursor layout at a time, so call clear()
     * before switching to a cursor with other columns.
     */
    public static final TagsCursorFactory FACTORY = new TagsCursorFactory();

    private int serverIdColumnIndex;
    private int nameColumnIndex;
    private int descColumnIndex;
    private int jsonDataColumnIndex;
    private int createdAtColumnIndex;
    private int readerGroupIdColumnIndex;
    private int writerGroupIdColumnIndex;
    private int elementKeyColumnIndex;
    private int parentTagIdColumnIndex;
    private int featureIdColumnIndex;
    private int typeColumnIndex;
    private int isUpdatedColumnIndex;
    private int isPublicColumnIndex;
    private int isDeletedColumnIndex;
    private int collapseDetailsColumnIndex;
    private int sortOrderColumnIndex;

    /**
     * Set once the sixteen column indexes below are resolved; cleared by clear().
     */
    private boolean columnIndexesInitialized;

    public TagsCursorFactory() {
        columnIndexesInitialized = false;
    }

    @Override
    public TagModel createFromCursor(Cursor c) {
        // Null cursor in, null model out.
        if (c == null) return null;

        TagModel.TagsBuilder builder =  TagModel.TagsBuilder.getInstance();
        fillFromCursor(c, builder);
        return builder.build();
    }


    @Override
    public TagModel createEmptyModel(){
        return new TagModel();
    }


    public void fillFromCursor(Cursor c, TagModel.TagsBuilder builder){
        // Runs only on the first row after construction or clear(). getColumnIndex gives -1 for
        // any missing name.
        if (!columnIndexesInitialized) {
            serverIdColumnIndex = c.getColumnIndex("server_id");
            nameColumnIndex = c.getColumnIndex("name");
            descColumnIndex = c.getColumnIndex("desc");
            jsonDataColumnIndex = c.getColumnIndex("json_data");
            createdAtColumnIndex = c.getColumnIndex("created_timestamp");
            readerGroupIdColumnIndex = c.getColumnIndex("reader_group_id");
            writerGroupIdColumnIndex = c.getColumnIndex("writer_group_id");
            elementKeyColumnIndex = c.getColumnIndex("element_key");
            parentTagIdColumnIndex = c.getColumnIndex("parent_tag_id");
            featureIdColumnIndex = c.getColumnIndex("feature_id");
            typeColumnIndex = c.getColumnIndex("type");
            isUpdatedColumnIndex = c.getColumnIndex("is_updated");
            isPublicColumnIndex = c.getColumnIndex("is_public");
            isDeletedColumnIndex = c.getColumnIndex("is_deleted");
            collapseDetailsColumnIndex = c.getColumnIndex("collapse_details");
            sortOrderColumnIndex = c.getColumnIndex("sort_order");
            columnIndexesInitialized = true;
        }

        // Every column, sort_order included, is read without a presence check, so the cursor is
        // expected to contain all sixteen named columns.
        builder.setCollapseDetails(c.getInt(collapseDetailsColumnIndex)).
                setServerId(c.getLong(serverIdColumnIndex)).setName(c.getString(nameColumnIndex)).
                setDesc(c.getString(descColumnIndex)).setJsonData(c.getString(jsonDataColumnIndex)).
                setCreatedTimestamp(c.getLong(createdAtColumnIndex)).setReaderGroupId(c.getLong(readerGroupIdColumnIndex)).
                setWriterGroupId(c.getLong(writerGroupIdColumnIndex)).setElementKey(c.getString(elementKeyColumnIndex)).
                setParentTagId(c.getLong(parentTagIdColumnIndex)).setFeatureId(c.getInt(featureIdColumnIndex)).
                setType(c.getInt(typeColumnIndex)).
                setIsUpdated(c.getInt(isUpdatedColumnIndex)).setIsPublic(c.getInt(isPublicColumnIndex)).
                setIsDeleted(c.getInt(isDeletedColumnIndex)).setSortOrder(c.getInt(sortOrderColumnIndex));
    }

    /**
     * Drops the cached positions so the next fillFromCursor looks them up again from its cursor.
     */
    public void clear(){
        columnIndexesInitialized = false;
    }
}
