package dk.alririo.platforms.bmp.providers.items;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.config.Config;
import dk.alririo.platforms.bmp.config.ConfigUtils;
import dk.alririo.platforms.bmp.db.AbstractDbAdapter;
import dk.alririo.platforms.bmp.db.GeneralDbAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * This class defines the way that the <b>ItemsProvider</b>
 * class behaves.
 */
public class ItemsProvider extends ContentProvider {
	/**
	 * Integer constant to represent the ITEMS section in the
	 * UriMatcher.
	 */
	private static final int ITEMS = 1;
	
	/**
	 * Integer constant to represent the ITEM section in the
	 * UriMatcher.
	 */
	private static final int ITEM_ID = 2;
	
	/**
	 * Integer constant to represent the ITEMS BY TAG section in the
	 * UriMatcher.
	 */
	private static final int ITEMS_BY_TAG_ID = 3;
	
	
	
	/** Instance of a UriMapper */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/** Instance of GeneralDbAdapter */
	private GeneralDbAdapter adapter;
		
	/** Identify each entry in sUriMatcher map with a key pattern */
	static {
		// "*" accepts any text in a segment, so negative ids, which delete only flags, still reach
		// ITEM_ID. "tags/items/7" splits into [tags, items, 7], and TAG_ID_SEGMENT_POSITION 2
		// reads "7".
		sUriMatcher.addURI(Items.AUTHORITY, "tags/items/*", ITEMS_BY_TAG_ID);
		sUriMatcher.addURI(Items.AUTHORITY, "items", ITEMS);
		// "items/42" splits into [items, 42], and ID_SEGMENT_POSITION 1 reads "42". A bare "items"
		// matches ITEMS, not this pattern.
		sUriMatcher.addURI(Items.AUTHORITY, "items/*", ITEM_ID);
	}
	
	
	
	/**
	 * Instance of a HashMap to map 'physical' columns of the
	 * Item table <b>'products'</b> with the provider's contract
	 */
	private static final HashMap<String, String> sItemsProjectionMap;
	
	/** Generate projectionMap for Items  */
	static {
		// Values are qualified with "products." so the tag join with products_to_categories stays
		// unambiguous. Once a projection map is set, SQLiteQueryBuilder rejects any requested
		// column that is not a key here, such as sort_order.
		sItemsProjectionMap = new HashMap<String, String>();
		
		sItemsProjectionMap.put(Items.SERVER_ID_COLUMN, Items.FULL_SERVER_ID_COLUMN);
		sItemsProjectionMap.put(Items.IS_UPDATED_COLUMN, Items.FULL_IS_UPDATED_COLUMN);
		sItemsProjectionMap.put(Items.IS_PUBLIC_COLUMN, Items.FULL_IS_PUBLIC_COLUMN);
		sItemsProjectionMap.put(Items.IS_DELETED_COLUMN, Items.FULL_IS_DELETED_COLUMN);
		sItemsProjectionMap.put(Items.FEATURE_ID_COLUMN, Items.FULL_FEATURE_ID_COLUMN);
		sItemsProjectionMap.put(Items.NAME_COLUMN, Items.FULL_NAME_COLUMN);
		sItemsProjectionMap.put(Items.DESCRIPTION_COLUMN, Items.FULL_DESCRIPTION_COLUMN);
		sItemsProjectionMap.put(Items.JSON_DATA_COLUMN, Items.FULL_JSON_DATA_COLUMN);
		sItemsProjectionMap.put(Items.TYPE_COLUMN, Items.FULL_TYPE_COLUMN);
		sItemsProjectionMap.put(Items.JSON_DATA_COLUMN, Items.FULL_JSON_DATA_COLUMN);
		sItemsProjectionMap.put(Items.WRITER_GROUP_ID_COLUMN, Items.FULL_WRITER_GROUP_ID_COLUMN);
		sItemsProjectionMap.put(Items.READER_GROUP_ID_COLUMN, Items.FULL_READER_GROUP_ID_COLUMN);
		sItemsProjectionMap.put(Items.ELEMENT_KEY_COLUMN, Items.FULL_ELEMENT_KEY_COLUMN);
		sItemsProjectionMap.put(Items.CREATED_TIMESTAMP_COLUMN, Items.FULL_CREATED_TIMESTAMP_COLUMN);
	}

