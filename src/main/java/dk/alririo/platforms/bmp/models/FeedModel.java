/*
 * Holds one feed entry as a Parcelable value object behind the generic INewCatalogModel contract,
 * so callers read and write it through numbered extra slots rather than feed-specific accessors.
 * Extra1 carries the icon URL, Extra2 the title, and Extra3 and Extra4 the following and
 * subscribed counters, which are stored as ints. Flags are set from booleans and read back as 1 or
 * 0. The Parcel constructor and writeToParcel must visit the fields in the same order, because a
 * Parcel carries no field names.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedModel implements INewCatalogModel {

    @SuppressWarnings("MissingPermission")
    public static final Parcelable.Creator<FeedModel> CREATOR = new Parcelable.Creator<FeedModel>() {
        public FeedModel createFromParcel(Parcel source) {
            return new FeedModel(source);
        }

        public FeedModel[] newArray(int size) {
            return new FeedModel[size];
        }
    };
    private long id;
    private long serverId;
    private int featureId;
    private int type;
    /**
     * A new instance starts as updated (1), not deleted (0) and not public (0); these defaults
     * apply only to the no-arg constructor, since the Parcel constructor overwrites every field.
     */
    private int isUpdated = 1;
    private int isDeleted = 0;
    private int isPublic = 0;
    private int following = 0;
    private int subscribed = 0;
    private String name = "";
    private String title = "";
    private String desc = "";
    private String iconurl = "";
    private String url = "";

    public FeedModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: two longs, seven ints, then
     * five strings with url before iconurl. Adding or reordering a field on one side but not the
     * other shifts every later read onto the wrong field.
     */
    public FeedModel(Parcel in) {
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.featureId = in.readInt();
        this.type = in.readInt();
        this.isUpdated = in.readInt();
        this.isDeleted = in.readInt();
        this.isPublic = in.readInt();
        this.following = in.readInt();
        this.subscribed = in.readInt();
        this.name = in.readString();
        this.title = in.readString();
        this.desc = in.readString();
        this.url = in.readString();
        this.iconurl = in.readString();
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
        dest.writeInt(this.type);
        dest.writeInt(this.isUpdated);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.isPublic);
        dest.writeInt(this.following);
        dest.writeInt(this.subscribed);
        dest.writeString(this.name);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.url);
        dest.writeString(this.iconurl);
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
        this.type = type;
    }

    @Override
    public void setIsUpdated(boolean isUpdated) {
        // Stores the flag as 1 for true and 0 for false, the int form that getIsUpdated returns.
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
        this.desc = description;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setExtra1(String extra1) {
        // For feeds, the Extra1 slot holds the icon URL, and getExtra1 returns that same field.
        this.iconurl = extra1;
    }

    @Override
    public void setExtra2(String extra2) {
        this.title = extra2;
    }

    @Override
    public void setExtra3(long extra3) {
        // The narrowing cast keeps only the low 32 bits, so for example 4294967297L is stored as 1
        // and getExtra3 then returns 1; setExtra4 narrows the same way.
        this.following = (int) extra3;
    }

    @Override
    public void setExtra4(long extra4) {
        this.subscribed = (int) extra4;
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
    public int getType() {
        return type;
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
    public String getName() {
        return name;
    }

    @Override
    public String getExtra1() {
        return iconurl;
    }

    @Override
    public String getExtra2() {
        return title;
    }

    /**
     * Feeds keep no fifth extra, so this returns null whatever setExtra5 was given.
     */
    @Override
    public String getExtra5() {
        return null;
    }

    @Override
    public long getExtra3() {
        return following;
    }

    @Override
    public long getExtra4() {
        return subscribed;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
