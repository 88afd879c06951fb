/*
 * Loads one category row from the categories table, by server id or by key, and builds a tree from
 * it. Its non-deleted child categories are attached recursively, and each level gets its
 * non-deleted products; the built tag is returned, or null. fetchTagWithChilds does this only when
 * the current user resolves to a nonzero user group, while fetchAllTagWithChilds skips that check.
 * Both open one readable adapter and pass it down through the recursive helpers. In finally they
 * close it and clear both cursor factories, and database errors are printed and end in null.
 */
package dk.alririo.platforms.bmp.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.config.ConfigUtils;
import dk.alririo.platforms.bmp.db.CategoriesTableDbAdapter;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.factory.ItemsCursorFactory;
import dk.alririo.platforms.bmp.factory.TagsCursorFactory;
import dk.alririo.platforms.bmp.models.UserModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;

import java.util.ArrayList;
import java.util.List;

public class DbTagsDataUtils {

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static DbTagsDataUtils	instance;

	private DbTagsDataUtils() {
		super();
	}

	public static DbTagsDataUtils getInstance() {
		if (instance == null) {
			instance = new DbTagsDataUtils();
		}
		return instance;
	}

	public TagModel fetchTagWithChilds(long tagId, String tagKey, Context context) {
		BmpApplication app = BmpApplication.getInstance();
		UserModel user = app.getUserModel();

		// Picks the key column from tagId: for example tagId 42 gives WHERE server_id=? bound to
		// "42", while tagId 0 gives WHERE element_key=? bound to tagKey.
		String sql = "SELECT * FROM " + "categories" + " WHERE " + (tagId != 0 ? "server_id" : "element_key") + "=?";
		String[] args = null;
		if (tagId != 0) {
			args = new String[] { String.valueOf(tagId) };
		} else {
			args = new String[] { tagKey };
		}
		// Stays 0 when there is no user model, so the whole lookup is skipped and the method
		// returns null.
		long userGroupIdLong = 0;
		if (user != null) {
			userGroupIdLong = UserGroupUtils.getInstance().getUserGroupId(user, context);
		}
		if (userGroupIdLong != 0) {
			CategoriesTableDbAdapter adapter = new CategoriesTableDbAdapter(context);
			adapter.openReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = adapter.executeSql(sql, args);
				TagModel tag;
				// Only the first matching row is used; with no match the method falls through to
				// null.
				if (cursor != null && cursor.moveToFirst()) {
					tag = TagsCursorFactory.FACTORY.createFromCursor(cursor);
					if (tag != null) {
						ConfigUtils.getInstance(context).getConfig();
						// Children of a parent id whose is_deleted equals the bound value, ordered
						// by sort_order and then by newest server_id first; the helpers bind the
						// parent's server id and "0".
						String sqlTags = "SELECT * FROM " + "categories" + " WHERE " + "parent_tag_id" + "=? AND " + "is_deleted" + "=?" + " ORDER BY " + "sort_order" + " ASC, " + "server_id" + " DESC";
						// Products linked to a category through the join table, excluding deleted
						// products, ordered by sort_order and then by server_id ascending.
						String sqlItems = "SELECT * FROM " + "products" + " INNER JOIN " + "products_to_categories" + " ON " + "products.server_id" + "=" + "products_to_categories" + "." + "prod_id" + " WHERE " + "products_to_categories" + "." + "cat_id" + "=? AND " + "products.is_deleted" + "=?" + " ORDER BY " + "sort_order" + " ASC," + "server_id" + " ASC";
						List<TagModel> tags = fetchTagChilds(tag, adapter, sqlTags, sqlItems);
						if (tags != null) {
							tag.addTagsAll(tags);
						}
						// Returns the same tag object after its own products have been appended.
						return fetchTagItems(tag, adapter, sqlItems);
					}
				}
				
			} catch (DatabaseNotOpenedException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (net.sqlcipher.SQLException e) {
				e.printStackTrace();
			}finally{
				// The finally block runs on every exit, including the return above, so the
				// database closes and the factories clear only after the whole tree is built.
				adapter.closeDatabase();
				ItemsCursorFactory.FACTORY.clear();
				TagsCursorFactory.FACTORY.clear();
				if(cursor != null){
					cursor.close();
				}
			}
		}
		return null;
	}
	
