/*
 * Represents a person, such as a news item's author, behind INewCatalogModel, keeping id, server
 * id, feature id, three flags, name, url and email. Email is exposed as Extra1, while type,
 * description and the other extras are not stored, so their setters have no effect and their
 * getters return 0 or null. The Parcel constructor and writeToParcel share one order, which
 * NewsModel relies on when it nests an author inside its own parcel.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonModel implements INewCatalogModel {

    // Needed so NewsModel can read its author back from a Parcel
    public static final Parcelable.Creator<PersonModel> CREATOR = new Parcelable.Creator<PersonModel>() {
        public PersonModel createFromParcel(Parcel source) {
            return new PersonModel(source);
        }

        public PersonModel[] newArray(int size) {
            return new PersonModel[size];
        }
    };
    private long id;
    private long serverId;
    private int featureId;
    /**
     * A new person starts as updated (1), not deleted (0) and not public (0); a Parcel read
     * replaces all three.
     */
    private int isUpdated = 1;
    private int isDeleted = 0;
    private int isPublic = 0;
    private String name = "";
    private String url = "";
    private String email = "";

    public PersonModel() {
    }

    /**
     * Reads two longs, four ints and three strings in the order writeToParcel writes them; unlike
     * the FeedModel and NewsModel layouts, there is no type int here.
     */
    public PersonModel(Parcel in) {
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.featureId = in.readInt();
        this.isUpdated = in.readInt();
        this.isDeleted = in.readInt();
        this.isPublic = in.readInt();
        this.name = in.readString();
        this.url = in.readString();
        this.email = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeInt(this.featureId);
        dest.writeInt(this.isUpdated);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.isPublic);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeString(this.email);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    @Override
    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    @Override
    public void setType(int type) {

    }

    @Override
    public void setIsUpdated(boolean isUpdated) {
        // true becomes 1 and false becomes 0, the form getIsUpdated returns.
        this.isUpdated = isUpdated ? 1 : 0;
    }

    @Override
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted ? 1 : 0;
    }

    @Override
    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic ? 1 : 0;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setDescription(String description) {

    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setExtra1(String extra1) {
        // Extra1 is the only extra slot with storage here; setExtra2 through setExtra5 drop their
        // arguments.
        this.email = extra1;
    }

    @Override
    public void setExtra2(String extra2) {

    }

    @Override
    public void setExtra3(long extra3) {

    }

    @Override
    public void setExtra4(long extra4) {

    }

    @Override
    public void setExtra5(String extra5) {

    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getServerId() {
        return serverId;
    }

    @Override
    public int getFeatureId() {
        return featureId;
    }

    @Override
    public int getIsUpdated() {
        return isUpdated;
    }

    @Override
    public int getIsDeleted() {
        return isDeleted;
    }

    @Override
    public int getIsPublic() {
        return isPublic;
    }

    @Override
    public int getType() {
        // Always 0, because no type is stored and setType ignores its argument.
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public long getExtra3() {
        return 0;
    }

    @Override
    public long getExtra4() {
        return 0;
    }

    @Override
    public String getExtra5() {
        return null;
    }

    @Override
    public String getExtra1() {
        return email;
    }

    @Override
    public String getExtra2() {
        return null;
    }

}
