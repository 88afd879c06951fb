/*
 * Persists media items in the local media table and copies their temporary files into app storage.
 * Insert and update both fill a ContentValues map from the model, then pass it to
 * processContentURL. That method copies a .tmp file to a new file, points the model's content URL
 * at the new file's URI and stores a CRC32 checksum. The row is written only if that copy
 * succeeded. Deletion is a soft delete that flags the row and removes its category and product
 * links, and the public update and delete methods either run inside the caller's open transaction
 * or open, commit and close their own through GeneralDbAdapter.
 */
package dk.alririo.platforms.bmp.accesslayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.utils.FileUtils;
import dk.alririo.platforms.bmp.utils.IOUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/*this class is responsible for persisting media*/
public class MediaAdapter {

	/**
	 * Database wrapper used for every query; passing one in through the second constructor lets
	 * the useExistingTransaction paths run on a database the caller has already opened.
	 */
	protected GeneralDbAdapter adapter;
	/**
	 * Used to pick the destination file for copied media and, in the one-argument constructor, to
	 * build the database wrapper.
	 */
	protected Context context;

	public MediaAdapter(Context context) {
		adapter = new GeneralDbAdapter(context);
		this.context = context;
	}

	public MediaAdapter(Context context, GeneralDbAdapter adapter) {
		this.adapter = adapter;
		this.context = context;
	}

	/**
	 * insert media
	 * 
	 * @param mediaItemModel
	 *            the media to insert
	 * @param featureID
	 *            , readerGroupId, writerGroupId
	 * @return a boolean result
	 */
	public boolean insertMedia(MediaItemTagModel mediaItemModel,
			long readerGroupId, long writerGroupId, int featureID) {
		ContentValues newValues = new ContentValues();
		// Delegates with an empty map, so only the columns set by the overload are written.
		return insertMedia(mediaItemModel, readerGroupId, writerGroupId,
				featureID, newValues);
	}

	/**
	 * <p>
	 * The media is stored as updated and not yet uploaded.
	 * </p>
	 * 
	 * @param mediaItemModel
	 * @return a boolean result
	 */
	public boolean insertMedia(MediaItemTagModel mediaItemModel,
			long readerGroupId, long writerGroupId, int featureID,
			ContentValues newValues) {
		// The application-wide counter is advanced before any check, so it moves on even when no
		// row ends up inserted; its new value becomes the item's server id.
		BmpApplication.getInstance().incrementMediaLastInsertId();
		mediaItemModel.setServerId(BmpApplication.getInstance()
				.getMediaLastInsertId());
		mediaItemModel.setWriterGroupId(writerGroupId);
		mediaItemModel.setReaderGroupId(readerGroupId);
		mediaItemModel.setCreatedTimestamp(mediaItemModel.getCreatedTimestamp());

		// Keys put here overwrite same-named keys a caller placed in newValues, while the caller's
		// other keys are inserted too. New rows are marked updated but not uploaded.
		newValues.put("server_id",
				mediaItemModel.getServerId());
		newValues.put("is_updated", 1);
		newValues.put("is_uploaded", 0);
		newValues.put("feature_id", featureID);
		newValues.put("name", mediaItemModel.getName());
		newValues.put("writer_group_id",
				mediaItemModel.getWriterGroupId());
		newValues.put("reader_group_id",
				mediaItemModel.getReaderGroupId());
		newValues.put("created_timestamp",
				mediaItemModel.getCreatedTimestamp());
		newValues.put("mime_type",
				mediaItemModel.getMimeType());
		// A row is written only when the content URL is set and its file could be copied. A
		// temporary file that could not be copied gives false; otherwise nothing is inserted and
		// true is still returned.
		if (mediaItemModel.getContentURL() != null) {
			boolean successful = processContentURL(mediaItemModel, newValues);
			if (successful) {
				if (adapter.getDb().insertWithOnConflict(
						"media", null, newValues,
						SQLiteDatabase.CONFLICT_IGNORE) < 0)
					return false;
			} else if (".tmp".equals(FileUtils.getInstance()
					.getFilePathExtension(mediaItemModel.getContentURL()))) {
				return false;
			}
		}

		return true;
	}

