package dk.alririo.platforms.bmp.utils;

import dk.alririo.platforms.bmp.models.CategoryModel;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.ProductModel;
import dk.alririo.platforms.bmp.models.SyncItemModel;
import dk.alririo.platforms.bmp.models.SyncMediaModel;
import dk.alririo.platforms.bmp.models.SyncTagModel;

import java.util.List;

/**
 * Copies the fields of local category, product and media models into sync models in constructor
 * order. No value is transformed.
 */
public class SyncModelParser {

    /**
     * Created on the first getInstance call and holds no state.
     */
    private static SyncModelParser instance;

    /**
     * Returns a {@link SyncTagModel} object by parsing the fields of the given {@link CategoryModel} object
     *
     * @param categoryModel
     * @param attachedItemsIds
     * @return {@link SyncTagModel} object parsed from the given {@link CategoryModel}
     */
    public SyncTagModel toSyncTagModel(CategoryModel categoryModel, final long[] attachedItemsIds) {
        // The tag is identified by the category's server id. attachedItemsIds goes in unchanged as
        // the last argument.
        return new SyncTagModel(categoryModel.getServerId(),
                categoryModel.getParentTagId(),
                categoryModel.getSortOrder(),
                categoryModel.getName(),
                categoryModel.getDescription(),
                categoryModel.getJsonData(),
                categoryModel.getPublic(),
                categoryModel.getReaderGroupId(),
                categoryModel.getWriterGroupId(),
                categoryModel.getCreatedTimestamp(),
                categoryModel.getElementKey(),
                attachedItemsIds);
    }

    /**
     * Returns a {@link SyncItemModel} object by parsing the fields of the given {@link ProductModel} object
     *
     * @param productModel
     * @param parentTagIds
     * @return {@link SyncItemModel} object parsed from the given {@link ProductModel}
     */
    public SyncItemModel toSyncItemModel(ProductModel productModel, final List<Long> parentTagIds) {
        // parentTagIds goes second, right after the server id. Unlike the tag, no sort order or
        // parent id is taken from the model itself.
        return new SyncItemModel(productModel.getServerId(),
                parentTagIds,
                productModel.getName(),
                productModel.getDescription(),
                productModel.getJsonData(),
                productModel.getPublic(),
                productModel.getReaderGroupId(),
                productModel.getWriterGroupId(),
                productModel.getCreatedTimestamp(),
                productModel.getElementKey());
    }

    /**
     * Returns a {@link SyncMediaModel} object by parsing the fields of the given {@link MediaModel} object
     *
     * @param mediaModel
     * @param parentTagId
     * @param parentItemId
     * @return {@link SyncMediaModel} object parsed from the given {@link MediaModel}
     */
    public SyncMediaModel toSyncMediaModel(MediaModel mediaModel,
                                           final Long parentTagId,
                                           final Long parentItemId) {
        // parentTagId and parentItemId are boxed, so either may be null. The checksum is read from
        // the binarychecksum field, not through a getter. Several adjacent parameters share a
        // type, so the argument order must match the SyncMediaModel constructor exactly.
        return new SyncMediaModel(mediaModel.getServerId(),
                parentTagId,
                parentItemId,
                mediaModel.getName(),
                mediaModel.getDescription(),
                mediaModel.getContentURL(),
                mediaModel.getMimeType(),
                mediaModel.binarychecksum,
                mediaModel.getPublic(),
                mediaModel.getReaderGroupId(),
                mediaModel.getWriterGroupId(),
                mediaModel.getCreatedTimestamp(),
                mediaModel.getElementKey());
    }

    /**
     * Returns the singleton instance
     *
     * @return
     */
    public static SyncModelParser getInstance() {
        if (instance == null) {
            instance = new SyncModelParser();
        }
        return instance;
    }

}
