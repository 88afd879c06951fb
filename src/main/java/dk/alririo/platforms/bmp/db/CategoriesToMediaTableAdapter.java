/*
 * Stores links between categories and media items in the categories_to_media table. The category
 * is the parent and the media item the child, and each link has a sort position.
 * StandardRelationModel's elementId maps to media_id and parentId to cat_id. Methods that touch
 * the database first check that the inherited db is non-null and open, and otherwise throw
 * DatabaseNotOpenedException; all are synchronized on the instance. Besides adding, changing,
 * fetching and deleting single links, it can move every link from one media id, or from one
 * category id, to another.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

import java.util.ArrayList;

public class CategoriesToMediaTableAdapter extends AbstractDbAdapter implements IDbRelationAdapter<StandardRelationModel>
{
    /**
     * Column names are public so that other code can build selections against this table.
     */
    public final static String ID_COLUMN = "_id";
    public final static String MEDIA_ID_COLUMN = "media_id";
    public final static String CATEGORY_ID_COLUMN = "cat_id";
    public final static String SORT_ORDER_COLUMN = "sort_order";

    public CategoriesToMediaTableAdapter(Context context)
    {
        super(context);
    }

    /**
     * The row's id is not written, so the table assigns it, and the returned value is that new row
     * id. A failed insert surfaces as an exception from insertOrThrow.
     */
    @Override
    public synchronized long insertRow(StandardRelationModel row) throws DatabaseNotOpenedException
    {
        if (db != null && db.isOpen())
        {
            ContentValues values = new ContentValues();
            values.put(MEDIA_ID_COLUMN, row.elementId);
            values.put(CATEGORY_ID_COLUMN, row.parentId);
            values.put(SORT_ORDER_COLUMN, row.sortOrder);

            return db.insertOrThrow("categories_to_media", null, values);
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }        
    }

    /**
     * Finds the link by row.id and overwrites media, category and sort position. Returns the
     * number of rows changed, which is 0 when the id is unknown.
     */
    @Override
    public synchronized int updateRow(StandardRelationModel row) throws DatabaseNotOpenedException
    {
        if (db != null && db.isOpen())
        {
            ContentValues values = new ContentValues();
            values.put(MEDIA_ID_COLUMN, row.elementId);
            values.put(CATEGORY_ID_COLUMN, row.parentId);
            values.put(SORT_ORDER_COLUMN, row.sortOrder);

            return db.update("categories_to_media", values, ID_COLUMN + "=?", new String[] {String.valueOf(row.id)});
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }  
    }

    @Override
    public synchronized ArrayList<StandardRelationModel> fetchRows(long rowId) throws DatabaseNotOpenedException
    {
        return null;
    }

    /**
     * Filters on whichever ids are non-null. Both set gives the link between that category and
     * that media item; only parentId gives every media item in the category; only childId gives
     * every category holding the media item. With both null no query runs and the list comes back
     * empty, never null.
     */
    @Override
    public synchronized ArrayList<StandardRelationModel> fetchRows(Long parentId, Long childId) throws DatabaseNotOpenedException
    {
        ArrayList<StandardRelationModel> data = new ArrayList<StandardRelationModel>();
        Cursor cursor = null;
        
        if (db != null && db.isOpen())
        {
            if (parentId != null && childId != null)
            {
                // The selection names media_id first, so childId must be bound before parentId;
                // swapping the two arguments would match the wrong link.
                cursor = db.query("categories_to_media", null, MEDIA_ID_COLUMN + "=? AND " + CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(childId), String.valueOf(parentId)}, null, null, null);
            }
            else if(parentId != null)
            {
                cursor = db.query("categories_to_media", null, CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(parentId)}, null, null, null);
            }
            else if(childId != null)
            {
                cursor = db.query("categories_to_media", null, MEDIA_ID_COLUMN + "=?", new String[] {String.valueOf(childId)}, null, null, null);
            }

            if (cursor != null)
            {
                // Column indexes are resolved once, before the loop.
                int rowIdColumnIndex = cursor.getColumnIndex(ID_COLUMN);
                int mediaIdColumnIndex = cursor.getColumnIndex(MEDIA_ID_COLUMN);
                int catIdColumnIndex = cursor.getColumnIndex(CATEGORY_ID_COLUMN);
                int sortOrderColumnIndex = cursor.getColumnIndex(SORT_ORDER_COLUMN);

                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) 
                    {
                        StandardRelationModel model = new StandardRelationModel();
                        model.id = cursor.getLong(rowIdColumnIndex);
                        model.elementId = cursor.getLong(mediaIdColumnIndex);
                        model.parentId = cursor.getLong(catIdColumnIndex);
                        model.sortOrder = cursor.getInt(sortOrderColumnIndex);

                        data.add(model);
                        cursor.moveToNext();
                    }
                }
                // The cursor is closed before returning; the list holds only values copied out of
                // it.
                cursor.close();
            }
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }
        
        return data;
    }

    /**
     * Deletes one link by its own _id and returns the number of rows removed, which is 0 when the
     * id is unknown.
     */
    @Override
    public synchronized int deleteRow(long rowId) throws DatabaseNotOpenedException
    {
        if (db != null && db.isOpen())
        {
            return db.delete("categories_to_media", ID_COLUMN + "=?", new String[] {String.valueOf(rowId)});
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }
    }

    /**
     * Uses the same id rules as fetchRows. Example: parentId 4 alone removes every media link from
     * category 4. Both ids null deletes nothing and returns 0.
     */
    @Override
    public synchronized int deleteRow(Long parentId, Long childId) throws DatabaseNotOpenedException
    {
        int deletedRows = 0;
        
        if (db != null && db.isOpen())
        {       
            if (parentId != null && childId != null)
            {
                // As in fetchRows, childId is bound first to match the media_id placeholder.
                deletedRows = db.delete("categories_to_media", MEDIA_ID_COLUMN + "=? AND " + CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(childId), String.valueOf(parentId)});
            }
            else if(parentId != null)
            {
                deletedRows = db.delete("categories_to_media", CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(parentId)});
            }
            else if(childId != null)
            {
                deletedRows = db.delete("categories_to_media", MEDIA_ID_COLUMN + "=?", new String[] {String.valueOf(childId)});
            }
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }
        
        return deletedRows;
    }

    /**
     * Returns the highest sort position among the media items in a category. Example: items at 2,
     * 5 and 1 give 5, so a caller can append a new one at 6.
     */
    @Override
    public synchronized int getMaxSortOrderByParentId(long parentId) throws DatabaseNotOpenedException
    {
        int maxSortOrder = 0;
        if (db != null && db.isOpen())
        {
            // The aggregate has no GROUP BY, so it yields one row even for an empty category, with
            // a NULL value in that case.
            String rawQuery = "SELECT max(" + SORT_ORDER_COLUMN + ") FROM categories_to_media WHERE " + CATEGORY_ID_COLUMN + "=?";
            Cursor cursor = db.rawQuery(rawQuery, new String[] {String.valueOf(parentId)});
            
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // The result column is looked up by its expression text, which is the name SQLite
                // gives an unaliased column.
                maxSortOrder = cursor.getInt(cursor.getColumnIndex("max(" + SORT_ORDER_COLUMN + ")"));
            }
            cursor.close();
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }
        return maxSortOrder;
    }

    @Override
    public synchronized long update(String selection, String[] argsValues, ContentValues values) throws DatabaseNotOpenedException, SQLException
    {
        return 0;
    }

    @Override
    public synchronized Cursor executeSql(String sql, String[] args) throws DatabaseNotOpenedException
    {
        return null;
    }

	public synchronized long countRelationsByChildId(long parentId)
			throws DatabaseNotOpenedException {
		
		return 0L;
	}

    /**
     * Changes media_id from oldChildId to newChildId on every link that has it, leaving the
     * category and sort position as they were. Example: old 10 and new 12 moves all of media 10's
     * category memberships to media 12. Returns the number of links changed.
     */
    @Override
    public synchronized int updateRelationByChild(long oldChildId, long newChildId) throws DatabaseNotOpenedException
    {
        if (db != null && db.isOpen())
        {
            ContentValues values = new ContentValues();
            values.put(MEDIA_ID_COLUMN, newChildId);

            return db.update("categories_to_media", values, MEDIA_ID_COLUMN + "=?", new String[] {String.valueOf(oldChildId)});
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }
    }

    /**
     * Changes cat_id from oldParentId to newParentId on every link that has it, so all of that
     * category's media move to the new category with their sort positions kept. Returns the number
     * of links changed, which is 0 when the old category had none.
     */
    @Override
    public synchronized int updateRelationByParent(long oldParentId, long newParentId) throws DatabaseNotOpenedException
    {
        if (db != null && db.isOpen())
        {
            ContentValues values = new ContentValues();
            values.put(CATEGORY_ID_COLUMN, newParentId);

            return db.update("categories_to_media", values, CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(oldParentId)});
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }
    }
}
