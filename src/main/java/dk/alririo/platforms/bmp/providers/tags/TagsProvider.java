package dk.alririo.platforms.bmp.providers.tags;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.config.Config;
import dk.alririo.platforms.bmp.config.ConfigUtils;
import dk.alririo.platforms.bmp.db.AbstractDbAdapter;
import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.providers.BmpContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.SQLException;

/**
 * Content provider for tags stored in the categories table. It also links items to tags through
 * products_to_categories. Depending on the config, every query runs on either an SQLCipher or a
 * platform SQLite database.
 */
public class TagsProvider extends ContentProvider implements BmpContentProvider {

	private GeneralDbAdapter adapter;

	private static HashMap<String, String> sTagsProjectionMap;

	private static final int TAGS = 1;
	private static final int TAG_ID = 2;
	/**
	 * Matches "item/tag/<tagId>,<itemId>", which only insert accepts.
	 */
	private static final int ITEM_TO_TAG_ID = 3;

	private static final UriMatcher sUriMatcher;

	/**
	 * A block that instantiates and sets static objects
	 */

	static {

		/*
		 * Creates and initializes the URI matcher
		 */
		// Create a new instance
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Add a pattern that routes URIs terminated with "tags" to all the
		// tags
		sUriMatcher.addURI(Tags.AUTHORITY, "tags",
				TAGS);

		// Add a pattern that routes URIs terminated with "tags" plus an id
		// to a single tag
		sUriMatcher.addURI(Tags.AUTHORITY, "tags/*",
				TAG_ID);
		
		// Add a pattern that routes URIs of the kind item/tag/id1,id2 to
		// add a new item to a tag
		sUriMatcher.addURI(Tags.AUTHORITY, "item/tag/*", ITEM_TO_TAG_ID);

		/*
		 * Creates and initializes a projection map that returns all columns
		 */

		// Creates a new projection map instance. The map returns a column name
		// given a string.
		sTagsProjectionMap = new HashMap<String, String>();

		// Maps each column name to the same column of the categories table

		sTagsProjectionMap.put("_id", "categories._id");

		sTagsProjectionMap.put("server_id", "categories.server_id");

		sTagsProjectionMap.put("parent_tag_id", "categories.parent_tag_id");

		sTagsProjectionMap.put("is_updated", "categories.is_updated");

		sTagsProjectionMap.put("is_public", "categories.is_public");

		sTagsProjectionMap.put("is_deleted", "categories.is_deleted");

		sTagsProjectionMap.put("feature_id", "categories.feature_id");

		sTagsProjectionMap.put("name", "categories.name");

		sTagsProjectionMap.put("desc", "categories.desc");

		sTagsProjectionMap.put("json_data", "categories.json_data");

		sTagsProjectionMap.put("collapse_details", "categories.collapse_details");

		sTagsProjectionMap.put("type", "categories.type");

		sTagsProjectionMap.put("writer_group_id", "categories.writer_group_id");

		sTagsProjectionMap.put("reader_group_id", "categories.reader_group_id");

		sTagsProjectionMap.put("reader_group_id", "categories.reader_group_id");

		sTagsProjectionMap.put("element_key", "categories.element_key");

		sTagsProjectionMap.put("created_timestamp", "categories.created_timestamp");

		sTagsProjectionMap.put("sort_order", "categories.sort_order");
	}

