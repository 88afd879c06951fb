/*
 * Defines the Parcelable contract for catalog entries: a parent tag and sort order, JSON and extra
 * text, nested media lists, reader and writer group ids, a creation timestamp and an element key,
 * with state flags carried as ints. MediaModel implements it and answers several of these members
 * with fixed values.
 */
package dk.alririo.platforms.bmp.models;

import android.annotation.TargetApi;
import android.os.Parcelable;

import java.util.ArrayList;

public interface ICatalogModel extends Parcelable {

    long getParentTagId();

    long getServerId();

    int getType();

    int getSortOrder();

    String getJsonData();

    /**
     * Raw int form of the public flag, the same value setIsPublic accepts.
     */
    int getPublic();

    String getExtraData();

    String getDescription();

    ArrayList<MediaModel> getMedia();

    ArrayList<MediaModel> getMediaData();

    String getName();

    int getIsExpanded();

    int getIsDeleted();

    int getIsUpdated();

    /**
     * Boolean view of the public flag; MediaModel counts only the value 1 as true.
     */
    boolean getIsPublic();

    int getIconResourceId();

    @TargetApi(4)
    int getFeatureId();

    void setParentTagId(long parentTagId);

    void setJsonData(String jsonData);

    void setExtraData(String extraData);

    void setSortOrder(int sortOrder);

    void setCollapsed(int collapsed);

    void setDescription(String description);

    void setMediaData(ArrayList<MediaModel> media);

    @TargetApi(4)
    void setFeatureId(int featureId);

    void setIsPublic(int isPublic);

    void setName(String name);

    void setType(int type);

    void setIsDeleted(int isDeleted);

    void setIsUpdated(int isUpdated);

    void setIconResourceId(int iconResourceId);

    void setServerId(long serverId);

    long getWriterGroupId();

    void setWriterGroupId(long writerGroupId);

    long getReaderGroupId();

    void setReaderGroupId(long readerGroupId);

    long getCreatedTimestamp();

    void setCreatedTimestamp(long createdTimestamp);

    String getElementKey();

    void setElementKey(String elementKey);

}
