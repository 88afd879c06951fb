/*
 * Parcelable item model that adds to the shared fields a list of MediaItemTagModel children and an
 * icon resource id. The parcel constructor and writeToParcel must keep the same field order; the
 * media list travels last through MediaItemTagModel.CREATOR, while the icon id is never parcelled.
 * Items are made through a single shared ItemsBuilder whose settings persist between builds.
 */
package dk.alririo.platforms.bmp.providers.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ItemModel extends AbstractBmpModel<ItemModel> implements
		Parcelable {

	public ItemModel() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: six longs, six ints, four
	 * strings, then the media list; changing one side requires the same change on the other.
	 */
	public ItemModel(Parcel in) {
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
		// media has no initializer, so it is null here and the list is created from the parcel.
		if (media == null)
			media = in.createTypedArrayList(MediaItemTagModel.CREATOR);
		else
			in.readTypedList(this.media, MediaItemTagModel.CREATOR);
	}

	/**
	 * Copies the base fields plus the icon id; the builder's collapseDetails value is not copied
	 * into the model.
	 */
	public ItemModel(ItemsBuilder builder) {
		super(builder);
		this.iconResourceId = builder.iconResourceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * iconResourceId is not written, so a copy read back from a parcel has icon id 0.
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
		dest.writeTypedList(media);
	}

	public static final Creator<ItemModel> CREATOR = new Creator<ItemModel>() {
		@Override
		public ItemModel[] newArray(int size) {
			return new ItemModel[size];
		}

		@Override
		public ItemModel createFromParcel(Parcel source) {
			return new ItemModel(source);
		}
	};

	/**
	 * transient keeps it out of Gson output, and it is not parcelled either, so it exists only on
	 * this in-memory instance.
	 */
	private transient int iconResourceId;

	private List<MediaItemTagModel> media;

	public int getIconResourceId() {
		return iconResourceId;
	}

	public ItemModel setIconResourceId(int iconResourceId) {
		this.iconResourceId = iconResourceId;
		return this;
	}

	/**
	 * The first call copies the given list into a new ArrayList, so later changes to the caller's
	 * list are not seen; later calls append. A null argument throws NullPointerException in either
	 * branch.
	 */
	public void addMediaAll(List<MediaItemTagModel> media) {
		if (this.media == null) {
			this.media = new ArrayList<MediaItemTagModel>(media);
		}
		else {
			this.media.addAll(media);
		}
	}

	public void addMedia(MediaItemTagModel media) {
		if (this.media == null)
			this.media = new ArrayList<MediaItemTagModel>();
		this.media.add(media);
	}

	/**
	 * With two media entries, position 1 returns the second and position 2 returns null; a
	 * negative position still reaches get and throws.
	 */
	public MediaItemTagModel getMedia(int position) {
		return media != null && media.size() > position ? media.get(position)
				: null;
	}

	/**
	 * Same bounds rule as getMedia(int); removing shifts later entries down by one position.
	 */
	public MediaItemTagModel removeMedia(int position) {
		return media != null && media.size() > position ? media
				.remove(position) : null;
	}

	/**
	 * Returns 0 when no media has ever been added.
	 */
	public int getMediaSize() {
		return media != null ? media.size() : 0;
	}

	/**
	 * @return the media
	 */
	public List<MediaItemTagModel> getMedia() {
		return media;
	}

	public static class ItemsBuilder extends
			AbstractBmpModel.Builder<ItemModel> {

		/**
		 * One builder is shared by every caller of getInstance, so values set for one item remain
		 * for the next build unless set again.
		 */
		private static ItemsBuilder instance;

		public static ItemsBuilder getInstance() {
			if (instance == null) {
				instance = new ItemsBuilder();
			}
			return instance;
		}

		private int collapseDetails;

		private int iconResourceId;

		public ItemsBuilder setCollapseDetails(int collapseDetails) {
			this.collapseDetails = collapseDetails;
			return this;
		}

		public ItemsBuilder setIconResourceId(int iconResourceId) {
			this.iconResourceId = iconResourceId;
			return this;
		}

		/**
		 * Each call makes a new ItemModel from the builder's current values.
		 */
		public ItemModel build() {
			return new ItemModel(this);
		}
	}

}
