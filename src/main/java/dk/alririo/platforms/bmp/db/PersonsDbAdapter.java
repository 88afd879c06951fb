/*
 * Stores INewCatalogModel objects as rows of the "persons" table, using server_id as the key for
 * model-based updates and deletes and for bulkInsert's fallback update. Every method except rawSql
 * checks that the inherited db handle is open and throws DatabaseNotOpenedException otherwise.
 * bulkInsert writes an array in one transaction and updates by server id when an insert is
 * ignored. The selection-based update, delete and fetch pass the caller's clauses straight
 * through. All methods are synchronized on the adapter.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.INewCatalogModel;

public class PersonsDbAdapter extends AbstractDbAdapter implements INewDbAdapter<INewCatalogModel>
{
   public static final String ID_COLUMN = "_id";
   public static final String SERVER_ID_COLUMN = "server_id";
   public static final String FEATURE_ID_COLUMN = "feature_id";
   public static final String IS_UPDATED_COLUMN = "is_updated";
   public static final String IS_PUBLIC_COLUMN = "is_public";
   public static final String IS_DELETED_COLUMN = "is_deleted";
   public static final String NAME_COLUMN = "name";

   public static final String EMAIL_COLUMN = "email";
   /**
    * The column this constant names is "uri". Selections should use the constant rather than the
    * word "url".
    */
   public static final String URL_COLUMN = "uri";

   public PersonsDbAdapter(Context c)
   {
      super(c);
   }

	@Override
	public synchronized long insert(INewCatalogModel model) throws SQLException, DatabaseNotOpenedException
	{
      if(db == null || !db.isOpen())
      {
         throw new DatabaseNotOpenedException("Database was not opened...");
      }

      long rowInstered = 0;

      ContentValues values = new ContentValues();
      // getExtra1 fills the email column. There is no null check on model here.
      values.put(SERVER_ID_COLUMN, model.getServerId());
      values.put(FEATURE_ID_COLUMN, model.getFeatureId());
      values.put(IS_UPDATED_COLUMN, model.getIsUpdated());
      values.put(IS_PUBLIC_COLUMN, model.getIsPublic());
      values.put(IS_DELETED_COLUMN, model.getIsDeleted());
      values.put(NAME_COLUMN, model.getName());
      values.put(EMAIL_COLUMN, model.getExtra1());
      values.put(URL_COLUMN, model.getUrl());

      // CONFLICT_IGNORE returns -1 and keeps the existing row when a constraint blocks the insert.
      rowInstered = db.insertWithOnConflict("persons", null, values, SQLiteDatabase.CONFLICT_IGNORE);

      return rowInstered;
	}

	@Override
	public synchronized long bulkInsert(INewCatalogModel[] content) throws SQLException, DatabaseNotOpenedException
	{
      long numberOfInsrted = 0;
      // A single ContentValues is reused and cleared after each model.
      ContentValues toUse = new ContentValues();
      if(db == null || !db.isOpen())
      {
         throw new DatabaseNotOpenedException("Database was not opened...");
      }

      if(content != null)
      {
         db.beginTransaction();
         try
         {
            int len = content.length;
            // The loop walks from the last index down to 0. An empty array commits an empty
            // transaction and returns 0, and null entries are skipped.
            while (--len > -1)
            {
               if (content[len] != null)
               {
                  toUse.put(SERVER_ID_COLUMN, content[len].getServerId());
                  toUse.put(FEATURE_ID_COLUMN, content[len].getFeatureId());
                  toUse.put(IS_UPDATED_COLUMN, content[len].getIsUpdated());
                  toUse.put(IS_PUBLIC_COLUMN, content[len].getIsPublic());
                  toUse.put(IS_DELETED_COLUMN, content[len].getIsDeleted());
                  toUse.put(NAME_COLUMN, content[len].getName());
                  toUse.put(EMAIL_COLUMN, content[len].getExtra1());
                  toUse.put(URL_COLUMN, content[len].getUrl());

                  // When the insert is ignored, update the existing row with the same server id
                  if (db.insertWithOnConflict("persons", null, toUse, SQLiteDatabase.CONFLICT_IGNORE) < 0)
                  {
                     // String.valueOf turns the server id into a selection argument; a server id
                     // of 42 becomes "42". A model counts only if its insert succeeded or this
                     // update changed at least one row.
                     if (db.updateWithOnConflict("persons", toUse, SERVER_ID_COLUMN + "=?", new String[]{String.valueOf(content[len].getServerId())}, SQLiteDatabase.CONFLICT_IGNORE) > 0)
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
            // This is only reached when the loop finishes. If an exception skips it,
            // endTransaction in finally rolls back every row of this call.
            db.setTransactionSuccessful();
         } finally
         {
            db.endTransaction();
         }
      }

      return numberOfInsrted;
	}

	@Override
	public synchronized long update(INewCatalogModel model) throws SQLException, DatabaseNotOpenedException
	{
      long numberOfUpdated = 0;
      if(db == null || !db.isOpen())
      {
         throw new DatabaseNotOpenedException("Database was not opened...");
      }

      // A null model returns 0 without touching the database.
      if(model != null)
      {
         ContentValues values = new ContentValues();
         values.put(SERVER_ID_COLUMN, model.getServerId());
         values.put(FEATURE_ID_COLUMN, model.getFeatureId());
         values.put(IS_UPDATED_COLUMN, model.getIsUpdated());
         values.put(IS_PUBLIC_COLUMN, model.getIsPublic());
         values.put(IS_DELETED_COLUMN, model.getIsDeleted());
         values.put(NAME_COLUMN, model.getName());
         values.put(EMAIL_COLUMN, model.getExtra1());
         values.put(URL_COLUMN, model.getUrl());

         // Matches by server id and returns the number of rows changed. If no row has that id,
         // nothing is inserted.
         numberOfUpdated = db.update("persons", values, SERVER_ID_COLUMN + "=?", new String[]{String.valueOf(model.getServerId())});

      }

      return numberOfUpdated;

	}

	@Override
	public synchronized long update(String selection, String[] argsValues, ContentValues content) throws SQLException, DatabaseNotOpenedException
	{
      if(db == null || !db.isOpen())
      {
         throw new DatabaseNotOpenedException("Database was not opened...");
      }

      // There is no null guard here, so a null selection updates every row in "persons".
      return db.update("persons", content, selection, argsValues);

	}

	@Override
	public synchronized long delete(INewCatalogModel model) throws SQLException, DatabaseNotOpenedException
	{
      long numberOfDeleted = 0;
      if(db == null || !db.isOpen())
      {
         throw new DatabaseNotOpenedException("Database was not opened...");
      }

      if(model != null)
      {
         // Removes all rows carrying this model's server id.
         numberOfDeleted = db.delete("persons", SERVER_ID_COLUMN + "=?", new String[]{String.valueOf(model.getServerId())});

      }

      return numberOfDeleted;
	}

	@Override
	public synchronized long delete(String selection, String[] argsValues) throws SQLException, DatabaseNotOpenedException
	{
      if(db == null || !db.isOpen())
      {
         throw new DatabaseNotOpenedException("Database was not opened...");
      }

      // A null selection deletes every row.
      return db.delete("persons", selection, argsValues);
	}

	@Override
	public synchronized Cursor fetch(String selection, String[] argsValues, String groupBy, String having, String orderBy) throws DatabaseNotOpenedException
	{
      if(db == null || !db.isOpen())
      {
         throw new DatabaseNotOpenedException("Database was not opened...");
      }

      // A null column list selects all columns. The caller must close the Cursor.
      return db.query("persons", null, selection, argsValues, groupBy, having, orderBy);
	}

	@Override
	public synchronized Cursor rawSql(String sql, String[] argsValues) throws DatabaseNotOpenedException, SQLException
	{
		return null;
	}
}
