/*
 * A plain data holder for one tag, with its parent tag, sort position and the ids of its items.
 * The constructor turns the int public flag into a boolean.
 */
package dk.alririo.platforms.bmp.models;

public class SyncTagModel {
    public long id;
    public long parentTagId = 0;
    /**
     * Holds the caller's array itself rather than a copy, so later changes to that array are
     * visible here.
     */
    public long[] items;
    public String name, description, keyvalues;
    public long readerGroupId, writerGroupId, createdTimestamp;
    public String elementKey;
    public boolean isPublic;
    public int sortOrder;

    public SyncTagModel(long _id, long _parentTagId, int _sortOrder, String _name, String _description,
                        String _keyvalues, int _isPublic, long readerGroupId, long writerGroupId, long createdTimestamp, String elementKey, long[] items) {
        this.id = _id;
        this.parentTagId = _parentTagId;
        this.sortOrder = _sortOrder;
        this.name = _name;
        this.description = _description;
        this.keyvalues = _keyvalues;
        // Only 1 gives true; any other value gives false.
        this.isPublic = _isPublic == 1;
        this.items = items;

        this.readerGroupId = readerGroupId;
        this.writerGroupId = writerGroupId;
        this.createdTimestamp = createdTimestamp;
        this.elementKey = elementKey;
    }
}
