/*
 * Holds one news item with its attached media list and optional author, presented through
 * INewCatalogModel's generic slots: Extra1 is the publication date, Extra2 the guid, Extra3 the
 * feed id, Extra4 the author id and Extra5 the time string. No server id is kept, so getServerId
 * returns 0 and setServerId has no effect. The media list and author are written after the scalar
 * fields and rebuilt through the MediaModel and PersonModel creators, so the parcel layouts of all
 * three classes must stay in step.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NewsModel implements INewCatalogModel {
    
    @SuppressWarnings("MissingPermission")
    public static final Parcelable.Creator<NewsModel> CREATOR = new Parcelable.Creator<NewsModel>() {
        public NewsModel createFromParcel(Parcel source) {
            return new NewsModel(source);
        }

        public NewsModel[] newArray(int size) {
            return new NewsModel[size];
        }
    };
    private long id;
    private int featureId;
    private int type;
    private int isUpdated = 1;
    private int isDeleted = 0;
    private int isPublic = 0;
    private long feedId;
    private String guid = "";
    private String name = "";
    private String description = "";
    private long authorId;
    private String url = "";
    private String pubDate = "";
    private String time = "";
    /**
     * Initialised to an empty list so the Parcel constructor has a list to fill, since field
     * initialisers run before the constructor body.
     */
    private List<MediaModel> media = new ArrayList<>();
    private PersonModel author;

    public NewsModel() {}

    /**
     * Mirrors writeToParcel: id, five ints, feedId and authorId, six strings, then the media list
     * and finally the author. Any change to one order must be made in the other.
     */
    public NewsModel(Parcel in) {
        this.id = in.readLong();
        this.featureId = in.readInt();
        this.type = in.readInt();
        this.isUpdated = in.readInt();
        this.isDeleted = in.readInt();
        this.isPublic = in.readInt();
        this.feedId = in.readLong();
        this.authorId = in.readLong();
        this.guid = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.pubDate = in.readString();
        this.time = in.readString();
        // readTypedList fills the existing list, rebuilding each entry with MediaModel.CREATOR.
        in.readTypedList(media, MediaModel.CREATOR);
        // PersonModel's class loader lets the Parcel resolve the concrete class name that
        // writeParcelable stored and find its CREATOR; a null author comes back as null.
        this.author = in.readParcelable(PersonModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.featureId);
        dest.writeInt(this.type);
        dest.writeInt(this.isUpdated);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.isPublic);
        dest.writeLong(this.feedId);
        dest.writeLong(this.authorId);
        dest.writeString(this.guid);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.pubDate);
        dest.writeString(this.time);
        // writeTypedList writes the element count followed by each MediaModel's own writeToParcel
        // output.
        dest.writeTypedList(this.media);
        dest.writeParcelable(this.author, flags);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setServerId(long serverId) {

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
        this.description = description;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setExtra1(String extra1) {
        this.pubDate = extra1;
    }

    @Override
    public void setExtra2(String extra2) {
        this.guid = extra2;
    }

    @Override
    public void setExtra3(long extra3) {
        // Extra3 keeps the feed id at full long width, unlike FeedModel, which narrows its extras
        // to int.
        this.feedId = extra3;
    }

    @Override
    public void setExtra4(long extra4) {
        this.authorId = extra4;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list also show up in
     * getMedia and in what writeToParcel sends.
     */
    public void setMedia(List<MediaModel> media) {
        this.media = media;
    }

    public void setAuthor(PersonModel author) {
        this.author = author;
    }

    @Override
    public void setExtra5(String extra5) {
        this.time = extra5;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getServerId() {
        return 0;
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
        return pubDate;
    }

    @Override
    public String getExtra2() {
        return guid;
    }

    @Override
    public long getExtra3() {
        return feedId;
    }

    @Override
    public long getExtra4() {
        return authorId;
    }

    @Override
    public String getExtra5() {
        return time;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public List<MediaModel> getMedia() {
        return media;
    }

    public PersonModel getAuthor() {
        return author;
    }

}
