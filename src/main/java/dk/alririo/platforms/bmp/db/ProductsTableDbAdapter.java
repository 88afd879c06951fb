/*
 * Stores, reads and deletes product rows in a local SQLite "products" table, converting between
 * ProductModel objects and table columns. Rows are keyed for lookup, update and delete by the
 * server_id column rather than the local _id. The adapter also rewrites product ids in
 * products_to_categories, removes dependent trainings and exercises rows, and, for a category
 * listing, attaches each product's category relation and its downloaded media. Each data method
 * except deleteRowByParentTag first checks that the inherited db handle is set and open and throws
 * DatabaseNotOpenedException otherwise, so the database must be opened through the base class
 * before any call.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.ProductModel;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

import java.util.ArrayList;

/**
 * Product table database adapter.
 */
public class ProductsTableDbAdapter extends AbstractDbAdapter implements IDbAdapter<ProductModel> {

	/**
	 * Column names of the products table; _id is the local row id, while server_id is the key
	 * every single-row lookup, update and delete in this adapter matches on, so it should be
	 * unique per product.
	 */
	public static final String ID_COLUMN = "_id";
	public static final String SERVER_ID_COLUMN = "server_id";
	public static final String IS_UPDATED_COLUMN = "is_updated";
	public static final String IS_PUBLIC_COLUMN = "is_public";
	public static final String IS_DELETED_COLUMN = "is_deleted";
	public static final String FEATURE_ID_COLUMN = "feature_id";
	public static final String NAME_COLUMN = "name";
	public static final String DESCRIPTION_COLUMN = "desc";
	public static final String JSON_DATA_COLUMN = "json_data";
	public static final String TYPE_COLUMN = "type";
	public static final String WRITER_GROUP_ID_COLUMN = "writer_group_id";
	public static final String READER_GROUP_ID_COLUMN = "reader_group_id";
	public static final String CREATED_TIMESTAMP_COLUMN = "created_timestamp";
	public static final String ELEMENT_KEY_COLUMN = "element_key";

