/*
 * Reads and writes rows of the products_to_categories SQLite table, where each row links a product
 * to a category with a sort position. Each implemented operation first checks that the inherited
 * db handle is non-null and open, and throws DatabaseNotOpenedException if it is not. It then
 * builds a parameterised query from the column constants. A StandardRelationModel carries the
 * link: elementId maps to the product column and parentId to the category column, both when
 * writing and when reading. Methods are synchronized on the adapter, so calls through one instance
 * run one at a time against the shared handle.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

import java.util.ArrayList;

/**
 * Adapter for products to categories relations
 */
public class ProductsToCategoriesTableAdapter extends AbstractDbAdapter implements
		IDbRelationAdapter<StandardRelationModel> {

	/**
	 * Column names. _id is the row key that updateRow matches on, while prod_id and cat_id hold
	 * the product (child) and the category (parent) of each link.
	 */
	public static final String ID_COLUMN = "_id";
	public static final String PRODUCT_ID_COLUMN = "prod_id";
	public static final String CATEGORY_ID_COLUMN = "cat_id";
	public static final String SORT_ORDER_COLUMN = "sort_order";

	/**
	 * Default constructor
	 * 
	 * @param context
	 */
	public ProductsToCategoriesTableAdapter(Context context) {
		super(context);
	}

	/**
	 * @return row id of the inserted db record
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized long insertRow(StandardRelationModel record) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(PRODUCT_ID_COLUMN, record.elementId);
		values.put(CATEGORY_ID_COLUMN, record.parentId);
		values.put(SORT_ORDER_COLUMN, record.sortOrder);

		// insertOrThrow raises an SQLException on failure, such as a constraint violation, instead
		// of returning -1, so a value returned here is a real row id.
		return db.insertOrThrow("products_to_categories", null, values);
	}

	/**
	 * @return number of updated rows
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int updateRow(StandardRelationModel record) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(PRODUCT_ID_COLUMN, record.elementId);
		values.put(CATEGORY_ID_COLUMN, record.parentId);
		values.put(SORT_ORDER_COLUMN, record.sortOrder);

		// All three fields are rewritten on the row whose _id equals record.id; if no row has that
		// id, nothing changes and 0 is returned.
		int rowsAffected = db.update("products_to_categories", values, ID_COLUMN + "=?",
				new String[] { String.valueOf(record.id) });

		return rowsAffected;
	}

	/**
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int updateRelationByChild(long oldId, long updateId) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(PRODUCT_ID_COLUMN, updateId);

		// Repoints every link of product oldId to updateId. For example, oldId 5 and updateId 9
		// moves all category links of product 5 to product 9, and the return value is how many
		// links moved.
		int rowsAffected = db.update("products_to_categories", values, PRODUCT_ID_COLUMN + "=?",
				new String[] { String.valueOf(oldId) });

		return rowsAffected;
	}

	/**
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int updateRelationByParent(long oldId, long updateId) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(CATEGORY_ID_COLUMN, updateId);

		// Same rewrite on the category side: all links whose cat_id equals oldId now refer to
		// category updateId, keeping their products and sort orders.
		int rowsAffected = db.update("products_to_categories", values, CATEGORY_ID_COLUMN + "=?",
				new String[] { String.valueOf(oldId) });

		return rowsAffected;
	}

	/**
	 * @return always null
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized ArrayList<StandardRelationModel> fetchRows(long rowId)
			throws DatabaseNotOpenedException {

		return null;
	}

	/**
	 * @return ArrayList of relations matching the given category and/or product
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized ArrayList<StandardRelationModel> fetchRows(Long categoryId, Long productId)
			throws DatabaseNotOpenedException {
		// The list is created before the open check, so the caller gets either an exception or a
		// non-null list, which may be empty.
		ArrayList<StandardRelationModel> data = new ArrayList<StandardRelationModel>();

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		Cursor c = null;

		// The filter depends on which ids are given. Both ids narrow the result to one product in
		// one category, and one id returns all links on that side. With neither id the query is
		// skipped, c stays null and an empty list is returned.
		if (categoryId != null && productId != null) {
			// The argument array must follow the placeholder order, product first and category
			// second, not the method's parameter order.
			c = db.query("products_to_categories", null, PRODUCT_ID_COLUMN + "=? AND " + CATEGORY_ID_COLUMN
					+ "=?", new String[] { String.valueOf(productId), String.valueOf(categoryId) }, null,
					null, null);
		} else if (categoryId != null) {
			c = db.query("products_to_categories", null, CATEGORY_ID_COLUMN + "=?", new String[] { String
					.valueOf(categoryId) }, null, null, null);
		} else if (productId != null) {
			c = db.query("products_to_categories", null, PRODUCT_ID_COLUMN + "=?", new String[] { String
					.valueOf(productId) }, null, null, null);
		}

		if (c != null) {
			// Column indexes are resolved once, outside the loop, because every row of the cursor
			// shares them.
			int rowIdColumnIndex = c.getColumnIndex(ID_COLUMN);
			int prodIdColumnIndex = c.getColumnIndex(PRODUCT_ID_COLUMN);
			int catIdColumnIndex = c.getColumnIndex(CATEGORY_ID_COLUMN);
			int sortOrderColumnIndex = c.getColumnIndex(SORT_ORDER_COLUMN);

			StandardRelationModel relation;

			// On an empty cursor the loop is skipped and the empty list is returned.
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Loop through all entries and make a list of relations
					relation = new StandardRelationModel();

					relation.id = c.getLong(rowIdColumnIndex);
					relation.elementId = c.getLong(prodIdColumnIndex);
					relation.parentId = c.getLong(catIdColumnIndex);
					relation.sortOrder = c.getInt(sortOrderColumnIndex);

					data.add(relation);

					c.moveToNext();
				}
			}
			// The cursor is closed here, after all rows are copied, because the returned models
			// hold only plain values.
			c.close();
		}

		return data;
	}

	/**
	 * @return always 0
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int deleteRow(long rowId) throws DatabaseNotOpenedException {
		return 0;
	}

	/**
	 * @return always 0
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int deleteRows() throws DatabaseNotOpenedException {
		return 0;
	}

	/**
	 * @return number of deleted rows
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int deleteRow(Long categoryId, Long productId) throws DatabaseNotOpenedException {
		int deletedRows = 0;

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		// Mirrors fetchRows. Both ids delete the single product–category pairing, and one id
		// deletes all links on that side. With neither id nothing is deleted and 0 is returned.
		if (productId != null && categoryId != null) {
			deletedRows = db.delete("products_to_categories", PRODUCT_ID_COLUMN + "=? AND " + CATEGORY_ID_COLUMN
					+ "=?", new String[] { String.valueOf(productId), String.valueOf(categoryId) });
		} else if (productId != null) {
			deletedRows = db.delete("products_to_categories", PRODUCT_ID_COLUMN + "=?", new String[] { String
					.valueOf(productId) });
		} else if (categoryId != null) {
			deletedRows = db.delete("products_to_categories", CATEGORY_ID_COLUMN + "=?", new String[] { String
					.valueOf(categoryId) });
		}

		return deletedRows;
	}

	/**
	 * @param categoryId
	 *            ID of the category to fetch max sort order of
	 * @return
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int getMaxSortOrderByParentId(long categoryId) throws DatabaseNotOpenedException {
		int maxSortOrder = 0;

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		// An aggregate without GROUP BY returns exactly one row even when nothing matches, so the
		// count check passes. With no links in the category, max is NULL, which SQLite reads back
		// as 0. For sort orders 1, 3 and 7 the result is 7.
		String rawQuery = "SELECT max(" + SORT_ORDER_COLUMN + ")" + " FROM " + "products_to_categories"
				+ " WHERE " + CATEGORY_ID_COLUMN + "=?";

		Cursor c = db.rawQuery(rawQuery, new String[] { String.valueOf(categoryId) });

		if (c.getCount() > 0) {
			c.moveToFirst();
			// SQLite names the result column after the expression text, so this lookup must match
			// the string built in the query exactly.
			int sortOrderIndex = c.getColumnIndex("max(" + SORT_ORDER_COLUMN + ")");
			maxSortOrder = c.getInt(sortOrderIndex);
		}

		c.close();

		return maxSortOrder;
	}
	
	public synchronized long countRelationsByChildId(long childId) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");
		
		// Counts the links of one product by fetching every matching row and taking the cursor's
		// row count; the int count widens to the long return type.
		Cursor c = db.query("products_to_categories", null, PRODUCT_ID_COLUMN + "=?",
				new String[] { String.valueOf(childId) }, null, null, null);

		int count = c.getCount();
		
		c.close();
		
		return count;
	}

	public synchronized long update(String selection, String[] whereArgs, ContentValues values)
			throws DatabaseNotOpenedException, android.database.SQLException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		// selection and whereArgs pass to SQLite unchanged, so a null selection updates every row
		// of the table.
		return db.update("products_to_categories", values, selection, whereArgs);
	}

	@Override
	public synchronized Cursor executeSql(String sql, String[] whereArgs) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		// The caller receives an open cursor and is responsible for closing it.
		return db.rawQuery(sql, whereArgs);
	}
}
