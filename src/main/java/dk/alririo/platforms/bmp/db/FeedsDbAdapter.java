/*
 * Maps INewCatalogModel objects onto the feeds table, which is keyed by server_id, and offers
 * inserts, updates, deletes and queries on it, plus raw SQL. The model's generic extra fields are
 * stored in feed columns: extra1 in icon_url, extra2 in title, extra3 in subscribed and extra4 in
 * following. Every method is synchronized on the adapter instance and first checks that the
 * inherited db handle is open, throwing DatabaseNotOpenedException otherwise. Methods that return
 * a cursor hand it back open, and the caller must close it.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.INewCatalogModel;

public class FeedsDbAdapter extends AbstractDbAdapter implements INewDbAdapter<INewCatalogModel> {

	public static final String ID_COLUMN = "_id";
	public static final String SERVER_ID_COLUMN = "server_id";
	public static final String IS_PUBLIC_COLUMN = "is_public";
	public static final String IS_UPDATED_COLUMN = "is_updated";
	public static final String IS_DELETED_COLUMN = "is_deleted";
	public static final String FOLLOWING_COLUMN = "following";
	public static final String SUBSCRIBED_COLUMN = "subscribed";
	public static final String NAME_COLUMN = "name";
	public static final String DESC_COLUMN = "desc";
	public static final String TITLE_COLUMN = "title";
	public static final String URL_COLUMN = "url";
	public static final String ICON_URL_COLUMN = "icon_url";
	public static final String FEATURE_ID_COLUMN = "feature_id";
	public static final String TYPE_COLUMN = "type";
	
	public FeedsDbAdapter(Context c) {
		super(c);
	}

	/**
	 * Inserts one feed with CONFLICT_IGNORE, so a conflicting row is skipped instead of raising an
	 * error. The returned row id is -1 when nothing was inserted, and unlike bulkInsert no update
	 * follows in that case.
	 */
	@Override
	public synchronized long insert(INewCatalogModel row)
			throws DatabaseNotOpenedException, SQLException {
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		long returnId = -1;
		
		ContentValues values = new ContentValues();
		
		values.put(SERVER_ID_COLUMN, row.getServerId());
		values.put(FEATURE_ID_COLUMN, row.getFeatureId());
		values.put(IS_UPDATED_COLUMN, row.getIsUpdated());
		values.put(IS_PUBLIC_COLUMN, row.getIsPublic());
		values.put(IS_DELETED_COLUMN, row.getIsDeleted());
		values.put(TYPE_COLUMN, row.getType());
		values.put(SUBSCRIBED_COLUMN, row.getExtra3());
		values.put(FOLLOWING_COLUMN, row.getExtra4());
		values.put(NAME_COLUMN, row.getName());
		values.put(DESC_COLUMN, row.getDescription());
		values.put(TITLE_COLUMN, row.getExtra2());
		values.put(URL_COLUMN, row.getUrl());
		values.put(ICON_URL_COLUMN, row.getExtra1());
		
		
		// Here we insert the values into the corresponding table, which takes
		// not null argument and so the null is passed in  
		returnId = this.db.insertWithOnConflict("feeds", 
				null, 
				values,
				SQLiteDatabase.CONFLICT_IGNORE);
		
		return returnId;
	}
	
	/**
	 * All rows are written inside one transaction, and null entries are skipped. The returned
	 * count adds each insert and each update that changed at least one row. Example: for [A, null,
	 * B] where B's server id already exists, B is updated, A is inserted and the result is 2.
	 */
	@Override
	public synchronized long bulkInsert(INewCatalogModel[] rows)
			throws DatabaseNotOpenedException, SQLException {
		long numRows = 0;
		ContentValues toUse = new ContentValues();
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		// A null array returns 0 without opening a transaction.
		if(rows != null) {
	        this.db.beginTransaction();
	        try {
	        	int size = rows.length;
	        	// Pre-decrement walks the indexes from last to first; for a length of 3 it visits
	        	// 2, 1 and 0 and stops at -1.
	        	while(--size > -1) {
	        		if(rows[size] != null) {
			    		toUse.put(SERVER_ID_COLUMN, rows[size].getServerId());
						toUse.put(FEATURE_ID_COLUMN, rows[size].getFeatureId());
						toUse.put(IS_UPDATED_COLUMN, rows[size].getIsUpdated());
						toUse.put(IS_PUBLIC_COLUMN, rows[size].getIsPublic());
						toUse.put(IS_DELETED_COLUMN, rows[size].getIsDeleted());
						toUse.put(TYPE_COLUMN, rows[size].getType());
						toUse.put(SUBSCRIBED_COLUMN, rows[size].getExtra3());
						toUse.put(FOLLOWING_COLUMN, rows[size].getExtra4());
						toUse.put(NAME_COLUMN, rows[size].getName());
						toUse.put(DESC_COLUMN, rows[size].getDescription());
						toUse.put(TITLE_COLUMN, rows[size].getExtra2());
						toUse.put(URL_COLUMN, rows[size].getUrl());
						toUse.put(ICON_URL_COLUMN, rows[size].getExtra1());
						
						// Insert, or update the existing row when the server id is already present
			    		long id = this.db.insertWithOnConflict("feeds", 
			    												   null, 
			    												   toUse, 
			    												   SQLiteDatabase.CONFLICT_IGNORE);
			    		// A negative id means the insert was ignored, so the same values,
			    		// server_id included, are applied as an update to the row with that server
			    		// id.
			    		if(id < 0) {
							int updNum = this.db.updateWithOnConflict("feeds", 
									toUse, 
									SERVER_ID_COLUMN + "=?", 
									new String[]{String.valueOf(rows[size].getServerId())},
									SQLiteDatabase.CONFLICT_IGNORE);
							
							if(updNum > 0)
								numRows++;
			    		} else {
			    			numRows++;
			    		}
			    		
			    		// toUse is shared across iterations, so it is cleared once each row has
			    		// been written.
			    		toUse.clear();
	        		}
	        	}
	        	// This line is reached only if no row threw. endTransaction in the finally block
	        	// then commits the batch, or rolls back every row of it if an exception escaped.
	        	this.db.setTransactionSuccessful();
	        } finally {
	            this.db.endTransaction();
	        }
		}
		return numRows;
	}
	
	/**
	 * Updates the feed matching the row's server_id; server_id is left out of the values because
	 * it is the match key. Returns the number of rows changed, which is 0 when row is null or
	 * nothing matched.
	 */
	@Override
	public synchronized long update(INewCatalogModel row)
			throws SQLException, DatabaseNotOpenedException, SQLException {
		long returnId = 0;
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		if(row != null) {
			ContentValues values = new ContentValues();
			
			values.put(FEATURE_ID_COLUMN, row.getFeatureId());
			values.put(IS_UPDATED_COLUMN, row.getIsUpdated());
			values.put(IS_PUBLIC_COLUMN, row.getIsPublic());
			values.put(IS_DELETED_COLUMN, row.getIsDeleted());
			values.put(TYPE_COLUMN, row.getType());
			values.put(SUBSCRIBED_COLUMN, row.getExtra3());
			values.put(FOLLOWING_COLUMN, row.getExtra4());
			values.put(NAME_COLUMN, row.getName());
			values.put(DESC_COLUMN, row.getDescription());
			values.put(TITLE_COLUMN, row.getExtra2());
			values.put(URL_COLUMN, row.getUrl());
			values.put(ICON_URL_COLUMN, row.getExtra1());
			
			// Updating the database with new values
			returnId = this.db.update(
					"feeds",
					values, 
					SERVER_ID_COLUMN + "=?", 
					new String[]{String.valueOf(row.getServerId())}
			);
		}
		
		return returnId;
	}
	
	/**
	 * The caller's where clause, arguments and values are passed unchanged to an update on feeds;
	 * a null where clause updates every row.
	 */
	@Override
	public synchronized long update(String whereClause, String[] whereArgsValues, ContentValues values)
			throws DatabaseNotOpenedException, SQLException {
		long returnId = 0;
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		// Updating the database with new values
		returnId = this.db.update(
				"feeds",
				values, 
				whereClause, 
				whereArgsValues
		);
		
		return returnId;
	}
	
	/**
	 * Deletes the feed with the row's server_id and returns the number of rows removed, which is 0
	 * for a null row.
	 */
	@Override
	public synchronized long delete(INewCatalogModel row) throws DatabaseNotOpenedException, SQLException {
		long returnId = 0;
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		if(row != null) {
			returnId = this.db.delete("feeds", 
					SERVER_ID_COLUMN + "=?", 
					new String[]{String.valueOf(row.getServerId())}
			);
		}
		return returnId;
	}
	
	/**
	 * The caller's clause is passed unchanged; a null where clause deletes every feeds row.
	 */
	@Override
	public synchronized long delete(String whereClause, String[] whereArgsValues) throws DatabaseNotOpenedException, SQLException {
		long returnId = 0;
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		returnId = this.db.delete("feeds", 
								  whereClause, 
								  whereArgsValues
		);
		
		return returnId;
	}

	/**
	 * Queries all columns of feeds with the caller's selection, grouping, having and ordering, and
	 * returns the open cursor.
	 */
	@Override
	public synchronized Cursor fetch(String whereClause, String[] whereArgsValues,
			String group, String having, String order) throws DatabaseNotOpenedException, SQLException {
		
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		Cursor c = this.db.query("feeds", 
								 null, 
								 whereClause, 
								 whereArgsValues, 
								 group, 
								 having, 
								 order
		);
		
		return c;
	}

	/**
	 * Runs any SELECT text with ? bindings, not only against feeds, and returns the open cursor.
	 */
	@Override
	public synchronized Cursor rawSql(String selection,
			String[] whereArgsValues) throws DatabaseNotOpenedException, SQLException {
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		return this.db.rawQuery(selection, whereArgsValues);
	}


}
