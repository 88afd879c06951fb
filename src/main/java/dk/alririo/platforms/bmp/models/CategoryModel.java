/*
 * Holds one catalog category as an ICatalogModel and carries it between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order: six longs, eight ints, four strings, four typed lists and then the parent category.
 * Subcategories and the parent are themselves CategoryModel objects, so writing a category also
 * writes those nested categories through these same methods. Most getters and setters map straight
 * onto public fields, while the group IDs, creation timestamp and element key are private and
 * reachable only through accessors and the parcel.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Model for the Category element
 */
public class CategoryModel implements ICatalogModel {

    /**
     * Constructor
     * @param in parcel
     */
    public CategoryModel(Parcel in) {
        // Reads values in exactly the order writeToParcel writes them; a Parcel carries no field
        // names, so reordering or adding a field on one side only shifts every later value, for
        // example reading a long where an int was written.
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
        // The four lists are appended to, not replaced; they already exist as empty ArrayLists
        // because field initializers run before the rest of this constructor body.
        in.readTypedList(productsRelations, StandardRelationModel.CREATOR);
        // Uses this class's own CREATOR, so each subcategory is rebuilt through this same
        // constructor, including its own nested lists and parent.
        in.readTypedList(subcategoriesRelations, CREATOR);
        in.readTypedList(mediaData, MediaModel.CREATOR);
        in.readTypedList(products, ProductModel.CREATOR);
        // The class loader lets readParcelable resolve the class name that writeParcelable stored;
        // a null written by writeToParcel comes back as null.
        this.parentCategoryRelation = in.readParcelable(CategoryModel.class.getClassLoader());
    }


    /**
     * Leaves every field at its initializer: empty name, description and JSON, empty lists,
     * isUpdated and isPublic set to 1, and no parent.
     */
    public CategoryModel() {
    }