	/**
	 * Does the same lookup and tree building as fetchTagWithChilds, but runs whatever the user or
	 * user group.
	 */
	public TagModel fetchAllTagWithChilds(long tagId, String tagKey, Context context) {
		BmpApplication app = BmpApplication.getInstance();
		app.getUserModel();

		String sql = "SELECT * FROM " + "categories" + " WHERE " + (tagId != 0 ? "server_id" : "element_key") + "=?";
		String[] args = null;
		if (tagId != 0) {
			args = new String[] { String.valueOf(tagId) };
		} else {
			args = new String[] { tagKey };
		}
				
			CategoriesTableDbAdapter adapter = new CategoriesTableDbAdapter(context);
			adapter.openReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = adapter.executeSql(sql, args);
				TagModel tag;
				if (cursor != null && cursor.moveToFirst()) {
					tag = TagsCursorFactory.FACTORY.createFromCursor(cursor);
					if (tag != null) {
						ConfigUtils.getInstance(context).getConfig();
						String sqlTags = "SELECT * FROM " + "categories" + " WHERE " + "parent_tag_id" + "=? AND " + "is_deleted" + "=?" + " ORDER BY " + "sort_order" + " ASC, " + "server_id" + " DESC";
						String sqlItems = "SELECT * FROM " + "products" + " INNER JOIN " + "products_to_categories" + " ON " + "products.server_id" + "=" + "products_to_categories" + "." + "prod_id" + " WHERE " + "products_to_categories" + "." + "cat_id" + "=? AND " + "products.is_deleted" + "=?" + " ORDER BY " + "sort_order" + " ASC," + "server_id" + " ASC";
						List<TagModel> tags = fetchTagChilds(tag, adapter, sqlTags, sqlItems);
						if (tags != null) {
							tag.addTagsAll(tags);
						}
						return fetchTagItems(tag, adapter, sqlItems);
					}
				}
				
			} catch (DatabaseNotOpenedException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (net.sqlcipher.SQLException e) {
				e.printStackTrace();
			}finally{
				adapter.closeDatabase();
				ItemsCursorFactory.FACTORY.clear();
				TagsCursorFactory.FACTORY.clear();
				if(cursor != null){
					cursor.close();
				}
			}
		
		return null;
	}

	/**
	 * Builds the tree depth first: each child gets its own children and then its products before
	 * it is added, so the list comes back fully built. It returns null, not an empty list, when
	 * there are no children, and callers check for that. The outer cursor stays open while nested
	 * queries run on the same adapter. Exceptions are rethrown to the public method's handlers.
	 */
	private final List<TagModel> fetchTagChilds(TagModel model, CategoriesTableDbAdapter adapter, String sqlTags, String sqlItems) throws DatabaseNotOpenedException, SQLException, net.sqlcipher.SQLException {
		List<TagModel> list = null;
		Cursor cursor = null;
		// The first argument is the parent's server id and "0" matches is_deleted, so deleted
		// children are excluded.
		String[] args = { String.valueOf(model.getServerId()), "0" };
		try {

			cursor = adapter.executeSql(sqlTags, args);
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<TagModel>();
				do {
					TagModel tag = TagsCursorFactory.FACTORY.createFromCursor(cursor);
					List<TagModel> tags = fetchTagChilds(tag, adapter, sqlTags, sqlItems);
					if (tags != null) {
						tag.addTagsAll(tags);
					}
					tag = fetchTagItems(tag, adapter, sqlItems);
					list.add(tag);
				} while (cursor.moveToNext());
			}
		} catch (DatabaseNotOpenedException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (net.sqlcipher.SQLException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Appends one item per product row for the model's server id and returns the same model,
	 * unchanged when there are no rows.
	 */
	private final TagModel fetchTagItems(TagModel model, CategoriesTableDbAdapter adapter, String sqlItems) throws DatabaseNotOpenedException, SQLException, net.sqlcipher.SQLException {
		Cursor cursor = null;
		String[] args = { String.valueOf(model.getServerId()), "0" };
		try {
			cursor = adapter.executeSql(sqlItems, args);
			if (cursor != null && cursor.moveToFirst()) {
			
				do {
					model.addItem(ItemsCursorFactory.FACTORY.createFromCursor(cursor));
				} while (cursor.moveToNext());
			}
		} catch (DatabaseNotOpenedException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (net.sqlcipher.SQLException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return model;
	}
}