	/**
	 * On creating the content provider, this method instantiates a GeneralDbAdapter object.
	 * @return true if the content provider was successfully loaded; 
	 * 		   false otherwise
	 */
	@Override
	public boolean onCreate() {
		// Returns false if the adapter cannot be built; the adapter field then stays null.
		boolean ret = false;
		
		try {
			// Create a new instance of GeneralDbAdapter passing the current Context
			adapter = new GeneralDbAdapter(getContext());
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Every value goes through insert(), so the URI must match ITEMS or ITEMS_BY_TAG_ID. An
	 * unknown URI throws IllegalArgumentException on the first row. That exception is caught, the
	 * transaction is never marked successful, and nothing is committed.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int ret = 0;

		/**
		 * All inserts run in one transaction
		 */
		adapter.openWritableDatabase();
		adapter.beginTransaction();
		
		try {
			for(int i = 0; i < values.length; i++) {
				if (insert(uri, values[i]) != null) {
					ret++;
				}				
			}
			adapter.setTranasactionSuccessfull();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {			
			adapter.endTransaction();
		}
		
		return ret;
	}
	
	/**
	 * Handle transaction for multiple read and/or write operations and returns the ContentProviderResult[]
	 * that the GUI receives as a response. If any operation fails the transaction is rolled back.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// One result slot per operation. The array is passed to each apply so later operations can
		// back-reference earlier results by index.
		ContentProviderResult[] mResults = new ContentProviderResult[operations.size()];
		int i = 0;
		
		if (operations != null && operations.size() > 0) {
			adapter.openWritableDatabase();
			adapter.beginTransaction();
						
			try {
				for(i = 0; i < mResults.length; i++) {
					mResults[i] = operations.get(i).apply(this, mResults, i);
				}
				// This is reached only if every operation applied. An SQLException skips it, so
				// endTransaction rolls back and an OperationApplicationException is thrown
				// afterwards. An OperationApplicationException propagates after the rollback.
				adapter.setTranasactionSuccessfull();				
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (net.sqlcipher.SQLException e) {				
				e.printStackTrace();
			} finally {			
				adapter.endTransaction();
			}
		}

		if (i < mResults.length) {
			throw new OperationApplicationException("Batch operation " + i + " failed");
		}
		return mResults;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri == null) {
			throw new NullPointerException("The provided Uri is null");
		}
		
		// Check if database was encrypted
		Config config = ConfigUtils.getInstance(getContext()).getConfig();
		SQLiteQueryBuilder encryptedQueryBuilder;
		android.database.sqlite.SQLiteQueryBuilder queryBuilder;
		
		Cursor cursor = null;
		String finalSortOrder;
		
		// TextUtils.isEmpty also covers null, so a null or empty order falls back to
		// DEFAULT_SORT_ORDER.
		if(sortOrder != null && !TextUtils.isEmpty(sortOrder)) {
			finalSortOrder = sortOrder;
		} else {
			finalSortOrder = Items.DEFAULT_SORT_ORDER;
		}
		
		
		int match = sUriMatcher.match(uri);
		
		switch (match) {
			case ITEMS: {
				// A null config means the plain database is used. The SQLCipher builder is needed
				// only for the handle from getEncryptedDb().
				if (config != null && config.isDbEncrypted()) {
					encryptedQueryBuilder = new SQLiteQueryBuilder();
					encryptedQueryBuilder.setTables("products");
					encryptedQueryBuilder.setProjectionMap(sItemsProjectionMap);
					
					
					adapter.openReadableDatabase();
					
					try {
						// On a query error, the exception is logged and null is returned instead
						// of a cursor.
						cursor = encryptedQueryBuilder.query(adapter.getDb().getEncryptedDb(), projection, 
								selection, selectionArgs, null, null, finalSortOrder);
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}
				} else {					
					queryBuilder = new android.database.sqlite.SQLiteQueryBuilder();
					queryBuilder.setTables("products");
					queryBuilder.setProjectionMap(sItemsProjectionMap);
					
					adapter.openReadableDatabase();
					
					try {
						cursor = queryBuilder.query(adapter.getDb().getDb(), projection, 
								selection, selectionArgs, null, null, finalSortOrder);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			
			case ITEM_ID: {
				// Extract id
				String id = uri.getPathSegments().get(Items.ID_SEGMENT_POSITION);
				if (id != null) {
					// The id goes first because the server_id=? added by appendWhere comes before
					// the caller's selection in the built WHERE clause. For example, id "42" with
					// args ["x"] gives ["42", "x"].
					selectionArgs = prependSelectionArg(id, selectionArgs);
					if (config != null && config.isDbEncrypted()) {
						encryptedQueryBuilder = new SQLiteQueryBuilder();
						encryptedQueryBuilder.setTables("products");
						encryptedQueryBuilder.setProjectionMap(sItemsProjectionMap);
						encryptedQueryBuilder.appendWhere(Items.FULL_SERVER_ID_COLUMN + "=?");
						
						adapter.openReadableDatabase();
						
						try {
							cursor = encryptedQueryBuilder.query(adapter.getDb().getEncryptedDb(), projection, 
									selection, selectionArgs, null, null, null);
						} catch (net.sqlcipher.SQLException e) {
							e.printStackTrace();
						}
					} else {
						queryBuilder = new android.database.sqlite.SQLiteQueryBuilder();
						queryBuilder.setTables("products");
						queryBuilder.setProjectionMap(sItemsProjectionMap);
						queryBuilder.appendWhere(Items.FULL_SERVER_ID_COLUMN + "=?");
						
						adapter.openReadableDatabase();
						try {
							cursor = queryBuilder.query(adapter.getDb().getDb(), projection, 
									selection, selectionArgs, null, null, null);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			
			case ITEMS_BY_TAG_ID: {
				// Extract cat_id
				String catId = uri.getPathSegments().get(Items.TAG_ID_SEGMENT_POSITION);
				if (catId != null) {
					// Same ordering as for ITEM_ID: cat_id=? is bound to the first argument.
					selectionArgs = prependSelectionArg(catId, selectionArgs);
					if (config != null && config.isDbEncrypted()) {
						encryptedQueryBuilder = new SQLiteQueryBuilder();
						// The join pairs each product with its tag rows through prod_id. This lets
						// finalSortOrder use products_to_categories.sort_order.
						encryptedQueryBuilder
							.setTables("products" + 
								" INNER JOIN " + "products_to_categories" + 
								" ON " + Items.FULL_SERVER_ID_COLUMN + " = " + "prod_id");
						
						encryptedQueryBuilder.setProjectionMap(sItemsProjectionMap);
						encryptedQueryBuilder.appendWhere("cat_id" + "=?");
						
						adapter.openReadableDatabase();
						try {
							cursor = encryptedQueryBuilder.query(adapter.getDb().getEncryptedDb(), projection, 
									selection, selectionArgs, null, null, finalSortOrder);
						} catch (net.sqlcipher.SQLException e) {
							e.printStackTrace();
						}
					} else {					
						queryBuilder = new android.database.sqlite.SQLiteQueryBuilder();
						queryBuilder.setTables("products" + 
								" INNER JOIN " + "products_to_categories" + 
								" ON " + Items.FULL_SERVER_ID_COLUMN + " = " + "prod_id");
						queryBuilder.setProjectionMap(sItemsProjectionMap);
						queryBuilder.appendWhere("cat_id" + "=?");
						
						adapter.openReadableDatabase();
						try {
							cursor = queryBuilder.query(adapter.getDb().getDb(), projection, 
									selection, selectionArgs, null, null, finalSortOrder);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		if(cursor != null) {
			// Cursors from every match register on CONTENT_URI, so the notifyChange calls in
			// insert, delete and update refresh all of them.
			cursor.setNotificationUri(getContext().getContentResolver(), Items.CONTENT_URI);
		}

		
		return cursor;
	}

	/**
	 * Returns a description of what MIME type is the new URI
	 * based on the URI pattern passed by argument.
	 * @param uri	URI to look up
	 * @return the MIME type
	 */
	@Override
	public String getType(Uri uri) {
		if (uri == null) {
			throw new NullPointerException("The provided Uri is null");
		}

		int match = sUriMatcher.match(uri);
		switch (match) {
			case ITEMS: {
				return Items.CONTENT_TYPE;
			}
			
			case ITEM_ID: {
				return Items.CONTENT_ITEM_TYPE;
			}			
			
			case ITEMS_BY_TAG_ID: {
				return Items.CONTENT_TYPE;
			}
			
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
	}
	
	/**
	 * Inserts a new item based on the values
	 * contained in ContentValues.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri == null) {
			throw new NullPointerException("Provided Uri cannot be null");
		}
		
		// -1 is what insertWithOnConflict returns when CONFLICT_IGNORE skips the row or the insert
		// fails.
		long id = -1;
		Uri dbUri = null;

		// Matching the URI passed by parameter by checking into the UriMapper
		int match = sUriMatcher.match(uri);
		
		switch (match) {
			case ITEMS: {
				if (values != null) {
					adapter.openWritableDatabase();
					try {							
						id = insertItem(values);
					} catch (SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}
				}
				
				if (id != -1) {
					getContext().getContentResolver().notifyChange(Items.CONTENT_URI, null);
					
					// The returned URI carries the assigned server_id, not the SQLite row id, so
					// it addresses the same row through ITEM_ID.
					dbUri = ContentUris.withAppendedId(Items.CONTENT_ID_URI_BASE,
							serverIdForRow(id));
				}
				break;
			}
			
			case ITEMS_BY_TAG_ID: {
				// Extract cat_id
				String catId = uri.getPathSegments().get(Items.TAG_ID_SEGMENT_POSITION);
				adapter.openWritableDatabase();
				// The item row and its tag relation commit together or not at all.
				adapter.beginTransaction();
				
				try {
					id = insertItemToTag(values, catId);
					
					if (id > 0) {
						// An id of 0 or less, or an exception from the relation insert, leaves the
						// transaction unmarked, so both inserts are rolled back.
						adapter.setTranasactionSuccessfull();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (net.sqlcipher.SQLException e) {
					e.printStackTrace();
				} finally {
					adapter.endTransaction();
				}
				
				if (id > 0) {
					getContext().getContentResolver().notifyChange(Items.CONTENT_URI, null);
					
					dbUri = ContentUris.withAppendedId(Items.CONTENT_ID_URI_BASE,
							serverIdForRow(id));
				}
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		return dbUri;
	}

	/**
	 * Method used to insert an item with a newly assigned server id.
	 * @param values	Instance of ContentValues that contains the values to insert
	 * @exception SQLException
	 * 				if error has occurred while performing this operation
	 * @exception SQLiteException
	 * 				if error has occurred from SQLCipher code
	 * @return	the ID of the new row in the table
	 */
	private long insertItem(ContentValues values) throws SQLException, SQLiteException {
		// The server id counter is advanced before the insert, so an ignored insert still consumes
		// one value.
		long id;
		
		// Build the ContentValues required to feed into the database
		ContentValues toAdd = new ContentValues(values);
		
		// Increasing the last inserted id from BmpApplication
		BmpApplication.getInstance().incrementExerciseLastInsertId();
		
		// assign the new server_id value to the ContentValue object
		toAdd.put(Items.SERVER_ID_COLUMN, BmpApplication.getInstance().getExerciseLastInsertId());
		// Every item inserted without a tag gets sort_order 1.
		toAdd.put(Items.SORT_ORDER_COLUMN, 1);
		// Milliseconds since the epoch.
		toAdd.put(Items.CREATED_TIMESTAMP_COLUMN, System.currentTimeMillis());
		
		// Execute the INSERT into the table		
		id = adapter.getDb().insertWithOnConflict("products", null, toAdd, SQLiteDatabase.CONFLICT_IGNORE);
		
		return id;
	}
	
	/**
	 * Method used to insert an item with a newly assigned server id and relate it to a Tag.
	 * @param values	Instance of ContentValues that contains the values to insert
	 * @param catId		Identifies the Tag where this action must be done
	 * @exception SQLException
	 * 				if error has occurred while performing this operation
	 * @exception SQLiteException
	 * 				if error has occurred from SQLCipher code
	 * @return	the ID of the new row in the table
	 */
	private long insertItemToTag(ContentValues values, String catId) throws SQLException, SQLiteException {
		long id;

		// Build the ContentValues required to feed into the database
		ContentValues toAdd = new ContentValues(values);
		
		// Increasing the last inserted id from BmpApplication
		BmpApplication.getInstance().incrementExerciseLastInsertId();
		// Read once so the item row and the relation row carry the same server id.
		long lastInsertId = BmpApplication.getInstance().getExerciseLastInsertId();
		
		// assign the new server_id value to the ContentValue object
		toAdd.put(Items.SERVER_ID_COLUMN, lastInsertId);
		toAdd.put(Items.CREATED_TIMESTAMP_COLUMN, System.currentTimeMillis());
		
		// Execute the INSERT into the table
		id = adapter.getDb().insertWithOnConflict("products", null, toAdd, SQLiteDatabase.CONFLICT_IGNORE);
		if (id > 0) {

			// assign the new value for 'sort_order' column
			String maxSelectQuery = "SELECT max(" + "sort_order" + ") FROM " 
					+ "products_to_categories"
					+ " WHERE " 
					+ "cat_id" + "=?";
			
			// max() over no rows yields one row holding NULL, which getInt reads as 0, giving 1.
			// An existing max of 4 gives 5.
			int sort = 1;
			
			// Variable used to hold SQL cursor result
			Cursor cursor = null;
			try {
				cursor = adapter.getDb().rawQuery(maxSelectQuery, new String[] {catId});
				if(cursor != null && cursor.moveToFirst()) {
					sort = cursor.getInt(0) + 1;
				}
			} finally {
				// In every case try to close the cursor, instance exists and it is open
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// Execute the INSERT into the table PRODUCTS_TO_CATEGORIES < PRODUCT_ID | CATEGORY_ID >
			ContentValues toAddRelation = new ContentValues();
			toAddRelation.put("cat_id", catId);
			toAddRelation.put("prod_id", lastInsertId);
			toAddRelation.put("sort_order", sort);
			// Unlike the insert above, this one throws on failure, so the caller does not commit
			// the transaction.
			adapter.getDb().insertOrThrow("products_to_categories", null, toAddRelation);
		}
		
		return id;
	}

	
	
	/**
	 * Deletes selected rows based on the current URI.
	 * This method also checks such URI against
	 * sUriMatcher, as well as WHERE clause
	 * to delete multiple rows at once.
	 * @param uri	URI to look up
	 * @param selection	Selection clause to look up
	 * @param selectionArgs	Selection arguments to look up
	 * @exception NullPointerException
	 * 				if @param uri is null
	 * @exception IllegalArgumentException
	 * 				if @param uri cannot be matched against sUriMatcher
	 * @return the number of affected rows
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new NullPointerException("Provided Uri cannot be null");
		}
		
		int ret = 0;
		
		int match = sUriMatcher.match(uri);
		
		switch (match) {
			case ITEMS: {
				String whereFinal = selection;
				adapter.openWritableDatabase();
				
				try {
					ret = adapter.getDb().delete("products", 
							whereFinal, selectionArgs);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (net.sqlcipher.SQLException e) {
					e.printStackTrace();
				}
				break;
			}
			
			case ITEM_ID: {
				// Extract server_id value from URI
				String id = uri.getPathSegments().get(Items.ID_SEGMENT_POSITION);
				
				// The caller's selection is wrapped in parentheses so an OR inside it cannot widen
				// the match beyond this id. For example, "a=1 OR b=2" becomes "server_id=? AND
				// (a=1 OR b=2)".
				String whereFinal = "";
				
				// Depending on the values present in selection and selectionArgs
				// we construct the final DELETE WHERE clause that will be used
				
				if (selection != null) {
					// Constructing the new final WHERE clause
					whereFinal = Items.SERVER_ID_COLUMN + "=? AND (" + selection + ")";
				} else {
					whereFinal = Items.SERVER_ID_COLUMN + "=?";
				}
				selectionArgs = prependSelectionArg(id, selectionArgs);
				
				adapter.openWritableDatabase();
				adapter.beginTransaction();
				
				try {					
					// Need to check if id is > or < 0 in order to know if the delete
					// action must be delete or update at the end
					ContentValues toUpdateDelete = new ContentValues();
					// Positive ids are removed outright; zero or negative ids are only flagged
					// with is_deleted = 1. A non-numeric id throws NumberFormatException out of
					// delete, after endTransaction ends the transaction uncommitted.
					if (Long.parseLong(id) > 0) {
						/** DELETE from products */
						
						ret = adapter.getDb().delete(
								"products", 
								whereFinal, 
								selectionArgs);
					} else {
						/** UPDATE products */
						
						// Building the ContentValue object to be ready to set products is_deleted = 1
						toUpdateDelete.clear();
						toUpdateDelete.put(Items.IS_DELETED_COLUMN, 1);

						ret = adapter.getDb().update(
								"products", 
								toUpdateDelete, 
								whereFinal, 
								selectionArgs);
					}
					
					// Media cleanup and the commit happen only when a row matched.
					if (ret > 0) {
						
						// Execute a query to get all media elements from this item which id is $id.
						String mediaListQuery = "SELECT " + 
								"media" + ".*" +
								" FROM " +
								"media" + 
								" INNER JOIN " +
								"products_to_media" +
								" ON " +
								"media" + "." + "server_id" +
								"=" +
								"media_id" +
								" WHERE " +
								"prod_id" + "=?";
						Cursor cursor = adapter.getDb().rawQuery(mediaListQuery,
								new String[] {String.valueOf(id)});
						
						// Run the query now, before the relations it joins on are deleted
						cursor.getCount();
						
						// Remove all media relations of this product
						adapter.getDb().delete("products_to_media", 
								"prod_id" + "=?", 
								new String[] { id });
						
						// This runs after this product's relations are removed, so any media still
						// linked to another product keeps its row.
						deleteOrphans(cursor, adapter);
						
						adapter.setTranasactionSuccessfull();
					}
					
				} catch (SQLException e) {
					e.printStackTrace();
					ret = 0;
				} catch (net.sqlcipher.SQLException e) {
					e.printStackTrace();
					ret = 0;
				} finally {
					adapter.endTransaction();
				}
				
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		
		// Listeners are notified even when no row changed.
		getContext().getContentResolver().notifyChange(Items.CONTENT_URI, null);

		return ret;
	}
	
	/**
	 * Method used to delete all elements on Media table if it does not exist in products_to_media table
	 * @param cursor	cursor over the media rows to check; it is closed by this method
	 * @param adapter instance of AbstractDbAdapter already in writable mode
	 */
	private void deleteOrphans(Cursor cursor, AbstractDbAdapter adapter) {
		Cursor productLinksCursor = null;
		
		try {
			
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues toUpdateDelete = new ContentValues();				
				// Loop over the cursor to get the list of media
				do {
					try {
						// Get the media id from the second column of the media row
						long mediaId = cursor.getLong(1);
					
						// Search on the products_to_media table for any product that refers to this media;
						// if none exists the media is removed
						productLinksCursor = adapter.getDb()
								.query("products_to_media", 
										null, 
										"media_id" + "=?", 
										new String[] { String.valueOf(mediaId) }, 
										null, 
										null, 
										null);
						
						// A media that is still listed in products_to_media belongs to another
						// product and is left untouched.
						if (productLinksCursor != null && productLinksCursor.getCount() <= 0) {
							// Only this branch removes the stored file; media with a non-negative
							// id keep both their row and their file.
							if (mediaId < 0) {
								// This is a local media, then delete it from database right now
								adapter.getDb().delete(
										"media", 
										"server_id" + "=?", 
										new String[] { String.valueOf(mediaId) });
								
								// Check if this media was downloaded
								// to delete from storage
								if(cursor.getInt(cursor.getColumnIndex("is_downloaded")) == 1) {
									File file = new File(cursor.getString(cursor.getColumnIndex("content_url")));
									if (file.exists()) {
										file.delete();
									}
								}
								
							} else {
								// This is a server media, then mark it as deleted
								toUpdateDelete.clear();
								toUpdateDelete.put("is_deleted", 1);

								adapter.getDb().update("media", 
										toUpdateDelete, 
										"server_id" + "=?", 
										new String[] { String.valueOf(mediaId) });
							}
							
							productLinksCursor.close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					} finally {
						// In every case try to close the cursor, instance exists and it is open
						if (productLinksCursor != null) {
							productLinksCursor.close();
						}
					}
				} while (cursor.moveToNext());
			}			
		} finally {
			// In every case try to close the cursor, instance exists and it is open
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns a new selection arguments array with the given argument in first position.
	 * @param arg	argument to put first
	 * @param selectionArgs	existing selection arguments, may be null
	 * @return the combined selection arguments
	 */
	private static String[] prependSelectionArg(String arg, String[] selectionArgs) {
		// Null and empty are treated alike, and the result is just the one argument.
		if (selectionArgs == null || selectionArgs.length == 0) {
			return new String[] { arg };
		}
		String[] args = new String[selectionArgs.length + 1];
		args[0] = arg;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	/**
	 * Reads the server id stored in the products row with the given SQLite row id.
	 * @param rowId	SQLite row id returned by the insert
	 * @return the server id of that row, or -1 if no such row exists
	 */
	private long serverIdForRow(long rowId) {
		Cursor cursor = adapter.getDb().rawQuery("SELECT " + Items.SERVER_ID_COLUMN
				+ " FROM products WHERE rowid=?", new String[] { String.valueOf(rowId) });
		try {
			return (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Updates one or several records based on the URI
	 * performing matches as well as following the provided
	 * selection and selectionArgs.
	 * @param uri	URI to look up
	 * @param values	New ContentValues for the selected records
	 * @param selection	Selection clause to look up
	 * @param selectionArgs 	Selection arguments to look up
	 * @exception NullPointerException
	 * 				if @param uri or @param values is null
	 * @return the number of affected rows
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only ITEM_ID is handled. Any other URI changes nothing and returns 0, yet listeners are
		// still notified.
		if (uri == null || values == null) {
			throw new NullPointerException("Provided Uri or ContentValues cannot be null");
		}
		
		int ret = 0;
		ContentValues toUpdate = new ContentValues(values);
		
		int match = sUriMatcher.match(uri);
		
		switch (match) {
			case ITEM_ID: {
				// Extract the ID from the Uri
				String id = uri.getPathSegments().get(Items.ID_SEGMENT_POSITION);
				
				// Depending on whether the 'selection' clause is null or not we construct the WHERE clause differently
				String where = null;
				// Same parentheses as in delete, but here the id column is table-qualified.
				if (selection != null) {
					where = Items.FULL_SERVER_ID_COLUMN + "=? AND (" + selection + ")";
				} else {
					where = Items.FULL_SERVER_ID_COLUMN + "=?";
				}
				selectionArgs = prependSelectionArg(id, selectionArgs);
				
				adapter.openWritableDatabase();
	
				try {
					ret = adapter.getDb().update("products", 
							toUpdate, 
							where, 
							selectionArgs);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
		getContext().getContentResolver().notifyChange(Items.CONTENT_URI, null);
		
		return ret;
	}

}
