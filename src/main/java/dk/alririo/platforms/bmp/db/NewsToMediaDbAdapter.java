/*
 * Writes and removes rows of the "news_to_media" table, which links a news id to a media id with a
 * sort order taken from a StandardRelationModel. insert and the selection-based update and delete
 * check that the inherited db handle is open, and throw DatabaseNotOpenedException if it is not.
 * The selection-based methods only reach the database when all of their arguments are non-null.
 * Every method is synchronized on the adapter.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

public class NewsToMediaDbAdapter  extends AbstractDbAdapter implements INewDbAdapter<StandardRelationModel>
{
	public static final String ID_COLUMN = "_id";
	public static final String NEWS_ID_COLUMN = "news_id";
	public static final String MEDIA_ID_COLUMN = "media_id";
	public static final String SORT_ORDER_COLUMN = "sort_order";

   public NewsToMediaDbAdapter(Context c)
   {
      super(c);
   }

	@Override
	public synchronized long insert(StandardRelationModel content) throws SQLException, DatabaseNotOpenedException
	{
		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		long rowInstered = 0;

		ContentValues values = new ContentValues();
		// parentId fills news_id and elementId fills media_id.
		values.put(NEWS_ID_COLUMN, content.parentId);
		values.put(MEDIA_ID_COLUMN, content.elementId);
		values.put(SORT_ORDER_COLUMN, content.sortOrder);

		// If a constraint blocks the row, it is skipped and the call returns -1. Otherwise it
		// returns the new row ID.
		rowInstered = db.insertWithOnConflict("news_to_media", null, values, SQLiteDatabase.CONFLICT_IGNORE);

		return rowInstered;
	}

	@Override
	public synchronized long bulkInsert(StandardRelationModel[] content) throws SQLException, DatabaseNotOpenedException
	{
		return 0;
	}

	@Override
	public synchronized long update(StandardRelationModel content) throws SQLException, DatabaseNotOpenedException
	{
		return 0;
	}

	@Override
	public synchronized long update(String selection, String[] argsValues, ContentValues content) throws SQLException, DatabaseNotOpenedException
	{
		long numberOfUpdates = 0;
		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		// If any argument is null, the method returns 0 and leaves the table unchanged. This keeps
		// a null selection from reaching db.update, where it would change every row.
		if (selection != null && argsValues != null && content != null)
		{
			numberOfUpdates = db.update("news_to_media", content, selection, argsValues);
		}

		return numberOfUpdates;
	}

	@Override
	public synchronized long delete(StandardRelationModel content) throws SQLException, DatabaseNotOpenedException
	{
		return 0;
	}

	@Override
	public synchronized long delete(String selection, String[] argsValues) throws SQLException, DatabaseNotOpenedException
	{
		long numberOfDeleted = 0;
		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		// The same guard applies here. Without it, a null selection passed to db.delete would
		// empty the whole table.
		if (selection != null && argsValues != null)
		{
			numberOfDeleted = db.delete("news_to_media", selection, argsValues);
		}
		return numberOfDeleted;
	}

	@Override
	public synchronized Cursor fetch(String selection, String[] argsValues, String groupBy, String having, String orderBy) throws DatabaseNotOpenedException, SQLException
	{
		return null;
	}

	@Override
	public synchronized Cursor rawSql(String sql, String[] argsValues) throws DatabaseNotOpenedException, SQLException
	{
		return null;
	}
}
