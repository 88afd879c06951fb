/*
 * Maps CategoryModel objects to and from the categories table in the SQLite database held by the
 * inherited db field. The full query also loads each category's product links, direct
 * subcategories, parent and downloaded media. Writes build ContentValues from the model's public
 * fields and from its group, timestamp and element-key getters. Row-level updates and deletes
 * match on server_id or parent_tag_id rather than the local _id. Every database method is
 * synchronized on the adapter and first checks that db is non-null and open, so the database must
 * be opened before any call.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.CategoryModel;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

import java.sql.SQLException;
import java.util.ArrayList;

public class CategoriesTableDbAdapter  extends AbstractDbAdapter implements IDbAdapter<CategoryModel> {

	
	/**
	 * Local row id. The fetch methods read it into CategoryModel.id, but no method here writes it,
	 * so its value on insert is left to the table definition.
	 */
	public static final String ID_COLUMN = "_id";
    /**
     * Server-side id. Every row-level update, delete and relation lookup in this adapter matches
     * on this column, so rows that share a value are changed together.
     */
    public static final String SERVER_ID_COLUMN = "server_id";
    
    /**
     * Holds the server id of the parent category. The full fetch treats 0 as having no parent and
     * skips the parent lookup.
     */
    public static final String PARENT_TAG_ID_COLUMN = "parent_tag_id";
	public static final String FEATURE_ID_COLUMN    = "feature_id";
    public static final String NAME_COLUMN          = "name";
	public static final String JSON_DATA_COLUMN     = "json_data";
	public static final String DESCRIPTION_COLUMN   = "desc";
    public static final String TYPE_COLUMN          = "type";
    // -1 means: keep the stored value when updating a row
    public static final String COLLAPSE_DETAILS_COLUMN = "collapse_details";
	public static final String SORT_ORDER_COLUMN       = "sort_order";
	/**
	 * Flag columns are stored and read as integers, not booleans.
	 */
	public static final String IS_UPDATED_COLUMN       = "is_updated";
	public static final String IS_PUBLIC_COLUMN        = "is_public";
	public static final String IS_DELETED_COLUMN       = "is_deleted";
	
	/**
	 * Group ids, creation timestamp and element key are written and read through the model's
	 * getters and setters instead of its public fields.
	 */
	public static final String WRITER_GROUP_ID_COLUMN   = "writer_group_id";
	public static final String READER_GROUP_ID_COLUMN   = "reader_group_id";
	public static final String CREATED_TIMESTAMP_COLUMN = "created_timestamp";
	public static final String ELEMENT_KEY_COLUMN       = "element_key";
	
	
	/**
	 * Only hands the context to the base adapter and does not touch db.
	 */
	public CategoriesTableDbAdapter(Context context) {
	    super(context);
    }
    

	/**
	 * Inserts a row from every listed column of the model except _id and returns the row id from
	 * insertOrThrow, which throws android.database.SQLException on failure instead of returning
	 * -1. collapse_details is stored as given here, so a -1 reaches the row, unlike in
	 * updateRow(CategoryModel).
	 */
	@Override
	public synchronized long insertRow(CategoryModel row) throws DatabaseNotOpenedException {
		// A null or closed db fails fast before any ContentValues are built; the same guard opens
		// every database method below.
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		//add entry to the database
		ContentValues values = new ContentValues();
		
		// server_id is taken from the model as it is, with no check here against an existing row
		// with the same value, so any uniqueness rests on the table definition.
		values.put(SERVER_ID_COLUMN, row.serverId);
		values.put(PARENT_TAG_ID_COLUMN, row.parentTagId);
		values.put(IS_UPDATED_COLUMN, row.isUpdated);
		values.put(IS_PUBLIC_COLUMN, row.isPublic);
		values.put(IS_DELETED_COLUMN, row.isDeleted);
		values.put(FEATURE_ID_COLUMN, row.featureId);
		values.put(NAME_COLUMN, row.name);
		values.put(DESCRIPTION_COLUMN, row.desc);
		values.put(JSON_DATA_COLUMN, row.jsonData);
		values.put(COLLAPSE_DETAILS_COLUMN, row.collapseDetails);
		values.put(TYPE_COLUMN, row.type);
		values.put(SORT_ORDER_COLUMN, row.sortOrder);
		
		values.put(WRITER_GROUP_ID_COLUMN,  row.getWriterGroupId());
		values.put(READER_GROUP_ID_COLUMN,  row.getReaderGroupId());
		values.put(CREATED_TIMESTAMP_COLUMN, row.getCreatedTimestamp());
		values.put(ELEMENT_KEY_COLUMN, row.getElementKey());
		
		return db.insertOrThrow("categories", null, values);
	}

	
	/**
	 * Overwrites the rows whose server_id equals row.serverId with the model's values and returns
	 * how many rows changed, which is 0 when no row has that server id. is_public is not written,
	 * so the stored visibility survives. server_id is written back with its own value, so it stays
	 * the same.
	 */
	@Override
	public synchronized int updateRow(CategoryModel row) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		ContentValues values = new ContentValues();
		
		values.put(SERVER_ID_COLUMN, row.serverId);
		values.put(PARENT_TAG_ID_COLUMN, row.parentTagId);
		values.put(IS_UPDATED_COLUMN, row.isUpdated);
		values.put(FEATURE_ID_COLUMN, row.featureId);
		values.put(IS_DELETED_COLUMN, row.isDeleted);
		values.put(NAME_COLUMN, row.name);
		values.put(DESCRIPTION_COLUMN, row.desc);		
		values.put(JSON_DATA_COLUMN, row.jsonData);
		// Leaving the key out of values drops the column from the UPDATE statement, and that is
		// how the -1 rule is carried out. Any other value, such as 0, is written.
		if(-1 !=row.collapseDetails) {
			values.put(COLLAPSE_DETAILS_COLUMN, row.collapseDetails);
		}
		values.put(TYPE_COLUMN, row.type);
		values.put(SORT_ORDER_COLUMN, row.sortOrder);
		
		values.put(WRITER_GROUP_ID_COLUMN,  row.getWriterGroupId());
		values.put(READER_GROUP_ID_COLUMN,  row.getReaderGroupId());
		values.put(CREATED_TIMESTAMP_COLUMN, row.getCreatedTimestamp());
		values.put(ELEMENT_KEY_COLUMN, row.getElementKey());

		// The where argument is bound as a string, so serverId 42 is passed as "42".
		return db.update("categories", values, SERVER_ID_COLUMN + "=?", new String[] {String.valueOf(row.serverId)});
	}
	
	/**
	 * Partial update that writes only server_id, is_updated, parent_tag_id and sort_order, leaving
	 * name, description, data, flags and group ids untouched. Returns the number of rows with
	 * row.serverId that were changed.
	 */
	public synchronized int updateRowParentTagSortOrder(CategoryModel row) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		ContentValues values = new ContentValues();
		
		values.put(SERVER_ID_COLUMN, row.serverId);
		values.put(IS_UPDATED_COLUMN, row.isUpdated);
		values.put(PARENT_TAG_ID_COLUMN, row.parentTagId);
		values.put(SORT_ORDER_COLUMN, row.sortOrder);		

		return db.update("categories", values, SERVER_ID_COLUMN + "=?", new String[] {String.valueOf(row.serverId)});
	}
	
	/**
	 * Full update like updateRow(CategoryModel), but parent_tag_id is written only when
	 * updatedParentID is true, so false keeps the row under its current parent. Unlike that
	 * overload, collapse_details is always written, including -1. is_public is again not written.
	 */
	public synchronized int updateRow(CategoryModel row, boolean updatedParentID) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		ContentValues values = new ContentValues();
		
		values.put(SERVER_ID_COLUMN, row.serverId);
		if(updatedParentID==true){
			values.put(PARENT_TAG_ID_COLUMN, row.parentTagId);
		}
		values.put(NAME_COLUMN, row.name);
		values.put(IS_UPDATED_COLUMN, row.isUpdated);
		values.put(FEATURE_ID_COLUMN, row.featureId);
		values.put(IS_DELETED_COLUMN, row.isDeleted);
		values.put(DESCRIPTION_COLUMN, row.desc);		
		values.put(JSON_DATA_COLUMN, row.jsonData);
		values.put(COLLAPSE_DETAILS_COLUMN, row.collapseDetails);
		values.put(TYPE_COLUMN, row.type);
		values.put(SORT_ORDER_COLUMN, row.sortOrder);
		
		values.put(WRITER_GROUP_ID_COLUMN,  row.getWriterGroupId());
		values.put(READER_GROUP_ID_COLUMN,  row.getReaderGroupId());
		values.put(CREATED_TIMESTAMP_COLUMN, row.getCreatedTimestamp());
		values.put(ELEMENT_KEY_COLUMN, row.getElementKey());

		return db.update("categories", values, SERVER_ID_COLUMN + "=?", new String[] {String.valueOf(row.serverId)});
	}
	
	/**
	 * Re-keys categories by changing server_id from id to newId and returns the count of rows
	 * changed. For example, 5 becomes 120. Children still hold 5 in parent_tag_id until
	 * updateRowParentTag(5, 120) is called. Link rows that store 5 as cat_id are not touched here
	 * either.
	 */
	@Override
	public synchronized int updateRow(long id, long newId) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		ContentValues values = new ContentValues();
		values.put(SERVER_ID_COLUMN, newId);
		
		return db.update("categories", values, SERVER_ID_COLUMN + "=?", new String[] {String.valueOf(id)});
	}
	
	/**
	 * Moves every direct child of parentId under newId by rewriting parent_tag_id and returns how
	 * many children moved. For example, all rows with parent 5 then point to 120. Grandchildren
	 * keep pointing at their own parents.
	 */
	public synchronized int updateRowParentTag(long parentId, long newId) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		ContentValues values = new ContentValues();
		values.put(PARENT_TAG_ID_COLUMN, newId);
		
		return db.update("categories", values, PARENT_TAG_ID_COLUMN + "=?", new String[] {String.valueOf(parentId)});
	}
	
	/**
	 * Boxed overload with the same effect; plain long arguments select the primitive overload
	 * above. A null newId is stored as SQL NULL, and a null parentId goes through
	 * String.valueOf(Object) and is bound as the text "null".
	 */
	public synchronized int updateRowParentTag(Long parentId, Long newId) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		ContentValues values = new ContentValues();
		values.put(PARENT_TAG_ID_COLUMN, newId);
		
		return db.update("categories", values, PARENT_TAG_ID_COLUMN + "=?", new String[] {String.valueOf(parentId)});
	}

	
	/**
	 * Full category query. It selects the categories that match the where text, binds
	 * columnsValues to its placeholders, and for each hit loads product relations, direct
	 * subcategories, the parent category and downloaded media. Rows are ordered by sort_order
	 * ascending, then server_id descending: sort_order 1 with server ids 5 and 9 yields 9, then 5.
	 * Each category costs three extra queries, or four when it has a parent.
	 */
	@Override
	public synchronized ArrayList<CategoryModel> fetchRows(ArrayList<String> columns, ArrayList<String> notColumns, String[] columnsValues) throws DatabaseNotOpenedException {
		ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	
		// The where text is built in the base adapter from the column and not-column lists.
		// columnsValues goes straight to rawQuery, so it must match the text's ? placeholders in
		// number and order.
		String whereClause = parseWhereClauses(columns, notColumns, columnsValues);
		String rawQueryString = "SELECT categories.* FROM categories WHERE " + whereClause + " ORDER BY " + SORT_ORDER_COLUMN + " ASC, server_id DESC";
		Cursor c = db.rawQuery(rawQueryString, columnsValues);
		
				
		// Column indexes are looked up once before the loop and reused for every row, because all
		// rows of this cursor share the same columns.
		if (c.moveToFirst()) {
			int idColumnIndex             	= c.getColumnIndex(ID_COLUMN);
			int serverIdColumnIndex         = c.getColumnIndex(SERVER_ID_COLUMN);
			int parentTagIdColumnIndex = c.getColumnIndex(PARENT_TAG_ID_COLUMN);
			int isUpdatedColumnIndex        = c.getColumnIndex(IS_UPDATED_COLUMN);
			int isPublicColumnIndex        = c.getColumnIndex(IS_PUBLIC_COLUMN);
			int isDeletedColumnIndex        = c.getColumnIndex(IS_DELETED_COLUMN);
			int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
			int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
			int descriptionColumnIndex        = c.getColumnIndex(DESCRIPTION_COLUMN);
			int jsonDataColumnIndex        = c.getColumnIndex(JSON_DATA_COLUMN);
			int typeColumnIndex         = c.getColumnIndex(TYPE_COLUMN);
			int collapseDetailsColumnIndex         = c.getColumnIndex(COLLAPSE_DETAILS_COLUMN);
			int sortOderColumnIndex         = c.getColumnIndex(SORT_ORDER_COLUMN);
			int readerGroupIdColumnIndex     = c.getColumnIndex(READER_GROUP_ID_COLUMN);
			int writerGroupIdColumnIndex     = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
			int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
			int elementKeyColumnIndex     = c.getColumnIndex(ELEMENT_KEY_COLUMN);
			
			while (!c.isAfterLast()) {
				CategoryModel catModel = new CategoryModel();

				// isDeleted is read here, but not for the subcategory and parent models built
				// below.
				catModel.id = c.getInt(idColumnIndex);

				catModel.serverId = c.getLong(serverIdColumnIndex);
				catModel.parentTagId = c.getLong(parentTagIdColumnIndex);
				catModel.name = c.getString(nameColumnIndex);
				catModel.isUpdated = c.getInt(isUpdatedColumnIndex);
				catModel.isPublic = c.getInt(isPublicColumnIndex);
				catModel.isDeleted = c.getInt(isDeletedColumnIndex);				
				catModel.featureId = c.getInt(featureIdColumnIndex);
				catModel.jsonData = c.getString(jsonDataColumnIndex);
				catModel.desc = c.getString(descriptionColumnIndex);
				catModel.type = c.getInt(typeColumnIndex);		
				catModel.sortOrder = c.getInt(sortOderColumnIndex);
				catModel.collapseDetails = c.getInt(collapseDetailsColumnIndex);
				
				catModel.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				catModel.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				catModel.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				catModel.setElementKey(c.getString(elementKeyColumnIndex));
				
				
				// fetch products relationships for the current category
				Cursor c1 = db.query("products_to_categories", null, "cat_id=?", new String[] {String.valueOf(catModel.serverId)}, null, null, null);
				// Each link row becomes a StandardRelationModel with prod_id as elementId and
				// cat_id as parentId. They arrive in whatever order SQLite returns them, since
				// this query has no ORDER BY.
				if (c1.moveToFirst()) {
					int relIdColumnIndex = c1.getColumnIndex("_id");
					int prodIdColumnIndex = c1.getColumnIndex("prod_id");
					int relSortOrderColumnIndex = c1.getColumnIndex("sort_order");
					int catIdColumnIndex = c1.getColumnIndex("cat_id");
					
					while (!c1.isAfterLast()) {
						StandardRelationModel relation = new StandardRelationModel();
						relation.id = c1.getLong(relIdColumnIndex);
						relation.elementId = c1.getLong(prodIdColumnIndex);
						relation.parentId = c1.getLong(catIdColumnIndex);
						relation.sortOrder = c1.getInt(relSortOrderColumnIndex);
						catModel.productsRelations.add(relation);
						c1.moveToNext();
					}
				}
				// The variable c1 is reused for each sub-query, so each cursor is closed before c1
				// is reassigned.
				c1.close();
				
				// fetch subcategories relationships for the current category
				c1 = db.query("categories", null, CategoriesTableDbAdapter.PARENT_TAG_ID_COLUMN + "=?", new String[] {String.valueOf(catModel.serverId)}, null, null, null);
				// This cursor also returns every categories column, so it reuses the index
				// variables taken from the outer cursor c. That works only while both queries list
				// the table's columns in the same order. Subcategories get no relations of their
				// own, and isDeleted is not read for them.
				if (c1.moveToFirst()) {		
					while (!c1.isAfterLast()) {		
						CategoryModel subcatModel = new CategoryModel();
						subcatModel.id = c1.getInt(idColumnIndex);
						subcatModel.serverId = c1.getLong(serverIdColumnIndex);
						subcatModel.isUpdated = c1.getInt(isUpdatedColumnIndex);
						subcatModel.isPublic = c1.getInt(isPublicColumnIndex);
						subcatModel.parentTagId = c1.getLong(parentTagIdColumnIndex);
						subcatModel.featureId = c1.getInt(featureIdColumnIndex);
						subcatModel.name = c1.getString(nameColumnIndex);
						subcatModel.jsonData = c1.getString(jsonDataColumnIndex);
						subcatModel.desc = c1.getString(descriptionColumnIndex);
						subcatModel.type = c1.getInt(typeColumnIndex);		
						subcatModel.sortOrder = c1.getInt(sortOderColumnIndex);
						subcatModel.collapseDetails = c1.getInt(collapseDetailsColumnIndex);
						subcatModel.setWriterGroupId(c1.getLong(writerGroupIdColumnIndex));
						subcatModel.setReaderGroupId(c1.getLong(readerGroupIdColumnIndex));
						subcatModel.setCreatedTimestamp(c1.getLong(createdTimeStampColumnIndex));
						subcatModel.setElementKey(c1.getString(elementKeyColumnIndex));
						
						catModel.subcategoriesRelations.add(subcatModel);
						c1.moveToNext();
					}
				}
				c1.close();

				// fetch parent category relationship for the current category (if this is a subcategory)
				if (catModel.parentTagId != 0) {
					// Only the first row with the parent's server id is used. If none exists,
					// parentCategoryRelation is not assigned.
					c1 = db.query("categories", null, SERVER_ID_COLUMN + "=?", new String[] {String.valueOf(catModel.parentTagId)}, null, null, null);
					if (c1.moveToFirst()) {	
						CategoryModel parentCatModel = new CategoryModel();
						parentCatModel.id = c1.getInt(idColumnIndex);
						parentCatModel.serverId = c1.getLong(serverIdColumnIndex);
						parentCatModel.parentTagId = c1.getLong(parentTagIdColumnIndex);
						parentCatModel.isUpdated = c1.getInt(isUpdatedColumnIndex);
						parentCatModel.isPublic = c1.getInt(isPublicColumnIndex);
						parentCatModel.featureId = c1.getInt(featureIdColumnIndex);
						parentCatModel.name = c1.getString(nameColumnIndex);
						parentCatModel.jsonData = c1.getString(jsonDataColumnIndex);
						parentCatModel.desc = c1.getString(descriptionColumnIndex);
						parentCatModel.type = c1.getInt(typeColumnIndex);		
						parentCatModel.sortOrder = c1.getInt(sortOderColumnIndex);
						parentCatModel.collapseDetails = c1.getInt(collapseDetailsColumnIndex);
						parentCatModel.setWriterGroupId(c1.getLong(writerGroupIdColumnIndex));
						parentCatModel.setReaderGroupId(c1.getLong(readerGroupIdColumnIndex));
						parentCatModel.setCreatedTimestamp(c1.getLong(createdTimeStampColumnIndex));
						parentCatModel.setElementKey(c1.getString(elementKeyColumnIndex));
						
						catModel.parentCategoryRelation = parentCatModel;						
					}
					// Closed inside the branch because c1 was reassigned only when a parent id was
					// present; the subcategory cursor was already closed above.
					c1.close();
				}				
				
					// fetch the downloaded media of the current category
					String rawQueryString1 = "SELECT media.*,categories_to_media.* FROM media INNER JOIN categories_to_media ON media.server_id=categories_to_media.media_id WHERE categories_to_media.cat_id=" + catModel.serverId + " AND media.is_downloaded=1 ORDER BY categories_to_media.sort_order ASC";
					// serverId is concatenated into the SQL, and only media with is_downloaded=1
					// are kept, sorted by the link table's sort_order. Both media.* and
					// categories_to_media.* are selected, so one cursor row holds the columns of
					// both tables.
					c1 = db.rawQuery(rawQueryString1, null);

					if (c1.moveToFirst()) {
						// Indexes come from the joined cursor rather than from c, because its
						// column set differs from the categories table.
						int idColumnIndex_ = c1.getColumnIndex(ID_COLUMN);
						int server_idColumnIndex = c1.getColumnIndex(SERVER_ID_COLUMN);
						int is_updatedColumnIndex = c1.getColumnIndex(IS_UPDATED_COLUMN);
						int is_publicColumnIndex = c1.getColumnIndex(IS_PUBLIC_COLUMN);
						int nameColumnIndex_ = c1.getColumnIndex(NAME_COLUMN);
						int feature_idColumnIndex = c1.getColumnIndex(FEATURE_ID_COLUMN);
						int download_urlColumnIndex = c1.getColumnIndex("download_url");
						int content_urlColumnIndex = c1.getColumnIndex("content_url");
						int binary_checksumColumnIndex = c1.getColumnIndex("binarychecksum");
						int is_downloadedColumnIndex = c1.getColumnIndex("is_downloaded");
						int is_deletedColumnIndex = c1.getColumnIndex(IS_DELETED_COLUMN);
						int typeColumnIndex_           = c1.getColumnIndex(TYPE_COLUMN);
						int sizeColumnIndex_           = c1.getColumnIndex("size");
						
						int writerGroupIdColumnIndex_ = c1.getColumnIndex(WRITER_GROUP_ID_COLUMN);
						int readerGroupIdColumnIndex_ = c1.getColumnIndex(READER_GROUP_ID_COLUMN);
						int createdTimeStampColumnIndex_ = c1.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
						int elementKeyColumnIndex_    = c1.getColumnIndex(ELEMENT_KEY_COLUMN);
						
						while (!c1.isAfterLast()) {
							MediaModel mediaModel = new MediaModel();

							mediaModel.id = c1.getLong(idColumnIndex_);
							mediaModel.serverId = c1.getLong(server_idColumnIndex);
							mediaModel.isUpdated = c1.getInt(is_updatedColumnIndex);
							mediaModel.isPublic = c1.getInt(is_publicColumnIndex);
							mediaModel.isDeleted = c1.getInt(is_deletedColumnIndex);
							mediaModel.featureId = c1.getInt(feature_idColumnIndex);
							mediaModel.binarychecksum = c1.getString(binary_checksumColumnIndex);
							mediaModel.contentURL = c1.getString(content_urlColumnIndex);
							mediaModel.downloadURL = c1.getString(download_urlColumnIndex);
							// Media type is read as text, while the category type column is read
							// as an integer.
							mediaModel.type = c1.getString(typeColumnIndex_);
							mediaModel.size = c1.getInt(sizeColumnIndex_);
							mediaModel.name = c1.getString(nameColumnIndex_);
							mediaModel.isDownloaded = c1.getInt(is_downloadedColumnIndex);							
							
							mediaModel.setWriterGroupId(c1.getLong(writerGroupIdColumnIndex_));
							mediaModel.setReaderGroupId(c1.getLong(readerGroupIdColumnIndex_));
							mediaModel.setCreatedTimestamp(c1.getLong(createdTimeStampColumnIndex_));
							mediaModel.setElementKey(c1.getString(elementKeyColumnIndex_));
							
							catModel.mediaData.add(mediaModel);
							
							c1.moveToNext();
							
						}
						
					}
					
					c1.close();
				
				
				
				// The category is added only after all its relations are filled, and then c
				// advances. An empty result skips the loop and returns an empty list.
				categories.add(catModel);
				c.moveToNext();
			}					
		}
		c.close();

		return categories;
	}

	/**
	 * Returns the categories whose server_id equals serverId, with their own columns only. No
	 * product, subcategory, parent or media data is loaded, and isDeleted is not read. The list is
	 * empty when nothing matches and holds more than one entry only if server ids repeat.
	 */
	@Override
	public synchronized ArrayList<CategoryModel> fetchRows(long serverId) throws DatabaseNotOpenedException {		
			ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
			if (null == db || !db.isOpen()) {
				throw new DatabaseNotOpenedException("Database was not opened...");
			}		
		Cursor c = db.query("categories", null, SERVER_ID_COLUMN + "=?", new String[] {String.valueOf(serverId)}, null, null, null);			
		
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// Column indexes are recomputed for each row; they come out the same every time
				// because the cursor's columns do not change.
				int idColumnIndex             	= c.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex         = c.getColumnIndex(SERVER_ID_COLUMN);
				int isUpdatedColumnIndex        = c.getColumnIndex(IS_UPDATED_COLUMN);
				int isPublicColumnIndex        = c.getColumnIndex(IS_PUBLIC_COLUMN);
				int parentTagIdColumnIndex = c.getColumnIndex(PARENT_TAG_ID_COLUMN);
				int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
				int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex        = c.getColumnIndex(DESCRIPTION_COLUMN);
				int jsonDataColumnIndex        = c.getColumnIndex(JSON_DATA_COLUMN);
				int typeColumnIndex        = c.getColumnIndex(TYPE_COLUMN);
				int collapseDetailsColumnIndex  = c.getColumnIndex(COLLAPSE_DETAILS_COLUMN);
				int sortOderColumnIndex         = c.getColumnIndex(SORT_ORDER_COLUMN);
				int readerGroupIdColumnIndex     = c.getColumnIndex(READER_GROUP_ID_COLUMN);
				int writerGroupIdColumnIndex     = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
				int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
				int elementKeyColumnIndex     = c.getColumnIndex(ELEMENT_KEY_COLUMN);	
				
				
				CategoryModel category = new CategoryModel();
				
				category.id 		= c.getLong(idColumnIndex);
				category.serverId   = c.getInt(serverIdColumnIndex);
				category.isPublic   = c.getInt(isPublicColumnIndex);
				category.parentTagId = c.getLong(parentTagIdColumnIndex);
				category.featureId = c.getInt(featureIdColumnIndex);
				category.isUpdated = c.getInt(isUpdatedColumnIndex);				
				category.name = c.getString(nameColumnIndex);
				category.desc = c.getString(descriptionColumnIndex);
				category.jsonData = c.getString(jsonDataColumnIndex);
				category.type = c.getInt(typeColumnIndex);
				category.collapseDetails = c.getInt(collapseDetailsColumnIndex);
				category.sortOrder = c.getInt(sortOderColumnIndex);
				
				category.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				category.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				category.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				category.setElementKey(c.getString(elementKeyColumnIndex));
				
				categories.add(category);
				c.moveToNext();
			}					
		}
			
		c.close();

		return categories;
	}

	/**
	 * Counts the rows with this server_id by the cursor's row count: 0 when the category is
	 * absent, 1 when it is stored once.
	 */
	@Override
	public synchronized int fetchRowsNumber(long serverId) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		Cursor c = db.query("categories", null, SERVER_ID_COLUMN + "=?", new String[] {String.valueOf(serverId)}, null, null, null);
			
		// The cursor is read only for its count and closed straight away.
		int rows = c.getCount();
		c.close();
		
		return rows;
	}

	
	/**
	 * Runs caller-supplied SQL with whereArgs bound to its placeholders and maps each row to a
	 * CategoryModel without relations or isDeleted. Every categories column except the two group
	 * ids must be in the result, because only those two are checked for a missing index.
	 */
	public synchronized ArrayList<CategoryModel> fetchRowsByQuery(String rawQueryString, String[] whereArgs) throws DatabaseNotOpenedException {
		ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		Cursor c = db.rawQuery(rawQueryString, whereArgs);

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				
				int idColumnIndex             	= c.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex         = c.getColumnIndex(SERVER_ID_COLUMN);
				int isUpdatedColumnIndex        = c.getColumnIndex(IS_UPDATED_COLUMN);
				int isPublicColumnIndex        = c.getColumnIndex(IS_PUBLIC_COLUMN);
				int parentTagIdColumnIndex = c.getColumnIndex(PARENT_TAG_ID_COLUMN);
				int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
				int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex        = c.getColumnIndex(DESCRIPTION_COLUMN);
				int jsonDataColumnIndex        = c.getColumnIndex(JSON_DATA_COLUMN);
				int typeColumnIndex        = c.getColumnIndex(TYPE_COLUMN);
				int collapseDetailsColumnIndex        = c.getColumnIndex(COLLAPSE_DETAILS_COLUMN);
				int sortOderColumnIndex         = c.getColumnIndex(SORT_ORDER_COLUMN);				
			    int readerGroupIdColumnIndex     = c.getColumnIndex(READER_GROUP_ID_COLUMN);
			    int writerGroupIdColumnIndex     = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
			    int createdTimeStampColumnIndex  = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
			    int elementKeyColumnIndex        = c.getColumnIndex(ELEMENT_KEY_COLUMN);	
				
				
				CategoryModel category = new CategoryModel();
				
				category.id 		= c.getLong(idColumnIndex);
				category.serverId   = c.getInt(serverIdColumnIndex);
				category.isPublic   = c.getInt(isPublicColumnIndex);
				category.parentTagId = c.getLong(parentTagIdColumnIndex);
				category.featureId = c.getInt(featureIdColumnIndex);
				category.isUpdated = c.getInt(isUpdatedColumnIndex);				
				category.name = c.getString(nameColumnIndex);
				category.desc = c.getString(descriptionColumnIndex);
				category.jsonData = c.getString(jsonDataColumnIndex);
				category.type = c.getInt(typeColumnIndex);
				category.collapseDetails = c.getInt(collapseDetailsColumnIndex);
				category.sortOrder = c.getInt(sortOderColumnIndex);				
							   
				// The timestamp and element key are read without a check, so a custom query must
				// still return them.
				category.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				category.setElementKey(c.getString(elementKeyColumnIndex));
				
				// the group columns may be missing from a custom query
				if(writerGroupIdColumnIndex >= 0)
				   category.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				// getColumnIndex returns -1 for an absent column. A skipped setter leaves that
				// group id unset on the model.
				if(readerGroupIdColumnIndex>= 0)
				   category.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				
				categories.add(category);
				c.moveToNext();				
			}					
		}
		
		c.close();
		
		return categories;
	}
	
	// Get categories by Parent ID
	public synchronized ArrayList<CategoryModel> fetchRowsByParentTag(long parentTagId) throws DatabaseNotOpenedException {		
		// Returns the direct children of parentTagId in cursor order, since there is no ORDER BY,
		// so callers that need sort_order order must sort the list themselves. Passing 0 returns
		// the categories stored with parent 0, which the full fetch treats as top level.
		ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}	
		Cursor c = db.query("categories", null, PARENT_TAG_ID_COLUMN + "=?", new String[] {String.valueOf(parentTagId)}, null, null, null);
		
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				int idColumnIndex               = c.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex         = c.getColumnIndex(SERVER_ID_COLUMN);
				int isUpdatedColumnIndex        = c.getColumnIndex(IS_UPDATED_COLUMN);
				int isPublicColumnIndex        = c.getColumnIndex(IS_PUBLIC_COLUMN);
				int parentTagIdColumnIndex = c.getColumnIndex(PARENT_TAG_ID_COLUMN);
				int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
				int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex        = c.getColumnIndex(DESCRIPTION_COLUMN);
				int jsonDataColumnIndex        = c.getColumnIndex(JSON_DATA_COLUMN);
				int typeColumnIndex        = c.getColumnIndex(TYPE_COLUMN);
				int collapseDetailsColumnIndex        = c.getColumnIndex(COLLAPSE_DETAILS_COLUMN);
				int sortOderColumnIndex         = c.getColumnIndex(SORT_ORDER_COLUMN);
				int readerGroupIdColumnIndex     = c.getColumnIndex(READER_GROUP_ID_COLUMN);
				int writerGroupIdColumnIndex     = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
				int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
				int elementKeyColumnIndex     = c.getColumnIndex(ELEMENT_KEY_COLUMN);	
				
				
				CategoryModel category = new CategoryModel();
				
				category.id 		= c.getLong(idColumnIndex);
				category.serverId   = c.getInt(serverIdColumnIndex);
				category.isPublic   = c.getInt(isPublicColumnIndex);
				category.parentTagId = c.getLong(parentTagIdColumnIndex);
				category.featureId = c.getInt(featureIdColumnIndex);
				category.isUpdated = c.getInt(isUpdatedColumnIndex);				
				category.name = c.getString(nameColumnIndex);
				category.desc = c.getString(descriptionColumnIndex);
				category.jsonData = c.getString(jsonDataColumnIndex);
				category.type = c.getInt(typeColumnIndex);
				category.collapseDetails = c.getInt(collapseDetailsColumnIndex);
				category.sortOrder = c.getInt(sortOderColumnIndex);
				category.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				category.setElementKey(c.getString(elementKeyColumnIndex));
				
				// The same missing-column guard as in fetchRowsByQuery, although this query
				// selects every categories column.
				if(writerGroupIdColumnIndex >= 0)
					   category.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
					if(readerGroupIdColumnIndex>= 0)
					   category.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
					
				categories.add(category);
				c.moveToNext();
			}					
		}
			
		c.close();

		return categories;
	}
	
	
	/**
	 * Loads every category row with its own columns only and no ORDER BY. Relations, media and
	 * isDeleted are not filled.
	 */
	@Override
	public synchronized ArrayList<CategoryModel> fetchRows() throws DatabaseNotOpenedException {
		ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		Cursor c = db.query("categories", null, null, null, null, null, null);
		
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				int idColumnIndex               = c.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex         = c.getColumnIndex(SERVER_ID_COLUMN);
				int isUpdatedColumnIndex        = c.getColumnIndex(IS_UPDATED_COLUMN);
				int isPublicColumnIndex        = c.getColumnIndex(IS_PUBLIC_COLUMN);
				int parentTagIdColumnIndex = c.getColumnIndex(PARENT_TAG_ID_COLUMN);
				int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
				int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex        = c.getColumnIndex(DESCRIPTION_COLUMN);
				int jsonDataColumnIndex        = c.getColumnIndex(JSON_DATA_COLUMN);
				int typeColumnIndex        = c.getColumnIndex(TYPE_COLUMN);
				int collapseDetailsColumnIndex        = c.getColumnIndex(COLLAPSE_DETAILS_COLUMN);
				int sortOderColumnIndex         = c.getColumnIndex(SORT_ORDER_COLUMN);
				int readerGroupIdColumnIndex     = c.getColumnIndex(READER_GROUP_ID_COLUMN);
				int writerGroupIdColumnIndex     = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
				int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
				int elementKeyColumnIndex     = c.getColumnIndex(ELEMENT_KEY_COLUMN);	
				
				
				CategoryModel category = new CategoryModel();
				
				category.id 		= c.getLong(idColumnIndex);
				category.serverId   = c.getInt(serverIdColumnIndex);
				category.parentTagId = c.getLong(parentTagIdColumnIndex);
				category.isPublic   = c.getInt(isPublicColumnIndex);
				category.isUpdated = c.getInt(isUpdatedColumnIndex);
				category.featureId = c.getInt(featureIdColumnIndex);
				category.name = c.getString(nameColumnIndex);
				category.desc = c.getString(descriptionColumnIndex);
				category.jsonData = c.getString(jsonDataColumnIndex);
				category.type = c.getInt(typeColumnIndex);
				category.collapseDetails = c.getInt(collapseDetailsColumnIndex);
				category.sortOrder = c.getInt(sortOderColumnIndex);
				
				category.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				category.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				category.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				category.setElementKey(c.getString(elementKeyColumnIndex));
				
				categories.add(category);
				c.moveToNext();
			}					
		}
			
		c.close();
		
		return categories;
	}
	
	
	/**
	 * Returns the largest sort_order among the direct children of parentTagId; for children with
	 * 1, 4 and 2 it returns 4.
	 */
	public synchronized int getMaxSortOrderByParentId(long parentTagId) throws DatabaseNotOpenedException {
		int maxSortOrder = 0;
		
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("====================the current database was not opened or is null");
		}
		
		final String rawQuery = "SELECT max(sort_order) FROM categories WHERE parent_tag_id=?";
		
		Cursor c = db.rawQuery(rawQuery, new String[] {String.valueOf(parentTagId)});
		
		// maxSortOrder keeps 0 when the cursor is null or has no rows. MAX() yields a single row
		// even for a parent with no children, so the count test passes, and the aggregate's NULL
		// is handed to getInt.
		if (null != c) {
			if (c.getCount() > 0 ) {
				c.moveToFirst();			
				maxSortOrder = c.getInt(c.getColumnIndex("max(sort_order)"));
			}
			c.close();
		}
		
		return maxSortOrder;
	}
		
	
	// get media of a category; the caller is responsible for closing the returned cursor
	public synchronized Cursor fetchMediaByParentId(int parentId, int isDownloaded) throws SQLException {
		// This guard throws java.sql.SQLException, not DatabaseNotOpenedException, so callers need
		// a different catch here.
		if (null == db || !db.isOpen()) {
			throw new SQLException("Database was not opened...");
		}
		
		// parentId and isDownloaded are concatenated as integers: 7 and 1 give cat_id=7 AND
		// media.is_downloaded=1. The inner join keeps only media linked to that category, sorted
		// by the link's sort_order.
		final String rawQueryString = "SELECT media.*,categories_to_media.* FROM media INNER JOIN categories_to_media ON media.server_id=categories_to_media.media_id WHERE categories_to_media.cat_id="+parentId+" AND media.is_downloaded="+isDownloaded+ " ORDER BY categories_to_media.sort_order ASC";		
		
		Cursor c = db.rawQuery(rawQueryString, null);

		// The cursor is already positioned on its first row when returned. An empty result comes
		// back as it is, so callers should test getCount or isAfterLast before reading.
		c.moveToFirst();
		
		return c;
	}
	
	
	/**
	 * Deletes the rows with this server_id and returns the number removed. Children pointing at it
	 * through parent_tag_id and link rows in the other tables are not touched.
	 */
	@Override
	public synchronized int deleteRow(long serverId) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		return db.delete("categories", SERVER_ID_COLUMN + "=?", new String[] {String.valueOf(serverId)});
	}


    /**
     * Removes only the direct children of parentTagId and returns how many were deleted.
     * Grandchildren are not removed unless this is called again for each child's server id.
     */
    @Override
    public synchronized int deleteRowByParentTag(long parentTagId) throws DatabaseNotOpenedException {
        if (null == db || !db.isOpen()) {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }

        return db.delete("categories", PARENT_TAG_ID_COLUMN + "=?", new String[] { String.valueOf(parentTagId) });
    }

	/**
	 * Empties the categories table; the product-link, media-link and media tables are left as they
	 * are.
	 */
	@Override
	public synchronized int deleteRows() throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		return db.delete("categories", null, null);
	}


	/**
	 * Runs arbitrary SQL with bound arguments and hands back the open cursor, which the caller
	 * must close. Nothing limits the statement to the categories table.
	 */
	@Override
	public synchronized Cursor executeSql(String sql, String[] whereArgs) throws DatabaseNotOpenedException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		return db.rawQuery(sql, whereArgs);
	}


	/**
	 * Applies values to the categories rows that match whereClause and whereArgs and returns the
	 * changed-row count widened to long; a null whereClause updates every row.
	 * android.database.SQLException is written out in full to tell it apart from the imported
	 * java.sql.SQLException used by fetchMediaByParentId.
	 */
	@Override
	public synchronized long update(String whereClause, String[] whereArgs, ContentValues values) throws DatabaseNotOpenedException,
	        android.database.SQLException {
		if (null == db || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		return db.update("categories", values, whereClause, whereArgs);
	}

}
