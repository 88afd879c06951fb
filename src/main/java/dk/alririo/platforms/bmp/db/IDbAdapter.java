package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;

import java.util.ArrayList;

/**
 * The Interface IDbAdapter. <br/>
 * all the database adapters should implement this interface to have minimum
 * methods in every adapters.
 * 
 */
public interface IDbAdapter<D>
{

	/**
	 * Fetchs all the rows from the database.
	 * 
	 * @return If all goes well all the records will be returned, otherwise an
	 *         empty list will be returned.
	 * @throws DatabaseNotOpenedException
	 */
	public ArrayList<D> fetchRows() throws DatabaseNotOpenedException;

	/**
	 * Fetch rows by parent id.
	 * 
	 * @param parentId
	 *            the id of the parent/owner to be used retrieving records from
	 *            database.
	 * @return If all goes well all the records will be returned, otherwise an
	 *         empty list will be returned.
	 * @throws DatabaseNotOpenedException
	 */
	public ArrayList<D> fetchRows(long parentId)
			throws DatabaseNotOpenedException;

	/**
	 * Fetch number of rows by parent id.
	 * 
	 * @param parentId
	 * @return The number of rows as an integer.
	 * @throws DatabaseNotOpenedException
	 */
	public int fetchRowsNumber(long parentId)
			throws DatabaseNotOpenedException;

	/**
	 * Fetches rows by multiple column values. These columns are selected with
	 * the columnNames parameter and the and their values are taken from the
	 * params array.
	 * 
	 * @param columnNames
	 *            The array list containing all the names of columns to be used
	 *            for selection process.
	 * @param columnName
	 * @param params
	 *            The values of columns.
	 * @return The result, if all goes well the records will be returned as an
	 *         array list otherwise an empty list will be returned indicating an
	 *         error.
	 * @throws DatabaseNotOpenedException
	 */
	public ArrayList<D> fetchRows(
			final ArrayList<String> columnNames,
			final ArrayList<String> columnName,
			final String[] params) throws DatabaseNotOpenedException;

	/**
	 * Inserts a record to database.
	 * 
	 * @param row
	 *            the record which is going to be inserted to database. In order
	 *            to know more about the content of the row refer to the concrete
	 *            implementations.
	 * @return If all goes well the SQLite return method will return a long
	 *         integer indicating the id of the inserted record. Otherwise it
	 *         will return a -1 indicating the operation has failed.
	 * @throws DatabaseNotOpenedException
	 */
	public long insertRow(final D row)
			throws DatabaseNotOpenedException;

	/**
	 * Updates a record in the database.
	 * 
	 * @param id
	 *            the id of the record which needed to be updated.
	 * @param ownerOrParentId
	 *            the owner id
	 * @return The number of rows affected, if 1 then the update was success
	 *         otherwise it was not performed properly.
	 * @throws DatabaseNotOpenedException
	 */
	public int updateRow(final long id,
			final long ownerOrParentId)
			throws DatabaseNotOpenedException;

	/**
	 * Updates a record indicated with the first parameter.
	 * 
	 * @param row
	 *            The record which is going to be updated in the database. In
	 *            order to know more about the content of the row refer the
	 *            concrete implementation.
	 * @return The number of rows affected, if 1 then the update was success
	 *         otherwise it was not performed properly.
	 * @throws DatabaseNotOpenedException
	 */
	public int updateRow(final D row)
			throws DatabaseNotOpenedException;

	/**
	 * Deletes a record indicated with the id parameter.
	 * 
	 * @param id
	 *            The id of the record which is going to be deleted.
	 * @return The number of rows affected ie. 1 if the deletion has been
	 *         successfully.
	 * @throws DatabaseNotOpenedException
	 */
	public int deleteRow(final long id)
			throws DatabaseNotOpenedException;

	/**
	 * Deletes the records indicated with the parentTag.
	 * 
	 * @param parentTag
	 *            The parent tag of the records which are going to be deleted.
	 * @return The number of rows affected.
	 * @throws DatabaseNotOpenedException
	 */
	public int deleteRowByParentTag(final long parentTag)
			throws DatabaseNotOpenedException;

	/**
	 * Delete all the records from the table.
	 * 
	 * @return The number of rows affected.
	 * @throws DatabaseNotOpenedException
	 */
	public int deleteRows()
			throws DatabaseNotOpenedException;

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
	 * Wrapper, update given the Strings containing the column names.
	 * 
	 * @param where
	 * @param whereArgs
	 * @param values
	 * @return
	 * @throws DatabaseNotOpenedException
	 * @throws SQLException
	 */
	public long update(final String where,
			final String[] whereArgs, final ContentValues values)
			throws DatabaseNotOpenedException, SQLException;

	/**
	 * Runs the provided SQL and returns a Cursor over the result set.
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return
	 * @throws DatabaseNotOpenedException
	 */
	public Cursor executeSql(String sql,
			String[] selectionArgs) throws DatabaseNotOpenedException;

	/**
	 * Returns the database this adapter works on. The interface documents openWritableDatabase,
	 * the transaction methods and closeDatabase as acting on the database stored in the adapter
	 * instance, so those calls and every fetch, insert, update and delete here only reach the
	 * tables of that one database. Writes are meant to run inside a transaction on the adapter
	 * that belongs to the correct database, so callers that mix several adapters need to check
	 * which database each one holds before grouping their writes.
	 */
	public BmpSqliteDatabase getDb();

	/**
	 * Replaces the stored database. It should be set before openWritableDatabase or any row
	 * operation is used, since those are documented to work on this stored instance. Swapping it
	 * between beginTransaction and endTransaction would make setTranasactionSuccessfull and
	 * endTransaction refer to a different database than the one the transaction was started on, so
	 * do it only when no transaction is open. The adapter is not documented to close the previous
	 * database when a new one is set; call closeDatabase first if the old one should be released.
	 */
	public void setDb(BmpSqliteDatabase db);

}
