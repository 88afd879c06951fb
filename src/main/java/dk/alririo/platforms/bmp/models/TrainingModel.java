/*
 * A training entry that implements ICatalogModel and can be passed between Android components as a
 * Parcel. It carries its media and exercise relation lists and a StandardRelationModel. Many
 * interface members have no backing field here: those getters return 0, false or null, and the
 * matching setters keep nothing. writeToParcel and the Parcel constructor must handle the fields
 * in one shared order.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TrainingModel implements ICatalogModel {
    public long id;
    public long serverId;
    public long parentTagId;
    /**
     * Defaults to 0; it is part of the Parcel data but is not exposed through the interface.
     */
    public long productId = 0;

    public int type = 0;
    public int rating = 0;
    public int featureId = 0;
    public String name = "";
    public String desc = "";
    public String jsonData = "";
    public String executionDate = "";
    public String ratingDescription = "";

    public StandardRelationModel relation;

    public ArrayList<MediaModel> mediaData = new ArrayList<MediaModel>();
    /**
     * Each entry links this training to an exercise with a sort order, a duration and a name; the
     * list is rebuilt with TrainingToExerciseRelationModel.CREATOR.
     */
    public ArrayList<TrainingToExerciseRelationModel> exercisesData = new ArrayList<TrainingToExerciseRelationModel>();

    public TrainingModel() {
        // Only this constructor creates a relation; the Parcel constructor takes whatever was
        // written, which may be null.
        relation = new StandardRelationModel();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // executionDate is written before jsonData, and the Parcel constructor must read them in
        // the same order. featureId is not written at all.
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeLong(this.parentTagId);
        dest.writeLong(this.productId);
        dest.writeInt(this.type);
        dest.writeInt(this.rating);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.executionDate);
        dest.writeString(this.jsonData);
        dest.writeString(this.ratingDescription);
        dest.writeTypedList(this.mediaData);
        dest.writeTypedList(this.exercisesData);
        dest.writeParcelable(this.relation, flags);
    }

    /**
     * Mirrors writeToParcel. featureId is not read, so an instance rebuilt through CREATOR has
     * featureId 0.
     */
    public TrainingModel(Parcel in) {
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.parentTagId = in.readLong();
        this.productId = in.readLong();
        this.type = in.readInt();
        this.rating = in.readInt();
        this.name = in.readString();
        this.desc = in.readString();
        this.executionDate = in.readString();
        this.jsonData = in.readString();
        this.ratingDescription = in.readString();
        // Both lists start empty from their field initializers and are filled in place here.
        in.readTypedList(this.mediaData, MediaModel.CREATOR);
        in.readTypedList(this.exercisesData, TrainingToExerciseRelationModel.CREATOR);
        this.relation = in.readParcelable(StandardRelationModel.class.getClassLoader());
    }

    @Override
    public ArrayList<MediaModel> getMedia() {
        return mediaData;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getServerId() {
        return this.serverId;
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
        // There is no extraData field here, so this always returns null.
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getIsExpanded() {
        return 0;
    }

    @Override
    public long getParentTagId() {
        return this.parentTagId;
    }

    @Override
    public int getIconResourceId() {
        return 0;
    }

    @Override
    public int getFeatureId() {
        return this.featureId;
    }

    @Override
    public int getIsUpdated() {
        return 0;
    }

    @Override
    public int getIsDeleted() {
        return 0;
    }

    @Override
    public long getReaderGroupId() {
        // Group ids, the created timestamp, the public flags and the element key are not stored in
        // this class, so these getters return fixed values.
        return 0;
    }

    @Override
    public long getWriterGroupId() {
        return 0;
    }

    @Override
    public ArrayList<MediaModel> getMediaData() {
        return this.mediaData;
    }

    @Override
    public int getSortOrder() {
        return 0;
    }

    @Override
    public boolean getIsPublic() {
        return false;
    }

    @Override
    public int getPublic() {
        return 0;
    }

    @Override
    public long getCreatedTimestamp() {
        return 0;
    }

    @Override
    public String getElementKey() {
        return null;
    }

    public void setServerId(long value) {
        this.serverId = value;
    }

    public void setParentTagId(long value) {
        this.parentTagId = value;
    }

    /**
     * This setter, like the others with empty bodies below, discards its value, because
     * TrainingModel has no field for it.
     */
    public void setIsPublic(int value) {

    }

    public void setIsUpdated(int value) {

    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setExtraData(String extraData) {

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortOrder(int value) {

    }

    public void setMediaData(ArrayList<MediaModel> data) {
        // Replaces the list reference rather than copying its contents.
        this.mediaData = data;
    }

    public void setType(int value) {
        this.type = value;
    }

    public void setDescription(String description) {
        this.desc = description;
    }

    public void setCollapsed(int value) {
    }

    public void setIsDeleted(int value) {
    }

    public void setIconResourceId(int value) {
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public void setReaderGroupId(long readerGroupId) {
    }

    public void setWriterGroupId(long writerGroupId) {
    }

    public void setCreatedTimestamp(long createdTimestamp) {
    }

    public void setElementKey(String elementKey) {

    }

    /**
     * Android calls createFromParcel to rebuild an instance through the Parcel constructor, and
     * newArray when it needs a typed array.
     */
    public static final Parcelable.Creator<TrainingModel> CREATOR = new Parcelable.Creator<TrainingModel>() {
        @Override
        public TrainingModel createFromParcel(Parcel source) {
            return new TrainingModel(source);
        }

        @Override
        public TrainingModel[] newArray(int size) {
            return new TrainingModel[size];
        }
    };
}
