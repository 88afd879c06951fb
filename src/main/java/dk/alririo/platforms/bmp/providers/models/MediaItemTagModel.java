/*
 * Parcelable model for one media attachment: the shared fields plus checksum, content and download
 * URLs, upload URI, MIME type and media type, all held as strings. Instances come from a shared
 * MediaItemTagBuilder, from the no-arg constructor and chaining setters, or from a Parcel through
 * CREATOR, which ItemModel also uses to read and write its media list. The parcel constructor and
 * writeToParcel must keep the same field order.
 */
package dk.alririo.platforms.bmp.providers.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItemTagModel extends AbstractBmpModel<MediaItemTagModel>
        implements Parcelable {

    /**
     * Used by ItemModel's parcel constructor to rebuild its media list, so the two classes' parcel
     * formats are read back as one stream.
     */
    public static final Parcelable.Creator<MediaItemTagModel> CREATOR = new Parcelable.Creator<MediaItemTagModel>() {
        public MediaItemTagModel[] newArray(int size) {
            return new MediaItemTagModel[size];
        }

        public MediaItemTagModel createFromParcel(Parcel source) {
            return new MediaItemTagModel(source);
        }
    };

    /**
     * Creates an empty model; {@link MediaItemTagBuilder} offers a
     * fluent interface instead.
     */
    public MediaItemTagModel() {

    }

    /**
     * Private: besides the public constructors, MediaItemTagBuilder.build is the only way to
     * construct a model from builder values.
     */
    private MediaItemTagModel(MediaItemTagBuilder builder) {
        super(builder);
        this.binarychecksum = builder.binarychecksum;
        this.contentURL = builder.contentURL;
        this.downloadURL = builder.downloadURL;
        this.uploadMediaUri = builder.uploadMediaUri;
        this.mimeType = builder.mimeType;
        this.mediaType = builder.mediaType;
    }

    /**
     * Reads in the same order writeToParcel writes: six longs, six ints, the four shared strings,
     * then the six media strings; a mismatch would shift every later value into the wrong field.
     */
    public MediaItemTagModel(Parcel in) {
        id = in.readLong();
        serverId = in.readLong();
        parentTagId = in.readLong();
        writerGroupId = in.readLong();
        readerGroupId = in.readLong();
        createdTimestamp = in.readLong();
        type = in.readInt();
        sortOrder = in.readInt();
        isUpdated = in.readInt();
        isPublic = in.readInt();
        isDeleted = in.readInt();
        featureId = in.readInt();
        name = in.readString();
        desc = in.readString();
        jsonData = in.readString();
        elementKey = in.readString();
        binarychecksum = in.readString();
        contentURL = in.readString();
        downloadURL = in.readString();
        uploadMediaUri = in.readString();
        mimeType = in.readString();
        mediaType = in.readString();
    }

    /**
     * The six media strings follow the shared fields, so inside ItemModel's stream each media
     * entry occupies the slots immediately after its predecessor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeLong(this.parentTagId);
        dest.writeLong(this.writerGroupId);
        dest.writeLong(this.readerGroupId);
        dest.writeLong(this.createdTimestamp);
        dest.writeInt(this.type);
        dest.writeInt(this.sortOrder);
        dest.writeInt(this.isUpdated);
        dest.writeInt(this.isPublic);
        dest.writeInt(this.isDeleted);
        dest.writeInt(featureId);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(jsonData);
        dest.writeString(elementKey);
        dest.writeString(binarychecksum);
        dest.writeString(contentURL);
        dest.writeString(downloadURL);
        dest.writeString(uploadMediaUri);
        dest.writeString(mimeType);
        dest.writeString(mediaType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The six media fields below are plain strings; no format is checked when they are set or
     * parcelled.
     */
    private String binarychecksum;

    private String contentURL;

    private String downloadURL;

    private String uploadMediaUri;

    private String mimeType;

    private String mediaType;

    /**
     * Setters return this typed as MediaItemTagModel, unlike the inherited setters, so chains that
     * mix both need the media setters first or a cast.
     */
    public MediaItemTagModel setBinarychecksum(String binarychecksum) {
        this.binarychecksum = binarychecksum;
        return this;
    }

    public MediaItemTagModel setContentURL(String contentURL) {
        this.contentURL = contentURL;
        return this;
    }

    public MediaItemTagModel setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
        return this;
    }

    public MediaItemTagModel setUploadMediaUri(String uploadMediaUri) {
        this.uploadMediaUri = uploadMediaUri;
        return this;
    }

    public MediaItemTagModel setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public MediaItemTagModel setMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public String getBinarychecksum() {
        return binarychecksum;
    }

    public String getContentURL() {
        return contentURL;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getUploadMediaUri() {
        return uploadMediaUri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getMediaType() {
        return mediaType;
    }

    /**
     * Carries the six media fields on top of the shared builder fields; build passes the builder
     * to the private model constructor.
     */
    public static final class MediaItemTagBuilder extends
            AbstractBmpModel.Builder<MediaItemTagModel> {

        /**
         * Created on first use and reused, so every caller shares one builder and its values
         * persist from one build to the next unless set again.
         */
        private static MediaItemTagBuilder instance;

        protected MediaItemTagBuilder() {
        }

        public final static MediaItemTagBuilder getInstance() {
            if (instance == null) {
                instance = new MediaItemTagBuilder();
            }
            return instance;
        }

        private String binarychecksum;

        private String contentURL;

        private String downloadURL;

        private String uploadMediaUri;

        private String mimeType;

        private String mediaType;

        public MediaItemTagBuilder setUploadMediaUri(String uploadMediaUri) {
            this.uploadMediaUri = uploadMediaUri;
            return this;
        }

        public MediaItemTagBuilder setContentURL(String contentURL) {
            this.contentURL = contentURL;
            return this;
        }

        public MediaItemTagBuilder setDownloadURL(String downloadURL) {
            this.downloadURL = downloadURL;
            return this;
        }

        public MediaItemTagBuilder setBinarychecksum(String binarychecksum) {
            this.binarychecksum = binarychecksum;
            return this;
        }

        public MediaItemTagBuilder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MediaItemTagBuilder setMediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Each call makes a new model from the builder's current values.
         */
        public MediaItemTagModel build() {
            return new MediaItemTagModel(this);
        }
    }
}
