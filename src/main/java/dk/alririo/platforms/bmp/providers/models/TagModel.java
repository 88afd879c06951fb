/*
 * Holds one tag row's fields, inherited from AbstractBmpModel, plus two display values and three
 * child lists: items, nested tags and media. An instance comes from the shared TagsBuilder, the
 * empty constructor, or a Parcel, and writeToParcel and the Parcel constructor must move the same
 * fields in the same order. The child lists stay null until the first add or parcel read. Until
 * then, or for an index at or past the end, the index getters and removers return null and the
 * size methods return 0.
 */
package dk.alririo.platforms.bmp.providers.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for {@link dk.alririo.platforms.bmp.providers.tags.Tags} table
 *
 * @see TagsBuilder
 * @see AbstractBmpModel
 */
public class TagModel extends AbstractBmpModel<TagModel> implements Parcelable {


    /**
     * Marked transient, so Java serialization skips both fields, yet writeToParcel still writes
     * them, so they do survive a parcel round trip.
     */
    private transient int collapseDetails;
    private transient int iconResourceId;

    /**
     * Like tags and media, this has no initializer and is created lazily by the add methods or by
     * the Parcel constructor.
     */
    private List<ItemModel> items;

    private List<TagModel> tags;
    private List<MediaItemTagModel> media;


    public TagModel() {
        super();
    }

    /**
     * getInstance hands back one lazily created builder shared by every caller, so values set on
     * it stay in place for every later build call until they are set again.
     */
    public static class TagsBuilder extends AbstractBmpModel.Builder<TagModel> {
        private static TagsBuilder instance;

        private int collapseDetails;
        private int iconResourceId;

        public static TagsBuilder getInstance() {
            if (instance == null) {
                instance = new TagsBuilder();
            }
            return instance;
        }

        @Override
        public TagModel build() {
            // The TagModel(TagsBuilder) constructor runs super(builder) for the shared fields,
            // then copies collapseDetails and iconResourceId.
            return new TagModel(this);
        }

        public TagsBuilder setCollapseDetails(int collapseDetails) {
            this.collapseDetails = collapseDetails;
            return this;
        }

        public TagsBuilder setIconResourceId(int iconResourceId) {
            this.iconResourceId = iconResourceId;
            return this;
        }


    }

    public TagModel(TagsBuilder builder) {
        super(builder);
        this.collapseDetails = builder.collapseDetails;
        this.iconResourceId = builder.iconResourceId;
    }

    /**
     * Reads six longs, eight ints, four strings and three typed lists, exactly in writeToParcel's
     * order. Moving or adding a field on only one side shifts every later value.
     */
    public TagModel(Parcel in) {
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.parentTagId = in.readLong();
        this.writerGroupId = in.readLong();
        this.readerGroupId = in.readLong();
        this.createdTimestamp = in.readLong();
        this.type = in.readInt();
        this.collapseDetails = in.readInt();
        this.sortOrder = in.readInt();
        this.iconResourceId = in.readInt();

        this.isUpdated = in.readInt();
        this.isPublic = in.readInt();
        this.isDeleted = in.readInt();
        this.featureId = in.readInt();
        this.name = in.readString();
        this.desc = in.readString();
        this.jsonData = in.readString();
        this.elementKey = in.readString();

        // A null list gets a fresh list built from the parcel; an existing list is filled in place
        // by readTypedList.
        if (this.items == null) {
            this.items = in.createTypedArrayList(ItemModel.CREATOR);
        } else {
            in.readTypedList(this.items, ItemModel.CREATOR);
        }
        if (this.tags == null) {
            // Child tags are rebuilt through TagModel.CREATOR, so each nested tag reads its own
            // full field set and child lists recursively.
            this.tags = in.createTypedArrayList(TagModel.CREATOR);
        } else {
            in.readTypedList(this.tags, TagModel.CREATOR);
        }
        if (this.media == null) {
            this.media = in.createTypedArrayList(MediaItemTagModel.CREATOR);
        } else {
            in.readTypedList(this.media, MediaItemTagModel.CREATOR);
        }
    }

