/*
 * A plain data holder for one media entry, used in the inserted and edited lists of
 * SyncServerPostDataModel. Its parent tag and parent item are boxed Longs, so either one can be
 * absent. The int public flag becomes a boolean.
 */
package dk.alririo.platforms.bmp.models;

public class SyncMediaModel {
    public long id;
    /**
     * Boxed, so each stays null when the constructor receives no parent of that kind.
     */
    public Long tagId, itemId;
    public String name, description, url, keyvalues, mimeType, binarychecksum;
    public long readerGroupId, writerGroupId, createdTimestamp;
    public String elementKey;
    public boolean isPublic;

    public SyncMediaModel(long _id, Long parentTagId, Long parentItemId, String _name, String _description,
                          String _url, String _mimeType, String _binarychecksum, int _isPublic,
                          long readerGroupId, long writerGroupId, long createdTimestamp, String elementKey) {
        this.id = _id;
        if (parentTagId != null) this.tagId = parentTagId;
        if (parentItemId != null) this.itemId = parentItemId;
        this.name = _name;
        this.description = _description;
        this.url = _url;
        this.binarychecksum = _binarychecksum;
        this.mimeType = _mimeType;
        // Only an argument of exactly 1 makes isPublic true.
        this.isPublic = _isPublic == 1;

        this.readerGroupId = readerGroupId;
        this.writerGroupId = writerGroupId;
        this.createdTimestamp = createdTimestamp;
        this.elementKey = elementKey;
    }
}
