/*
 * Represents an exercise as an ICatalogModel and moves it between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel handle four longs, four ints, a float,
 * three strings, the media list and one relation in one shared order. Only some interface
 * properties have backing fields; the rest return fixed values (0 or null) and their setters
 * discard the argument, so values such as sort order or element key do not survive a set-then-get
 * round trip on this class.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Model for exercise elements.
 * Exercises are also special type of products with specified, length and exercise name
 */
public class ExerciseModel implements ICatalogModel {

    /**
     * Constructor
     * @param source a parcel
     */
    public ExerciseModel(Parcel source) {
        // Must mirror writeToParcel exactly; the float duration sits between the ints and the
        // strings, so moving it on one side would misread every later value.
        this.id = source.readLong();
        this.serverId = source.readLong();
        this.parentTagId = source.readLong();
        this.productId = source.readLong();
        this.type = source.readInt();
        this.isUpdated = source.readInt();
        this.isPublic = source.readInt();
        this.isDeleted = source.readInt();
        this.duration = source.readFloat();
        this.name = source.readString();
        this.desc = source.readString();
        this.jsonData = source.readString();
        // Appends into the list that the field initializer already created empty.
        source.readTypedList(mediaData, MediaModel.CREATOR);
        // Replaces the default StandardRelationModel created by the field initializer with the one
        // read, or with null if null was written.
        this.relation = source.readParcelable(StandardRelationModel.class.getClassLoader());
    }


    public ExerciseModel() {
        // Marks a newly built element as an exercise (-1); the Parcel constructor does not run
        // this line and takes type from the parcel instead.
        type = ExerciseModel.ProductType.EXERCISE.getType();
    }


    /**
     * Creator required by android to use parcelable
     */
    public static final Parcelable.Creator<ExerciseModel> CREATOR = new Parcelable.Creator<ExerciseModel>() {
        @Override
        public ExerciseModel createFromParcel(Parcel source) {
            return new ExerciseModel(source);
        }

        @Override
        public ExerciseModel[] newArray(int size) {
            return new ExerciseModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeLong(this.parentTagId);
        dest.writeLong(this.productId);
        dest.writeInt(this.type);
        dest.writeInt(this.isUpdated);
        dest.writeInt(this.isPublic);
        dest.writeInt(this.isDeleted);
        dest.writeFloat(this.duration);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.jsonData);
        dest.writeTypedList(this.mediaData);
        // The relation is written with its class name so readParcelable can choose its CREATOR;
        // flags are passed on unchanged.
        dest.writeParcelable(this.relation, flags);
    }

    /**
     * Same three codes as CategoryModel.CategoryType: STANDARD 0, EXERCISE -1, TRAINING -2; only
     * EXERCISE is used in this class.
     */
    public enum ProductType {
        STANDARD(0),
        EXERCISE(-1),
        TRAINING(-2);

        private int type;

        ProductType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public long id;
    public long serverId;
    public long parentTagId;
    public long productId;
    public int type = 0; //type. 0-Standard, -1- Exercise, -2 - Training
    public int isUpdated = 1; //flag indicating that an element has been modified
    public int isPublic = 1; //1 - public element, 0 - private element visible only for user that created it
    public int isDeleted = 0; //flag indicating that an element has been deleted
    public float duration = 0.0f; //duration of a training/exercise
    public String name = ""; //exercise name
    public String desc = ""; //description of content
    public String jsonData = ""; //extra data containing json object
    public ArrayList<MediaModel> mediaData = new ArrayList(); //contains images related to this exercise
    /**
     * Starts non-null so callers can use it before any relation is assigned; the field comment
     * limits an exercise to one relation.
     */
    public StandardRelationModel relation = new StandardRelationModel(); //just one relation is allowed

    @Override
    public ArrayList<MediaModel> getMedia() {
        return mediaData;
    }

    @Override
    public int getType() { return type; }

    @Override
    public long getServerId() { return serverId; }

    /**
     * No icon field here: always 0, and setIconResourceId ignores its argument.
     */
    @Override
    public int getIconResourceId() { return 0; }

    @Override
    public long getParentTagId() {
        // Returns the value setParentTagId stores, which is also parcelled.
        return parentTagId;
    }

    @Override
    public String getDescription() { return desc; }

    @Override
    public String getJsonData() { return jsonData; }

    @Override
    public String getExtraData() { return null; }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getIsDeleted() {
        return isDeleted;
    }

    @Override
    public boolean getIsPublic() {
        // Only a stored 1 counts as public; any other number gives false.
        return isPublic == 1;
    }

    @Override
    public int getPublic() {
        return isPublic;
    }

    @Override
    public int getIsUpdated() {
        return isUpdated;
    }

    /**
     * Always 0, since exercises keep no collapse state and setCollapsed does nothing.
     */
    @Override
    public int getIsExpanded() {
        return 0;
    }

    @Override
    public long getReaderGroupId() { return 0; }

    @Override
    public long getWriterGroupId() { return 0; }

    @Override
    public int getFeatureId() { return 0; }

    @Override
    public int getSortOrder() {
        return 0;
    }

    @Override
    public ArrayList<MediaModel> getMediaData() { return mediaData; }

    @Override
    public long getCreatedTimestamp() { return 0; }

    @Override
    public String getElementKey() { return null; }

    @Override
    public void setServerId(long value) { this.serverId = value; }

    @Override
    public void setParentTagId(long value) {
        this.parentTagId = value;
    }

    @Override
    public void setIsPublic(int value) { this.isPublic = value; }

    @Override
    public void setIsUpdated(int value) { this.isUpdated = value; }

    /**
     * Discards the argument; getFeatureId always returns 0.
     */
    @Override
    public void setFeatureId(int featureId) {
    }

    @Override
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }

    @Override
    public void setExtraData(String extraData) { }

    /**
     * Keeps the caller's list itself rather than a copy, so getMedia and getMediaData return that
     * same list.
     */
    @Override
    public void setMediaData(ArrayList<MediaModel> data) { this.mediaData = data; }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setDescription(String description) {
        this.desc = description;
    }

    @Override
    public void setType(int value) { this.type = value; }

    @Override
    public void setIsDeleted(int value) {
        this.isDeleted = value;
    }

    /**
     * Empty because there is no collapse field; getIsExpanded stays 0.
     */
    @Override
    public void setCollapsed(int value) { }

    @Override
    public void setSortOrder(int value) { }

    @Override
    public void setIconResourceId(int value) { }

    @Override
    public void setReaderGroupId(long readerGroupId) { }

    @Override
    public void setWriterGroupId(long writerGroupId) { }

    @Override
    public void setCreatedTimestamp(long createdTimestamp) { }

    @Override
    public void setElementKey(String elementKey) { }
}