	/**
	 * Only passes the context to AbstractDbAdapter; the db handle used by every method is
	 * inherited and is not opened here.
	 */
	public ProductsTableDbAdapter(Context c) {
		super(c);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized long insertRow(ProductModel row) throws DatabaseNotOpenedException {
		// Same guard as in the other methods: a null or closed handle is reported as
		// DatabaseNotOpenedException before any SQL runs.
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// The local id is not put, so SQLite assigns _id; every other model field is written, and
		// the same set of columns is written by updateRow.
		ContentValues values = new ContentValues();
		values.put(SERVER_ID_COLUMN, row.serverId);
		values.put(IS_UPDATED_COLUMN, row.isUpdated);
		values.put(IS_DELETED_COLUMN, row.isDeleted);
		values.put(IS_PUBLIC_COLUMN, row.isPublic);
		values.put(FEATURE_ID_COLUMN, row.featureId);
		values.put(NAME_COLUMN, row.name);
		values.put(DESCRIPTION_COLUMN, row.desc);
		values.put(JSON_DATA_COLUMN, row.jsonData);
		values.put(TYPE_COLUMN, row.type);
		values.put(WRITER_GROUP_ID_COLUMN, row.getWriterGroupId());
		values.put(READER_GROUP_ID_COLUMN, row.getReaderGroupId());
		values.put(CREATED_TIMESTAMP_COLUMN, row.getCreatedTimestamp());
		values.put(ELEMENT_KEY_COLUMN, row.getElementKey());

		// insertOrThrow raises SQLException on a constraint failure instead of returning -1, and
		// on success returns the new row id.
		return db.insertOrThrow("products", null, values);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int updateRow(ProductModel row) throws DatabaseNotOpenedException {
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// All columns are rewritten, including server_id with its current value, so a field left
		// unset on the model overwrites the stored value.
		ContentValues values = new ContentValues();
		values.put(SERVER_ID_COLUMN, row.serverId);
		values.put(IS_UPDATED_COLUMN, row.isUpdated);
		values.put(IS_DELETED_COLUMN, row.isDeleted);
		values.put(IS_PUBLIC_COLUMN, row.isPublic);
		values.put(FEATURE_ID_COLUMN, row.featureId);
		values.put(NAME_COLUMN, row.name);
		values.put(DESCRIPTION_COLUMN, row.desc);
		values.put(JSON_DATA_COLUMN, row.jsonData);
		values.put(TYPE_COLUMN, row.type);
		values.put(WRITER_GROUP_ID_COLUMN, row.getWriterGroupId());
		values.put(READER_GROUP_ID_COLUMN, row.getReaderGroupId());
		values.put(CREATED_TIMESTAMP_COLUMN, row.getCreatedTimestamp());
		values.put(ELEMENT_KEY_COLUMN, row.getElementKey());

		// The row is found by the model's server id, not by its local id; if no row has that
		// server id the result is 0 and nothing is inserted.
		int rowsAffected = db.update("products", values, SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(row.serverId) });
		return rowsAffected;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int updateRow(long oldServerId, long newServerId) throws DatabaseNotOpenedException {
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// Changes a product's server id in two places: the product row and its category relation
		// rows, so category lookups keep finding the product under the new id.
		ContentValues values = new ContentValues();
		values.put(SERVER_ID_COLUMN, newServerId); // update elements server id
		int rowsAffected = db.update("products", values, SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(oldServerId) });
		// Clearing the values leaves only prod_id in the second update, so server_id is not
		// written into the relation table.
		values.clear();

		// update elements relations
		values.put("prod_id", newServerId);
		// The count returned is from this second update, the relation rows changed; for example
		// one product in three categories returns 3 regardless of the product update.
		rowsAffected = db.update("products_to_categories", values,
				"prod_id=?", new String[] { String.valueOf(oldServerId) });

		return rowsAffected;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized ArrayList<ProductModel> fetchRows(long rowId) throws DatabaseNotOpenedException {
		ArrayList<ProductModel> data = new ArrayList<ProductModel>();
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// Despite the parameter name, the match is on server_id, so the list holds every row
		// sharing that server id, normally zero or one.
		Cursor c = db.query("products", null, SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// Column indexes are looked up again on every row; the values do not change
				// between rows of one cursor.
				int idColumnIndex = c.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex = c.getColumnIndex(SERVER_ID_COLUMN);
				int isUpdatedColumnIndex = c.getColumnIndex(IS_UPDATED_COLUMN);
				int isPublicColumnIndex = c.getColumnIndex(IS_PUBLIC_COLUMN);
				int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
				int jsonDataColumnIndex = c.getColumnIndex(JSON_DATA_COLUMN);
				int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex = c.getColumnIndex(DESCRIPTION_COLUMN);
				int typeColumnIndex = c.getColumnIndex(TYPE_COLUMN);
				int writerGroupIdColumnIndex = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
				int readerGroupIdColumnIndex = c.getColumnIndex(READER_GROUP_ID_COLUMN);
				int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
				int elementKeyColumnIndex = c.getColumnIndex(ELEMENT_KEY_COLUMN);

				ProductModel product = new ProductModel();
				product.id = c.getLong(idColumnIndex);
				// serverId, flags and type are read as int while id and the group ids are read as
				// long.
				product.serverId = c.getInt(serverIdColumnIndex);
				product.isUpdated = c.getInt(isUpdatedColumnIndex);
				product.isPublic = c.getInt(isPublicColumnIndex);
				product.featureId = c.getInt(featureIdColumnIndex);
				// is_deleted is not read in this method, so isDeleted keeps whatever value a new
				// ProductModel starts with.
				product.jsonData = c.getString(jsonDataColumnIndex);
				product.name = c.getString(nameColumnIndex);
				product.desc = c.getString(descriptionColumnIndex);
				product.type = c.getInt(typeColumnIndex);
				product.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				product.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				product.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				product.setElementKey(c.getString(elementKeyColumnIndex));

				data.add(product);
				c.moveToNext();
			}
		}
		// The cursor is closed only after every row is copied into models, so the returned list no
		// longer depends on it.
		c.close();
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized ArrayList<ProductModel> fetchRows() throws DatabaseNotOpenedException {
		// Same mapping as the server-id lookup above but with no selection, returning every
		// product row in the table's default order.
		ArrayList<ProductModel> data = new ArrayList<ProductModel>();
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		Cursor c = db.query("products", null, null, null, null, null, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				int idColumnIndex = c.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex = c.getColumnIndex(SERVER_ID_COLUMN);
				int isUpdatedColumnIndex = c.getColumnIndex(IS_UPDATED_COLUMN);
				int isPublicColumnIndex = c.getColumnIndex(IS_PUBLIC_COLUMN);
				int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
				int jsonDataColumnIndex = c.getColumnIndex(JSON_DATA_COLUMN);
				int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex = c.getColumnIndex(DESCRIPTION_COLUMN);
				int typeColumnIndex = c.getColumnIndex(TYPE_COLUMN);
				int writerGroupIdColumnIndex = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
				int readerGroupIdColumnIndex = c.getColumnIndex(READER_GROUP_ID_COLUMN);
				int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
				int elementKeyColumnIndex = c.getColumnIndex(ELEMENT_KEY_COLUMN);

				ProductModel product = new ProductModel();
				product.id = c.getLong(idColumnIndex);
				product.serverId = c.getInt(serverIdColumnIndex);
				product.isUpdated = c.getInt(isUpdatedColumnIndex);
				product.isPublic = c.getInt(isPublicColumnIndex);
				product.featureId = c.getInt(featureIdColumnIndex);
				product.jsonData = c.getString(jsonDataColumnIndex);
				product.name = c.getString(nameColumnIndex);
				product.desc = c.getString(descriptionColumnIndex);
				product.type = c.getInt(typeColumnIndex);
				product.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				product.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				product.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				product.setElementKey(c.getString(elementKeyColumnIndex));

				data.add(product);
				c.moveToNext();
			}
		}
		c.close();
		return data;
	}

	/**
	 * Runs caller-supplied SQL and maps each result row to a ProductModel; the query must select
	 * every column read below, because a missing name makes getColumnIndex return -1 for that
	 * field.
	 */
	public synchronized ArrayList<ProductModel> fetchRowsByQuery(String query, String[] arguments)
			throws DatabaseNotOpenedException {
		ArrayList<ProductModel> data = new ArrayList<ProductModel>();
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// arguments bind the ? placeholders in query; as with the other fetches, is_deleted is not
		// copied into the model here.
		Cursor c = db.rawQuery(query, arguments);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				int idColumnIndex = c.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex = c.getColumnIndex(SERVER_ID_COLUMN);
				int isUpdatedColumnIndex = c.getColumnIndex(IS_UPDATED_COLUMN);
				int isPublicColumnIndex = c.getColumnIndex(IS_PUBLIC_COLUMN);
				int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
				int jsonDataColumnIndex = c.getColumnIndex(JSON_DATA_COLUMN);
				int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex = c.getColumnIndex(DESCRIPTION_COLUMN);
				int typeColumnIndex = c.getColumnIndex(TYPE_COLUMN);
				int writerGroupIdColumnIndex = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
				int readerGroupIdColumnIndex = c.getColumnIndex(READER_GROUP_ID_COLUMN);
				int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
				int elementKeyColumnIndex = c.getColumnIndex(ELEMENT_KEY_COLUMN);

				ProductModel product = new ProductModel();
				product.id = c.getLong(idColumnIndex);
				product.serverId = c.getInt(serverIdColumnIndex);
				product.isUpdated = c.getInt(isUpdatedColumnIndex);
				product.featureId = c.getInt(featureIdColumnIndex);
				product.isPublic = c.getInt(isPublicColumnIndex);
				product.jsonData = c.getString(jsonDataColumnIndex);
				product.name = c.getString(nameColumnIndex);
				product.desc = c.getString(descriptionColumnIndex);
				product.type = c.getInt(typeColumnIndex);
				product.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				product.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				product.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				product.setElementKey(c.getString(elementKeyColumnIndex));

				data.add(product);
				c.moveToNext();
			}
		}
		c.close();
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized ArrayList<ProductModel> fetchRows(ArrayList<String> columns, ArrayList<String> notColumns,
			String[] columnsValues) throws DatabaseNotOpenedException {
		ArrayList<ProductModel> data = new ArrayList<ProductModel>();
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// The base class builds the where clause from the column lists, and columnsValues are
		// passed again as bind arguments for the placeholders it produces.
		String whereClause = super.parseWhereClauses(columns, notColumns, columnsValues);
		Cursor c = db.query("products", null, whereClause, columnsValues, null, null, null, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				int idColumnIndex = c.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex = c.getColumnIndex(SERVER_ID_COLUMN);
				int isUpdatedColumnIndex = c.getColumnIndex(IS_UPDATED_COLUMN);
				int isPublicColumnIndex = c.getColumnIndex(IS_PUBLIC_COLUMN);
				// Unlike the other fetches, this one also reads is_deleted, so isDeleted reflects
				// the stored value.
				int isDeletedColumnIndex = c.getColumnIndex(IS_DELETED_COLUMN);
				int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
				int jsonDataColumnIndex = c.getColumnIndex(JSON_DATA_COLUMN);
				int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex = c.getColumnIndex(DESCRIPTION_COLUMN);
				int typeColumnIndex = c.getColumnIndex(TYPE_COLUMN);
				int writerGroupIdColumnIndex = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
				int readerGroupIdColumnIndex = c.getColumnIndex(READER_GROUP_ID_COLUMN);
				int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
				int elementKeyColumnIndex = c.getColumnIndex(ELEMENT_KEY_COLUMN);

				ProductModel product = new ProductModel();
				product.id = c.getLong(idColumnIndex);
				product.serverId = c.getInt(serverIdColumnIndex);
				product.isUpdated = c.getInt(isUpdatedColumnIndex);
				product.isPublic = c.getInt(isPublicColumnIndex);
				product.isDeleted = c.getInt(isDeletedColumnIndex);
				product.featureId = c.getInt(featureIdColumnIndex);
				product.jsonData = c.getString(jsonDataColumnIndex);
				product.name = c.getString(nameColumnIndex);
				product.desc = c.getString(descriptionColumnIndex);
				product.type = c.getInt(typeColumnIndex);
				product.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				product.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				product.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				product.setElementKey(c.getString(elementKeyColumnIndex));

				data.add(product);
				c.moveToNext();
			}
		}
		c.close();
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int fetchRowsNumber(long rowId) throws DatabaseNotOpenedException {
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// Only the row count is used; all columns are selected but none are read before the cursor
		// is closed.
		Cursor c = db.query("products", null, SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);
		int rows = c.getCount();
		c.close();
		return rows;
	}

