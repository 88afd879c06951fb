/*
 * Stores INewCatalogModel objects as rows of the "news" SQLite table and reads them back as
 * cursors. Every data method first checks that the inherited db handle is non-null and open and
 * throws DatabaseNotOpenedException otherwise, so the handle must be opened before any call.
 * Model-based update and delete find their row by the guid column, which is filled from getExtra2.
 * bulkInsert writes a whole array in one transaction and falls back to an update by guid when an
 * insert is ignored. The selection-based update, delete, fetch and rawSql hand the caller's SQL
 * pieces straight to SQLiteDatabase. All methods are synchronized on the adapter, so calls through
 * one instance run one at a time.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.INewCatalogModel;

public class NewsDbAdapter  extends AbstractDbAdapter implements INewDbAdapter<INewCatalogModel>
{
	public static final String ID_COLUMN = "_id";
	public static final String FEATURE_ID_COLUMN = "feature_id";
	public static final String FEED_ID_COLUMN = "feed_id";
	public static final String AUTHOR_ID_COLUMN = "author_id";
	public static final String IS_UPDATED_COLUMN = "is_updated";
	public static final String IS_PUBLIC_COLUMN = "is_public";
	public static final String IS_DELETED_COLUMN = "is_deleted";
	public static final String TYPE_COLUMN = "type";
	/**
	 * Row key for update(model), delete(model) and the fallback update in bulkInsert; it is filled
	 * from getExtra2.
	 */
	public static final String GUID_COLUMN = "guid";
	public static final String PUB_DATE_COLUMN = "pubdate";
	public static final String NAME_COLUMN = "name";
	public static final String DESC_COLUMN = "desc";
	public static final String URL_COLUMN = "url";
	public static final String TIME_COLUMN = "time";

   public NewsDbAdapter(Context c)
   {
      super(c);
   }

	@Override
	public synchronized long insert(INewCatalogModel model) throws DatabaseNotOpenedException, SQLException
	{

		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		long rowInstered = 0;

		ContentValues values = new ContentValues();
		// The generic extra slots map to columns as extra1 to pubdate, extra2 to guid, extra3 to
		// feed_id, extra4 to author_id and extra5 to time. The same mapping is repeated in both
		// inserts, bulkInsert and update, so a change must be made in all four. There is no null
		// check on model here.
		values.put(FEATURE_ID_COLUMN, model.getFeatureId());
		values.put(IS_UPDATED_COLUMN, model.getIsUpdated());
		values.put(IS_PUBLIC_COLUMN, model.getIsPublic());
		values.put(IS_DELETED_COLUMN, model.getIsDeleted());
		values.put(TYPE_COLUMN, model.getType());

		values.put(FEED_ID_COLUMN, model.getExtra3());
		values.put(AUTHOR_ID_COLUMN, model.getExtra4());

		values.put(GUID_COLUMN, model.getExtra2());
		values.put(NAME_COLUMN, model.getName());
		values.put(DESC_COLUMN, model.getDescription());
		values.put(URL_COLUMN, model.getUrl());
		values.put(PUB_DATE_COLUMN, model.getExtra1());
		values.put(TIME_COLUMN, model.getExtra5());

		// With CONFLICT_IGNORE, a row that breaks a table constraint is not written and the
		// existing row is left unchanged. In that case the call returns -1; otherwise it returns
		// the new row ID.
		rowInstered = db.insertWithOnConflict("news", null, values, SQLiteDatabase.CONFLICT_IGNORE);

		return rowInstered;
	}

	/**
	 * The int is passed unchanged to insertWithOnConflict as the conflict algorithm, so any
	 * SQLiteDatabase.CONFLICT_* constant works. For example, CONFLICT_REPLACE removes the
	 * conflicting row and writes this one.
	 */
	public synchronized long insert(INewCatalogModel model, int conflictIgnore) throws DatabaseNotOpenedException, SQLException
	{

		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		long rowInstered = 0;

		ContentValues values = new ContentValues();
		values.put(FEATURE_ID_COLUMN, model.getFeatureId());
		values.put(IS_UPDATED_COLUMN, model.getIsUpdated());
		values.put(IS_PUBLIC_COLUMN, model.getIsPublic());
		values.put(IS_DELETED_COLUMN, model.getIsDeleted());
		values.put(TYPE_COLUMN, model.getType());

		values.put(FEED_ID_COLUMN, model.getExtra3());
		values.put(AUTHOR_ID_COLUMN, model.getExtra4());

		values.put(GUID_COLUMN, model.getExtra2());
		values.put(NAME_COLUMN, model.getName());
		values.put(DESC_COLUMN, model.getDescription());
		values.put(URL_COLUMN, model.getUrl());
		values.put(PUB_DATE_COLUMN, model.getExtra1());
		values.put(TIME_COLUMN, model.getExtra5());

		rowInstered = db.insertWithOnConflict("news", null, values, conflictIgnore);

		return rowInstered;
	}

	@Override
	public synchronized long bulkInsert(INewCatalogModel[] models) throws DatabaseNotOpenedException, SQLException
	{
		long numberOfInsrted = 0;
		// One ContentValues is reused for every model and cleared after each one. Each row
		// therefore starts from an empty set of values.
		ContentValues toUse = new ContentValues();
		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		if (models != null)
		{
			db.beginTransaction();
			try
			{
				int len = models.length;
				// The loop walks the array from the end. A length of 3 visits indexes 2, 1 and 0.
				// An empty array runs zero times, commits an empty transaction and returns 0.
				while (--len > -1)
				{
					// Null entries are skipped and are not counted.
					if (models[len] != null)
					{
						toUse.put(FEATURE_ID_COLUMN, models[len].getFeatureId());
						toUse.put(IS_UPDATED_COLUMN, models[len].getIsUpdated());
						toUse.put(IS_PUBLIC_COLUMN, models[len].getIsPublic());
						toUse.put(IS_DELETED_COLUMN, models[len].getIsDeleted());
						toUse.put(TYPE_COLUMN, models[len].getType());

						toUse.put(FEED_ID_COLUMN, models[len].getExtra3());
						toUse.put(AUTHOR_ID_COLUMN, models[len].getExtra4());

						toUse.put(GUID_COLUMN, models[len].getExtra2());
						toUse.put(NAME_COLUMN, models[len].getName());
						toUse.put(DESC_COLUMN, models[len].getDescription());
						toUse.put(URL_COLUMN, models[len].getUrl());
						toUse.put(PUB_DATE_COLUMN, models[len].getExtra1());
						toUse.put(TIME_COLUMN, models[len].getExtra5());

						// When the insert is ignored, update the existing row with the same guid
						if (db.insertWithOnConflict("news", null, toUse, SQLiteDatabase.CONFLICT_IGNORE) < 0)
						{
							// The count goes up once per model whose row was written, whether by
							// insert or by this update. If several rows share the guid, the count
							// still goes up only once. For example, [A new, B with an existing
							// guid] gives B updated (1), then A inserted (2).
							if (db.updateWithOnConflict("news", toUse, GUID_COLUMN + "=?", new String[]{models[len].getExtra2()}, SQLiteDatabase.CONFLICT_IGNORE) > 0)
							{
								++numberOfInsrted;
							}
						} else
						{
							++numberOfInsrted;
						}

						toUse.clear();
					}
				}
				// This is reached only if the loop throws nothing. If an exception skips it,
				// endTransaction in finally rolls back every row of this call and the exception
				// propagates.
				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();
			}
		}

		return numberOfInsrted;
	}

	@Override
	public synchronized long update(INewCatalogModel model) throws DatabaseNotOpenedException, SQLException
	{
		long numberOfUpdated = 0;
		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		// A null model returns 0 without touching the database.
		if (model != null)
		{
			ContentValues values = new ContentValues();
			values.put(FEATURE_ID_COLUMN, model.getFeatureId());
			values.put(IS_UPDATED_COLUMN, model.getIsUpdated());
			values.put(IS_PUBLIC_COLUMN, model.getIsPublic());
			values.put(IS_DELETED_COLUMN, model.getIsDeleted());
			values.put(TYPE_COLUMN, model.getType());

			values.put(FEED_ID_COLUMN, model.getExtra3());
			values.put(AUTHOR_ID_COLUMN, model.getExtra4());

			values.put(GUID_COLUMN, model.getExtra2());
			values.put(NAME_COLUMN, model.getName());
			values.put(DESC_COLUMN, model.getDescription());
			values.put(URL_COLUMN, model.getUrl());
			values.put(PUB_DATE_COLUMN, model.getExtra1());
			values.put(TIME_COLUMN, model.getExtra5());

			// This is a plain update keyed by guid, and it writes the same guid back. If no row
			// has that guid, it returns 0 and inserts nothing.
			numberOfUpdated = db.update("news", values, GUID_COLUMN + "=?", new String[]{model.getExtra2()});

		}
		return numberOfUpdated;
	}

	@Override
	public synchronized long update(String selection, String[] argsValues, ContentValues values) throws DatabaseNotOpenedException, SQLException
	{
		long numberOfUpdated = 0;
		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		// The call passes straight through to db.update. A null selection updates every row in
		// "news".
		numberOfUpdated = db.update("news", values, selection, argsValues);

		return numberOfUpdated;
	}

	@Override
	public synchronized long delete(INewCatalogModel model) throws SQLException, DatabaseNotOpenedException
	{
		long numberOfDeleted = 0;
		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		if (model != null)
		{
			// Deletes every row whose guid equals getExtra2 and returns how many rows were
			// removed.
			numberOfDeleted = db.delete("news", GUID_COLUMN + "=?", new String[]{model.getExtra2()});

		}
		return numberOfDeleted;
	}

	@Override
	public synchronized long delete(String selection, String[] argsValues) throws SQLException, DatabaseNotOpenedException
	{
		long numberOfDeleted = 0;
		if (db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		// A null selection deletes every row in the table.
		numberOfDeleted = db.delete("news", selection, argsValues);

		return numberOfDeleted;
	}

	@Override
	public synchronized Cursor fetch(String selection, String[] argsValues, String groupBy, String having, String orderBy) throws DatabaseNotOpenedException, SQLException
	{
		if(db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		// A null column list returns all columns. The caller owns the returned Cursor and must
		// close it.
		return db.query("news", null, selection, argsValues, groupBy, having, orderBy);
	}

	@Override
	public synchronized Cursor rawSql(String sql, String[] argsValues) throws DatabaseNotOpenedException, SQLException
	{
		if(db == null || !db.isOpen())
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		// Runs any SQL the caller supplies. argsValues bind to its ? placeholders in order.
		return db.rawQuery(sql, argsValues);
	}
}
