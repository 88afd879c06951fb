/*
 * Defines the content-provider contract for tags: the authority, content URIs, MIME types and
 * column names. The authority is chosen once at class initialization by initAuthority, and the
 * four URIs are built from it. They are declared after AUTHORITY, so it is already set when they
 * are created. Each column also has a FULL_ form that carries the categories table prefix.
 */
package dk.alririo.platforms.bmp.providers.tags;

import android.net.Uri;
import android.provider.BaseColumns;

import java.lang.reflect.Field;

/**
 * Tags  table definition class
 * This class represents all the columns of the  <code>categories</code> table
 *
 * @see #DEFAULT_SORT_ORDER
 */
public class Tags implements BaseColumns {

    private static final String PATH_TAGS = "/tags";
    /**
     * The trailing slash lets an id be appended directly, so id 5 yields the path /tags/5.
     */
    private static final String PATH_TAG_ID = "/tags/";
    private static final String PATH_ITEM_TO_TAG_ID = "/item/tag/";
    public static final String AUTHORITY = initAuthority();

    /**
     * The content:// content url
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + PATH_TAGS);
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + PATH_TAG_ID);
    public static final Uri ADD_ITEM_TO_TAG_URI_BASE = Uri.parse("content://" + AUTHORITY + PATH_ITEM_TO_TAG_ID);
    public static final Uri CONTENT_ID_URI_BASE_PATTERN = Uri.parse("content://" + AUTHORITY + PATH_TAG_ID + "#");

    /**
     * The MIME type of {@link #CONTENT_URI}
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dk.alririo.bmp.tag";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single tag.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dk.alririo.bmp.tag";
    /**
     * The default sort order for this table
     * <P>Type: string </P>
     */
    public static final String DEFAULT_SORT_ORDER = Tags.SORT_ORDER_COLUMN + " ASC, "
            + Tags.SERVER_ID_COLUMN + " DESC ";


    /**
     * Bare column names for queries on this table alone; they must match the table's real column
     * names.
     */
    public static final String DESCRIPTION_COLUMN = "desc";


    public static final String JSON_DATA_COLUMN = "json_data";
    public static final String SORT_ORDER_COLUMN = "sort_order";
    public static final String NAME_COLUMN = "name";
    public static final String IS_UPDATED_COLUMN = "is_updated";
    public static final String IS_PUBLIC_COLUMN = "is_public";
    public static final String IS_DELETED_COLUMN = "is_deleted";
    public static final String FEATURE_ID_COLUMN = "feature_id";
    public static final String ELEMENT_KEY_COLUMN = "element_key";
    public static final String CREATED_TIMESTAMP_COLUMN = "created_timestamp";
    public static final String COLLAPSE_DETAILS_COLUMN = "collapse_details";
    public static final String TYPE_COLUMN = "type";
    public static final String PARENT_TAG_ID_COLUMN = "parent_tag_id";
    public static final String READER_GROUP_ID_COLUMN = "reader_group_id";
    public static final String WRITER_GROUP_ID_COLUMN = "writer_group_id";
    public static final String SERVER_ID_COLUMN = "server_id";


    /**
     * Prefixed with the table name for joins where a column name can clash, so FULL_NAME_COLUMN is
     * "categories.name".
     */
    public static final String FULL_ID_COLUMN = "categories" + "." + BaseColumns._ID;
    public static final String FULL_DESCRIPTION_COLUMN = "categories" + "." + DESCRIPTION_COLUMN;
    public static final String FULL_JSON_DATA_COLUMN = "categories" + "." + JSON_DATA_COLUMN;
    public static final String FULL_SORT_ORDER_COLUMN = "categories" + "." + SORT_ORDER_COLUMN;
    public static final String FULL_NAME_COLUMN = "categories" + "." + NAME_COLUMN;
    public static final String FULL_IS_UPDATED_COLUMN = "categories" + "." + IS_UPDATED_COLUMN;
    public static final String FULL_IS_PUBLIC_COLUMN = "categories" + "." + IS_PUBLIC_COLUMN;
    public static final String FULL_IS_DELETED_COLUMN = "categories" + "." + IS_DELETED_COLUMN;
    public static final String FULL_FEATURE_ID_COLUMN = "categories" + "." + FEATURE_ID_COLUMN;
    public static final String FULL_ELEMENT_KEY_COLUMN = "categories" + "." + ELEMENT_KEY_COLUMN;
    public static final String FULL_CREATED_TIMESTAMP_COLUMN = "categories" + "." + CREATED_TIMESTAMP_COLUMN;
    public static final String FULL_COLLAPSE_DETAILS_COLUMN = "categories" + "." + COLLAPSE_DETAILS_COLUMN;
    public static final String FULL_TYPE_COLUMN = "categories" + "." + TYPE_COLUMN;
    public static final String FULL_PARENT_TAG_ID_COLUMN = "categories" + "." + PARENT_TAG_ID_COLUMN;
    public static final String FULL_READER_GROUP_ID_COLUMN = "categories" + "." + READER_GROUP_ID_COLUMN;
    public static final String FULL_WRITER_GROUP_ID_COLUMN = "categories" + "." + WRITER_GROUP_ID_COLUMN;
    public static final String FULL_SERVER_ID_COLUMN = "categories" + "." + SERVER_ID_COLUMN;


    /**
     * Indexes into a URI's path segments: in /tags/5 segment 0 is "tags" and segment 1 is "5"; in
     * /item/tag/7 segment 2 is "7".
     */
    public static final int ID_SEGMENT_POSITION = 1;
    public static final int TAG_ITEM_IDS_SEGMENT_POSITION = 2;

    // Uses the app-provided authority if present, otherwise the default one
    private static String initAuthority() {
        // Default authority, kept whenever the lookup below fails.
        String authority = "dk.alririo.platforms.bmp.providers.tags";
        try {
            // Looks for the authority class by name through the class loader, so an app can supply
            // its own authority without this class referring to it directly.
            Class<?> clazz = Tags.class.getClassLoader().loadClass(
                    "dk.alririo.platforms.bmp.providers.TagsProviderAuthority");
            Field field = clazz.getDeclaredField("CONTENT_AUTHORITY");
            // A null target reads a static field.
            Object object = field.get(null);
            authority = object.toString();
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        // Each of the four caught exceptions leaves the default authority in place.
        return authority;
    }


}
