/*
 * A user group stored through the generic INewCatalogModel setters, passed as a Parcel and
 * compared by a derived hash. setExtra1 sets the element key and setExtra3 sets the owner user id.
 * The other generic setters keep nothing, and their getters return 0 or null. clone copies an
 * instance by writing it to a Parcel and reading it back through CREATOR. equals relies on
 * hashCode.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserGroupModel implements INewCatalogModel {
    /**
     * Private, so they change only through setId, setServerId, setName, setExtra1, setExtra3 and
     * the Parcel constructor.
     */
    private long id, serverId, ownerUserId;
    /**
     * Both start as empty strings, not null, so hashCode can call hashCode() on them for a new
     * instance.
     */
    private String name = "", elementKey = "";

    public UserGroupModel() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeLong(this.ownerUserId);
        dest.writeString(this.name);
        dest.writeString(this.elementKey);
    }

    @Override
    public void setId(long value) {
        this.id = value;
    }

    @Override
    public void setServerId(long value) {
        this.serverId = value;
    }

    /**
     * This setter, like the other generic setters with empty bodies, discards its value because
     * the class has no field for it.
     */
    @Override
    public void setFeatureId(int value) {

    }

    @Override
    public void setType(int value) {

    }

    @Override
    public void setIsUpdated(boolean value) {

    }

    @Override
    public void setIsDeleted(boolean value) {

    }

    @Override
    public void setIsPublic(boolean value) {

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

    }

    @Override
    public void setExtra1(String extra) {
        // The generic extra1 slot holds the element key, and getExtra1 returns it.
        this.elementKey = extra;
    }

    @Override
    public void setExtra2(String extra) {

    }

    @Override
    public void setExtra3(long value) {
        // The generic extra3 slot holds the owner user id, and getExtra3 returns it.
        this.ownerUserId = value;
    }

    @Override
    public void setExtra4(long value) {

    }

    @Override
    public void setExtra5(String value) {

    }

    /**
     * Reads the five values in the order writeToParcel writes them.
     */
    public UserGroupModel(Parcel in) {
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.ownerUserId = in.readLong();
        this.name = in.readString();
        this.elementKey = in.readString();
    }

    public long getId() {
        return this.id;
    }

    public long getServerId() {
        return this.serverId;
    }

    public int getFeatureId() {
        return 0;
    }

    public int getType() {
        return 0;
    }

    public int getIsUpdated() {
        return 0;
    }

    public int getIsDeleted() {
        return 0;
    }

    public int getIsPublic() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    public long getExtra3() {
        return ownerUserId;
    }

    public long getExtra4() {
        return 0;
    }

    public String getExtra5() {
        return null;
    }

    public String getExtra1() {
        return this.elementKey;
    }

    public String getExtra2() {
        return null;
    }

    @Override
    protected UserGroupModel clone() throws CloneNotSupportedException {
        // Writes the object into a pooled Parcel, moves back to the start, rebuilds a new instance
        // and recycles the Parcel. Without setDataPosition(0), the read would begin after the
        // written data. This never throws CloneNotSupportedException.
        Parcel p = Parcel.obtain();
        writeToParcel(p, 0);
        p.setDataPosition(0);
        UserGroupModel toReturn = UserGroupModel.CREATOR.createFromParcel(p);
        p.recycle();
        return toReturn;
    }

    /**
     * name and elementKey must not be null here. For example, id 5, serverId 7, name "a" (hash 97)
     * and elementKey "b" (hash 98) build the string "5:7:97:98", whose hashCode is returned.
     */
    @Override
    public int hashCode() {
        return new StringBuilder().append(this.id)
                .append(':').append(this.serverId)
                .append(':').append(this.name.hashCode())
                .append(':').append(this.elementKey.hashCode())
                .toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Returns true when o is a UserGroupModel with the same hashCode. That hash covers id,
        // serverId, name and elementKey, so two groups that differ only in ownerUserId compare
        // equal.
        boolean result = true;
        if (o == null) {
            if (this != null)
                result = false;
        } else if (!(o instanceof UserGroupModel)) {
            result = false;
        } else if (this.hashCode() != o.hashCode()) {
            result = false;
        }

        return result;
    }

    public static final Parcelable.Creator<UserGroupModel> CREATOR = new Parcelable.Creator<UserGroupModel>() {
        @Override
        public UserGroupModel createFromParcel(Parcel source) {
            return new UserGroupModel(source);
        }

        @Override
        public UserGroupModel[] newArray(int size) {
            return new UserGroupModel[size];
        }
    };
}
