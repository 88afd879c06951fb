/*
 * Extends the platform media adapter with deletion of a whole list of media items. When the caller
 * already holds a transaction, the list is deleted directly. Otherwise the shared database is
 * opened, all deletions run in one transaction that is marked successful only if every item was
 * deleted, and the database is closed afterwards. Deletion stops at the first item that fails.
 */
package com.lansanix.mypso.accesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;

import java.util.List;

public class MediaAdapter extends dk.alririo.platforms.bmp.accesslayer.MediaAdapter {

    public MediaAdapter(Context activity) {
        super(activity);
    }

    public MediaAdapter(Context activity, GeneralDbAdapter adapter) {
        super(activity, adapter);
    }

    public boolean deleteMedia(List<MediaItemTagModel> media, boolean inTransaction) {

        // One ContentValues is shared by every single-item delete in the list.
        ContentValues toAdd = new ContentValues();

        if (inTransaction) {
            return deleteMedia(media, toAdd);
        } else {

            // With no adapter nothing is deleted, and true is still returned.
            if (adapter != null) {
                adapter.openWritableDatabase();
                adapter.beginTransaction();
                try {
                    boolean successfull = deleteMedia(media, toAdd);
                    if (!successfull) {

                        // Ends the transaction without marking it successful; the finally block
                        // then ends it and closes the database again.
                        adapter.endTransaction();
                        adapter.closeDatabase();
                        return false;
                    }
                    adapter.setTranasactionSuccessfull();

                } catch (SQLException ex) {
                    ex.printStackTrace();
                    return false;
                } finally {
                    adapter.endTransaction();
                    adapter.closeDatabase();
                }
            }
        }
        return true;
    }

    public boolean deleteMedia(List<MediaItemTagModel> media, ContentValues toAdd) {
        for (MediaItemTagModel singleMedia : media) {
            // Returns false at the first failed item, leaving the remaining items untouched.
            if (!deleteMedia(singleMedia, toAdd))
                return false;
        }
        return true;
    }
}
