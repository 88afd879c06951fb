package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.UserGroupModel;

/**
 * Adapter for the user_groups table. Every method is synchronized on the adapter and throws
 * DatabaseNotOpenedException when db is null or closed.
 */
public class UserGroupsTableDbAdapter extends AbstractDbAdapter implements INewDbAdapter<UserGroupModel>
{
	public final static String ID_KEY = "_id";
	public final static String SERVER_ID_KEY = "server_id";
	public final static String NAME_KEY = "name";
	/**
	 * This column is filled from the model's extra1, and OWNER_USER_ID_KEY from extra3.
	 */
	public final static String ELEMENT_KEY = "element_key";
	public final static String OWNER_USER_ID_KEY = "owner_user_id";
	
	public UserGroupsTableDbAdapter(Context context)
	{
		super(context);
	}

	/**
	 * Insert a UserGroupModel into user_groups table
	 * @param userGroup UserGroup to be saved
	 * @return id of inserted row
	 * @throws DatabaseNotOpenedException if database is not opened
	 * @throws SQLException 
	 */
	public synchronized long insert(UserGroupModel userGroup) throws DatabaseNotOpenedException, SQLException
	{
		// This stays 0 when userGroup is null, so 0 means no insert was attempted.
		long insertId = 0;
		
		if((this.db != null) && (this.db.isOpen()))
		{
			if(userGroup != null)
			{
				ContentValues userGroupValues = new ContentValues();
				userGroupValues.put(SERVER_ID_KEY, userGroup.getServerId());
				userGroupValues.put(NAME_KEY, userGroup.getName());
				userGroupValues.put(ELEMENT_KEY, userGroup.getExtra1());
				userGroupValues.put(OWNER_USER_ID_KEY, userGroup.getExtra3());
				
				// With CONFLICT_IGNORE, a row that breaks a constraint is skipped and -1 is
				// returned instead of an exception.
				insertId = this.db.insertWithOnConflict("user_groups", null, userGroupValues, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		return insertId;
	}
	
	/**
	 * Bulk inserts a list of UserGroup objects into user_groups table;
	 * rows that already exist are updated instead
	 * @param UserGroupModels {@link UserGroupModel} UserGroupModel array to be saved
	 * @return number of inserted or updated rows
	 * @throws DatabaseNotOpenedException if database is not opened
	 * @throws SQLException 
	 */
	public synchronized long bulkInsert(UserGroupModel[] UserGroupModels) throws DatabaseNotOpenedException, SQLException
	{
		long insertedRowsCount = 0;
		
		if((this.db != null) && (this.db.isOpen()))
		{
		    // One ContentValues is reused for every row. The clear() call below keeps one model's
		    // values from carrying into the next.
		    ContentValues userGroupValue = new ContentValues();
		    long insertedId = 0;
		    int length = 0;
		    // A null array starts no transaction and returns 0.
		    if(UserGroupModels != null)
		    {
			    length = UserGroupModels.length;
			    
			    // All inserts and updates run in one transaction, so an exception rolls back every
			    // row written in this call.
			    db.beginTransaction();
			    try 
			    {
			        // Walks the array from last to first; for length 3 it visits indices 2, 1, 0.
			        // Null entries are skipped and not counted.
			        while (--length > -1) 
			        {
			           if(UserGroupModels[length] != null)
			           {
			        	   userGroupValue.clear();
			        	   userGroupValue.put(SERVER_ID_KEY, UserGroupModels[length].getServerId());
			        	   userGroupValue.put(NAME_KEY, UserGroupModels[length].getName());
			        	   userGroupValue.put(ELEMENT_KEY, UserGroupModels[length].getExtra1());
			        	   userGroupValue.put(OWNER_USER_ID_KEY, UserGroupModels[length].getExtra3());
			        	   
			               insertedId = db.insertWithOnConflict("user_groups", null, userGroupValue, SQLiteDatabase.CONFLICT_IGNORE);
			               // An ignored insert returns -1 (0 is treated the same), and the
			               // existing row is then updated by server_id instead.
			               if(insertedId <= 0)
			               {
			            	   // server_id is the match key in the WHERE clause, so it is taken
			            	   // out of the SET values.
			            	   userGroupValue.remove(SERVER_ID_KEY);
			            	   db.updateWithOnConflict("user_groups", userGroupValue, SERVER_ID_KEY+"=?", new String[]{String.valueOf(UserGroupModels[length].getServerId())},  SQLiteDatabase.CONFLICT_IGNORE);
			            	   // This counts even when the update matches no row, so the total
			            	   // equals the number of non-null models.
			            	   insertedRowsCount++;
			               }
			               else
			               {
			            	   insertedRowsCount++;
			               }
			           }
			        }
			        // Without this call, endTransaction rolls back everything.
			        db.setTransactionSuccessful();
			    } 
			    finally 
			    {
			        // Runs in finally so the transaction is always closed. It commits only if
			        // setTransactionSuccessful was reached.
			        db.endTransaction();
			    }
			}
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		
		return insertedRowsCount;
	}
	
	/**
	 * Updates a UserGroupModel in user_groups table
	 * @param userGroup {@link UserGroupModel} The UserGroupModel object to be updated
	 * @return number of updated rows
	 * @throws DatabaseNotOpenedException if database is not opened
	 * @throws SQLException 
	 */
	public synchronized long update(UserGroupModel userGroup) throws DatabaseNotOpenedException, SQLException
	{
		if((this.db != null) && (this.db.isOpen()))
		{
			ContentValues userGroupsValues = new ContentValues();
			// userGroup must not be null.
			userGroupsValues.put(SERVER_ID_KEY, userGroup.getServerId());
			userGroupsValues.put(NAME_KEY, userGroup.getName());
			userGroupsValues.put(ELEMENT_KEY, userGroup.getExtra1());
			userGroupsValues.put(OWNER_USER_ID_KEY, userGroup.getExtra3());
			
			// Matches rows by server_id and returns how many changed, which is 0 when no row has
			// that server id.
			return this.db.updateWithOnConflict("user_groups", userGroupsValues, SERVER_ID_KEY+"=?", new String[]{String.valueOf(userGroup.getServerId())}, SQLiteDatabase.CONFLICT_IGNORE);
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}
	/**
	 * Update UserGroup Item(s) by the value(s) corresponding to @param selection, @param selectionArgs and @param values
	 * @return number of rows updated
	 * @throws DatabaseNotOpenedException if database is not opened
	 * @throws SQLException 
	 * 
	 */
	@Override
	public synchronized long update(String selection, String[] selectionArgs, ContentValues values) throws DatabaseNotOpenedException, SQLException
	{
		if((this.db != null) && (this.db.isOpen()))
		{
			// A null selection updates every row in the table.
			return this.db.updateWithOnConflict("user_groups", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}
	
	/**
	 * Delete a UserGroupModel from user_groups table
	 * @param userGroup {@link UserGroupModel}
	 * @return number of deleted rows
	 * @throws DatabaseNotOpenedException if database is not opened
	 * @throws SQLException 
	 */
	@Override
	public synchronized long delete(UserGroupModel userGroup) throws DatabaseNotOpenedException, SQLException
	{
		if((this.db != null) && (this.db.isOpen()))
		{
			// Removes every row with this server id; userGroup must not be null.
			return this.db.delete("user_groups", SERVER_ID_KEY+"=?", new String[]{String.valueOf(userGroup.getServerId())});
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}
	
	/**
	 * Delete UserGroup Item(s) by the value(s) corresponding to @param selection and @param selectionArgs
	 * @return number of rows deleted
	 * @throws DatabaseNotOpenedException if database is not opened
	 * @throws SQLException 
	 */
	@Override
	public synchronized long delete(String selection, String[] selectionArgs) throws DatabaseNotOpenedException, SQLException
	{
		if((this.db != null) && (this.db.isOpen()))
		{
			// A null selection deletes every row in the table.
			return this.db.delete("user_groups", selection, selectionArgs);
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}
	
	 /**
     * Fetch UserGroup Item(s) by the value(s) corresponding to @param selection and @param selectionArgs
     * @param selection
     * @param selectionArgs
     * @throws DatabaseNotOpenedException
     * @throws SQLException
     * @return Cursor over the matching items
     */
	@Override
	public synchronized Cursor fetch(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws DatabaseNotOpenedException, SQLException
	{
		if((this.db != null) && (this.db.isOpen()))
		{
			// Null columns select all columns. The caller owns the Cursor and must close it.
			return this.db.query("user_groups", null, selection, selectionArgs, groupBy, having, orderBy);
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}
	
	/**
	 * Get data from the db using rawQuery
	 * @param query
	 * @param selectionArgs
	 * @return Cursor 
	 * @throws DatabaseNotOpenedException if database is not opened
	 * @throws SQLException
	 */
	 @Override
    public synchronized Cursor rawSql(String query, String[] selectionArgs) throws DatabaseNotOpenedException, SQLException
    {
		if((this.db != null) && (this.db.isOpen()))
		{
			// The query is not limited to user_groups. The caller must close the returned Cursor.
			return this.db.rawQuery(query, selectionArgs);
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
			
    }
}
