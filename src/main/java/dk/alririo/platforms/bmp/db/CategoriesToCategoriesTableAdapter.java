/*
 * Stores parent-child links between categories in the categories_to_categories table; each row
 * holds a child category id, a parent category id and a sort position. StandardRelationModel
 * carries data both ways: elementId maps to cat_id and parentId to parent_id. Every method that
 * touches the database first checks that the inherited db is non-null and open, and otherwise
 * throws DatabaseNotOpenedException. All methods are synchronized on the adapter, so calls on one
 * instance run one at a time.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

import java.util.ArrayList;

public class CategoriesToCategoriesTableAdapter extends AbstractDbAdapter implements IDbRelationAdapter<StandardRelationModel>
{
    /**
     * Column names are public so that other code can build selections against this table.
     */
    public final static String ID_COLUMN = "_id";
    public final static String CATEGORY_ID_COLUMN = "cat_id";
    public final static String PARENT_CATEGORY_ID_COLUMN = "parent_id";
    public final static String SORT_ORDER_COLUMN = "sort_order";
    
    public CategoriesToCategoriesTableAdapter(Context context)
    {
        super(context);
    }

    /**
     * The row's id is not written, so the table assigns it, and the returned value is that new row
     * id. Because insertOrThrow is used, a failed insert surfaces as an exception rather than as a
     * return code.
     */
    @Override
    public synchronized long insertRow(StandardRelationModel row) throws DatabaseNotOpenedException
    {
        if (db != null && db.isOpen())
        {
            ContentValues values = new ContentValues();
            values.put(CATEGORY_ID_COLUMN, row.elementId);
            values.put(PARENT_CATEGORY_ID_COLUMN, row.parentId);
            values.put(SORT_ORDER_COLUMN, row.sortOrder);

            return db.insertOrThrow("categories_to_categories", null, values);
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }
    }

    /**
     * Finds the row by row.id and overwrites all three data columns. Returns the number of rows
     * changed, which is 0 when no row has that id.
     */
    @Override
    public synchronized int updateRow(StandardRelationModel row) throws DatabaseNotOpenedException
    {
        if (db != null && db.isOpen())
        {
            ContentValues values = new ContentValues();
            values.put(CATEGORY_ID_COLUMN, row.elementId);
            values.put(PARENT_CATEGORY_ID_COLUMN, row.parentId);
            values.put(SORT_ORDER_COLUMN, row.sortOrder);

            return db.update("categories_to_categories", values, ID_COLUMN + "=?", new String[] {String.valueOf(row.id)});
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }
    }
    
    /**
     * Does nothing in this implementation.
     */
    @Override
    public synchronized int updateRelationByChild(long oldProductId, long newProductId) throws DatabaseNotOpenedException
    {
        return 0;
    }
    
    /**
     * Does nothing in this implementation.
     */
    @Override
    public synchronized int updateRelationByParent(long oldCategoryId, long newCategoryId) throws DatabaseNotOpenedException
    {
        return 0;
    }
    
    /**
     * Does nothing in this implementation.
     */
    @Override
    public synchronized ArrayList<StandardRelationModel> fetchRows(long rowId) throws DatabaseNotOpenedException
    {
        return null;
    }

    /**
     * Filters on whichever ids are non-null. Both set gives the single link between that parent
     * and that child; only parentId gives all children of the parent; only childId gives all
     * parents of the child. Example: parentId 5 and childId null selects parent_id=5. With both
     * null no query runs and an empty list is returned, never null.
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
                cursor = db.query("categories_to_categories", null, PARENT_CATEGORY_ID_COLUMN + "=? AND " + CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(parentId), String.valueOf(childId)}, null, null, null);
            }
            else if(parentId != null)
            {
                cursor = db.query("categories_to_categories", null, PARENT_CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(parentId)}, null, null, null);
            }
            else if(childId != null)
            {
                cursor = db.query("categories_to_categories", null, CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(childId)}, null, null, null);
            }
            
            if (cursor != null)
            {
                // Column indexes are looked up once, before the loop, instead of once per row.
                int idColumnIndex = cursor.getColumnIndex(ID_COLUMN);
                int categoryIdColumnIndex = cursor.getColumnIndex(CATEGORY_ID_COLUMN);
                int parentCategoryIdColumnIndex = cursor.getColumnIndex(PARENT_CATEGORY_ID_COLUMN);
                int sortOrderColumnIndex = cursor.getColumnIndex(SORT_ORDER_COLUMN);

                // An empty result skips the loop and leaves data empty.
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();    
                    while (!cursor.isAfterLast()) 
                    {
                        StandardRelationModel relation = new StandardRelationModel();
                        relation.id = cursor.getLong(idColumnIndex);
                        relation.elementId = cursor.getLong(categoryIdColumnIndex);
                        relation.parentId = cursor.getLong(parentCategoryIdColumnIndex);
                        relation.sortOrder = cursor.getInt(sortOrderColumnIndex);
                        data.add(relation);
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

    @Override
    public synchronized int deleteRow(long rowId) throws DatabaseNotOpenedException
    {
        return 0;
    }

    /**
     * Uses the same id rules as fetchRows. Both ids null deletes nothing and returns 0. Example:
     * childId 9 alone removes category 9 from every parent.
     */
    @Override
    public synchronized int deleteRow(Long parentId, Long childId) throws DatabaseNotOpenedException
    {
        int deletedRows = 0;
        
        if (db != null && db.isOpen())
        {
            if (parentId != null && childId != null)
            {
                deletedRows = db.delete("categories_to_categories", PARENT_CATEGORY_ID_COLUMN + "=? AND " + CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(parentId), String.valueOf(childId)});
            }
            else if(parentId != null)
            {
                deletedRows = db.delete("categories_to_categories", PARENT_CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(parentId)});
            }
            else if(childId != null)
            {
                deletedRows = db.delete("categories_to_categories", CATEGORY_ID_COLUMN + "=?", new String[] {String.valueOf(childId)});
            }
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }

        return deletedRows;
    }

    /**
     * Returns the highest sort position among a parent's child categories. Example: children with
     * sort orders 1, 3 and 2 give 3, so a caller can place a new child at 4.
     */
    @Override
    public synchronized int getMaxSortOrderByParentId(long parentId) throws DatabaseNotOpenedException
    {
        int maxSortOrder = 0;
        if (db != null && db.isOpen())
        {
            // An aggregate with no GROUP BY yields exactly one row, so a parent with no children
            // still returns a row, holding NULL.
            String rawQuery = "SELECT max(" + SORT_ORDER_COLUMN + ") FROM categories_to_categories WHERE " + PARENT_CATEGORY_ID_COLUMN + "=?";
            Cursor cursor = db.rawQuery(rawQuery, new String[] {String.valueOf(parentId)});
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    // SQLite names an unaliased result column after its expression text, which is
                    // why the index is looked up as "max(sort_order)".
                    maxSortOrder = cursor.getInt(cursor.getColumnIndex("max(" + SORT_ORDER_COLUMN + ")"));
                }
                cursor.close();
            }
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

	/**
	 * Counts how many parents a category is linked under by fetching every matching row and taking
	 * the cursor's row count. Example: a category placed under parents 2 and 7 gives 2. The count
	 * is kept in an int and widened to long on return.
	 */
	public synchronized long countRelationsByChildId(long childId)
			throws DatabaseNotOpenedException 
	{
		int count = 0;

		if (db != null && db.isOpen()) 
		{
			Cursor cursor = db.query(	"categories_to_categories",
										null, 
										CATEGORY_ID_COLUMN + "=?",
										new String[] { String.valueOf(childId) }, 
										null, null, null);

			if (cursor != null) 
			{
				count = cursor.getCount();
				cursor.close();
			}
		} 
		else 
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		return count;
	}
}