	private boolean processContentURL(MediaItemTagModel mediaItemModel,
			ContentValues newValues) {
		// A URL without a .tmp extension skips the copy and returns false, so callers write no row
		// for it.
		boolean isOk = false;
		if (".tmp".equals(FileUtils.getInstance()
				.getFilePathExtension(mediaItemModel.getContentURL()))) {
			// copy the temporary file into a new media file and store its
			// location and checksum
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				// The model's URL is replaced only after the copy finishes, so a failed copy
				// leaves the original .tmp path on the model.
				File newFile = FileUtils.getInstance().getFile(context);
				File currentFile = new File(
						mediaItemModel.getContentURL());
				fis = new FileInputStream(currentFile);
				fos = new FileOutputStream(newFile);
				IOUtilities.copy(fis, fos);
				mediaItemModel.setContentURL(Uri.fromFile(newFile)
						.toString());
				// The checksum is the CRC32 of the copied file, widened to an unsigned long and
				// stored as its decimal string.
				mediaItemModel
						.setBinarychecksum(String.valueOf(Files.asByteSource(
								newFile).hash(Hashing.crc32()).padToLong()));
				newValues.put("content_url",
						mediaItemModel.getContentURL());
				newValues.put("binarychecksum",
						mediaItemModel.getBinarychecksum());
				isOk = true;
			} catch (IOException e) {
				// An I/O failure is only logged; isOk stays false, so the caller writes no row.
				e.printStackTrace();
			} finally {

				// Each stream is closed only if it was opened, since either constructor can throw
				// before the other exists.
				if (fis != null)
					IOUtilities.closeStream(fis);

				if (fos != null)
					IOUtilities.closeStream(fos);
			}

		}
		return isOk;
	}

	public boolean deleteMedia(MediaItemTagModel mediaItemModel,
			boolean useExistingTransaction) {
		boolean deleteSuccessfull = false;
		ContentValues newValues = new ContentValues();

		// With an existing transaction the caller must already have opened the database; nothing
		// is opened, committed or closed here.
		if (useExistingTransaction)
		{
			deleteSuccessfull = deleteMedia(mediaItemModel, newValues);
		} else if (adapter != null) {
			adapter.openWritableDatabase();
			adapter.beginTransaction();
			try {
				deleteSuccessfull = deleteMedia(mediaItemModel, newValues);
				// A failed delete returns before the transaction is marked successful.
				if (!deleteSuccessfull) {
					adapter.endTransaction();
					adapter.closeDatabase();
					return deleteSuccessfull;
				}
				adapter.setTranasactionSuccessfull();
			} catch (SQLException e) {
				// An SQLException is logged and the transaction is ended in the finally block
				// without being marked successful.
				e.printStackTrace();
			} finally {
				adapter.endTransaction();
				adapter.closeDatabase();
			}
		}

		return deleteSuccessfull;

	}

	public boolean deleteMedia(MediaItemTagModel mediaItemModel,
			ContentValues newValues) {
		// The row stays in the table with is_deleted set to 1, matched by server_id; any extra
		// keys the caller put in newValues are written in the same update.
		mediaItemModel.setIsDeleted(1);
		newValues.put("is_deleted",
				mediaItemModel.getIsDeleted());
		// updateWithOnConflict returns the affected row count, so a missing row gives 0 and still
		// counts as success.
		if (adapter.getDb().updateWithOnConflict(
				"media",
				newValues,
				"server_id=?",
				new String[] { String.valueOf(mediaItemModel.getServerId()) },
				SQLiteDatabase.CONFLICT_IGNORE) < 0)
			return false;
		else // delete the relations between the media and categories and products if any
		{
			// Link rows in both join tables are matched by media_id against the media's server id;
			// their delete counts are not checked.
			adapter.getDb().delete(
					"categories_to_media",
					"media_id=?",
					new String[] { String.valueOf(mediaItemModel.getServerId()) });
			
			adapter.getDb().delete(
					"products_to_media",
					"media_id=?",
					new String[] { String.valueOf(mediaItemModel.getServerId()) });

		}
		return true;
	}

	/**
	 * @param media
	 *            the media to update
	 * @param useExistingTransaction
	 *            true to run within the caller's transaction instead of
	 *            opening a new one
	 * @return a boolean result
	 */
	public boolean updateMedia(MediaItemTagModel media, boolean useExistingTransaction) {
		boolean updateSuccessFull = false;

		// Same transaction handling as deleteMedia: the caller's transaction is reused, or one is
		// opened, marked successful only on success, and closed.
		if (useExistingTransaction)
			updateSuccessFull = updateMedia(media);
		else if (adapter != null) {
			adapter.openWritableDatabase();
			adapter.beginTransaction();
			try {
				updateSuccessFull = updateMedia(media);
				if (!updateSuccessFull) {
					adapter.endTransaction();
					adapter.closeDatabase();
					return updateSuccessFull;
				}
				adapter.setTranasactionSuccessfull();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				adapter.endTransaction();
				adapter.closeDatabase();
			}
		}

		return updateSuccessFull;

	}

	private boolean updateMedia(MediaItemTagModel mediaItemModel) {
		// Unlike insert, a fresh map is always used and feature_id is not written.
		ContentValues newValues = new ContentValues();
		newValues.put("server_id",
				mediaItemModel.getServerId());
		newValues.put("is_updated", 1);
		newValues.put("is_uploaded", 0);
		newValues.put("name", mediaItemModel.getName());
		newValues.put("writer_group_id",
				mediaItemModel.getWriterGroupId());
		newValues.put("reader_group_id",
				mediaItemModel.getReaderGroupId());
		newValues.put("created_timestamp",
				mediaItemModel.getCreatedTimestamp());
		newValues.put("mime_type",
				mediaItemModel.getMimeType());
		// The row is updated only when the content URL is a .tmp file that copies successfully;
		// otherwise nothing is written and true is returned, so a name or group change alone never
		// reaches the table.
		if (mediaItemModel.getContentURL() != null) {
			boolean successful = processContentURL(mediaItemModel, newValues);
			if (successful) {
				if (adapter.getDb().updateWithOnConflict(
						"media",
						newValues,
						"server_id=?",
						new String[] { String.valueOf(mediaItemModel
								.getServerId()) },
						SQLiteDatabase.CONFLICT_IGNORE) < 0)
					return false;
			}
		}
		return true;
	}
}
