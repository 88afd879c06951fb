/*
 * Groups the changes posted to a server in one sync: full tag, media and item objects for inserts
 * and edits, and only their ids for deletions.
 */
package dk.alririo.platforms.bmp.models;

import java.util.ArrayList;

public class SyncServerPostDataModel {

    public long lastServerSyncDateAsLong = 0;
    /**
     * Marked transient, so serialization that honours the Java transient modifier leaves it out.
     */
    public transient long userId = 0;

    public SyncObjectModel inserted = new SyncObjectModel();
    public SyncObjectModel edited = new SyncObjectModel();
    public SyncDeletedModel deleted = new SyncDeletedModel();

    /**
     * A non-static inner class, so each instance belongs to an enclosing SyncServerPostDataModel;
     * the field initializers above create them.
     */
    public class SyncObjectModel {
        public ArrayList<SyncTagModel> tags = new ArrayList<SyncTagModel>();
        public ArrayList<SyncMediaModel> mediainfos = new ArrayList<SyncMediaModel>();
        public ArrayList<SyncItemModel> items = new ArrayList<SyncItemModel>();
    }

    /**
     * Deletions hold only ids, not full objects.
     */
    public class SyncDeletedModel {
        public ArrayList<Long> tags = new ArrayList<Long>();
        public ArrayList<Long> mediainfos = new ArrayList<Long>();
        public ArrayList<Long> items = new ArrayList<Long>();
    }
}
