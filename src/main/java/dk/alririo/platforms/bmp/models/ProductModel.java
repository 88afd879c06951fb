/*
 * A catalogue product that can be sent between Android components as a Parcel, with getters and
 * setters for the ICatalogModel contract. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, because each read takes the next value in sequence. The nested media
 * list is written and read with MediaModel.CREATOR, and the relation with StandardRelationModel.
 * CREATOR is the entry point Android uses to rebuild instances. ProductType lists the int values
 * that the type field can take.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProductModel implements ICatalogModel {
    public long id;
    public long serverId;
    public long parentTagId;
    /**
     * These private fields are reached only through their getters and setters and through the
     * Parcel round trip.
     */
    private long writerGroupId;
    private long readerGroupId;
    private long createdTimestamp;
    /**
     * Has no initializer, so it stays null until setElementKey or the Parcel constructor sets it;
     * writeString and readString carry a null through unchanged.
     */
    private String elementKey;

    /**
     * Starts at 0, which equals ProductType.STANDARD.getType().
     */
    public int type = 0;
    public byte selected = 0;
    /**
     * These int flags default to 1, 1 and 0. getIsPublic treats only an isPublic value of exactly
     * 1 as true.
     */
    public int isUpdated = 1;
    public int iconResourceId = 0;
    public int isPublic = 1;
    public int isDeleted = 0;
    public int featureId = 0;

    public String name = "";
    public String desc = "";
    public String jsonData = "";
    private String extraData = "";

    public StandardRelationModel relation;

    /**
     * Starts as an empty list, never null, so the Parcel constructor can fill it in place.
     */
    public ArrayList<MediaModel> mediaData = new ArrayList<MediaModel>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: the Parcel constructor reads the values back in exactly this order.
        // Adding or moving a write without the matching read shifts every later value into the
        // wrong field.
        dest.writeByte(this.selected);
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeLong(this.parentTagId);
        dest.writeLong(this.writerGroupId);
        dest.writeLong(this.readerGroupId);
        dest.writeLong(this.createdTimestamp);
        dest.writeInt(this.type);
        dest.writeInt(this.isUpdated);
        dest.writeInt(this.iconResourceId);
        dest.writeInt(this.isPublic);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.featureId);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.jsonData);
        dest.writeString(this.extraData);
        dest.writeString(this.elementKey);
        // The media list and then the relation go last, matching the final two reads in the Parcel
        // constructor.
        dest.writeTypedList(this.mediaData);
        dest.writeParcelable(this.relation, flags);
    }

    public ProductModel() {
    }

    public ProductModel(Parcel in) {
        this.selected = in.readByte();
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.parentTagId = in.readLong();
        this.writerGroupId = in.readLong();
        this.readerGroupId = in.readLong();
        this.createdTimestamp = in.readLong();
        this.type = in.readInt();
        this.isUpdated = in.readInt();
        this.iconResourceId = in.readInt();
        this.isPublic = in.readInt();
        this.isDeleted = in.readInt();
        this.featureId = in.readInt();
        this.name = in.readString();
        this.desc = in.readString();
        this.jsonData = in.readString();
        this.extraData = in.readString();
        this.elementKey = in.readString();
        in.readTypedList(this.mediaData, MediaModel.CREATOR);
        // The StandardRelationModel class loader is passed so the relation can be rebuilt; a
        // relation written as null reads back as null.
        this.relation = in.readParcelable(StandardRelationModel.class.getClassLoader());
    }

    @Override
    public ArrayList<MediaModel> getMedia() {
        return this.mediaData;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public long getServerId() {
        return this.serverId;
    }

    @Override
    public boolean getIsPublic() {
        // For example, isPublic 1 gives true, while 0 or 2 give false. getPublic returns the raw
        // int instead.
        return this.isPublic == 1;
    }

    @Override
    public int getPublic() {
        return this.isPublic;
    }

    @Override
    public int getIsUpdated() {
        return this.isUpdated;
    }

    @Override
    public int getIsDeleted() {
        return this.isDeleted;
    }

    @Override
    public long getParentTagId() {
        return this.parentTagId;
    }

    @Override
    public int getIconResourceId() {
        return this.iconResourceId;
    }

    @Override
    public String getDescription() {
        return this.desc;
    }

    @Override
    public String getJsonData() {
        return this.jsonData;
    }

    @Override
    public String getExtraData() {
        return this.extraData;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getIsExpanded() {
        // Always 0; setCollapsed does not change it.
        return 0;
    }

    @Override
    public int getSortOrder() {
        // Always 0, because setSortOrder discards its value.
        return 0;
    }

    public int getFeatureId() {
        return this.featureId;
    }

    public long getWriterGroupId() {
        return writerGroupId;
    }

    public long getReaderGroupId() {
        return readerGroupId;
    }

    /**
     * Returns the same list object as getMedia, so changes through either getter are visible to
     * the model.
     */
    public ArrayList<MediaModel> getMediaData() {
        return mediaData;
    }

    public byte getSelected() {
        return selected;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getElementKey() {
        return elementKey;
    }

    public void setSelected(byte selected) {
        this.selected = selected;
    }

    @Override
    public void setServerId(long value) {
        this.serverId = value;
    }

    @Override
    public void setParentTagId(long value) {
        this.parentTagId = value;
    }

    @Override
    public void setIsPublic(int value) {
        this.isPublic = value;
    }

    @Override
    public void setIsUpdated(int value) {
        this.isUpdated = value;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    @Override
    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setSortOrder(int value) {
    }

    @Override
    public void setDescription(String description) {
        this.desc = description;
    }

    @Override
    public void setCollapsed(int value) {
    }

    @Override
    public void setType(int value) {
        this.type = value;
    }

    @Override
    public void setIsDeleted(int value) {
        this.isDeleted = value;
    }

    @Override
    public void setIconResourceId(int value) {
        this.iconResourceId = value;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public void setMediaData(ArrayList<MediaModel> data) {
        // Replaces the list reference rather than copying its contents.
        this.mediaData = data;
    }

    public void setWriterGroupId(long writerGroupId) {
        this.writerGroupId = writerGroupId;
    }

    public void setReaderGroupId(long readerGroupId) {
        this.readerGroupId = readerGroupId;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setElementKey(String elementKey) {
        this.elementKey = elementKey;
    }

    /**
     * Android calls createFromParcel to rebuild an instance through the Parcel constructor, and
     * newArray when it needs a typed array.
     */
    public static final Parcelable.Creator<ProductModel> CREATOR = new Parcelable.Creator<ProductModel>() {
        @Override
        public ProductModel createFromParcel(Parcel source) {
            return new ProductModel(source);
        }

        @Override
        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

    /**
     * Maps each product kind to the int stored in the type field: STANDARD is 0, EXERCISE is -1
     * and TRAINING is -2.
     */
    public enum ProductType {
        STANDARD(0), EXERCISE(-1), TRAINING(-2);

        private int type;

        ProductType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

    }
}