    public static final Creator<TagModel> CREATOR = new Creator<TagModel>() {
        public TagModel[] newArray(int size) {
            return new TagModel[size];
        }

        public TagModel createFromParcel(Parcel source) {
            return new TagModel(source);
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeLong(this.parentTagId);
        dest.writeLong(this.writerGroupId);
        dest.writeLong(this.readerGroupId);
        dest.writeLong(this.createdTimestamp);
        dest.writeInt(this.type);
        dest.writeInt(this.collapseDetails);
        dest.writeInt(this.sortOrder);
        dest.writeInt(this.iconResourceId);

        dest.writeInt(this.isUpdated);
        dest.writeInt(this.isPublic);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.featureId);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.jsonData);
        dest.writeString(this.elementKey);
        // writeTypedList writes a marker for a null list, which createTypedArrayList reads back as
        // null, so a list never filled stays null after the round trip.
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.tags);
        dest.writeTypedList(this.media);
    }

    /**
     * On first use the argument is copied into a new ArrayList, so later adds don't touch the
     * caller's list; a null argument throws NullPointerException on both paths.
     */
    public void addItemsAll(List<ItemModel> items) {
        if (this.items == null) {
            this.items = new ArrayList<>(items);
        } else {
            this.items.addAll(items);
        }
    }

    public void addTagsAll(List<TagModel> tags) {
        if (this.tags == null) {
            this.tags = new ArrayList<>(tags);
        } else {
            this.tags.addAll(tags);
        }
    }

    public void addMediaAll(List<MediaItemTagModel> listOfMediaItemsTag) {
        if (this.media == null) {
            this.media = new ArrayList<>(listOfMediaItemsTag);
        } else {
            this.media.addAll(listOfMediaItemsTag);
        }
    }

    /**
     * Creates the list on the first call, so for example two addMedia calls on a fresh model give
     * getMediaSize() 2.
     */
    public void addMedia(MediaItemTagModel itemTag) {
        if (this.media == null) {
            this.media = new ArrayList<>();
        }
        this.media.add(itemTag);
    }

    public MediaItemTagModel getMedia(int index) {
        // Only an index at or past the end is caught: with size 2, index 2 returns null, while a
        // negative index reaches get and throws IndexOutOfBoundsException.
        if (this.media == null || this.media.size() <= index) {
            return null;
        }
        return this.media.get(index);
    }

    public MediaItemTagModel removeMedia(int index) {
        if (this.media == null || this.media.size() <= index) {
            return null;
        }
        return this.media.remove(index);
    }

    public void addItem(ItemModel itemModel) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.add(itemModel);
    }

    public ItemModel getItem(int index) {
        if (this.items == null || this.items.size() <= index) {
            return null;
        }
        return this.items.get(index);
    }

    public ItemModel removeItem(int index) {
        if (this.items == null || this.items.size() <= index) {
            return null;
        }
        return this.items.remove(index);
    }

    public void addTag(TagModel itemModel) {
        if (this.tags == null) {
            this.tags = new ArrayList<>();
        }
        this.tags.add(itemModel);
    }

    public TagModel getTag(int index) {
        if (this.tags == null || this.tags.size() <= index) {
            return null;
        }
        return this.tags.get(index);
    }


    /**
     * These getters return the live list, or null if nothing was added, so callers changing it
     * change this model.
     */
    public List<TagModel> getTags() {
        return this.tags;
    }

    public List<ItemModel> getItems() {
        return this.items;
    }

    public List<MediaItemTagModel> getMedia() {
        return this.media;
    }

    public TagModel removeTag(int index) {
        if (this.tags == null || this.tags.size() <= index) {
            return null;
        }
        return this.tags.remove(index);
    }

    /**
     * A null list counts as size 0, so callers can loop without a null check.
     */
    public int getMediaSize() {
        return this.media != null ? this.media.size() : 0;
    }

    public int getItemsSize() {
        return this.items != null ? this.items.size() : 0;
    }

    public int getTagsSize() {
        return this.tags != null ? this.tags.size() : 0;
    }


    public int getIconResourceId() {
        return iconResourceId;
    }

    public int getCollapseDetails() {
        return collapseDetails;
    }

    /**
     * Returns this so setters can be chained.
     */
    public TagModel setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
        return this;
    }

    public TagModel setCollapseDetails(int collapseDetails) {
        this.collapseDetails = collapseDetails;
        return this;
    }
}
