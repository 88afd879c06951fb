/*
 * Looks up a user group's server id in the local user-groups table, either by owning user id or by
 * element key. Each lookup opens its own adapter and reads server_id from the first matching row
 * only. It closes the cursor and database in finally, which runs even after the returns inside
 * try. A result of 0 means either no match or a caught database error, so callers cannot tell the
 * two apart.
 */
package dk.alririo.platforms.bmp.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.db.UserGroupsTableDbAdapter;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.UserModel;

public class UserGroupUtils {

	private static UserGroupUtils instance;

	/**
	 * Synchronized on the instance, so through the singleton this method and
	 * getAccessGroupByElementKey run one at a time. A null user fails before any database is
	 * opened.
	 */
	public synchronized long getUserGroupId(UserModel user, Context context) throws NullPointerException {

		if(user==null) {
			throw new NullPointerException("the UserModel is null");
		}

		final String LOCAL_WHERE = "owner_user_id=?";
		UserGroupsTableDbAdapter userGroupsTableDbAdapter = new UserGroupsTableDbAdapter(context);
		userGroupsTableDbAdapter.openReadableDatabase();
		Cursor cursor = null;
		try {
			// The user id is bound as a string selection argument for the owner_user_id
			// placeholder.
			cursor = userGroupsTableDbAdapter.fetch(LOCAL_WHERE, new String[]{ String.valueOf(user.getUserId()) }, null, null, null);
			if((cursor!=null) && (cursor.moveToFirst())) { // if bmpuser has one userGroup
				int columnIndex = cursor.getColumnIndex("server_id");
				return cursor.getLong(columnIndex);
			} else {
				return 0L;
			}

		} catch (DatabaseNotOpenedException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
			userGroupsTableDbAdapter.closeDatabase();
		}

		return 0L;
	}
	
	public synchronized long getAccessGroupByElementKey(String elementKey, Context context) {
		
		final String LOCAL_WHERE = "element_key=?";
		UserGroupsTableDbAdapter userGroupsTableDbAdapter = new UserGroupsTableDbAdapter(context);
		userGroupsTableDbAdapter.openReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = userGroupsTableDbAdapter.fetch(LOCAL_WHERE, new String[]{ elementKey }, null, null, null);
			if((cursor!=null) && (cursor.moveToFirst())) { // if the element key matches a userGroup
				int columnIndex = cursor.getColumnIndex("server_id");
				return cursor.getLong(columnIndex);
			} else {
				return 0L;
			}

		} catch (DatabaseNotOpenedException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
			userGroupsTableDbAdapter.closeDatabase();
		}

		return 0L;
		
	}


	public static UserGroupUtils getInstance () {
		if(instance==null) {
			instance = new UserGroupUtils();
		}
		return instance;
	}

}
