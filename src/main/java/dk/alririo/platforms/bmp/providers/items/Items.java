package dk.alririo.platforms.bmp.providers.items;

import android.net.Uri;
import android.provider.BaseColumns;

import java.lang.reflect.Field;

/**
 * This class defines the elements that the <b>{@link ItemsProvider}</b> dealing with
 * <b>'products'</b> database table uses.
 */
public class Items implements BaseColumns {

	/** Item AUTHORITY URI */
	public static final String AUTHORITY = initAuthority();
		
	/**
	 * AUTHORITY is declared above the Uri constants, so they are built after this has run and see
	 * the resolved value. Moving AUTHORITY below them would build them on "null".
	 */
	private static String initAuthority() {
		/**
		 * Reads the authority from the ItemsProviderAuthority class looked up by name;
		 * falls back to the default authority if it cannot be read
		 */
		String authority = "dk.alririo.platforms.bmp.providers.items";
		Class<?> authorityClass;
		try {
			// The class is loaded through the loader that loaded Items, so the package and class
			// name must match exactly. If the class is absent, the exception is swallowed and the
			// default above is kept.
			authorityClass = Items.class.getClassLoader().loadClass("dk.alririo.platforms.bmp.providers.ItemsProviderAuthority");
			Field field = authorityClass.getDeclaredField("CONTENT_AUTHORITY");
			// The field is static, so the instance argument is null. With the class shown, this
			// yields "com.example.sampleapp.providers.items".
			authority = field.get(null).toString();
		} catch (ClassNotFoundException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		
		// ItemsProvider registers its URI matcher under this value, so the provider and the URIs
		// built here always use the same authority.
		return authority;
	}
	
	/** Items path */
	public static final String PATH_ITEMS = "/items";
	
	/** Specifies the item by Tag path */
	public static final String PATH_ITEM_TAG_ID = "/tags/items/";
	
	/** Specifies the item by id path */
	public static final String PATH_ITEM_ID = "/items/";
	
	/** Id segment position  */
	public static final int ID_SEGMENT_POSITION = 1;
	
	/** Tag id segment position  */
	public static final int TAG_ID_SEGMENT_POSITION = 2;

	/** Description of what MIME type is the new URI */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dk.alririo.bmp.item";
	
	/** Description of what MIME type is the new URI (when just 1 row is returned) */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dk.alririo.bmp.item";

	/**
	 * Declaring the general URI that will be used to grant access
	 * to the Items Provider stored in the ItemsProvider class. 
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + PATH_ITEMS);
	
	/**
	 * Declaring the general URI that will be used to grant access
	 * to the Items filtered by Tag Provider stored in the ItemsProvider class.
	 * When posting into this URI Items are also inserted into the correct tag = tag_id location
	 */
	public static final Uri CONTENT_BY_TAG_URI_BASE = Uri.parse("content://" + AUTHORITY + PATH_ITEM_TAG_ID);
	
	/**
	 * Declaring the general URI that will be used to grant access
	 * to a specific Item Provider stored in the ItemsProvider class.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + PATH_ITEM_ID);

	/**
	 * Declaring the URI pattern that matches a single Item by id
	 * in the ItemsProvider class.
	 */
	public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + PATH_ITEM_ID + "#");
	
	/** 'name' column */
	public static final String NAME_COLUMN = "name";
	
	/** 'created_timestamp' column */
	public static final String CREATED_TIMESTAMP_COLUMN = "created_timestamp";
	
	/** 'desc' column */
	public static final String DESCRIPTION_COLUMN = "desc";
	
	/** 'element_key' column */
	public static final String ELEMENT_KEY_COLUMN = "element_key";
	
	/** 'feature_id' column */
	public static final String FEATURE_ID_COLUMN = "feature_id";
	
	/** 'is_deleted' column */
	public static final String IS_DELETED_COLUMN = "is_deleted";
	
	/** 'is_public' column */
	public static final String IS_PUBLIC_COLUMN = "is_public";
	
	/** 'is_updated' column */
	public static final String IS_UPDATED_COLUMN = "is_updated";
	
	/** 'json_data' column */
	public static final String JSON_DATA_COLUMN = "json_data";
	
	/** 'reader_group_id' column */
	public static final String READER_GROUP_ID_COLUMN = "reader_group_id";
	
	/** 'server_id' column */
	public static final String SERVER_ID_COLUMN = "server_id";
	
	/** 'sort_order' column */
	public static final String SORT_ORDER_COLUMN = "sort_order";
	
	/** 'type' column */
	public static final String TYPE_COLUMN = "type";
	
	/** 'writer_group_id' column */
	public static final String WRITER_GROUP_ID_COLUMN = "writer_group_id";
	
	/** 'created_timestamp' column full name */
	public static final String FULL_CREATED_TIMESTAMP_COLUMN = "products." + CREATED_TIMESTAMP_COLUMN;
		
	/** 'element_key' column full name */
	public static final String FULL_ELEMENT_KEY_COLUMN = "products." + ELEMENT_KEY_COLUMN;
	
	/** 'server_id' column full name */
	public static final String FULL_SERVER_ID_COLUMN = "products." + SERVER_ID_COLUMN;
	
	/** 'writer_group_id' column full name */
	public static final String FULL_WRITER_GROUP_ID_COLUMN = "products." + WRITER_GROUP_ID_COLUMN;
	
	/** 'reader_group_id' column full name */
	public static final String FULL_READER_GROUP_ID_COLUMN = "products." + READER_GROUP_ID_COLUMN;
	
	/** 'is_updated' column full name */
	public static final String FULL_IS_UPDATED_COLUMN = "products." + IS_UPDATED_COLUMN;
	
	/** 'is_public' column full name */
	public static final String FULL_IS_PUBLIC_COLUMN = "products." + IS_PUBLIC_COLUMN;
	
	/** 'is_deleted' column full name */
	public static final String FULL_IS_DELETED_COLUMN = "products." + IS_DELETED_COLUMN;
	
	/** 'feature_id' column full name */
	public static final String FULL_FEATURE_ID_COLUMN = "products." + FEATURE_ID_COLUMN;
	
	/** 'name' column full name */
	public static final String FULL_NAME_COLUMN = "products." + NAME_COLUMN;
	
	/** 'desc' column full name */
	public static final String FULL_DESCRIPTION_COLUMN = "products." + DESCRIPTION_COLUMN;
	
	/** 'type' column full name */
	public static final String FULL_TYPE_COLUMN = "products." + TYPE_COLUMN;
	
	/** 'json_data' column full name */
	public static final String FULL_JSON_DATA_COLUMN = "products." + JSON_DATA_COLUMN;

	/** 'sort_order' column full name */
	public static final String FULL_SORT_ORDER_COLUMN = "products_to_categories.sort_order";

	/** Default Sort order to be used to sort items */
	public static final String DEFAULT_SORT_ORDER = FULL_SORT_ORDER_COLUMN + " ASC";
	
}