    /**
     * Creator required by android to use parcelable
     */
    public static final Parcelable.Creator<CategoryModel> CREATOR = new Parcelable.Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel source) {
            // Called by Android when unparcelling; delegates to the Parcel constructor so the read
            // order is kept in one place.
            return new CategoryModel(source);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here holds a file descriptor.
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
        // Each list is written as its element count followed by each element's own writeToParcel
        // output, matching readTypedList on the reading side.
        dest.writeTypedList(this.productsRelations);
        dest.writeTypedList(this.subcategoriesRelations);
        dest.writeTypedList(this.mediaData);
        dest.writeTypedList(this.products);
        // Passes flags on so the parent is written under the same flags as this category; its
        // class name goes first so the reader can pick the right CREATOR.
        dest.writeParcelable(this.parentCategoryRelation, flags);
    }

    /**
     * Names the values stored in the type field; for example
     * setType(CategoryType.TRAINING.getType()) stores -2.
     */
    public enum CategoryType {
        STANDARD(0),
        EXERCISE(-1),
        TRAINING(-2);

        /**
         * The initializer is always overwritten by the enum constructor, so each constant reports
         * only its own value.
         */
        private int type = 0;

        CategoryType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public long id; //database ID
    public long serverId; //category ID on the server
    public long parentTagId = 0; //parent tag element ID
    public int type = 0; //type. 0-Standard, -1- Exercise, -2 - Training
    public int collapseDetails = 0; //set to 1 to hide details, 0 to show details
    public int sortOrder = 0; //custom order set by the creator
    public int iconResourceId = 0; //image resource ID
    public int isUpdated = 1; //flag indicating that a category has been modified
    public int isPublic = 1; //1 - public category, 0 - private category visible only for user that created it
    public int isDeleted = 0; //set to 1 means that element has been deleted
    public int featureId = 0; //action provider type id
    public String name = ""; //category name
    public String desc = ""; //description of content
    public String jsonData = ""; //extra data containing json object
    /**
     * Created empty rather than null so the Parcel constructor can append into them directly.
     */
    public ArrayList<StandardRelationModel> productsRelations = new ArrayList(); //relations to the products in this category
    public ArrayList<CategoryModel> subcategoriesRelations = new ArrayList(); //list of subcategories under this category
    public ArrayList<MediaModel> mediaData = new ArrayList(); //contains images related to this category
    public CategoryModel parentCategoryRelation; //parent category for which this category is sub category

    @Deprecated
    public ArrayList products = new ArrayList(); //DEPRECATED list of products in this category

    /**
     * These four have no public field, so code outside the class reaches them only through the
     * getters, the setters and the parcel.
     */
    private long writerGroupId; //writer group ID
    private long readerGroupId; //reader group ID
    private long createdTimestamp; //element creation timestamp
    private String elementKey; //element security key

    @Override
    public ArrayList<MediaModel> getMedia() {
        return mediaData;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public String getJsonData() {
        return jsonData;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getIsDeleted() {
        return isDeleted;
    }

    @Override
    public boolean getIsPublic() {
        // Only an exact 1 counts as public; 0, or any other number such as 2, gives false.
        // getPublic returns the raw int instead.
        return isPublic == 1;
    }

    @Override
    public int getPublic() {
        return isPublic;
    }

    @Override
    public long getServerId() {
        return serverId;
    }

    @Override
    public int getIconResourceId() {
        return iconResourceId;
    }

    @Override
    public long getParentTagId() {
        return parentTagId;
    }

    @Override
    public int getIsExpanded() {
        // Returns collapseDetails unchanged, so a stored 1 (details hidden, per the field comment)
        // comes back as 1.
        return collapseDetails;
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
    public ArrayList<MediaModel> getMediaData() {
        return mediaData;
    }

    @Override
    public int getFeatureId() { return featureId; }

    @Override
    public long getReaderGroupId() { return readerGroupId; }

    @Override
    public long getWriterGroupId() { return writerGroupId; }

    @Override
    public String getExtraData() {
        // Has no backing field: always returns null, and setExtraData discards its argument.
        return null;
    }

    @Override
    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    @Override
    public String getElementKey() { return elementKey; }

    @Override
    public void setServerId(long value) {
        this.serverId = value;
    }

    @Override
    public void setParentTagId(long value) {
        this.parentTagId = value;
    }

    @Override
    public void setDescription(String description) {
        this.desc = description;
    }

    @Override
    public void setCollapsed(int value) {
        this.collapseDetails = value;
    }

    @Override
    public void setType(int value) {
        this.type = value;
    }

    @Override
    public void setIsDeleted(int value) {
        this.isDeleted = value;
    }

    @Override
    public void setIconResourceId(int value) {
        this.iconResourceId = value;
    }

    @Override
    public void setIsPublic(int value) {
        this.isPublic = value;
    }

    @Override
    public void setIsUpdated(int value) {
        this.isUpdated = value;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    @Override
    public void setExtraData(String extraData) {
    }

    @Override
    public void setMediaData(ArrayList<MediaModel> data) {
        // Stores the caller's list itself, not a copy, so later changes to that list show through
        // getMedia and getMediaData.
        this.mediaData = data;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setSortOrder(int value) {
        this.sortOrder = value;
    }

    @Override
    public void setFeatureId(int featureId) { this.featureId = featureId; }

    @Override
    public void setReaderGroupId(long readerGroupId) { this.readerGroupId = readerGroupId; }

    @Override
    public void setWriterGroupId(long writerGroupId) { this.writerGroupId = writerGroupId; }

    @Override
    public void setCreatedTimestamp(long createdTimestamp) { this.createdTimestamp = createdTimestamp; }

    @Override
    public void setElementKey(String elementKey) {
        this.elementKey = elementKey;
    }

    /**
     * Returns the raw products list; its elements are typed only by what callers and the Parcel
     * constructor put into it.
     */
    @Deprecated
    public ArrayList<ProductModel> getProducts() {
        return products;
    }

    @Deprecated
    public void setProducts(ArrayList<ProductModel> products) {
        this.products = products;
    }
}
