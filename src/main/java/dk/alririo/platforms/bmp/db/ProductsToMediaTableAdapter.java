/*
 * Reads and writes rows of the products_to_media table, where each row links a media item to a
 * product with a sort position. Each implemented operation checks that the inherited db handle is
 * non-null and open, and throws DatabaseNotOpenedException if it is not, before issuing a
 * parameterised query. In a StandardRelationModel the media id is the elementId (child) and the
 * product id is the parentId. This is the reverse of the product's role in products_to_categories.
 * Methods are synchronized on the adapter instance, so calls through it are serialised.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

import java.sql.SQLException;
import java.util.ArrayList;

public class ProductsToMediaTableAdapter extends AbstractDbAdapter implements
		IDbRelationAdapter<StandardRelationModel> {
	/**
	 * Column names of products_to_media. media_id is the child side and prod_id the parent side of
	 * each link, and _id is the row key that updateRow matches.
	 */
	public static final String ID_COLUMN = "_id";
	public static final String MEDIA_ID_COLUMN = "media_id";
	public static final String PRODUCT_ID_COLUMN = "prod_id";
	public static final String SORT_ORDER_COLUMN = "sort_order";

	/**
	 * Default constructor
	 * 
	 * @param context
	 */
	public ProductsToMediaTableAdapter(Context context) {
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
		values.put(MEDIA_ID_COLUMN, record.elementId);
		values.put(PRODUCT_ID_COLUMN, record.parentId);
		values.put(SORT_ORDER_COLUMN, record.sortOrder);

		// insertOrThrow raises an SQLException on failure rather than returning -1, so a returned
		// value is a real row id.
		return db.insertOrThrow("products_to_media", null, values);
	}

	/**
	 * @return number of updated rows
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int updateRow(StandardRelationModel record) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(MEDIA_ID_COLUMN, record.elementId);
		values.put(PRODUCT_ID_COLUMN, record.parentId);
		values.put(SORT_ORDER_COLUMN, record.sortOrder);

		// Updates the row whose _id equals record.id, rewriting media, product and sort order; 0
		// means no row has that id.
		int rowsAffected = db.update("products_to_media", values, ID_COLUMN + "=?",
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
		values.put(MEDIA_ID_COLUMN, updateId);

		// Repoints all links of media oldId to updateId. For example, media 4 becoming 12 keeps
		// every product and sort order that media 4 had. Returns the number of links changed.
		int rowsAffected = db.update("products_to_media", values, MEDIA_ID_COLUMN + "=?",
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
		values.put(PRODUCT_ID_COLUMN, updateId);

		// All links whose prod_id equals oldId move to product updateId, carrying their media ids
		// and sort orders along.
		int rowsAffected = db.update("products_to_media", values, PRODUCT_ID_COLUMN + "=?",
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
	 * @return ArrayList of relations matching the given product and/or media
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized ArrayList<StandardRelationModel> fetchRows(Long productId, Long mediaId)
			throws DatabaseNotOpenedException {
		ArrayList<StandardRelationModel> data = new ArrayList<StandardRelationModel>();

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		Cursor c = null;

		// With both ids the query finds the one media–product pairing, and with one id it returns
		// every link on that side. With neither id, c stays null and an empty list is returned.
		if (productId != null && mediaId != null) {
			// The arguments are given media first and product second to match the placeholders,
			// not the order of the method's parameters.
			c = db.query("products_to_media", null, MEDIA_ID_COLUMN + "=? AND " + PRODUCT_ID_COLUMN + "=?",
					new String[] { String.valueOf(mediaId), String.valueOf(productId) }, null, null, null);
		} else if (productId != null) {
			c = db.query("products_to_media", null, PRODUCT_ID_COLUMN + "=?", new String[] { String
					.valueOf(productId) }, null, null, null);
		} else if (mediaId != null) {
			c = db.query("products_to_media", null, MEDIA_ID_COLUMN + "=?", new String[] { String
					.valueOf(mediaId) }, null, null, null);
		}

		if (c != null) {
			// Indexes are resolved once before the loop, since all rows share the same columns.
			int rowIdColumnIndex = c.getColumnIndex(ID_COLUMN);
			int mediaIdColumnIndex = c.getColumnIndex(MEDIA_ID_COLUMN);
			int prodIdColumnIndex = c.getColumnIndex(PRODUCT_ID_COLUMN);
			int sortOrderColumnIndex = c.getColumnIndex(SORT_ORDER_COLUMN);

			StandardRelationModel relation;

			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Loop through all entries and make a list of relations
					relation = new StandardRelationModel();

					relation.id = c.getLong(rowIdColumnIndex);
					// media_id fills elementId and prod_id fills parentId, the same mapping
					// insertRow and updateRow use, so a fetched model can be written back
					// unchanged.
					relation.elementId = c.getLong(mediaIdColumnIndex);
					relation.parentId = c.getLong(prodIdColumnIndex);
					relation.sortOrder = c.getInt(sortOrderColumnIndex);

					data.add(relation);

					c.moveToNext();
				}
			}
			// Closed after copying, since the returned models keep only plain values.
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
	public synchronized int deleteRow(Long productId, Long mediaId) throws DatabaseNotOpenedException {
		int deletedRows = 0;

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		// Both ids delete one pairing, and a single id deletes all links on that side. With no id
		// nothing is deleted and 0 is returned.
		if (productId != null && mediaId != null) {
			deletedRows = db.delete("products_to_media", MEDIA_ID_COLUMN + "=? AND " + PRODUCT_ID_COLUMN
					+ "=?", new String[] { String.valueOf(mediaId), String.valueOf(productId) });
		} else if (productId != null) {
			deletedRows = db.delete("products_to_media", PRODUCT_ID_COLUMN + "=?", new String[] { String
					.valueOf(productId) });
		} else if (mediaId != null) {
			deletedRows = db.delete("products_to_media", MEDIA_ID_COLUMN + "=?", new String[] { String
					.valueOf(mediaId) });
		}

		return deletedRows;
	}
	
	/**
	 * @param prodId
	 *            ID of the product to fetch max sort order of
	 * @return
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized int getMaxSortOrderByParentId(long prodId) throws DatabaseNotOpenedException {
		int maxSortOrder = 0;

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		// An aggregate without GROUP BY yields exactly one row. With no media on the product, max
		// is NULL and is read back as 0. Sort orders 2 and 5 give 5.
		String rawQuery = "SELECT max(" + SORT_ORDER_COLUMN + ")" + " FROM " + "products_to_media"
				+ " WHERE " + PRODUCT_ID_COLUMN + "=?";

		Cursor c = db.rawQuery(rawQuery, new String[] { String.valueOf(prodId) });

		if (c.getCount() > 0) {
			c.moveToFirst();
			// The lookup uses the exact expression text, because SQLite names the result column
			// after it.
			int sortOrderIndex = c.getColumnIndex("max(" + SORT_ORDER_COLUMN + ")");
			maxSortOrder = c.getInt(sortOrderIndex);
		}

		c.close();

		return maxSortOrder;
	}
	
	public synchronized long countRelationsByChildId(long parentId) throws SQLException {
		return 0;
	}

	@Override
	public synchronized long update(String selection, String[] whereArgs, ContentValues values)
			throws DatabaseNotOpenedException, android.database.SQLException {
		return 0;
	}
	
	public synchronized Cursor executeSql(String sql, String[] whereArgs) throws DatabaseNotOpenedException {
		return null;
	}

}