	/**
	 * Returns false when the database adapter cannot be built, so the framework treats the
	 * provider as not started.
	 */
	@Override
	public boolean onCreate() {
		boolean returnStatus = true;
		try {
			adapter = new GeneralDbAdapter(getContext());
		} catch (Exception e) {
			e.printStackTrace();
			returnStatus = false;
		}
		return returnStatus;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (uri == null) {
			throw new NullPointerException("The provide Uri is null");
		}
		/*
		 * Chooses the projection and adjust the "where" clause based on URI
		 * pattern-matching.
		 */

		// Checks encryption config
		Config config = ConfigUtils.getInstance(getContext()).getConfig();

		Cursor resultCursor = null;
		// Uses the incoming URI to select which table to query
		switch (sUriMatcher.match(uri)) {

		// If the incoming URI is for all the tags, queries the whole table
		case TAGS:
			/* Process TAGS Uri */
			String orderBy;
			// If no sort order is specified, sort by the sort order and then
			// by descending server id
			if (TextUtils.isEmpty(sortOrder)) {
				// Rows with equal sort_order come out newest server id first.
				orderBy = "sort_order ASC, server_id DESC ";
			}
			// Otherwise, uses the incoming sort order
			else {
				orderBy = sortOrder;
			}
			// Without a config, or when encryption is off, the platform SQLite builder and plain
			// database are used. Both branches must stay in step on table, projection map and
			// ordering.
			if (config != null && config.isDbEncrypted()) {
				net.sqlcipher.database.SQLiteQueryBuilder encryptedQueryBuilder =
						new net.sqlcipher.database.SQLiteQueryBuilder();
				encryptedQueryBuilder.setTables("categories");
				encryptedQueryBuilder.setProjectionMap(sTagsProjectionMap);
				/*
				 * Make sure that the database is not null before running the
				 * query or resultCursor will be null
				 */
				adapter.openReadableDatabase();
				try {
					resultCursor = encryptedQueryBuilder.query(adapter.getDb()
							.getEncryptedDb(), projection, selection,
							selectionArgs, null, null, orderBy);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				android.database.sqlite.SQLiteQueryBuilder qb = new android.database.sqlite.SQLiteQueryBuilder();
				qb.setProjectionMap(sTagsProjectionMap);
				qb.setTables("categories");
				/*
				 * Make sure that the database is not null before running the
				 * query or resultCursor will be null
				 */
				adapter.openReadableDatabase();
				try {
					/*
					 * Gets a readable database object from the open helper and
					 * uses it to get a cursor from the database.
					 */
					resultCursor = qb.query(adapter.getDb().getDb(),
							projection, selection, selectionArgs, null, null,
							orderBy);
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
			}
			break;
		case TAG_ID:
			/* Process TAG_ID Uri */
			// selects the line from its ID
			String id = uri.getPathSegments().get(Tags.ID_SEGMENT_POSITION);
			if (config != null && config.isDbEncrypted()) {
				net.sqlcipher.database.SQLiteQueryBuilder encryptedQueryBuilder =
						new net.sqlcipher.database.SQLiteQueryBuilder();
				encryptedQueryBuilder.setProjectionMap(sTagsProjectionMap);
				encryptedQueryBuilder.setTables("categories");
				// Single tags are addressed by server_id, not _id. The escaped id is quoted, so
				// "tags/42" gives categories.server_id='42', and the caller's selection is ANDed
				// to it by the builder.
				encryptedQueryBuilder.appendWhere("categories.server_id=");
				encryptedQueryBuilder.appendWhereEscapeString(id);
				adapter.openReadableDatabase();
				try {
					resultCursor = encryptedQueryBuilder.query(adapter.getDb()
							.getEncryptedDb(), projection, selection,
							selectionArgs, null, null, null);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				android.database.sqlite.SQLiteQueryBuilder qb = new android.database.sqlite.SQLiteQueryBuilder();
				qb.setProjectionMap(sTagsProjectionMap);
				qb.setTables("categories");

				qb.appendWhere("categories.server_id=");
				qb.appendWhereEscapeString(id);
				adapter.openReadableDatabase();
				try {
					resultCursor = qb.query(adapter.getDb().getDb(), projection,
							selection, selectionArgs, null, null, null);
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
			}
			
			
			break;

		default:
			// If the URI doesn't match any of the known patterns, throw an
			// exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		/*
		 * Sets the ContentResolver to watch this content URI for data changes
		 */
		if (resultCursor != null) {
			// Lets cursors over this URI refresh on the notifyChange calls made by the write
			// methods.
			resultCursor.setNotificationUri(getContext().getContentResolver(),
					uri);
		}
		return resultCursor;
	}

	@Override
	public String getType(Uri uri) {
		if (uri == null) {
			throw new NullPointerException("The provide Uri is null");
		}
		/**
		 * Chooses the MIME type based on the incoming URI pattern
		 */
		String returnType = null;
		// Only the tag URIs have a MIME type. ITEM_TO_TAG_ID falls through to the exception.
		switch (sUriMatcher.match(uri)) {

		case TAGS:
			returnType = "vnd.android.cursor.dir/vnd.dk.alririo.bmp.tag";
			break;

		case TAG_ID:
			returnType = "vnd.android.cursor.item/vnd.dk.alririo.bmp.tag";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return returnType;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (uri == null) {
			throw new NullPointerException("The provide Uri is null");
		}
		int updatedRowCount = 0;
		int matcher = sUriMatcher.match(uri);
		switch (matcher) {
		/* tags insert */
		case TAGS:
			if (values != null) {
				adapter.openWritableDatabase();
				// All inserts share one transaction. An SQL error stops the loop before
				// setTranasactionSuccessfull, so endTransaction rolls back every row of the batch.
				adapter.beginTransaction();
				try {
					for (int updatingElement = 0; updatingElement < values.length; 
							updatingElement++) {
						long rowId = insertTag(values[updatingElement]);
						if (rowId > 0) {
							updatedRowCount++;
						}
					}
					adapter.setTranasactionSuccessfull();
				} catch (android.database.SQLException e) {
					e.printStackTrace();
					updatedRowCount = 0;
				} catch (SQLException e) {
					e.printStackTrace();
					updatedRowCount = 0;
				} finally{
					adapter.endTransaction();
				}
			}
			// Observers are notified even when values is null or the batch failed.
			getContext().getContentResolver().notifyChange(Tags.CONTENT_URI, null); 
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return updatedRowCount;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		/* Array to return the results of the batch */
		ContentProviderResult[] results = new ContentProviderResult[operations
				.size()];
		/* the operations are applied only if they are not null or empty */
		if (operations != null && operations.size() > 0) {
			adapter.openWritableDatabase();

			/* Start the transaction */
			adapter.beginTransaction();
			try {
				for (int operationCount = 0; operationCount < operations
						.size(); operationCount++) {
					// Each operation receives the results gathered so far, so later operations can
					// back-reference earlier ones by index. An exception that is not an
					// SQLException leaves the loop, and the finally block ends the transaction
					// without marking it successful.
					results[operationCount] = operations.get(operationCount)
							.apply(this, results, operationCount);
				}

				adapter.setTranasactionSuccessfull();
			} catch (android.database.SQLException e) {
				e.printStackTrace();
				throw new OperationApplicationException(e);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new OperationApplicationException(e);
			} finally {
				adapter.endTransaction();
			}
		}
		return results;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri == null) {
			throw new NullPointerException("The provide Uri is null");
		}

		Uri resultUri;

		long rowId = -1;

		/*
		 * Sets up a map for the new record's column names and values. Includes
		 * meta-data for the same and records when the record was created.
		 */
		switch (sUriMatcher.match(uri)) {
		case TAGS:
			adapter.openWritableDatabase();
			try {				
				rowId = insertTag(values);
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// If the insert succeeded, constructs a URI to
			// return to the caller
			if (rowId > 0) {
				// The returned URI carries the server id just assigned by insertTag, not the
				// SQLite row id. This matches TAG_ID lookups, which filter on server_id.
				Cursor idCursor = adapter.getDb().rawQuery("SELECT server_id FROM categories WHERE rowid=?",
						new String[] { String.valueOf(rowId) });
				try {
					idCursor.moveToFirst();
					resultUri = ContentUris.withAppendedId(Tags.CONTENT_ID_URI_BASE, idCursor.getLong(0));
				} finally {
					idCursor.close();
				}

				getContext().getContentResolver().notifyChange(Tags.CONTENT_URI, null); 
			} else {
				resultUri = null;
			}
			break;

		case ITEM_TO_TAG_ID:
			// For "item/tag/12,34" the path segments are item, tag and "12,34", so ids[0] is the
			// tag id 12 and ids[1] is the item id 34. Any further ids are ignored.
			String id = uri.getPathSegments().get(Tags.TAG_ITEM_IDS_SEGMENT_POSITION);
			String[] ids = (id).split(",");
			if (ids.length > 1) {
				
				String sortOrderSelectQuery = new StringBuilder()
												.append("SELECT max(sort_order)").append(" FROM ")
												.append("products_to_categories").append(" WHERE ")
												.append("cat_id").append("=?").toString();
				Cursor sortOrderCursor = null;
				int latestSortOrder = 1;
				
				adapter.openWritableDatabase();
				try {
					ContentValues itemToTagValues = new ContentValues();
					itemToTagValues.put("cat_id", ids[0]);
					itemToTagValues.put("prod_id", ids[1]);
					
					try {
						sortOrderCursor = adapter.getDb().rawQuery(sortOrderSelectQuery, 
																		new String[]{ ids[0] });
						if (sortOrderCursor != null && sortOrderCursor.moveToFirst()) {
							// A new link goes after the highest existing sort_order for that tag.
							// A tag with no items yields NULL from max(), which reads as 0 here,
							// so the first item gets 1. Existing orders 1 and 3 give 4.
							latestSortOrder = sortOrderCursor.getInt(0) + 1;
						}
					} finally {
						if (sortOrderCursor != null) {
							sortOrderCursor.close();
						}
					}
					
					itemToTagValues.put("sort_order", latestSortOrder);
					rowId = adapter.getDb().insert("products_to_categories", null, itemToTagValues);
					if (rowId > 0) {
						// This URI carries the row id of the products_to_categories row, not a tag
						// server id.
						resultUri = ContentUris.withAppendedId(Tags.CONTENT_ID_URI_BASE,
								rowId);
						getContext().getContentResolver().notifyChange(Tags.CONTENT_URI, null);
					} else {
						resultUri = null;
					}
				} catch (android.database.SQLException e) {
					e.printStackTrace();
					resultUri = null;
				} catch (SQLException e) {
					e.printStackTrace();
					resultUri = null;
				}
			} else {
				throw new IllegalArgumentException(
						"You must provide both the tag id and also the item id to the ADD_ITEM_TO_TAG_URI");
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return resultUri;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new NullPointerException("The provide Uri is null");
		}
		int count = 0;
		String whereFinal;
		/*
		 * Based on the incoming URI pattern, constructs a new "where" clause to
		 * use to select rows for deletion.
		 */
		switch (sUriMatcher.match(uri)) {

		case TAGS:

			// If the incoming pattern is for the entire table,
			// deletes records based on the "where" column.
			whereFinal = selection;
			// A null selection deletes every row of categories. This path is a hard delete with no
			// relation cleanup.
			adapter.openWritableDatabase();
			try {
				/*
				 * Gets a writeable database if the database is not null and
				 * does the delete
				 */
				count = adapter.getDb().delete("categories",
						whereFinal, selectionArgs);

			} catch (android.database.SQLException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			break;

		case TAG_ID:

			// If the incoming URI is for a single row, identified
			// by its ID, continues to selectFull the row to delete
			// Gets the id from the incoming URI
			String id = uri.getPathSegments().get(Tags.ID_SEGMENT_POSITION);
			/*
			 * Constructs a new selection clause using the ID of the record. If
			 * there were original values for for the selection variable, those
			 * values are used to refine the selection
			 */
			if (selection != null) {
				// The id is escaped into the SQL text, while a caller's selection is appended
				// unchanged and keeps its own selectionArgs placeholders.
				whereFinal = "server_id" 
						+ "=" + DatabaseUtils.sqlEscapeString(id)
						+ " AND " + selection;
			} else {
				whereFinal = "server_id" + "="
						+ DatabaseUtils.sqlEscapeString(id);
			}

			adapter.openWritableDatabase();
			adapter.beginTransaction();
			try {
				/*
				 * Negative ids are deleted, the others are flagged as deleted
				 */
				ContentValues toUpdateDelete = new ContentValues();
				// Long.valueOf throws NumberFormatException for a non-numeric id. That exception
				// is not caught here, but the finally block still ends the transaction without
				// marking it successful.
				if (Long.valueOf(id) < 0) {
					count = adapter.getDb().delete("categories", whereFinal, selectionArgs);
				} else {
					toUpdateDelete.clear();
					toUpdateDelete.put("is_deleted", 1);
					count = adapter.getDb().update("categories", toUpdateDelete, whereFinal, selectionArgs);
				}
				/* Do database rows cleanup if count > 0*/
				if (count > 0) {
					Cursor itemsRelation = adapter.getDb().query("products_to_categories", null, 
								"cat_id" + "=?", 
								new String[] { String.valueOf(id) }, null, null, null);
					/* Loads the rows before their relations are deleted */
					itemsRelation.getCount();
					adapter.getDb().delete("products_to_categories", 
							"cat_id" + "=?", 
							new String[] { id });
					/* Delete the orphan products if any */
					deleteOrphans(itemsRelation, adapter, (byte) 1);
					
					// Joins media.server_id to categories_to_media.media_id, so the orphan check
					// and delete below work on media server ids.
					String selectCategoriesMediaRelations = new StringBuilder()
													.append("SELECT ")
													.append("media").append(".*")
													.append(" FROM ")
													.append("media")
													.append(" INNER JOIN ")
													.append("categories_to_media")
													.append(" ON ")
													.append("media")
													.append(".")
													.append("server_id")
													.append("=")
													.append("media_id")
													.append(" WHERE ")
													.append("cat_id")
													.append("=?").toString();
					
					Cursor mediaRelation = adapter.getDb().rawQuery(selectCategoriesMediaRelations, 
												new String[] { String.valueOf(id) });
					/* Loads the rows before their relations are deleted */
					mediaRelation.getCount();
					adapter.getDb().delete("categories_to_media", 
							"cat_id" + "=?", 
							new String[] { id });
					/* Delete the orphan media if any */
					deleteOrphans(mediaRelation, adapter, (byte) 0);
					adapter.setTranasactionSuccessfull();
				}
			} catch (android.database.SQLException e) {
				e.printStackTrace();
				count = 0;
			} catch (SQLException e) {
				e.printStackTrace();
				count = 0;
			} finally{
				adapter.endTransaction();
			}
			break;

		default:
			// If the incoming pattern is invalid, throws an exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		/*
		 * Gets a handle to the content resolver object for the current context,
		 * and notifies it that the incoming URI changed. The object passes this
		 * along to the resolver framework, and observers that have registered
		 * themselves for the provider are notified.
		 */
		getContext().getContentResolver().notifyChange(Tags.CONTENT_URI, null); 
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (uri == null) {
			throw new NullPointerException("The provide Uri is null");
		}

		int updatedRecordsCount = 0;
		ContentValues updateValues = null;
		if (values != null) {
			updateValues = new ContentValues(values);
		}
		String whereFinal;

		/*
		 * Builds the "where" clause based on the incoming URI.
		 */
		switch (sUriMatcher.match(uri)) {

		case TAGS:

			// A null selection updates every row of categories.
			whereFinal = selection;

			break;

		case TAG_ID:
			// If the incoming URI is for a single row, identified
			// by its ID, continues to selectFull the row to update

			String id = uri.getPathSegments().get(Tags.ID_SEGMENT_POSITION);

			if (selection != null) {
				whereFinal = "server_id"
						+ "=" + DatabaseUtils.sqlEscapeString(id)
						+ " AND " + selection;
			} else {
				whereFinal = "server_id" + "="
						+ DatabaseUtils.sqlEscapeString(id);
			}
			break;
		default:

			// If the incoming URI is not valid, throws an exception
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/*
		 * Updates the record or records that are selected by whereFinal
		 */
		adapter.openWritableDatabase();
		try {
			/*
			 * Gets a writeable database if the database is not null and does
			 * the update
			 */

			updatedRecordsCount = updateTag(values, whereFinal, selectionArgs);

		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		/*
		 * Gets a handle to the content resolver object for the current context,
		 * and notifies it that the incoming URI changed. The object passes this
		 * along to the resolver framework, and observers that have registered
		 * themselves for the provider are notified.
		 */
		getContext().getContentResolver().notifyChange(Tags.CONTENT_URI, null); 

		return updatedRecordsCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getStreamTypes(android.net.Uri,
	 * java.lang.String)
	 */

	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		return super.getStreamTypes(uri, mimeTypeFilter);
	}

	/**
	 * Method used to insert a tag with a new server id and creation time
	 * 
	 * @param values
	 * @return the row id of the inserted tag
	 * @throws android.database.SQLException 
	 * @throws SQLException
	 */
	private long insertTag(ContentValues values) throws android.database.SQLException, SQLException {
		ContentValues insertValues = null;
		if (values != null) {
			insertValues = new ContentValues(values);
		}
		
		/* increment the server value */
		BmpApplication.getInstance().incrementCategoryLastInsertId();
		insertValues.put("server_id", 
				BmpApplication.getInstance().getCategoryLastInsertId());
		insertValues.put("created_timestamp", 
				System.currentTimeMillis());
		// With CONFLICT_IGNORE, a row that breaks a constraint is skipped and -1 is returned.
		// Callers therefore count only ids above 0 as inserted.
		return adapter.getDb().insertWithOnConflict("categories", null,
				insertValues, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Method used to update the data of the tags table
	 * 
	 * @param values
	 * @param whereValues
	 * @param whereArgs
	 * @return the number of updated rows
	 * @throws android.database.SQLException 
	 * @throws SQLException
	 */
	private int updateTag(ContentValues values, String whereValues,
			String[] whereArgs) throws android.database.SQLException, SQLException {
		ContentValues insertValues = null;
		if (values != null) {
			insertValues = new ContentValues(values);
		}
		// CONFLICT_IGNORE skips rows whose update would break a constraint, so the returned count
		// can be lower than the number of rows matched.
		int updatedRecordsCount = adapter.getDb().updateWithOnConflict(
				"categories", values, whereValues, whereArgs,
				android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
		return updatedRecordsCount;
	}

	/**
	 * Closes the cursor it is given, so callers hand over ownership and must not use or close it
	 * afterwards. tableType 1 cleans products through products_to_categories; any other value
	 * cleans media through categories_to_media.
	 */
	private void deleteOrphans (Cursor cursor, AbstractDbAdapter adapter, byte tableType) {
		String whereClause = null;
		String deleteClause = null;
		long id = 0L;
		Cursor relation = null;
		ContentValues toUpdateDelete = new ContentValues();
		
		
		try {
			if (cursor != null && cursor.moveToFirst()) {
				if (tableType == 1) {
					whereClause = "prod_id" + "=?";
				} else {
					whereClause = "media_id" + "=?";
				}
				if (tableType == 1) {
					deleteClause = "server_id" + "=?";
				} else {
					deleteClause = "server_id" + "=?";
				}
				do {
					try {
						// The related id is read from column 1 of the incoming cursor, so the
						// column order of the queries built in delete decides which id is checked
						// here.
						id = cursor.getLong(1);
						relation = adapter.getDb().query(
								(tableType == 1 ? 
										"products_to_categories" : "categories_to_media"), 
								null, 
								whereClause, 
								new String[] { String.valueOf(id) }, null, null, null);
						// Only rows left with no relation at all are removed. As with tags,
						// negative ids are deleted outright and other ids are only flagged with
						// is_deleted = 1.
						if (relation != null && relation.getCount() <= 0) {
							/* the item has no active relations left so it must
							 * be deleted
							 */
							if (id < 0) {
								adapter.getDb().delete(
										(tableType == 1 ? 
												"products" 
													: "media"),
										deleteClause, 
										new String[] { String.valueOf(id) });
								// For media, the downloaded file is removed only on a hard delete,
								// and only when is_downloaded is 1. The path comes from
								// content_url in the joined media row.
								if (tableType == 0) {
									String isDownloaded = String.valueOf(cursor.getInt(cursor
											.getColumnIndex("is_downloaded")));
									if (isDownloaded.equals("1")) {
										String filePath = cursor.getString(cursor
														.getColumnIndex("content_url"));
										File fileToDelete = new File(filePath);
										if (fileToDelete.exists()) {
											fileToDelete.delete();
										}
									}
								}
							} else {
								toUpdateDelete.clear();
								toUpdateDelete.put("is_deleted", 1);
								adapter.getDb().update((tableType == 1 ? 
										"products" : 
											"media"), 
									toUpdateDelete, 
									deleteClause, new String[] {
											String.valueOf(id) });
							}
							relation.close();
						}
					}catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						if (relation != null) {
							relation.close();
						}
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
