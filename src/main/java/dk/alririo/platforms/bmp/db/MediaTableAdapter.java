/*
 * Maps MediaModel objects to and from rows of the SQLite "media" table, using the db handle
 * inherited from AbstractDbAdapter. Every method that touches the database first checks that the
 * handle is non-null and open and throws DatabaseNotOpenedException otherwise, so the base class
 * must have opened the database before any call. Writes copy model fields into ContentValues keyed
 * by the column constants. Reads run a query, resolve column indices once, then walk the cursor
 * and build one MediaModel per row. Rows are addressed by server_id rather than the local _id, and
 * all methods are synchronized on the adapter instance, so calls through one adapter never
 * interleave.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.MediaModel;

import java.util.ArrayList;

/**
 * Implements IDbAdapter for MediaModel. The table name "media" is written as a literal in each
 * statement rather than held in a constant, so renaming the table means editing every call below.
 */
public class MediaTableAdapter extends AbstractDbAdapter implements
		IDbAdapter<dk.alririo.platforms.bmp.models.MediaModel> {

	// Database table
	public static final String ID_COLUMN = "_id";
	/**
	 * The _id column above is read into entity.id by the fetch methods but never written.
	 * insertRow leaves it out so SQLite assigns it, and every update, count and delete selects on
	 * server_id instead.
	 */
	public static final String SERVER_ID_COLUMN = "server_id";
	public static final String IS_UPDATED_COLUMN = "is_updated";
	public static final String IS_PUBLIC_COLUMN = "is_public";
	public static final String IS_DELETED_COLUMN = "is_deleted";
	public static final String FEATURE_ID_COLUMN = "feature_id";
	public static final String NAME_COLUMN = "name";
	public static final String DESCRIPTION_COLUMN = "description";
	public static final String BINARY_CHECK_SUM_COLUMN = "binarychecksum";
	public static final String CONTENT_URL_COLUMN = "content_url";
	public static final String DOWNLOAD_URL_COLUMN = "download_url";
	public static final String TYPE_COLUMN = "type";
	public static final String MIME_TYPE_COLUMN = "mime_type";
	public static final String SIZE_COLUMN = "size";
	public static final String IS_DOWNLOADED_COLUMN = "is_downloaded";
	public static final String IS_UPLOADED_COLUMN = "is_uploaded";
	public static final String READER_GROUP_ID_COLUMN = "reader_group_id";
	public static final String WRITER_GROUP_ID_COLUMN = "writer_group_id";
	public static final String CREATED_TIMESTAMP_COLUMN = "created_timestamp";
	public static final String ELEMENT_KEY_COLUMN = "element_key";

	/**
	 * Holds no state of its own; the database handle and its opening come from the base class.
	 */
	public MediaTableAdapter(Context context) {
		super(context);
	}

	/**
	 * This function inserts a new row into the media table
	 * 
	 * @param entity
	 *            - MediaModel object which contains all column values
	 *            needed to insert the row
	 * @return long - id of the inserted row
	 * @throws DatabaseNotOpenedException
	 */
	@Override
	public synchronized long insertRow(
			dk.alririo.platforms.bmp.models.MediaModel entity)
			throws DatabaseNotOpenedException {
		// db is null until the base class opens it and reports !isOpen() once it is closed.
		// Throwing here stops the insert below from running against a missing or closed handle;
		// the same guard opens each method that follows.
		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// ContentValues picks a typed put overload per field: int-valued fields are stored as
		// INTEGER and String fields as TEXT, with a null String stored as SQL NULL.
		ContentValues values = new ContentValues();
		// server_id is copied from the model unchanged; the update, fetch, count and delete
		// methods below all find rows by this value.
		values.put(SERVER_ID_COLUMN, entity.serverId);
		values.put(IS_UPDATED_COLUMN, entity.isUpdated);
		values.put(IS_PUBLIC_COLUMN, entity.isPublic);
		values.put(IS_UPLOADED_COLUMN, entity.isUploaded);
		values.put(IS_DELETED_COLUMN, entity.isDeleted);
		values.put(FEATURE_ID_COLUMN, entity.featureId);
		values.put(NAME_COLUMN, entity.name);
		values.put(DESCRIPTION_COLUMN, entity.desc);
		values.put(BINARY_CHECK_SUM_COLUMN, entity.binarychecksum);
		values.put(CONTENT_URL_COLUMN, entity.contentURL);
		values.put(DOWNLOAD_URL_COLUMN, entity.downloadURL);
		values.put(TYPE_COLUMN, entity.type);
		values.put(MIME_TYPE_COLUMN, entity.mimeType);
		values.put(SIZE_COLUMN, entity.size);
		values.put(IS_DOWNLOADED_COLUMN, entity.isDownloaded);
		values.put(WRITER_GROUP_ID_COLUMN, entity.getWriterGroupId());
		values.put(READER_GROUP_ID_COLUMN, entity.getReaderGroupId());
		values.put(CREATED_TIMESTAMP_COLUMN, entity.getCreatedTimestamp());
		values.put(ELEMENT_KEY_COLUMN, entity.getElementKey());

		// insertOrThrow raises the unchecked android.database.SQLException on a constraint
		// violation or other failure instead of returning -1, so a value returned here is the new
		// row id.
		long result = db.insertOrThrow("media", null,
				values);

		return result;
	}

	/**
	 * This function updates a specific row in the media table
	 * 
	 * @param entity
	 *            - MediaModel object which contains all column values
	 *            needed to update the row
	 * @return int - value > 0 update was success
	 * @throws DatabaseNotOpenedException
	 */
	@Override
	public synchronized int updateRow(
			dk.alririo.platforms.bmp.models.MediaModel entity)
			throws DatabaseNotOpenedException {

		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// Unlike insertRow, is_public is not put here, so the value stored when the row was
		// inserted remains after this update.
		ContentValues values = new ContentValues();
		values.put(SERVER_ID_COLUMN, entity.serverId);
		values.put(IS_UPDATED_COLUMN, entity.isUpdated);
		values.put(IS_UPLOADED_COLUMN, entity.isUploaded);
		values.put(IS_DELETED_COLUMN, entity.isDeleted);
		values.put(FEATURE_ID_COLUMN, entity.featureId);
		values.put(NAME_COLUMN, entity.name);
		values.put(DESCRIPTION_COLUMN, entity.desc);
		values.put(BINARY_CHECK_SUM_COLUMN, entity.binarychecksum);
		values.put(DOWNLOAD_URL_COLUMN, entity.downloadURL);
		values.put(TYPE_COLUMN, entity.type);
		values.put(MIME_TYPE_COLUMN, entity.mimeType);
		values.put(SIZE_COLUMN, entity.size);
		values.put(IS_DOWNLOADED_COLUMN, entity.isDownloaded);
		values.put(CONTENT_URL_COLUMN, entity.contentURL);
		values.put(WRITER_GROUP_ID_COLUMN, entity.getWriterGroupId());
		values.put(READER_GROUP_ID_COLUMN, entity.getReaderGroupId());
		values.put(CREATED_TIMESTAMP_COLUMN, entity.getCreatedTimestamp());
		values.put(ELEMENT_KEY_COLUMN, entity.getElementKey());

		// Every row whose server_id equals entity.serverId is overwritten, and server_id is set to
		// the value it already has. For example, two rows sharing server id 42 are both rewritten
		// and the method returns 2. A result of 0 means no row has that server id.
		int result = db.update("media", values,
				SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(entity.serverId) });

		return result;
	}

	/**
	 * Changes a media item's server id. media.server_id is updated first, then media_id in
	 * categories_to_media and products_to_media, so the link rows keep pointing at the item. Each
	 * update runs as its own statement.
	 */
	@Override
	public synchronized int updateRow(long oldID, long newID)
			throws DatabaseNotOpenedException {
		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		ContentValues values = new ContentValues();
		values.put(SERVER_ID_COLUMN, newID);

		// The count from this statement is not kept; a missing media row does not stop the
		// link-table updates that follow.
		db.update("media", values,
				SERVER_ID_COLUMN + "=?", new String[] { String.valueOf(oldID) });

		// update media id in categories_to_media.
		values.clear();
		// The clear above removes the server_id entry, so this statement sets only media_id on the
		// link table.
		values.put("media_id", newID);

		db.update("categories_to_media", values,
				"media_id=?",
				new String[] { String.valueOf(oldID) });

		// values already holds only media_id = newID here, so the clear and put leave it
		// unchanged.
		values.clear();
		values.put("media_id", newID);

		// Only this last count is returned. With oldID 7 and newID 1007, an item that has three
		// product links returns 3 even if its category links were also renamed. An item with no
		// product links returns 0, even though its media row and category links changed.
		int result = db.update("products_to_media",
				values, "media_id=?",
				new String[] { String.valueOf(oldID) });

		return result;
	}

	/**
	 * Writes fewer columns than updateRow(entity). is_public, is_uploaded and description are
	 * never put, so their stored values survive. is_downloaded and content_url are written only
	 * when isDownloadUpdate is true.
	 */
	public synchronized int updateRow(
			dk.alririo.platforms.bmp.models.MediaModel entity,
			boolean isDownloadUpdate) throws DatabaseNotOpenedException {

		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		ContentValues values = new ContentValues();
		values.put(SERVER_ID_COLUMN, entity.serverId);
		values.put(IS_UPDATED_COLUMN, entity.isUpdated);
		values.put(IS_DELETED_COLUMN, entity.isDeleted);
		values.put(FEATURE_ID_COLUMN, entity.featureId);
		values.put(NAME_COLUMN, entity.name);
		values.put(BINARY_CHECK_SUM_COLUMN, entity.binarychecksum);
		values.put(DOWNLOAD_URL_COLUMN, entity.downloadURL);
		values.put(TYPE_COLUMN, entity.type);
		values.put(MIME_TYPE_COLUMN, entity.mimeType);
		values.put(SIZE_COLUMN, entity.size);
		values.put(WRITER_GROUP_ID_COLUMN, entity.getWriterGroupId());
		values.put(READER_GROUP_ID_COLUMN, entity.getReaderGroupId());
		values.put(CREATED_TIMESTAMP_COLUMN, entity.getCreatedTimestamp());
		values.put(ELEMENT_KEY_COLUMN, entity.getElementKey());

		// With the flag false, a refresh of the other fields keeps the row's stored is_downloaded
		// and content_url values instead of overwriting them from the model.
		if (isDownloadUpdate) {
			values.put(IS_DOWNLOADED_COLUMN, entity.isDownloaded);
			values.put(CONTENT_URL_COLUMN, entity.contentURL);
		}

		// Matches on server_id as in updateRow(entity) and returns the number of rows changed, 0
		// if none.
		int result = db.update("media", values,
				SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(entity.serverId) });

		return result;
	}

	/**
	 * function fetchRows() used for fetch rows by server id
	 * 
	 * @param serverId
	 *            - server id of the media rows
	 * @return ArrayList<MediaModel> - ArrayList object from MediaModel
	 *         objects
	 * @throws DatabaseNotOpenedException
	 */
	@Override
	public synchronized ArrayList<dk.alririo.platforms.bmp.models.MediaModel> fetchRows(
			long serverId) throws DatabaseNotOpenedException {

		// The list is built before the guard. If the guard throws, the list is simply dropped.
		ArrayList<dk.alririo.platforms.bmp.models.MediaModel> data = new ArrayList<dk.alririo.platforms.bmp.models.MediaModel>();
		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// A null projection selects every column, so each getColumnIndex lookup below finds its
		// name. The id is bound as text through the argument array, as the query API requires.
		Cursor cursor = db.query("media", null,
				SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(serverId) }, null, null, null);

		// moveToFirst returns false on an empty result. The lookups and the loop are then skipped,
		// and an empty list, not null, is returned.
		if (cursor.moveToFirst() != false) {

			// Column positions are the same for every row of one cursor, so they are looked up
			// once here rather than per row.
			int IdColumnIndex = cursor.getColumnIndex(ID_COLUMN);
			int serverIdColumnIndex = cursor.getColumnIndex(SERVER_ID_COLUMN);
			int isUpdatedColumnIndex = cursor
					.getColumnIndex(IS_UPDATED_COLUMN);
			int is_publicColumnIndex = cursor.getColumnIndex(IS_PUBLIC_COLUMN);
			int idDeletedColumnIndex = cursor.getColumnIndex(IS_DELETED_COLUMN);
			int featureIdColumnIndex = cursor
					.getColumnIndex(FEATURE_ID_COLUMN);
			int nameColumnIndex = cursor.getColumnIndex(NAME_COLUMN);
			int descColumnIndex = cursor.getColumnIndex(DESCRIPTION_COLUMN);
			int binarychecksumColumnIndex = cursor
					.getColumnIndex(BINARY_CHECK_SUM_COLUMN);
			int contentURLColumnIndex = cursor.getColumnIndex(CONTENT_URL_COLUMN);
			int downloadURLColumnIndex = cursor.getColumnIndex(DOWNLOAD_URL_COLUMN);
			int typeColumnIndex = cursor.getColumnIndex(TYPE_COLUMN);
			int mimeTypeColumnIndex = cursor.getColumnIndex(MIME_TYPE_COLUMN);
			int sizeColumnIndex = cursor.getColumnIndex(SIZE_COLUMN);
			int isDownloadedColumnIndex = cursor
					.getColumnIndex(IS_DOWNLOADED_COLUMN);
			int isUploadedColumnIndex = cursor
					.getColumnIndex(IS_UPLOADED_COLUMN);
			int readerGroupIDColumnIndex = cursor
					.getColumnIndex(READER_GROUP_ID_COLUMN);
			int writerGroupIDColumnIndex = cursor
					.getColumnIndex(WRITER_GROUP_ID_COLUMN);
			int createdTimeStampColumnIndex = cursor
					.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
			int elementKeyColumnIndex = cursor.getColumnIndex(ELEMENT_KEY_COLUMN);

			// One MediaModel is built per row. The moveToNext at the end of the body advances the
			// cursor; without it isAfterLast never becomes true.
			while (cursor.isAfterLast() == false) {

				MediaModel entity = new MediaModel();
				entity.id = cursor.getLong(IdColumnIndex);
				entity.serverId = cursor.getLong(serverIdColumnIndex);
				// Flag columns are read with getInt, matching the int values insertRow writes, so
				// the model keeps them as integers rather than booleans.
				entity.isUpdated = cursor.getInt(isUpdatedColumnIndex);
				entity.isPublic = cursor.getInt(is_publicColumnIndex);
				entity.isDeleted = cursor.getInt(idDeletedColumnIndex);
				entity.featureId = cursor.getInt(featureIdColumnIndex);
				entity.name = cursor.getString(nameColumnIndex);
				entity.desc = cursor.getString(descColumnIndex);
				entity.binarychecksum = cursor.getString(binarychecksumColumnIndex);
				entity.contentURL = cursor.getString(contentURLColumnIndex);
				entity.downloadURL = cursor.getString(downloadURLColumnIndex);
				entity.type = cursor.getString(typeColumnIndex);
				entity.mimeType = cursor.getString(mimeTypeColumnIndex);
				entity.size = cursor.getInt(sizeColumnIndex);
				entity.isDownloaded = cursor.getInt(isDownloadedColumnIndex);
				entity.isUploaded = cursor.getInt(isUploadedColumnIndex);

				// The group ids, timestamp and element key are set through the model's setters,
				// whereas the other fields above are assigned directly.
				entity.setReaderGroupId(cursor.getLong(readerGroupIDColumnIndex));
				entity.setWriterGroupId(cursor.getLong(writerGroupIDColumnIndex));
				entity.setCreatedTimestamp(cursor.getLong(createdTimeStampColumnIndex));
				entity.setElementKey(cursor.getString(elementKeyColumnIndex));

				data.add(entity);

				cursor.moveToNext();
			}
		}

		// Closing releases the cursor's resources. The returned models hold values already read
		// from it.
		cursor.close();
		return data;
	}

	/**
	 * The function fetchRows() used for fetch all media rows
	 * 
	 * @return ArrayList<MediaModel> - ArrayList object from MediaModel
	 *         objects
	 * @throws DatabaseNotOpenedException
	 */
	@Override
	public synchronized ArrayList<dk.alririo.platforms.bmp.models.MediaModel> fetchRows()
			throws DatabaseNotOpenedException {

		// Same mapping as fetchRows(serverId), but over the whole table.
		ArrayList<dk.alririo.platforms.bmp.models.MediaModel> data = new ArrayList<dk.alririo.platforms.bmp.models.MediaModel>();
		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// No where clause and no ORDER BY, so SQLite returns every row in no guaranteed order. A
		// caller needing an order must sort the list or use fetchRowsByQuery with an ORDER BY.
		Cursor cursor = db.query("media", null,
				null, null, null, null, null);

		if (cursor.moveToFirst() != false) {

			int IdColumnIndex = cursor.getColumnIndex(ID_COLUMN);
			int serverIdColumnIndex = cursor.getColumnIndex(SERVER_ID_COLUMN);
			int isUpdatedColumnIndex = cursor
					.getColumnIndex(IS_UPDATED_COLUMN);
			int isPublicColumnIndex = cursor.getColumnIndex(IS_PUBLIC_COLUMN);
			int idDeletedColumnIndex = cursor.getColumnIndex(IS_DELETED_COLUMN);
			int featureIdColumnIndex = cursor
					.getColumnIndex(FEATURE_ID_COLUMN);
			int nameColumnIndex = cursor.getColumnIndex(NAME_COLUMN);
			int descColumnIndex = cursor.getColumnIndex(DESCRIPTION_COLUMN);
			int binaryChecksumColumnIndex = cursor
					.getColumnIndex(BINARY_CHECK_SUM_COLUMN);
			int contentURLColumnIndex = cursor.getColumnIndex(CONTENT_URL_COLUMN);
			int downloadURLColumnIndex = cursor.getColumnIndex(DOWNLOAD_URL_COLUMN);
			int typeColumnIndex = cursor.getColumnIndex(TYPE_COLUMN);
			int mimeTypeColumnIndex = cursor.getColumnIndex(MIME_TYPE_COLUMN);
			int sizeColumnIndex = cursor.getColumnIndex(SIZE_COLUMN);
			int isDownloadedColumnIndex = cursor
					.getColumnIndex(IS_DOWNLOADED_COLUMN);
			int isUploadedColumnIndex = cursor
					.getColumnIndex(IS_UPLOADED_COLUMN);
			int readerGroupIDColumnIndex = cursor
					.getColumnIndex(READER_GROUP_ID_COLUMN);
			int writerGroupIDColumnIndex = cursor
					.getColumnIndex(WRITER_GROUP_ID_COLUMN);
			int createdTimeStampColumnIndex = cursor
					.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
			int elementKeyColumnIndex = cursor.getColumnIndex(ELEMENT_KEY_COLUMN);

			while (cursor.isAfterLast() == false) {

				MediaModel entity = new MediaModel();
				entity.id = cursor.getLong(IdColumnIndex);
				entity.serverId = cursor.getLong(serverIdColumnIndex);
				entity.isUpdated = cursor.getInt(isUpdatedColumnIndex);
				entity.isPublic = cursor.getInt(isPublicColumnIndex);
				entity.featureId = cursor.getInt(featureIdColumnIndex);
				entity.isDeleted = cursor.getInt(idDeletedColumnIndex);
				entity.name = cursor.getString(nameColumnIndex);
				entity.desc = cursor.getString(descColumnIndex);
				entity.binarychecksum = cursor.getString(binaryChecksumColumnIndex);
				entity.contentURL = cursor.getString(contentURLColumnIndex);
				entity.downloadURL = cursor.getString(downloadURLColumnIndex);
				entity.type = cursor.getString(typeColumnIndex);
				entity.mimeType = cursor.getString(mimeTypeColumnIndex);
				entity.size = cursor.getInt(sizeColumnIndex);
				entity.isDownloaded = cursor.getInt(isDownloadedColumnIndex);
				entity.isUploaded = cursor.getInt(isUploadedColumnIndex);

				entity.setReaderGroupId(cursor.getLong(readerGroupIDColumnIndex));
				entity.setWriterGroupId(cursor.getLong(writerGroupIDColumnIndex));
				entity.setCreatedTimestamp(cursor.getLong(createdTimeStampColumnIndex));
				entity.setElementKey(cursor.getString(elementKeyColumnIndex));

				data.add(entity);

				cursor.moveToNext();
			}
		}

		cursor.close();

		return data;
	}

	/**
	 * function fetchRowsByQuery() used for fetch data by raw query
	 * 
	 * @param sqlQuery
	 *            - raw SQL query
	 * @param selectionArgs
	 *            - selection arguments for the query
	 * @return ArrayList<MediaModel> - ArrayList object from MediaModel
	 *         objects
	 * @throws DatabaseNotOpenedException
	 */
	public synchronized ArrayList<dk.alririo.platforms.bmp.models.MediaModel> fetchRowsByQuery(
			String sqlQuery, String[] selectionArgs)
			throws DatabaseNotOpenedException {

		// The SQL text is run exactly as given, and selectionArgs fill its ? placeholders in
		// order. The query may select from any table or join, provided the result has the media
		// column names.
		ArrayList<dk.alririo.platforms.bmp.models.MediaModel> data = new ArrayList<dk.alririo.platforms.bmp.models.MediaModel>();
		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// Every column read below must appear in the result under its plain table name.
		// getColumnIndex gives -1 for a missing column, and the getter then fails on that index.
		Cursor cursor = db.rawQuery(sqlQuery, selectionArgs);

		// The mapping below matches fetchRows(serverId), so a raw query returning no rows also
		// yields an empty list.
		if (cursor.moveToFirst() != false) {

			int IdColumnIndex = cursor.getColumnIndex(ID_COLUMN);
			int serverIdColumnIndex = cursor.getColumnIndex(SERVER_ID_COLUMN);
			int isUpdatedColumnIndex = cursor
					.getColumnIndex(IS_UPDATED_COLUMN);
			int isPublicColumnIndex = cursor.getColumnIndex(IS_PUBLIC_COLUMN);
			int idDeletedColumnIndex = cursor.getColumnIndex(IS_DELETED_COLUMN);
			int featureIdColumnIndex = cursor
					.getColumnIndex(FEATURE_ID_COLUMN);
			int nameColumnIndex = cursor.getColumnIndex(NAME_COLUMN);
			int descColumnIndex = cursor.getColumnIndex(DESCRIPTION_COLUMN);
			int binaryChecksumColumnIndex = cursor
					.getColumnIndex(BINARY_CHECK_SUM_COLUMN);
			int contentURLColumnIndex = cursor.getColumnIndex(CONTENT_URL_COLUMN);
			int downloadURLColumnIndex = cursor.getColumnIndex(DOWNLOAD_URL_COLUMN);
			int typeColumnIndex = cursor.getColumnIndex(TYPE_COLUMN);
			int mimeTypeColumnIndex = cursor.getColumnIndex(MIME_TYPE_COLUMN);
			int sizeColumnIndex = cursor.getColumnIndex(SIZE_COLUMN);
			int isDownloadedColumnIndex = cursor
					.getColumnIndex(IS_DOWNLOADED_COLUMN);
			int isUploadedColumnIndex = cursor
					.getColumnIndex(IS_UPLOADED_COLUMN);
			int readerGroupIDColumnIndex = cursor
					.getColumnIndex(READER_GROUP_ID_COLUMN);
			int writerGroupIDColumnIndex = cursor
					.getColumnIndex(WRITER_GROUP_ID_COLUMN);
			int createdTimeStampColumnIndex = cursor
					.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
			int elementKeyColumnIndex = cursor.getColumnIndex(ELEMENT_KEY_COLUMN);

			while (cursor.isAfterLast() == false) {

				MediaModel entity = new MediaModel();
				entity.id = cursor.getLong(IdColumnIndex);
				entity.serverId = cursor.getLong(serverIdColumnIndex);
				entity.isUpdated = cursor.getInt(isUpdatedColumnIndex);
				entity.isPublic = cursor.getInt(isPublicColumnIndex);
				entity.isDeleted = cursor.getInt(idDeletedColumnIndex);
				entity.featureId = cursor.getInt(featureIdColumnIndex);
				entity.name = cursor.getString(nameColumnIndex);
				entity.desc = cursor.getString(descColumnIndex);
				entity.binarychecksum = cursor.getString(binaryChecksumColumnIndex);
				entity.contentURL = cursor.getString(contentURLColumnIndex);
				entity.downloadURL = cursor.getString(downloadURLColumnIndex);
				entity.type = cursor.getString(typeColumnIndex);
				entity.mimeType = cursor.getString(mimeTypeColumnIndex);
				entity.size = cursor.getInt(sizeColumnIndex);
				entity.isDownloaded = cursor.getInt(isDownloadedColumnIndex);
				entity.isUploaded = cursor.getInt(isUploadedColumnIndex);

				entity.setReaderGroupId(cursor.getLong(readerGroupIDColumnIndex));
				entity.setWriterGroupId(cursor.getLong(writerGroupIDColumnIndex));
				entity.setCreatedTimestamp(cursor.getLong(createdTimeStampColumnIndex));
				entity.setElementKey(cursor.getString(elementKeyColumnIndex));

				data.add(entity);

				cursor.moveToNext();
			}
		}

		cursor.close();

		return data;
	}

	/**
	 * function fetchRows() used for fetch data by user condition
	 * 
	 * @param equalColumns
	 *            - columns that must equal the given values
	 * @param notEqualColumns
	 *            - columns that must not equal the given values
	 * @param conditionData
	 *            - values used in the condition
	 * @return ArrayList<MediaModel> - ArrayList object from MediaModel
	 *         objects
	 **/

	@Override
	public synchronized ArrayList<dk.alririo.platforms.bmp.models.MediaModel> fetchRows(
			ArrayList<String> equalColumns, ArrayList<String> notEqualColumns,
			String[] conditionData) throws DatabaseNotOpenedException {

		ArrayList<dk.alririo.platforms.bmp.models.MediaModel> data = new ArrayList<dk.alririo.platforms.bmp.models.MediaModel>();
		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// conditionData is used twice: parseWhereClauses builds the where text from it and the two
		// column lists, and query binds it as the arguments. The returned clause therefore needs
		// one ? per conditionData entry, in the same order.
		String conditionString = parseWhereClauses(equalColumns,
				notEqualColumns, conditionData);

		// Selects every column so the index lookups below all resolve.
		Cursor cursor = db.query("media", null,
				conditionString, conditionData, null, null, null);

		if (cursor.moveToFirst() != false) {

			int IdColumnIndex = cursor.getColumnIndex(ID_COLUMN);
			int serverIdColumnIndex = cursor.getColumnIndex(SERVER_ID_COLUMN);
			int isUpdatedColumnIndex = cursor
					.getColumnIndex(IS_UPDATED_COLUMN);
			int isPublicColumnIndex = cursor.getColumnIndex(IS_PUBLIC_COLUMN);
			int idDeletedColumnIndex = cursor.getColumnIndex(IS_DELETED_COLUMN);
			int featureIdColumnIndex = cursor
					.getColumnIndex(FEATURE_ID_COLUMN);
			int nameColumnIndex = cursor.getColumnIndex(NAME_COLUMN);
			int descColumnIndex = cursor.getColumnIndex(DESCRIPTION_COLUMN);
			int binaryChecksumColumnIndex = cursor
					.getColumnIndex(BINARY_CHECK_SUM_COLUMN);
			int contentURLColumnIndex = cursor.getColumnIndex(CONTENT_URL_COLUMN);
			int downloadURLColumnIndex = cursor.getColumnIndex(DOWNLOAD_URL_COLUMN);
			int typeColumnIndex = cursor.getColumnIndex(TYPE_COLUMN);
			int mimeTypeColumnIndex = cursor.getColumnIndex(MIME_TYPE_COLUMN);
			int sizeColumnIndex = cursor.getColumnIndex(SIZE_COLUMN);
			int isDownloadedColumnIndex = cursor
					.getColumnIndex(IS_DOWNLOADED_COLUMN);
			int isUploadedColumnIndex = cursor
					.getColumnIndex(IS_UPLOADED_COLUMN);
			int readerGroupIDColumnIndex = cursor
					.getColumnIndex(READER_GROUP_ID_COLUMN);
			int writerGroupIDColumnIndex = cursor
					.getColumnIndex(WRITER_GROUP_ID_COLUMN);
			int createdTimeStampColumnIndex = cursor
					.getColumnIndex(CREATED_TIMESTAMP_COLUMN);
			int elementKeyColumnIndex = cursor.getColumnIndex(ELEMENT_KEY_COLUMN);

			while (cursor.isAfterLast() == false) {

				MediaModel entity = new MediaModel();
				entity.id = cursor.getLong(IdColumnIndex);
				entity.serverId = cursor.getLong(serverIdColumnIndex);
				entity.isUpdated = cursor.getInt(isUpdatedColumnIndex);
				// The assignment order differs from the other fetch methods, but each field is
				// read from its own column index, so the result is the same.
				entity.isDeleted = cursor.getInt(idDeletedColumnIndex);
				entity.isPublic = cursor.getInt(isPublicColumnIndex);
				entity.featureId = cursor.getInt(featureIdColumnIndex);
				entity.name = cursor.getString(nameColumnIndex);
				entity.desc = cursor.getString(descColumnIndex);
				entity.binarychecksum = cursor.getString(binaryChecksumColumnIndex);
				entity.contentURL = cursor.getString(contentURLColumnIndex);
				entity.downloadURL = cursor.getString(downloadURLColumnIndex);
				entity.type = cursor.getString(typeColumnIndex);
				entity.mimeType = cursor.getString(mimeTypeColumnIndex);
				entity.size = cursor.getInt(sizeColumnIndex);
				entity.isDownloaded = cursor.getInt(isDownloadedColumnIndex);
				entity.isUploaded = cursor.getInt(isUploadedColumnIndex);

				entity.setReaderGroupId(cursor.getLong(readerGroupIDColumnIndex));
				entity.setWriterGroupId(cursor.getLong(writerGroupIDColumnIndex));
				entity.setCreatedTimestamp(cursor.getLong(createdTimeStampColumnIndex));
				entity.setElementKey(cursor.getString(elementKeyColumnIndex));

				data.add(entity);

				cursor.moveToNext();
			}
		}

		cursor.close();

		return data;
	}

	/**
	 * function fetchRowsNumber() used for check if row exists by server id
	 * 
	 * @param serverId
	 *            - server id of the media rows
	 * @return int: count of rows for this search
	 * @throws DatabaseNotOpenedException
	 */
	@Override
	public synchronized int fetchRowsNumber(long serverId)
			throws DatabaseNotOpenedException {

		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		Cursor cursor = db.query("media", null,
				SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(serverId) }, null, null, null);

		// getCount runs the query over all matching rows. 0 means the server id is absent, and a
		// value above 1 means several local rows share it.
		int result = cursor.getCount();

		cursor.close();

		return result;
	}

	/**
	 * function deleteRow() used for delete rows by server id
	 * 
	 * @param serverId
	 *            - server id of the media rows
	 * @return int >0 if value was deleted
	 * @throws DatabaseNotOpenedException
	 */

	@Override
	public synchronized int deleteRow(long serverId)
			throws DatabaseNotOpenedException {

		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// Only media rows are deleted. Link rows in categories_to_media or products_to_media that
		// reference this id are left in place. Returns the number of rows deleted, 0 if none
		// matched.
		int result = db.delete("media",
				SERVER_ID_COLUMN + "=?",
				new String[] { String.valueOf(serverId) });
		return result;
	}

	@Override
	public synchronized int deleteRowByParentTag(long parentTagId)
			throws DatabaseNotOpenedException {
		return 0;
	}

	/**
	 * function deleteRows() used for delete all rows from media table
	 * 
	 * @throws DatabaseNotOpenedException
	 */
	@Override
	public synchronized int deleteRows() throws DatabaseNotOpenedException {

		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// A null where clause removes every row of the media table. The link tables are not
		// touched.
		return db.delete("media", null, null);
	}

	/**
	 * function executeSql() used for running a raw query
	 * 
	 * @param sqlRawQuery
	 *            : raw SQL query
	 * @param args
	 *            : selection arguments for the query
	 * @return Cursor with the query result
	 * @throws DatabaseNotOpenedException
	 */
	@Override
	public synchronized Cursor executeSql(String sqlRawQuery, String[] args)
			throws DatabaseNotOpenedException {
		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// The cursor is returned open and positioned before the first row. The caller owns it and
		// must close it. The SQL may read any table, not only media.
		return db.rawQuery(sqlRawQuery, args);
	}

	@Override
	public synchronized long update(String sqlRawQuery, String[] args,
			ContentValues values) throws DatabaseNotOpenedException,
			SQLException {
		if (db == null || (!db.isOpen())) {
			throw new DatabaseNotOpenedException(
					"Database was not opened...");
		}

		// The sqlRawQuery parameter is used only as the WHERE clause of an UPDATE on media, not as
		// a full statement. For example, "is_downloaded=?" with args {"0"} applies values to every
		// row not yet downloaded. The int count of changed rows is widened to long on return.
		long result = db.update("media", values,
				sqlRawQuery, args);
		return result;
	}

}
