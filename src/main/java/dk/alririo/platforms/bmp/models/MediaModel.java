/*
 * Describes one media item, covering its file size, checksum, content, download and upload
 * locations, MIME and media type, access groups and state flags, as a Parcelable that fits the
 * ICatalogModel contract. Members tied to tags, sorting, JSON or nested media have no storage
 * here, so their getters return 0 or null and their setters discard the value. The Parcel
 * constructor and writeToParcel share one fixed field order. The nested enums list media formats
 * and map upload kinds to int codes.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MediaModel implements ICatalogModel {

    @SuppressWarnings("MissingPermission")
    public static final Parcelable.Creator<MediaModel> CREATOR = new Parcelable.Creator<MediaModel>() {
        public MediaModel createFromParcel(Parcel source) {
            return new MediaModel(source);
        }

        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };
    /**
     * A fresh item starts with isUploaded, isUpdated and isPublic at 1 and isDownloaded and
     * isDeleted at 0; a Parcel read replaces them all.
     */
    public long size = 0;
    public int isDownloaded = 0;
    public int isUploaded = 1;
    public int isUpdated = 1;
    public int isPublic = 1;
    public int isDeleted = 0;
    public int featureId = 0;
    public long id;
    public String binarychecksum = "";
    public String contentURL = "";
    public String downloadURL = "";
    public long serverId;
    public String name = "";
    public String desc = "";
    private long writerGroupId;
    private long readerGroupId;
    private long createdTimestamp;
    public String type = "";
    public String mimeType = "";
    private String uploadMediaUri = "";
    /**
     * Unlike the other strings, this starts as null and is parcelled as null until setElementKey
     * is called.
     */
    private String elementKey;

    public MediaModel() {}

    /**
     * Reads six longs, six ints and then nine strings in the same order writeToParcel writes them.
     * That order is the only link between the two methods, so changing one without the other
     * corrupts every later field.
     */
    public MediaModel(Parcel in) {
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.size = in.readLong();
        this.writerGroupId = in.readLong();
        this.readerGroupId = in.readLong();
        this.createdTimestamp = in.readLong();
        this.isDownloaded = in.readInt();
        this.isUploaded = in.readInt();
        this.isUpdated = in.readInt();
        this.isPublic = in.readInt();
        this.isDeleted = in.readInt();
        this.featureId = in.readInt();
        this.binarychecksum = in.readString();
        this.contentURL = in.readString();
        this.downloadURL = in.readString();
        this.uploadMediaUri = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.mimeType = in.readString();
        this.desc = in.readString();
        this.elementKey = in.readString();
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public int getIconResourceId() {
        return 0;
    }

    @Override
    public int getIsDeleted() {
        return isDeleted;
    }

    @Override
    public int getIsExpanded() {
        return 0;
    }

    @Override
    public boolean getIsPublic() {
        // Only the value 1 counts as public, so if isPublic holds 2 this returns false while
        // getPublic still returns 2.
        return isPublic == 1;
    }

    @Override
    public int getIsUpdated() {
        return isUpdated;
    }

    public String getContentURL() {
        return contentURL;
    }

    public String getUploadMediaUri() {
        return uploadMediaUri;
    }

    public String getBinarychecksum() {
        return binarychecksum;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int getPublic() {
        return isPublic;
    }

    @Override
    public String getJsonData() {
        return null;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public ArrayList<MediaModel> getMedia() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getParentTagId() {
        return 0;
    }

    @Override
    public long getServerId() {
        return serverId;
    }

    @Override
    public int getType() {
        // Returns 0 because the media kind is kept in the string field type, which getMediaType
        // returns.
        return 0;
    }

    public String getMediaType() {
        return type;
    }

    @Override
    public int getSortOrder() {
        return 0;
    }

    @Override
    public ArrayList<MediaModel> getMediaData() {
        return null;
    }

    @Override
    public int getFeatureId() {
        return featureId;
    }

    public long getSize() {
        return size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setMediaType(String mediaType) {
        this.type = mediaType;
    }

    /**
     * Stores the raw int without limiting it to 0 or 1, which is why getIsPublic compares against
     * 1.
     */
    @Override
    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    @Override
    public void setIsUpdated(int isUpdated) {
        this.isUpdated = isUpdated;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public void setBinarychecksum(String binarychecksum) {
        this.binarychecksum = binarychecksum;
    }

    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }

    public void setUploadMediaUri(String uploadMediaUri) {
        this.uploadMediaUri = uploadMediaUri;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public void setIsUploaded(int isUploaded) {
        this.isUploaded = isUploaded;
    }

    /**
     * Like the other empty-bodied setters below, this only satisfies the interface; the argument
     * is dropped and the matching getter returns a fixed 0 or null.
     */
    @Override
    public void setMediaData(ArrayList<MediaModel> mediaData) {

    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public void setParentTagId(long parentTagId) {

    }

    @Override
    public void setJsonData(String jsonData) {

    }

    @Override
    public void setExtraData(String extraData) {

    }

    @Override
    public void setSortOrder(int sortOrder) {

    }

    @Override
    public void setCollapsed(int collapsed) {

    }

    @Override
    public void setDescription(String description) {
        desc = description;
    }

    @Override
    public void setIconResourceId(int iconResourceId) {

    }

    @Override
    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    @Override
    public long getWriterGroupId() {
        return writerGroupId;
    }

    @Override
    public void setWriterGroupId(long writerGroupId) {
        this.writerGroupId = writerGroupId;
    }

    @Override
    public long getReaderGroupId() {
        return readerGroupId;
    }

    @Override
    public void setReaderGroupId(long readerGroupId) {
        this.readerGroupId = readerGroupId;
    }

    /**
     * The int type has no field here; the string media type is set through setMediaType instead.
     */
    @Override
    public void setType(int type) {

    }

    @Override
    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    @Override
    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    @Override
    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    @Override
    public String getElementKey() {
        return elementKey;
    }

    @Override
    public void setElementKey(String elementKey) {
        this.elementKey = elementKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes longs, then ints, then strings, matching the Parcel constructor; flags is unused
     * because nothing nested is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeLong(this.size);
        dest.writeLong(this.writerGroupId);
        dest.writeLong(this.readerGroupId);
        dest.writeLong(this.createdTimestamp);
        dest.writeInt(this.isDownloaded);
        dest.writeInt(this.isUploaded);
        dest.writeInt(this.isUpdated);
        dest.writeInt(this.isPublic);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.featureId);
        dest.writeString(this.binarychecksum);
        dest.writeString(this.contentURL);
        dest.writeString(this.downloadURL);
        dest.writeString(this.uploadMediaUri);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.mimeType);
        dest.writeString(this.desc);
        dest.writeString(this.elementKey);
    }

    /**
     * Names of media formats; this class keeps its own type as a plain string and does not store
     * one of these constants.
     */
    public enum MediaType {
        MEDIA_MP4,
        MEDIA_MP3,
        MEDIA_3GP,
        MEDIA_AVI,
        MEDIA_JPG,
        MEDIA_PNG,
        MEDIA_PDF,
        MEDIA_DOC,
        MEDIA_DOCX,
        MEDIA_MPEG,
        RSS_MEDIA
    }

    /**
     * Upload kinds carry explicit int codes, so stored numbers do not depend on the order in which
     * the constants are declared.
     */
    public enum MediaUploadType {
        GALLERY_ELEMENT(0),
        CONTACT_PICTURE(1);

        private int type;

        MediaUploadType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Searches all constants in turn: forValue(1) returns CONTACT_PICTURE, while forValue(2)
         * matches none and throws IllegalArgumentException instead of returning null.
         */
        public static MediaUploadType forValue(int value) throws IllegalArgumentException {
            MediaUploadType types[] = MediaUploadType.values();
            for (MediaUploadType type: types) {
                if (type.getType() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("there is no MediaUploadType for the provided type");
        }

    }

}
