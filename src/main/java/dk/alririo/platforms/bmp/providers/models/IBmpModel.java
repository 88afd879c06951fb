/*
 * Common accessors for the shared model fields, with setters that return the model itself so calls
 * can be chained; AbstractBmpModel is the implementation shown.
 */
package dk.alririo.platforms.bmp.providers.models;

public interface IBmpModel {

	long getId();

	long getServerId();

	long getParentTagId();

	int getType();

	int getSortOrder();

	/**
	 * The three flag accessors use int values rather than booleans.
	 */
	int getIsUpdated();

	int getIsPublic();

	int getIsDeleted();

	long getReaderGroupId();

	long getWriterGroupId();

	long getCreatedTimestamp();

	int getFeatureId();

	String getJsonData();

	String getElementKey();

	String getName();

	String getDescription();

	/**
	 * Each setter returns the receiver typed as this interface, which is what makes chained calls
	 * possible.
	 */
	IBmpModel setParentTagId(long tagId);

	IBmpModel setType(int type);

	IBmpModel setSortOrder(int sortOrder);

	IBmpModel setIsUpdated(int isUpdated);

	IBmpModel setIsPublic(int isPublic);

	IBmpModel setIsDeleted(int isDeleted);

	IBmpModel setReaderGroupId(long readerGroupId);

	IBmpModel setWriterGroupId(long writerGroupId);

	IBmpModel setCreatedTimestamp(long createdTimestamp);

	IBmpModel setJsonData(String jsonData);

	IBmpModel setElementKey(String elementKey);

	IBmpModel setServerId(long serverId);

	IBmpModel setName(String name);

	IBmpModel setDescription(String desc);
}
