/*
 * Defines a compact Parcelable contract shared by FeedModel, NewsModel and PersonModel, where five
 * numbered extra slots carry whatever fields each type has no named accessor for.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcelable;

public interface INewCatalogModel extends Parcelable {

    long getId();
    long getServerId();
    int getFeatureId();
    int getType();
    int getIsUpdated();
    int getIsDeleted();
    int getIsPublic();
    String getName();
    String getDescription();
    String getExtra1();
    String getExtra2();
    String getExtra5();
    String getUrl();
    long getExtra3();
    long getExtra4();

    void setId(long id);
    void setServerId(long serverId);
    void setFeatureId(int featureId);
    void setType(int type);
    /**
     * Flags are passed in as booleans here but returned by the getters as ints, 1 for true and 0
     * for false.
     */
    void setIsUpdated(boolean updated);
    void setIsDeleted(boolean deleted);
    void setIsPublic(boolean isPublic);
    void setName(String name);
    void setDescription(String description);
    void setUrl(String url);
    void setExtra1(String extra1);
    void setExtra2(String extra2);
    void setExtra3(long extra3);
    void setExtra4(long extra4);
    void setExtra5(String extra5);

}
