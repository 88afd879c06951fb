/*
 * A plain data holder for one item, used in the inserted and edited lists of
 * SyncServerPostDataModel. The constructor turns the int public flag into a boolean and copies the
 * parent tag ids into the model's own list.
 */
package dk.alririo.platforms.bmp.models;

import java.util.ArrayList;
import java.util.List;

public class SyncItemModel {
    public long id;
    public List<Long> parentTagIds = new ArrayList<Long>();
    public String name, description, keyvalues;
    public boolean isPublic;
    public long readerGroupId, writerGroupId, createdTimestamp;
    public String elementKey;

    public SyncItemModel(long _id, List<Long> _parentTagIds, String _name, String _description, String _keyvalues,
                         int _isPublic, long readerGroupId, long writerGroupId, long createdTimestamp, String elementKey) {
        this.id = _id;
        // A null list leaves parentTagIds empty, and later changes to the caller's list do not
        // affect this copy.
        if (_parentTagIds != null) {
            this.parentTagIds.addAll(_parentTagIds);
        }
        this.name = _name;
        this.description = _description;
        this.keyvalues = _keyvalues;
        // Only 1 gives true; any other value, such as 0 or 2, gives false.
        this.isPublic = _isPublic == 1;

        this.readerGroupId = readerGroupId;
        this.writerGroupId = writerGroupId;
        this.createdTimestamp = createdTimestamp;
        this.elementKey = elementKey;
    }

}
