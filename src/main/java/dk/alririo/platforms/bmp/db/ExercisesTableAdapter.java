/*
 * Stores and reads exercises as a pair of rows: a shared products row keyed by server_id, and an
 * exercises row whose prod_id holds that same server id. Every read therefore joins
 * products.server_id to exercises.prod_id. Writes touch products first and exercises second, and
 * renaming a server id also rewrites the category and training link tables. The list fetches build
 * ExerciseModel objects from the joined cursor and attach each exercise's downloaded media in
 * products_to_media.sort_order; the category fetch also attaches the products_to_categories link.
 * Every method that touches the database first checks that the inherited db handle is open, and
 * throws DatabaseNotOpenedException otherwise.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.ExerciseModel;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

import java.util.ArrayList;

public class ExercisesTableAdapter extends AbstractDbAdapter implements IDbAdapter<ExerciseModel> {

	/**
	 * insertRow writes type, name, desc and json_data into products, and writes only prod_id into
	 * exercises, so these columns are read from the products side of the join.
	 */
	public static final String TYPE_COLUMN = "type";
	public static final String PROD_ID_COLUMN = "prod_id";
	
	public static final String ID_COLUMN = "_id";
	public static final String FEATURE_ID_COLUMN = "feature_id";
	public static final String SERVER_ID_COLUMN = "server_id";
	public static final String IS_UPDATED_COLUMN = "is_updated";
	public static final String IS_PUBLIC_COLUMN = "is_public";
	public static final String IS_DELETED_COLUMN = "is_deleted";
	public static final String NAME_COLUMN = "name";
	public static final String DESCRIPTION_COLUMN = "desc";
	public static final String JSON_DATA_COLUMN = "json_data";
	
	/**
	 * The db handle used by every method comes from AbstractDbAdapter and must be open before any
	 * call here.
	 */
	public ExercisesTableAdapter(Context c) {
		super(c);
	}

	/**
	 * The products row is inserted first because the exercises row only carries prod_id pointing
	 * at it; for serverId 42 the result is products.server_id=42 and exercises.prod_id=42.
	 * insertOrThrow raises SQLException when the products insert fails, so no exercises row is
	 * written in that case. The returned id is the exercises row id, not the products one.
	 */
	@Override
    public long insertRow(ExerciseModel row) throws DatabaseNotOpenedException {
    	if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// To put values inside to be send to DB
		ContentValues values = new ContentValues();
		
		values.put("server_id", row.serverId);
		values.put("is_updated", row.isUpdated);
		values.put("is_public", row.isPublic);
		values.put("is_deleted", row.isDeleted);
		values.put("name", row.name);
		values.put("desc", row.desc);
		values.put("type", row.type);
		values.put("json_data", row.jsonData);
		
		// Here we insert the values into the corresponding table, which takes
		// not null argument and so the null is passed in  
		long recordId =  this.db.insertOrThrow("products", null, values);
		
		// The same ContentValues is reused for the exercises row, so it is cleared first;
		// otherwise the products columns would be sent to the exercises table as well.
		values.clear();
		values.put(PROD_ID_COLUMN, row.serverId);
		if(recordId != -1) {
			recordId = this.db.insert("exercises", null, values);
		}
		return recordId;
	}

	/**
	 * Rewrites the products row found by server_id with the model's server_id, is_updated,
	 * is_deleted, name, desc, type and json_data; is_public is not part of this update. It then
	 * writes prod_id = serverId onto the exercises row matched by that same prod_id. The returned
	 * count comes from the exercises update, because numRows is reassigned after the products
	 * update.
	 */
	@Override
	public int updateRow(ExerciseModel row) throws DatabaseNotOpenedException {
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		// Putting the infromation to be inserted to table into colums, except
		// id field
		ContentValues contentValues = new ContentValues();
		contentValues.put(SERVER_ID_COLUMN, row.serverId);
		contentValues.put(IS_UPDATED_COLUMN, row.isUpdated);
		contentValues.put(IS_DELETED_COLUMN, row.isDeleted);
		contentValues.put(NAME_COLUMN, row.name);	
		contentValues.put(DESCRIPTION_COLUMN, row.desc);
		contentValues.put(TYPE_COLUMN, row.type);
		contentValues.put(JSON_DATA_COLUMN, row.jsonData);
		
		int numRows = this.db.update("products", 
				contentValues, SERVER_ID_COLUMN + "=?", 
				new String[]{String.valueOf(row.serverId)});
		
		contentValues.clear();
		contentValues.put(PROD_ID_COLUMN, row.serverId);
		// Updating the database with new values
		numRows = this.db.update("exercises", 
				contentValues, PROD_ID_COLUMN + "=?", 
				new String[]{String.valueOf(row.serverId)});
		return numRows;
	}
	
	/**
	 * Renames an exercise's server id from id to newId in every column that refers to it:
	 * products.server_id, products_to_categories.prod_id, trainings_to_exercises.exercise_id and
	 * exercises.prod_id, so the joins in the fetch methods keep matching. For example, id 7 and
	 * newId 1007 turn every 7 in those columns into 1007. Only the exercises row count is
	 * returned; the counts from the other three updates are dropped.
	 */
	@Override
	public int updateRow(long id, long newId) throws DatabaseNotOpenedException {
		
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		// Putting the infromation to be inserted to table into colums, except
		// id field
		ContentValues contentValues = new ContentValues();
		contentValues.put(SERVER_ID_COLUMN, newId);
		
		// Updating the database with new values
		 this.db.update("products", 
				contentValues, SERVER_ID_COLUMN + "=?", 
				new String[]{String.valueOf(id)});
		
		// Each table names its link column differently, so the values are cleared and refilled
		// before each update.
		contentValues.clear();
		contentValues.put("prod_id", newId);
		
		// Updating the database with new values
		 this.db.update("products_to_categories", 
				contentValues, "prod_id=?", 
				new String[]{String.valueOf(id)});
		 
		contentValues.clear();
		contentValues.put("exercise_id", newId);
		
		// Updating the database with new values
		 this.db.update("trainings_to_exercises", 
				contentValues, "exercise_id=?", 
				new String[]{String.valueOf(id)});
		
		contentValues.clear();
		contentValues.put(PROD_ID_COLUMN, newId);
		
		// Updating the database with new values
		int numRows = this.db.update("exercises", 
				contentValues, PROD_ID_COLUMN + "=?", 
				new String[]{String.valueOf(id)});
		return numRows;
	}

	@Override
	public ArrayList<ExerciseModel> fetchRows() throws DatabaseNotOpenedException {
		return null;
	}
	
	/**
	 * Counts the products rows whose server_id equals id, without joining exercises, so any
	 * product with that server id is counted. The result is 0 when none match, and the cursor is
	 * closed before returning.
	 */
	@Override
	public int fetchRowsNumber(long id) throws DatabaseNotOpenedException {
		
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		// Query that will fetch all rows with the given server id
		Cursor c = this.db.query("products", null, 
				SERVER_ID_COLUMN + "=?",
				new String[]{String.valueOf(id)}, 
				null, null, null);
		
		// Returning the result
		int rowNo = c.getCount();
		
		c.close();
		
		return rowNo;
	}
	
	/**
	 * Returns an empty list, never null, when nothing matches. queryIDs are bound to the ?
	 * placeholders of the WHERE text, so their number and order must match the text that
	 * parseWhereClauses builds from the two column lists.
	 */
	@Override
	public ArrayList<ExerciseModel> fetchRows(ArrayList<String> columnAQIDs, ArrayList<String> columnPQIDs, String[] queryIDs) throws DatabaseNotOpenedException {
        // Rows to return
        ArrayList<ExerciseModel> data = new ArrayList<ExerciseModel>();
        if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
        
        // The clause is appended after the products/exercises join, so it may name columns from
        // either table.
        String where = this.parseWhereClauses(columnAQIDs, columnPQIDs, queryIDs);
		
		String rawQueryString = "SELECT products.*,exercises.*" +
				" FROM products INNER JOIN exercises ON " +
				"products." + SERVER_ID_COLUMN + "=" +
				"exercises." + PROD_ID_COLUMN + 
				" WHERE " + where;
		// Query that will fetch the matching rows
		Cursor c = this.db.rawQuery(rawQueryString, queryIDs);
		
		// Check if we got result
		if(c.getCount() > 0) {
        
        
	        // Moving to first
	        c.moveToFirst();
	            
	        // Column indexes are looked up once before the loop, because every row of the cursor
	        // has the same layout.
	        int idIndex = c.getColumnIndex(ID_COLUMN);
	        int FServerIdIndex = c.getColumnIndex(SERVER_ID_COLUMN);
	        int FNameIndex = c.getColumnIndex(NAME_COLUMN);
	        int FDescIndex = c.getColumnIndex(DESCRIPTION_COLUMN);
	        int FTypeIndex = c.getColumnIndex(TYPE_COLUMN);
	        int FProdIdIndex = c.getColumnIndex(PROD_ID_COLUMN);
	        int FJsonData = c.getColumnIndex(JSON_DATA_COLUMN);
	        
	        // Looping through the data
	        while(!c.isAfterLast()) {            
	            // Temp object
	        	ExerciseModel temp = new ExerciseModel();
	            
	            temp.id = c.getLong(idIndex);
	            temp.serverId = c.getLong(FServerIdIndex);
	            temp.type = c.getInt(FTypeIndex);
	            temp.name = c.getString(FNameIndex);
	            temp.desc = c.getString(FDescIndex);
	            temp.productId = c.getLong(FProdIdIndex);
	            temp.jsonData = c.getString(FJsonData);
	      
	            // Fetching the downloaded media of this exercise
	            rawQueryString =  "SELECT media.*,products_to_media.*" +
					" FROM media INNER JOIN products_to_media ON " +
					"media." + SERVER_ID_COLUMN + "=products_to_media.media_id" +
					" WHERE products_to_media.prod_id=" + temp.serverId + 
					" AND media.is_downloaded=1" +
					" ORDER BY products_to_media.sort_order ASC";
					
				// For each exercise, a second query loads its media: media rows joined through
				// products_to_media where prod_id equals the exercise's server id and
				// is_downloaded=1, in ascending sort_order. The server id is written directly into
				// the SQL text.
				Cursor c3 = this.db.rawQuery(rawQueryString, null);
				
				if(c3.getCount() > 0) {
					// Moving to first
					c3.moveToFirst();
					
					// The indexes refer to the media.* and products_to_media.* join, and each
					// media row is appended to mediaData in cursor order.
					int idIndex2 = c3.getColumnIndex("_id");
					int FServerIdIndex2 = c3.getColumnIndex("server_id");
					int FNameIndex2 = c3.getColumnIndex("name");
					int FDowloadURLIndex2 = c3.getColumnIndex("download_url");
					int FContentURLIndex2 = c3.getColumnIndex("content_url");
					int FBinarychecksumIndex2 = c3.getColumnIndex("binarychecksum");
					int FIsDownloadedIndex2 = c3.getColumnIndex("is_downloaded");
					int FMediaTypeIndex2 = c3.getColumnIndex("type");
					int FSizeIndex2 = c3.getColumnIndex("size");
					
					// Looping through the data
	            	while(!c3.isAfterLast()) {            
			            // Temp object
			        	MediaModel temp2 = new MediaModel();
			            
			        	temp2.id = c3.getLong(idIndex2);
			        	temp2.serverId = c3.getLong(FServerIdIndex2);
			        	temp2.binarychecksum = c3.getString(FBinarychecksumIndex2);
			        	temp2.contentURL = c3.getString(FContentURLIndex2);
			        	temp2.downloadURL = c3.getString(FDowloadURLIndex2);			        	
			            temp2.type = c3.getString(FMediaTypeIndex2);			            
			            temp2.size = c3.getInt(FSizeIndex2);
			            temp2.name = c3.getString(FNameIndex2);			            
			            temp2.isDownloaded = c3.getInt(FIsDownloadedIndex2);			            
			            temp.mediaData.add(temp2);
			            // Increase again
			            c3.moveToNext();
	            	}
				}
				
				// c3 is closed for each exercise, so at most one media cursor is open alongside
				// the outer cursor.
				c3.close();
	            
	            // Add object to matrix
	            data.add(temp);
	            
	            // Increase again
	            c.moveToNext();
	        }
		}
        
        // Closing cursor
        c.close();
        
        // Return the results
        return data;
    }
	
	/**
	 * Returns the exercises linked to category id through products_to_categories, in that table's
	 * sort_order, each with its link row and its downloaded media. An exercise linked to the
	 * category by several rows appears once per link row. The category id is written directly into
	 * the SQL text, and the result is an empty list when nothing matches.
	 */
	public ArrayList<ExerciseModel> fetchRowsByParentId(long id) throws DatabaseNotOpenedException {
		// Rows to return
		ArrayList<ExerciseModel> products = new ArrayList<ExerciseModel>();
	    if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
          
        // Raw SQL statement
        String rawQueryString = "SELECT products_to_categories.*,products.*,exercises.*" +
								" FROM exercises INNER JOIN products ON " +
								"exercises." + PROD_ID_COLUMN + "=" + 
								"products." + SERVER_ID_COLUMN + " INNER JOIN products_to_categories ON " + 
								"products." + SERVER_ID_COLUMN + "=" + 
								"products_to_categories.prod_id" +
								" WHERE products_to_categories.cat_id" 
								+ "=" + id + " ORDER BY products_to_categories.sort_order ASC";
		
        // Query that will fetch the exercises of the category
        Cursor c = this.db.rawQuery(rawQueryString, null);
		
        // Check if we got result
		if(c.getCount() > 0) {
	
			// Getting the index for wanted columns
			int idIndex = c.getColumnIndex(ID_COLUMN);
			int serverIdIndex = c.getColumnIndex(SERVER_ID_COLUMN);
			int nameIndex = c.getColumnIndex(NAME_COLUMN);
			int descriptionIndex = c.getColumnIndex(DESCRIPTION_COLUMN);
			int fJsonDataIndex = c.getColumnIndex(JSON_DATA_COLUMN);
			int fTypeIndex = c.getColumnIndex(TYPE_COLUMN);
			
			// Moving to first
			c.moveToFirst();
			
			// Looping through the data
			while(!c.isAfterLast()){
			
				// Temp object
				ExerciseModel prodModel = new ExerciseModel(); 
				
				prodModel.id = c.getInt(idIndex);
				prodModel.serverId = c.getInt(serverIdIndex);
				prodModel.name = c.getString(nameIndex);
				prodModel.desc = c.getString(descriptionIndex);
				prodModel.jsonData = c.getString(fJsonDataIndex);
				prodModel.type = c.getInt(fTypeIndex);
				
				//Selecting from relation table
				Cursor c2 = this.db.query("products_to_categories", 
										  null, 
										  "cat_id=? AND " 
										  + "prod_id=?", 
										  new String[]{String.valueOf(id), String.valueOf(prodModel.serverId)}, 
										  null, null, null);
				
				// A separate lookup on products_to_categories by both cat_id and prod_id supplies
				// the link's own _id and sort_order. Only the first matching row is used, and
				// relation is left unset when none matches.
				if(c2.getCount() > 0) {
					c2.moveToFirst();
					// Getting the index for wanted columns
					int relIdIndex = c2.getColumnIndex("_id");
					int relElementIdIndex = c2.getColumnIndex("prod_id");
					int relSortIndex = c2.getColumnIndex("sort_order");
					int relParentIdIndex = c2.getColumnIndex("cat_id");
					
					StandardRelationModel temp = new StandardRelationModel();
					
					temp.id = c2.getLong(relIdIndex);
					temp.elementId = c2.getLong(relElementIdIndex);
					temp.parentId = c2.getLong(relParentIdIndex);
					temp.sortOrder = c2.getInt(relSortIndex);
					
					// sets relation info into product object
					prodModel.relation = temp;
				}
				
				c2.close();
				
				// Fetching the downloaded media of this exercise
				rawQueryString =  "SELECT media.*,products_to_media.*" +
								" FROM media INNER JOIN products_to_media ON " +
								"media." + SERVER_ID_COLUMN + "=products_to_media.media_id" +
								" WHERE products_to_media.prod_id=" + prodModel.serverId +
								" AND media.is_downloaded=1" +
								" ORDER BY products_to_media.sort_order ASC";
				
				// This is the same media query used by the filtered fetch: downloaded media only,
				// ordered by products_to_media.sort_order, appended to mediaData.
				Cursor c3 = this.db.rawQuery(rawQueryString, null);
				
				if(c3.getCount() > 0) {
					// Moving to first
					c3.moveToFirst();
					
					int idIndex2 = c3.getColumnIndex("_id");
					int FServerIdIndex2 = c3.getColumnIndex("server_id");
					int FNameIndex2 = c3.getColumnIndex("name");
					int FDowloadURLIndex2 = c3.getColumnIndex("download_url");
					int FContentURLIndex2 = c3.getColumnIndex("content_url");
					int FBinarychecksumIndex2 = c3.getColumnIndex("binarychecksum");
					int FIsDownloadedIndex2 = c3.getColumnIndex("is_downloaded");
					int FMediaTypeIndex2 = c3.getColumnIndex("type");
					int FSizeIndex2 = c3.getColumnIndex("size");
					
					// Looping through the data
	            	while(!c3.isAfterLast()) {            
			            // Temp object
			        	MediaModel temp2 = new MediaModel();
			            
			        	temp2.id = c3.getLong(idIndex2);
			        	temp2.serverId = c3.getInt(FServerIdIndex2);
			        	temp2.binarychecksum = c3.getString(FBinarychecksumIndex2);
			        	temp2.contentURL = c3.getString(FContentURLIndex2);
			        	temp2.downloadURL = c3.getString(FDowloadURLIndex2);			        	
			            temp2.type = c3.getString(FMediaTypeIndex2);			            
			            temp2.size = c3.getInt(FSizeIndex2);
			            temp2.name = c3.getString(FNameIndex2);			            
			            temp2.isDownloaded = c3.getInt(FIsDownloadedIndex2);			            
			            prodModel.mediaData.add(temp2);
			            // Increase again
			            c3.moveToNext();
	            	}
				}
				
				c3.close();
				
				products.add(prodModel);
				
				c.moveToNext();
			}
		}
		c.close();
        
        return products;
	}

	/**
	 * Returns the joined rows whose server_id equals the bound id, or an empty list when none
	 * match. Unlike the other fetches, no media or relation data is attached, so mediaData and
	 * relation stay as a new ExerciseModel has them.
	 */
	@Override
	public ArrayList<ExerciseModel> fetchRows(long id) throws DatabaseNotOpenedException {
		
		// Rows to return
		ArrayList<ExerciseModel> data = new ArrayList<ExerciseModel>();
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
        
        // Raw SQL statement
        String rawQueryString = "SELECT products.*,exercises.*" +
								" FROM products INNER JOIN exercises ON " +
								"products." + SERVER_ID_COLUMN + "=" +
								"exercises." +
								PROD_ID_COLUMN + " WHERE " + SERVER_ID_COLUMN + "=?";
		
		// Query that will fetch the rows with the given server id
		Cursor c = this.db.rawQuery(rawQueryString, new String[]{String.valueOf(id)});
		
		// Check if we got result
		if(c.getCount() > 0) {
	        
	        // Moving to first
	        c.moveToFirst();
	            
	        int idIndex = c.getColumnIndex(ID_COLUMN);
	        int FServerIdIndex = c.getColumnIndex(SERVER_ID_COLUMN);
	        int FNameIndex = c.getColumnIndex(NAME_COLUMN);
	        int FDescIndex = c.getColumnIndex(DESCRIPTION_COLUMN);
	        int FTypeIndex = c.getColumnIndex(TYPE_COLUMN);
	        int FProdIdIndex = c.getColumnIndex(PROD_ID_COLUMN);
	        int FJsonData = c.getColumnIndex(JSON_DATA_COLUMN);
	        
	        // Looping through the data
	        while(!c.isAfterLast()) {            
	            // Temp object
	        	ExerciseModel temp = new ExerciseModel();
	            
	            temp.id = c.getLong(idIndex);
	            temp.serverId = c.getLong(FServerIdIndex);
	            temp.type = c.getInt(FTypeIndex);
	            temp.name = c.getString(FNameIndex);
	            temp.desc = c.getString(FDescIndex);
	            temp.productId = c.getLong(FProdIdIndex);
	            temp.jsonData = c.getString(FJsonData);
	            
	            // Add object to matrix
	            data.add(temp);
	            
	            // Increase again
	            c.moveToNext();
	        }
		}
		c.close();
        // Return the results
        return data;
	}
    
	/**
	 * Deletes the products row with server_id id, then the exercises row linked by prod_id. Only
	 * the exercises count is returned, so 0 means no exercises row matched even if a products row
	 * was removed. The link tables are not touched.
	 */
	@Override
	public int deleteRow(long id) throws DatabaseNotOpenedException {
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		this.db.delete("products", 
						SERVER_ID_COLUMN + "=?", 
						new String[]{String.valueOf(id)});
		
		return this.db.delete("exercises", 
				PROD_ID_COLUMN + "=?", 
				new String[]{String.valueOf(id)});
	}
	
	@Override
	public int deleteRowByParentTag(long parentTagId) throws DatabaseNotOpenedException {
		return 0;
	}
	
	/**
	 * Deletes the products rows joined to exercises, and every exercises row. Only the exercises
	 * count is returned.
	 */
	@Override
	public int deleteRows() throws DatabaseNotOpenedException {
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		// This delete must run first, because its subquery reads prod_id from exercises; once the
		// next statement empties exercises, the subquery would return nothing and the products
		// rows would remain.
		this.db.delete("products", 
						SERVER_ID_COLUMN + " IN (SELECT " + PROD_ID_COLUMN + " FROM exercises)", 
						null);
		
		return this.db.delete("exercises", 
				null, 
				null);
	}
    
	/**
	 * Runs any SQL with ? bindings and returns the cursor still open, so the caller must close it.
	 */
	@Override
    public Cursor executeSql(String sql, String[] arguments) throws DatabaseNotOpenedException {
    	if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		Cursor c = null;
		c = this.db.rawQuery(sql, arguments);
		
		return c;
    }

	@Override
	public synchronized long update(String whereClause, String[] whereArgs,
			ContentValues values) throws DatabaseNotOpenedException,
			SQLException {
		return 0;
	}
}
