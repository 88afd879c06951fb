/*
 * Base model shared by the item and media-tag models: it holds the common fields, implements
 * IBmpModel with getters and chaining setters, and keeps a lazily decoded object view of the
 * jsonData string. getElementKeyModel decodes jsonData with Gson once and caches the result;
 * callers change that cached object and then call saveElementKeyModel to write it back into
 * jsonData. The nested Builder gathers the same fields and hands them to the protected
 * constructor; subclass builders add their own fields and supply build().
 */
package dk.alririo.platforms.bmp.providers.models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class AbstractBmpModel<D extends AbstractBmpModel> implements IBmpModel {
	/**
	 * Cache of jsonData decoded into a caller-chosen type; null until getElementKeyModel or
	 * setKeyValuesModel fills it, and never cleared by later setJsonData calls.
	 */
	private Object keyValuesModel;

	/**
	 * On the first call, parses jsonData into type; if jsonData is null, empty or malformed, a new
	 * instance made by type's no-arg constructor is used instead. The result is cached, so later
	 * calls ignore both type and any new jsonData and return the same object, with the caller's
	 * assignment doing the real type check.
	 */
	public <D> D getElementKeyModel(Class<D> type) {
		if (keyValuesModel == null) {
			Gson parser = new Gson();
			// TextUtils.isEmpty also covers null; an empty string skips parsing and goes straight
			// to a default instance.
			if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
				try {
					this.keyValuesModel = parser.fromJson(jsonData, type);
					return (D) keyValuesModel;
				}
				catch (JsonParseException e) {
					// A parse failure is only logged; control falls through to the default
					// instance below, which replaces the bad JSON on the next save.
					e.printStackTrace();
				}
			}
			try {
				// Needs an accessible no-arg constructor; if that fails the exception is logged,
				// the cache stays null and the method ends up returning null.
				keyValuesModel = type.newInstance();
				return (D) keyValuesModel;
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		try {
			return (D) keyValuesModel;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces the cache without touching jsonData; saveElementKeyModel must follow for the change
	 * to reach jsonData.
	 */
	public void setKeyValuesModel(Object model) {
		keyValuesModel = model;
	}

	/**
	 * Writes the cached object back into jsonData; a no-op until getElementKeyModel or
	 * setKeyValuesModel has run, so jsonData is left as it was.
	 */
	public void saveElementKeyModel() {
		if (keyValuesModel == null)
			return;
		Gson parser = new Gson();
		try {
			jsonData = parser.toJson(keyValuesModel);
		}
		catch (JsonParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fields are package-private so the Parcel constructors of subclasses in this package can
	 * assign them directly.
	 */
	int featureId;

	long id;

	long serverId;

	long parentTagId;

	int type;

	int sortOrder;

	/**
	 * The flags isUpdated, isPublic and isDeleted are ints, not booleans, both in parcels and
	 * through IBmpModel.
	 */
	int isUpdated;

	int isPublic;

	int isDeleted;

	long readerGroupId;

	long writerGroupId;

	long createdTimestamp;

	/**
	 * Serialized form behind getElementKeyModel; overwritten by saveElementKeyModel.
	 */
	String jsonData;

	String elementKey;

	String name;

	String desc;

	protected AbstractBmpModel() {
	}

	/**
	 * Copies every builder field; subclass constructors call this first and then copy their own
	 * extra fields.
	 */
	protected AbstractBmpModel(Builder builder) {
		this.id = builder.id;
		this.serverId = builder.serverId;
		this.featureId = builder.featureId;
		this.isDeleted = builder.isDeleted;
		this.isPublic = builder.isPublic;
		this.parentTagId = builder.parentTagId;
		this.type = builder.type;
		this.sortOrder = builder.sortOrder;
		this.isUpdated = builder.isUpdated;
		this.readerGroupId = builder.readerGroupId;
		this.writerGroupId = builder.writerGroupId;
		this.createdTimestamp = builder.createdTimestamp;
		this.name = builder.name;
		this.desc = builder.desc;
		this.jsonData = builder.jsonData;
		this.elementKey = builder.elementKey;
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
	public long getParentTagId() {
		return parentTagId;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getSortOrder() {
		return sortOrder;
	}

	@Override
	public int getIsUpdated() {
		return isUpdated;
	}

	@Override
	public int getIsPublic() {
		return isPublic;
	}

	@Override
	public int getIsDeleted() {
		return isDeleted;
	}

	@Override
	public long getReaderGroupId() {
		return readerGroupId;
	}

	@Override
	public long getWriterGroupId() {
		return writerGroupId;
	}

	@Override
	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	@Override
	public int getFeatureId() {
		return featureId;
	}

	@Override
	public String getJsonData() {
		return jsonData;
	}

	@Override
	public String getElementKey() {
		return elementKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	/**
	 * Setters mutate in place and return this typed as IBmpModel, so a chain that continues with a
	 * subclass-only setter needs a cast.
	 */
	@Override
	public IBmpModel setParentTagId(long parentTagId) {
		this.parentTagId = parentTagId;
		return this;
	}

	@Override
	public IBmpModel setType(int type) {
		this.type = type;
		return this;
	}

	@Override
	public IBmpModel setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}

	@Override
	public IBmpModel setIsUpdated(int isUpdated) {
		this.isUpdated = isUpdated;
		return this;
	}

	@Override
	public IBmpModel setIsPublic(int isPublic) {
		this.isPublic = isPublic;
		return this;
	}

	@Override
	public IBmpModel setIsDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
		return this;
	}

	@Override
	public IBmpModel setReaderGroupId(long readerGroupId) {
		this.readerGroupId = readerGroupId;
		return this;
	}

	@Override
	public IBmpModel setWriterGroupId(long writerGroupId) {
		this.writerGroupId = writerGroupId;
		return this;
	}

	@Override
	public IBmpModel setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
		return this;
	}

	@Override
	public IBmpModel setJsonData(String jsonData) {
		this.jsonData = jsonData;
		return this;
	}

	@Override
	public IBmpModel setElementKey(String elementKey) {
		this.elementKey = elementKey;
		return this;
	}

	@Override
	public IBmpModel setServerId(long serverId) {
		this.serverId = serverId;
		return this;
	}

	@Override
	public IBmpModel setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public IBmpModel setDescription(String desc) {
		this.desc = desc;
		return this;
	}

	/**
	 * Accumulates the same fields as the model; its setters return the builder so they chain, and
	 * nothing is validated before the model constructor copies them.
	 */
	public static class Builder<D> {
		/**
		 * The builder offers no setter for id, so a model built through it starts with id 0.
		 */
		private int featureId;

		private long id;

		private long serverId;

		private long parentTagId;

		private int type;

		private int sortOrder;

		private int isUpdated;

		private int isPublic;

		private int isDeleted;

		private long readerGroupId;

		private long writerGroupId;

		private long createdTimestamp;

		private String jsonData;

		private String elementKey;

		private String name;

		private String desc;

		protected Builder() {
		}

		public Builder<D> setServerId(long serverId) {
			this.serverId = serverId;
			return this;
		}

		public Builder<D> setWriterGroupId(long writerGroupId) {
			this.writerGroupId = writerGroupId;
			return this;
		}

		public Builder<D> setReaderGroupId(long readerGroupId) {
			this.readerGroupId = readerGroupId;
			return this;
		}

		public Builder<D> setCreatedTimestamp(long createdTimestamp) {
			this.createdTimestamp = createdTimestamp;
			return this;
		}

		public Builder<D> setFeatureId(int featureId) {
			this.featureId = featureId;
			return this;
		}

		public Builder<D> setType(int type) {
			this.type = type;
			return this;
		}

		public Builder<D> setDesc(String desc) {
			this.desc = desc;
			return this;
		}

		public Builder<D> setIsDeleted(int isDeleted) {
			this.isDeleted = isDeleted;
			return this;
		}

		public Builder<D> setIsPublic(int isPublic) {
			this.isPublic = isPublic;
			return this;
		}

		public Builder<D> setIsUpdated(int isUpdated) {
			this.isUpdated = isUpdated;
			return this;
		}

		public Builder<D> setParentTagId(long parentTagId) {
			this.parentTagId = parentTagId;
			return this;
		}

		public Builder<D> setSortOrder(int sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		public Builder<D> setElementKey(String elementKey) {
			this.elementKey = elementKey;
			return this;
		}

		public Builder<D> setJsonData(String jsonData) {
			this.jsonData = jsonData;
			return this;
		}

		public Builder<D> setName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Returns null here; ItemsBuilder and MediaItemTagBuilder override it to construct their
		 * own model.
		 */
		public D build() {
			return null;
		}
	}
}
