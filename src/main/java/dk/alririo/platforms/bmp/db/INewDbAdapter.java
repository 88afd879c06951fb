package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;

/** 
 * The interface INewDbAdapter. <br/>
 * Common operations of a database adapter working on rows of type D.
 * 
 */
public interface INewDbAdapter<D>
{

	/**
	 * Fetches the rows.
	 * 
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @return The appropriate cursor from the database.
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public abstract
		Cursor fetch(String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) throws DatabaseNotOpenedException, SQLException;

	
	/**
	 * Raw sql statement to be given to the SQLiteDatabase.
	 * 
	 * Runs the provided SQL and returns a Cursor over the result set.
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return A Cursor (the result set).
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public abstract Cursor rawSql(String sql, String[] selectionArgs) throws DatabaseNotOpenedException, SQLException;

	
	/**
	 * Insert a single row. 
	 * 
	 * @param contentValues The row that is to be inserted.
	 * @return The row ID of the inserted row.
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public abstract long insert(D contentValues) throws DatabaseNotOpenedException, SQLException;
	
	/**
	 * Do a bulk insert.
	 * 
	 * @param valuesSet An array of contentValues to be inserted
	 * @return The number of rows inserted.
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public abstract long bulkInsert(D[] valuesSet) throws DatabaseNotOpenedException, SQLException;
	
	/**
	 * Delete a single row.
	 * 
	 * @param contentValues The row that is to be deleted.
	 * @return The number of rows affected.
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public abstract long delete(D contentValues) throws DatabaseNotOpenedException, SQLException;
	
	/**
	 * Do a bulk delete.
	 * 
	 * @param where
	 * @param whereArgs
	 * @return The number of rows affected.
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public abstract long delete(String where, String[] whereArgs) throws DatabaseNotOpenedException, SQLException;
	
	/**
	 * Update a single row.
	 * 
	 * @param contentValues The row that is to be updated.
	 * @return The number of rows affected.
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public abstract long update(D contentValues) throws DatabaseNotOpenedException, SQLException;

	/**
	 * Do a bulk update given the ContentValues. 
	 * @param where
	 * @param whereArgs
	 * @param values
	 * @return The number of rows affected.
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public abstract long update(String where, String[] whereArgs, ContentValues values) throws DatabaseNotOpenedException, SQLException;
	
	
	/**
	 * Open the related database stored in the database adapter instance.
	 */
	public void openWritableDatabase();

	/**
	 * Starts a transaction. Writable operations should be done via a
	 * transaction, using the adapter that belongs to the correct database.
	 */
	public void beginTransaction();

	/**
	 * Set transaction as a successful one. The corresponding transaction
	 * should have been started before. Otherwise the changes to the database
	 * will not be committed.
	 * 
	 */
	public void setTranasactionSuccessfull();

	/**
	 * End the transaction. If it was marked successful, the changes are
	 * committed to the database. The corresponding transaction should have
	 * been started prior calling this method.
	 * 
	 */
	public void endTransaction();
	
	/**
	 * Close the database. Note that the database should be open before calling
	 * this method.
	 */
	public void closeDatabase();

	
	
	/**
	 * Returns the database stored in this adapter. openWritableDatabase, the transaction methods
	 * and closeDatabase are documented to act on this instance, so all rows written through
	 * insert, bulkInsert, delete and update land in it. To get all-or-nothing writes, call
	 * beginTransaction, then setTranasactionSuccessfull, then endTransaction on the adapter that
	 * holds this database.
	 */
	public BmpSqliteDatabase getDb();

	/**
	 * Replaces the stored database. Set it before opening or using the adapter, and do not change
	 * it while a transaction is open, or the begin and end calls would target different databases.
	 */
	public void setDb(BmpSqliteDatabase db);

	

	
}
