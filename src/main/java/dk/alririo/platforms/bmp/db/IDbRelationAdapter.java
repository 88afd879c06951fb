/*
 * Declares what an adapter over relation rows of type D must offer. Relations are read, updated
 * and deleted by row id or by parent and child ids. It also covers transaction and open/close
 * control over the BmpSqliteDatabase held through getDb and setDb.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;

import java.util.ArrayList;

public interface IDbRelationAdapter<D> {

	public long insertRow(final D row)
			throws DatabaseNotOpenedException;

	public ArrayList<D> fetchRows(final long parentId)
			throws DatabaseNotOpenedException;

	/**
	 * Boxed Long parameters let callers pass null, unlike the primitive overload above.
	 */
	public ArrayList<D> fetchRows(final Long parentId, Long childId)
			throws DatabaseNotOpenedException;

	public int deleteRow(final long id)
			throws DatabaseNotOpenedException;

	/**
	 * Deletes relations matched by a group and context id pair rather than by a single row id.
	 */
	public int deleteRow(final Long groupId, final Long contextId)
			throws DatabaseNotOpenedException;

	public int updateRow(final D relation)
			throws DatabaseNotOpenedException;

	/**
	 * Gives the highest sort order stored for the given parent.
	 */
	public int getMaxSortOrderByParentId(long parentId)
			throws DatabaseNotOpenedException;

	public void openWritableDatabase();

	public void beginTransaction();

	public void setTranasactionSuccessfull();

	public void endTransaction();

	public void closeDatabase();

	public int updateRelationByParent(final long id, final long parentId)
			throws DatabaseNotOpenedException;

	public int updateRelationByChild(long id, long parentId)
			throws DatabaseNotOpenedException;

	/**
	 * Applies values to every row matching where and whereArgs.
	 */
	public long update(final String where,
			final String[] whereArgs, final ContentValues values)
			throws DatabaseNotOpenedException, SQLException;

	public Cursor executeSql(String sql,
			String[] selectionArgs) throws DatabaseNotOpenedException;

	public BmpSqliteDatabase getDb();

	public void setDb(BmpSqliteDatabase db);

}