	/**
	 * Lists the products in one category ordered by their sort order there, each with its relation
	 * row and its downloaded media attached, at the cost of two extra queries per product.
	 */
	public ArrayList<ProductModel> fetchRowsByParentId(long categoryId) throws DatabaseNotOpenedException {
		ArrayList<ProductModel> products = new ArrayList<ProductModel>();
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// categoryId is a long, so concatenating it yields a plain number; the join keeps only
		// products whose server_id appears as prod_id for that cat_id.
		String rawQueryString = "SELECT products.*,products_to_categories.* FROM products"
				+ " INNER JOIN products_to_categories ON products." + SERVER_ID_COLUMN
				+ "=products_to_categories.prod_id"
				+ " WHERE products_to_categories.cat_id=" + categoryId
				+ " ORDER BY products_to_categories.sort_order ASC";
		Cursor c = db.rawQuery(rawQueryString, null);
		if (c.moveToFirst()) {
			// Indexes are resolved once before the loop because every row of the joined cursor has
			// the same columns.
			int idColumnIndex = c.getColumnIndex(ID_COLUMN);
			int isUpdatedColumnIndex = c.getColumnIndex(IS_UPDATED_COLUMN);
			int isPublicColumnIndex = c.getColumnIndex(IS_PUBLIC_COLUMN);
			int isDeletedColumnIndex = c.getColumnIndex(IS_DELETED_COLUMN);
			int serverIdColumnIndex = c.getColumnIndex(SERVER_ID_COLUMN);
			int featureIdColumnIndex = c.getColumnIndex(FEATURE_ID_COLUMN);
			int nameColumnIndex = c.getColumnIndex(NAME_COLUMN);
			int descriptionColumnIndex = c.getColumnIndex(DESCRIPTION_COLUMN);
			int jsonDataColumnIndex = c.getColumnIndex(JSON_DATA_COLUMN);
			int typeColumnIndex = c.getColumnIndex(TYPE_COLUMN);
			int writerGroupIdColumnIndex = c.getColumnIndex(WRITER_GROUP_ID_COLUMN);
			int readerGroupIdColumnIndex = c.getColumnIndex(READER_GROUP_ID_COLUMN);
			int createdTimeStampColumnIndex = c.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
			int elementKeyColumnIndex = c.getColumnIndex(ELEMENT_KEY_COLUMN);

			while (!c.isAfterLast()) {
				ProductModel prodModel = new ProductModel();
				prodModel.id = c.getInt(idColumnIndex);
				prodModel.serverId = c.getInt(serverIdColumnIndex);
				prodModel.isUpdated = c.getInt(isUpdatedColumnIndex);
				prodModel.isPublic = c.getInt(isPublicColumnIndex);
				prodModel.isDeleted = c.getInt(isDeletedColumnIndex);
				prodModel.featureId = c.getInt(featureIdColumnIndex);
				prodModel.name = c.getString(nameColumnIndex);
				prodModel.desc = c.getString(descriptionColumnIndex);
				prodModel.jsonData = c.getString(jsonDataColumnIndex);
				prodModel.type = c.getInt(typeColumnIndex);
				prodModel.setWriterGroupId(c.getLong(writerGroupIdColumnIndex));
				prodModel.setReaderGroupId(c.getLong(readerGroupIdColumnIndex));
				prodModel.setCreatedTimestamp(c.getLong(createdTimeStampColumnIndex));
				prodModel.setElementKey(c.getString(elementKeyColumnIndex));

				// Loads the relation row for this category and product; if several match only the
				// first becomes prodModel.relation, and if none match relation is left unset.
				Cursor c2 = db.query("products_to_categories", null, "cat_id=? AND prod_id=?",
						new String[] { String.valueOf(categoryId), String.valueOf(prodModel.serverId) }, null, null,
						null);
				if (c2.moveToFirst()) {
					int relIdColumnIndex = c2.getColumnIndex(ID_COLUMN);
					int prodIdColumnIndex = c2.getColumnIndex("prod_id");
					int sortOderColumnIndex = c2.getColumnIndex("sort_order");
					int parentIdColumnIndex = c2.getColumnIndex("cat_id");

					StandardRelationModel relation = new StandardRelationModel();
					relation.id = c2.getLong(relIdColumnIndex);
					relation.elementId = c2.getLong(prodIdColumnIndex);
					relation.parentId = c2.getLong(parentIdColumnIndex);
					relation.sortOrder = c2.getInt(sortOderColumnIndex);
					prodModel.relation = relation;
				}
				// Each inner cursor is closed before the next query so no cursor stays open across
				// loop iterations.
				c2.close();
				// Media rows are joined through products_to_media on the media server id and
				// restricted to is_downloaded=1, so media not yet downloaded are left out of
				// mediaData.
				rawQueryString = "SELECT media.*,products_to_media.* FROM media"
						+ " INNER JOIN products_to_media ON media.server_id=products_to_media.media_id"
						+ " WHERE products_to_media.prod_id=" + prodModel.serverId
						+ " AND media.is_downloaded=1"
						+ " ORDER BY products_to_media.sort_order ASC";
				Cursor c3 = db.rawQuery(rawQueryString, null);
				if (c3.moveToFirst()) {
					// The shared constants work here because the media table uses the same names
					// for id, flags, group ids, timestamp and element key; the media-only columns
					// are named as literals.
					int mediaIdColumnIndex = c3.getColumnIndex(ID_COLUMN);
					int mediaServerIdColumnIndex = c3.getColumnIndex(SERVER_ID_COLUMN);
					int mediaIsUpdatedColumnIndex = c3.getColumnIndex(IS_UPDATED_COLUMN);
					int mediaIsPublicColumnIndex = c3.getColumnIndex(IS_PUBLIC_COLUMN);
					int mediaIsDeletedColumnIndex = c3.getColumnIndex(IS_DELETED_COLUMN);
					int mediaNameColumnIndex = c3.getColumnIndex("name");
					int mediaDescColumnIndex = c3.getColumnIndex("description");
					int mediaFeatureIdColumnIndex = c3.getColumnIndex("feature_id");
					int mediaDowloadUrlColumnIndex = c3.getColumnIndex("download_url");
					int mediaContentUrlColumnIndex = c3.getColumnIndex("content_url");
					int bynaryCheckSumColumnIndex = c3.getColumnIndex("binarychecksum");
					int isDowloadedColumnIndex = c3.getColumnIndex("is_downloaded");
					int mediaTypeColumnIndex = c3.getColumnIndex("type");
					int sizeColumnIndex = c3.getColumnIndex("size");
					int mediaReaderGroupIdColumnIndex = c3.getColumnIndex(READER_GROUP_ID_COLUMN);
					int mediaWriterGroupIdColumnIndex = c3.getColumnIndex(WRITER_GROUP_ID_COLUMN);
					int mediaCreatedTimestampColumnIndex = c3.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
					int mediaElementKeyColumnIndex = c3.getColumnIndex(ELEMENT_KEY_COLUMN);

					while (!c3.isAfterLast()) {
						MediaModel mediaModel = new MediaModel();
						mediaModel.id = c3.getLong(mediaIdColumnIndex);
						mediaModel.serverId = c3.getInt(mediaServerIdColumnIndex);
						mediaModel.isUpdated = c3.getInt(mediaIsUpdatedColumnIndex);
						mediaModel.isPublic = c3.getInt(mediaIsPublicColumnIndex);
						mediaModel.isDeleted = c3.getInt(mediaIsDeletedColumnIndex);
						mediaModel.featureId = c3.getInt(mediaFeatureIdColumnIndex);
						mediaModel.binarychecksum = c3.getString(bynaryCheckSumColumnIndex);
						mediaModel.contentURL = c3.getString(mediaContentUrlColumnIndex);
						mediaModel.downloadURL = c3.getString(mediaDowloadUrlColumnIndex);
						mediaModel.desc = c3.getString(mediaDescColumnIndex);
						// Media type is read as a string, unlike product type, which is read as
						// int.
						mediaModel.type = c3.getString(mediaTypeColumnIndex);
						mediaModel.size = c3.getInt(sizeColumnIndex);
						mediaModel.name = c3.getString(mediaNameColumnIndex);
						mediaModel.isDownloaded = c3.getInt(isDowloadedColumnIndex);
						mediaModel.setWriterGroupId(c3.getLong(mediaWriterGroupIdColumnIndex));
						mediaModel.setReaderGroupId(c3.getLong(mediaReaderGroupIdColumnIndex));
						mediaModel.setCreatedTimestamp(c3.getLong(mediaCreatedTimestampColumnIndex));
						mediaModel.setElementKey(c3.getString(mediaElementKeyColumnIndex));
						// Media are appended in products_to_media sort order onto the product's
						// mediaData list.
						prodModel.mediaData.add(mediaModel);
						c3.moveToNext();
					}
				}
				c3.close();
				// The product is added after its relation and media are attached, so each listed
				// product already carries both.
				products.add(prodModel);
				c.moveToNext();
			}
		}
		c.close();
		return products;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int deleteRow(long rowId) throws DatabaseNotOpenedException {
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// rowId is matched against server_id; the count returned covers only products rows, not
		// the trainings and exercises rows removed next.
		int rowsDeleted = db.delete("products", SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(rowId) });
		// Dependent rows in trainings and exercises referencing this product by prod_id are
		// deleted too; these deletes run even when no product row matched.
		db.delete("trainings", "prod_id=?",
				new String[] { String.valueOf(rowId) });
		db.delete("exercises", "prod_id=?",
				new String[] { String.valueOf(rowId) });
		return rowsDeleted;
	}

	/**
	 * Performs no delete and no open check, always returning 0.
	 */
	@Override
	public synchronized int deleteRowByParentTag(long parentTagId) throws DatabaseNotOpenedException {
		// nothing
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int deleteRows() throws DatabaseNotOpenedException {
		// Removes every row of products; the trainings, exercises and relation tables are left
		// untouched by this call.
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		return db.delete("products", null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Cursor executeSql(String sql, String[] args) throws DatabaseNotOpenedException {
		// Returns the open cursor from rawQuery directly; the caller owns it and must close it.
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		return db.rawQuery(sql, args);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized long update(String selection, String[] argsValues, ContentValues values)
			throws DatabaseNotOpenedException, SQLException {
		// selection and argsValues are applied to the products table as given, and the returned
		// count of changed rows is widened to long.
		if (db == null || !db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		return db.update("products", values, selection, argsValues);
	}

}
