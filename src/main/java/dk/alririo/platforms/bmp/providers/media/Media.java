/*
 * Defines the contract for a media table served through a content provider: bare column names, the
 * same names prefixed with "media." for use where more than one table is in play, the collection
 * and single-row URIs, and the cursor MIME types. Implementing BaseColumns brings in the _ID and
 * _COUNT column names, so the row id column is inherited rather than declared among the constants
 * below.
 */
package dk.alririo.platforms.bmp.providers.media;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Media implements BaseColumns {
	public static final String TYPE_COLUMN = "type";

	public static final String NAME_COLUMN = "name";

	public static final String IS_UPLOADED_COLUMN = "is_uploaded";

	public static final String SIZE_COLUMN = "size";

	public static final String MIME_TYPE_COLUMN = "mime_type";

	public static final String CONTENT_URL_COLUMN = "content_url";

	public static final String DOWNLOAD_URL_COLUMN = "download_url";

	public static final String BINARY_CHECK_SUM_COLUMN = "binarychecksum";

	public static final String CREATED_TIMESTAMP_COLUMN = "created_timestamp";

	public static final String DESCRIPTION_COLUMN = "description";

	public static final String WRITER_GROUP_ID_COLUMN = "writer_group_id";

	public static final String READER_GROUP_ID_COLUMN = "reader_group_id";

	public static final String IS_DELETED_COLUMN = "is_deleted";

	public static final String IS_UPDATED_COLUMN = "is_updated";

	public static final String IS_PUBLIC_COLUMN = "is_public";

	public static final String ELEMENT_KEY_COLUMN = "element_key";

	public static final String SERVER_ID_COLUMN = "server_id";

	public static final String IS_DOWNLOADED_COLUMN = "is_downloaded";

	public static final String FEATURE_ID_COLUMN = "feature_id";

	/**
	 * Collection URI: authority "dk.alririo.platforms.bmp.providers", single path segment "media".
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://dk.alririo.platforms.bmp.providers/media");

	/**
	 * MIME type for a cursor over many media rows: the platform's directory prefix followed by
	 * "/vnd.dk.alririo.bmp.media".
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.dk.alririo.bmp.media";

	/**
	 * Same vendor subtype as CONTENT_TYPE but under the single-item prefix, for a URI that names
	 * one row.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.dk.alririo.bmp.media";

	/**
	 * The trailing slash lets a row id be appended directly, e.g. ".../media/" plus "42" gives
	 * ".../media/42".
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri
			.parse("content://dk.alririo.platforms.bmp.providers/media/");

	/**
	 * The '#' marks the place of a numeric row id in the single-row form.
	 */
	public static final Uri CONTENT_ID_URI_BASE_PATTERN = Uri
			.parse("content://dk.alririo.platforms.bmp.providers/media/#");

	/**
	 * For ".../media/42" the path segments are ["media", "42"], so index 1 holds the id "42".
	 */
	public static final int ID_SEGMENT_POSITION = 1;

	private static final String PATH_MEDIA = "/media";

	private static final String PATH_MEDIA_ID = "/media/";

	/**
	 * Qualified with the table name, e.g. "media.reader_group_id", so a column stays unambiguous
	 * in statements that name more than one table with the same column.
	 */
	public static final String FULL_READER_GROUP_ID_COLUMN = "media." + READER_GROUP_ID_COLUMN;

	public static final String FULL_WRITER_GROUP_ID_COLUMN = "media." + WRITER_GROUP_ID_COLUMN;

	public static final String FULL_IS_DELETED_COLUMN = "media." + IS_DELETED_COLUMN;

	public static final String FULL_IS_PUBLIC_COLUMN = "media." + IS_PUBLIC_COLUMN;

	public static final String FULL_IS_UPDATED_COLUMN = "media." + IS_UPDATED_COLUMN;

	public static final String FULL_CREATED_TIMESTAMP_COLUMN = "media." + CREATED_TIMESTAMP_COLUMN;

	public static final String FULL_BINARY_CHECK_SUM_COLUMN = "media." + BINARY_CHECK_SUM_COLUMN;

	public static final String FULL_CONTENT_URL_COLUMN = "media." + CONTENT_URL_COLUMN;

	public static final String FULL_DOWNLOAD_URL_COLUMN = "media." + DOWNLOAD_URL_COLUMN;

	public static final String FULL_DESCRIPTION_COLUMN = "media." + DESCRIPTION_COLUMN;

	public static final String FULL_TYPE_COLUMN = "media." + TYPE_COLUMN;

	public static final String FULL_NAME_COLUMN = "media." + NAME_COLUMN;

	public static final String FULL_ELEMENT_KEY_COLUMN = "media." + ELEMENT_KEY_COLUMN;

	public static final String FULL_SERVER_ID_COLUMN = "media." + SERVER_ID_COLUMN;

	public static final String FULL_MIME_TYPE_COLUMN = "media." + MIME_TYPE_COLUMN;

	public static final String FULL_SIZE_COLUMN = "media." + SIZE_COLUMN;

	public static final String FULL_IS_UPLOADED_COLUMN = "media." + IS_UPLOADED_COLUMN;

	public static final String FULL_IS_DOWNLOADED_COLUMN = "media." + IS_DOWNLOADED_COLUMN;

	/**
	 * Like every FULL_ constant above, this is "media." joined to the bare name declared earlier,
	 * so renaming a bare column updates its qualified form too.
	 */
	public static final String FULL_FEATURE_ID_COLUMN = "media." + FEATURE_ID_COLUMN;
}
