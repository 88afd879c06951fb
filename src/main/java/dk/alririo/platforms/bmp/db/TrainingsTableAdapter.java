/*
 * Stores training records in an Android SQLite database by splitting each TrainingModel across two
 * tables: a row in the shared products table and a row in the trainings table, linked by
 * products.server_id equal to trainings.prod_id. Every write uses the model's serverId as the key
 * for both tables, so the server id, not the local _id, is the identity the methods share. Reads
 * join the two tables, then run further queries for each row to attach downloaded media, exercise
 * links and, for category reads, the category link. Each working method first needs the inherited
 * db handle to be non-null and open, and otherwise throws DatabaseNotOpenedException.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.StandardRelationModel;
import dk.alririo.platforms.bmp.models.TrainingModel;
import dk.alririo.platforms.bmp.models.TrainingToExerciseRelationModel;

import java.util.ArrayList;

/**
 * Adapter for TrainingModel rows. Its only state is the db handle inherited from
 * AbstractDbAdapter, and that handle must be open before any call except the stub methods, which
 * never touch it.
 */
public class TrainingsTableAdapter extends AbstractDbAdapter implements IDbAdapter<TrainingModel>
{
	/**
	 * Local row id. The fetch methods only read it back into model.id; no method here writes it.
	 */
	public static final String ID_COLUMN = "_id";
	/**
	 * Server-side id. Insert, update, fetch and delete all match products rows on this column.
	 */
	public static final String SERVER_ID_COLUMN = "server_id";
	public static final String NAME_COLUMN = "name";
	public static final String DESCRIPTION_COLUMN = "desc";
	public static final String TYPE_COLUMN = "type";

	/**
	 * Links a trainings row to its products row; every write here sets it to the model's serverId.
	 * json_data, listed below it, is still written to products by insertRow and updateRow, not to
	 * trainings.
	 */
	public static final String PROD_ID_COLUMN = "prod_id";
	public static final String JSON_DATA_COLUMN = "json_data";
	/**
	 * Stored and read as text. fetchRowsByParentIdAndExecutionDate matches it only by exact string
	 * equality.
	 */
	public static final String EXECUTION_DATE_COLUMN = "execution_date";
	/**
	 * Read back with getInt, so a stored rating comes back as a whole number.
	 */
	public static final String RATING_COLUMN = "rating";
	public static final String RATING_DESCRIPTION_COLUMN = "rating_desc";

	public TrainingsTableAdapter(Context context)
	{
		super(context);
	}

	/**
	 * Inserts data as a new row in the products and trainings tables. Returns ID of the new trainings row or -1 if
	 * inserting failed.
	 * 
	 */
	@Override
	public long insertRow(TrainingModel row) throws DatabaseNotOpenedException
	{
		// Guard shared by every working method. A null or closed handle throws
		// DatabaseNotOpenedException rather than returning -1.
		if (db != null && db.isOpen())
		{

			ContentValues values = new ContentValues();

			// Product columns are filled first, json_data among them, because this ContentValues
			// goes to the products table.
			values.put(SERVER_ID_COLUMN, row.serverId);
			values.put(NAME_COLUMN, row.name);
			values.put(DESCRIPTION_COLUMN, row.desc);
			values.put(TYPE_COLUMN, row.type);
			values.put(JSON_DATA_COLUMN, row.jsonData);

			// insertOrThrow raises SQLException when the products insert fails, so a failed
			// product row stops the method before the trainings row is tried.
			long ret = db.insertOrThrow("products", null, values);
			// Clearing lets the same ContentValues carry only trainings columns. Otherwise the
			// products columns still inside it would be sent along with the trainings insert.
			values.clear();

			// The link uses the server id, not the products row id returned in ret. For example,
			// serverId 57 gives products.server_id 57 and trainings.prod_id 57.
			values.put(PROD_ID_COLUMN, row.serverId);
			values.put(EXECUTION_DATE_COLUMN, row.executionDate);
			values.put(RATING_COLUMN, row.rating);
			values.put(RATING_DESCRIPTION_COLUMN, row.ratingDescription);

			// ret is overwritten with the trainings row id, so the caller never receives the
			// products row id.
			if (ret != -1)
			{
				ret = db.insert("trainings", null, values);
			}
			return ret;
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}

	/**
	 * Not supported; always returns 0.
	 * 
	 * @throws SQLException
	 */
	@Override
	public long update(String selection, String[] argsValues, ContentValues values) throws DatabaseNotOpenedException,
			SQLException
	{
		return 0;
	}

	/**
	 * Updates a row.
	 */
	@Override
	public int updateRow(TrainingModel row) throws DatabaseNotOpenedException
	{
		if (db != null && db.isOpen())
		{

			ContentValues values = new ContentValues();

			// server_id is rewritten with the same value that selects the row, so this method
			// cannot change a server id; updateRow(long, long) does that.
			values.put(SERVER_ID_COLUMN, row.serverId);
			values.put(NAME_COLUMN, row.name);
			values.put(DESCRIPTION_COLUMN, row.desc);
			values.put(TYPE_COLUMN, row.type);
			values.put(JSON_DATA_COLUMN, row.jsonData);

			// products
			db.update("products", values, SERVER_ID_COLUMN + "=?",
					new String[]
					{ String.valueOf(row.serverId) });
			// The products update count is discarded. Only the trainings count reaches the caller,
			// so 0 means no trainings row had prod_id equal to serverId, whether or not the
			// product row changed.
			values.clear();

			// Only trainings columns stay after the clear. prod_id is set to serverId again,
			// keeping the link intact.
			values.put(PROD_ID_COLUMN, row.serverId);
			values.put(EXECUTION_DATE_COLUMN, row.executionDate);
			values.put(RATING_COLUMN, row.rating);
			values.put(RATING_DESCRIPTION_COLUMN, row.ratingDescription);

			return db.update("trainings", values, PROD_ID_COLUMN + "=?",
					new String[]
					{ String.valueOf(row.serverId) });

		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}

	/**
	 * Renumbers a training from oldServerId to newServerId in four tables, in this order:
	 * products, the category links, the training's exercise links, then trainings. With old 12 and
	 * new 40, products.server_id, products_to_categories.prod_id,
	 * trainings_to_exercises.training_id and trainings.prod_id each go from 12 to 40. Link rows
	 * where 12 appears as exercise_id are left as they are, since only the training side is
	 * renamed.
	 */
	@Override
	public int updateRow(long oldServerId, long newServerId) throws DatabaseNotOpenedException
	{
		if (db != null && db.isOpen())
		{
			ContentValues values = new ContentValues();

			values.put(SERVER_ID_COLUMN, newServerId);

			// products
			db.update("products", values, SERVER_ID_COLUMN + "=?",
					new String[]
					{ String.valueOf(oldServerId) });

			// product_to_category relation
			values.clear();
			// Each step reuses values after clear(), so every update statement sets exactly one
			// column.
			values.put("prod_id", newServerId);
			db.update("products_to_categories", values,
					"prod_id=?",
					new String[]
					{ String.valueOf(oldServerId) });

			// training_to_exercises relation
			values.clear();
			values.put("training_id", newServerId);
			db.update("trainings_to_exercises", values,
					"training_id=?",
					new String[]
					{ String.valueOf(oldServerId) });

			// trainings is renamed last, and its count is the return value; the three earlier
			// update counts are dropped.
			values.clear();
			values.put(PROD_ID_COLUMN, newServerId);
			return db.update("trainings", values, PROD_ID_COLUMN + "=?",
					new String[]
					{ String.valueOf(oldServerId) });
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}

	/**
	 * Not supported; always returns null.
	 * 
	 * @return
	 * @throws DatabaseNotOpenedException
	 */
	@Override
	public ArrayList<TrainingModel> fetchRows() throws DatabaseNotOpenedException
	{
		return null;
	}

	/**
	 * rawQuery binds columnsValues to the ? placeholders in the clause built by the inherited
	 * parseWhereClauses, so their count and order must match that clause. Each matched training
	 * comes back with its downloaded media and exercise links, but relation is never filled here,
	 * unlike fetchRowsByParentId.
	 */
	@Override
	public ArrayList<TrainingModel> fetchRows(ArrayList<String> columns, ArrayList<String> notColumns,
											  String[] columnsValues) throws DatabaseNotOpenedException
	{
		// The list is created up front, so a query that matches nothing returns an empty list
		// rather than null.
		ArrayList<TrainingModel> data = new ArrayList<TrainingModel>();

		if (db != null && db.isOpen())
		{
			// parse query arguments
			String whereClause = parseWhereClauses(columns, notColumns, columnsValues);

			// join - products, trainings
			String joinRawQuery = "SELECT products.*,trainings.* FROM products INNER JOIN trainings ON products.server_id=trainings.prod_id WHERE "
					+ whereClause;
			// The inner join keeps only products that also have a trainings row. A products row
			// with no trainings row never appears in the result.
			Cursor cursor = db.rawQuery(joinRawQuery, columnsValues);

			// With no joined rows, the loop is skipped, the cursor is closed, and data stays
			// empty.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// column indexes
				// from products table
				int idColumnIndex = cursor.getColumnIndex(ID_COLUMN);
				// Column indexes are looked up once per cursor because they are the same for every
				// row of it.
				int serverIdColumnIndex = cursor.getColumnIndex(SERVER_ID_COLUMN);
				int nameColumnIndex = cursor.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex = cursor.getColumnIndex(DESCRIPTION_COLUMN);
				int typeColumnIndex = cursor.getColumnIndex(TYPE_COLUMN);

				// from training table
				int prodIdColumnIndex = cursor.getColumnIndex(PROD_ID_COLUMN);
				int jsonDataColumnIndex = cursor.getColumnIndex(JSON_DATA_COLUMN);
				int execDateColumnIndex = cursor.getColumnIndex(EXECUTION_DATE_COLUMN);
				int ratingColumnIndex = cursor.getColumnIndex(RATING_COLUMN);
				int ratingDescColumnIndex = cursor.getColumnIndex(RATING_DESCRIPTION_COLUMN);

				while (!cursor.isAfterLast())
				{
					// One model per joined row. productId always equals serverId here, because the
					// join requires products.server_id = trainings.prod_id.
					TrainingModel model = new TrainingModel();

					// from products table
					model.id = cursor.getLong(idColumnIndex);
					model.serverId = cursor.getLong(serverIdColumnIndex);
					model.type = cursor.getInt(typeColumnIndex);
					model.name = cursor.getString(nameColumnIndex);
					model.desc = cursor.getString(descriptionColumnIndex);
					// from training table
					model.productId = cursor.getLong(prodIdColumnIndex);
					model.jsonData = cursor.getString(jsonDataColumnIndex);
					model.executionDate = cursor.getString(execDateColumnIndex);
					model.rating = cursor.getInt(ratingColumnIndex);
					model.ratingDescription = cursor.getString(ratingDescColumnIndex);

					// JOIN - media, products_to_media
					String mediaRawQuery = "SELECT media.*,products_to_media.* FROM media INNER JOIN products_to_media ON media.server_id=products_to_media.media_id WHERE products_to_media.prod_id="
							+ model.serverId + " AND media.is_downloaded=1 ORDER BY products_to_media.sort_order ASC";
					// Only media with is_downloaded=1 are attached, in
					// products_to_media.sort_order order. A training whose media are all still
					// pending gets no entries added to mediaData.
					Cursor mediaCursor = db.rawQuery(mediaRawQuery, null);

					if (mediaCursor.getCount() > 0)
					{
						mediaCursor.moveToFirst();
						// column indexes
						int mediaIdColumnIndex = mediaCursor.getColumnIndex("_id");
						int mediaServerIdColumnIndex = mediaCursor.getColumnIndex("server_id");
						int mediaNameColumnIndex = mediaCursor.getColumnIndex("name");
						int mediaDowloadUrlColumnIndex = mediaCursor
								.getColumnIndex("download_url");
						int mediaContentUrlColumnIndex = mediaCursor
								.getColumnIndex("content_url");
						int bynaryCheckSumColumnIndex = mediaCursor
								.getColumnIndex("binarychecksum");
						int isDowloadedColumnIndex = mediaCursor.getColumnIndex("is_downloaded");
						int mediaTypeColumnIndex = mediaCursor.getColumnIndex("type");
						int sizeColumnIndex = mediaCursor.getColumnIndex("size");

						while (!mediaCursor.isAfterLast())
						{
							MediaModel mediaModel = new MediaModel();

							// From media table
							mediaModel.id = mediaCursor.getLong(mediaIdColumnIndex);
							mediaModel.serverId = mediaCursor.getLong(mediaServerIdColumnIndex);
							mediaModel.binarychecksum = mediaCursor.getString(bynaryCheckSumColumnIndex);
							mediaModel.contentURL = mediaCursor.getString(mediaContentUrlColumnIndex);
							mediaModel.downloadURL = mediaCursor.getString(mediaDowloadUrlColumnIndex);
							mediaModel.type = mediaCursor.getString(mediaTypeColumnIndex);
							mediaModel.size = mediaCursor.getInt(sizeColumnIndex);
							mediaModel.name = mediaCursor.getString(mediaNameColumnIndex);
							mediaModel.isDownloaded = mediaCursor.getInt(isDowloadedColumnIndex);

							// Appends to the list TrainingModel already holds. Nothing here
							// creates mediaData, so TrainingModel must provide a non-null list.
							model.mediaData.add(mediaModel);
							mediaCursor.moveToNext();
						}

					}

					// Each media cursor is closed before the exercise query runs, so only one
					// nested cursor is open at a time beside the outer one.
					mediaCursor.close();

					// Fetch training to exercises relation data
					String exercisesRawQuery = "SELECT products.name,exercises.*,trainings_to_exercises.* FROM products INNER JOIN exercises ON products.server_id=exercises.prod_id INNER JOIN trainings_to_exercises ON products.server_id=trainings_to_exercises.exercise_id WHERE training_id=? ORDER BY trainings_to_exercises.sort_order ASC";
					// An exercise is itself a products row found through exercises.prod_id, and
					// trainings_to_exercises.exercise_id points at that product's server_id. That
					// is why the exercise name is read from products.name. training_id is bound to
					// this training's serverId.
					Cursor exerciseCursor = db
							.rawQuery(exercisesRawQuery,
									new String[]
									{ String.valueOf(model.serverId) });

					if (exerciseCursor.getCount() > 0)
					{
						// column indexes
						int trToExNameColumnIndex = exerciseCursor
								.getColumnIndex(NAME_COLUMN);
						int trToExElementIdColumnIndex = exerciseCursor
								.getColumnIndex("exercise_id");
						int trToExParentIdColumnIndex = exerciseCursor
								.getColumnIndex("training_id");
						int trToExSortOrderColumnIndex = exerciseCursor
								.getColumnIndex("sort_order");
						int trToExDurationColumnIndex = exerciseCursor
								.getColumnIndex("duration");
						// Set cursor position to the first element
						exerciseCursor.moveToFirst();

						while (!exerciseCursor.isAfterLast())
						{
							TrainingToExerciseRelationModel trToExModel = new TrainingToExerciseRelationModel();

							// From training to exercise relation
							trToExModel.exerciseName = exerciseCursor.getString(trToExNameColumnIndex);
							// elementId holds the exercise's product server id and parentId the
							// training's server id. These are the same link columns that
							// updateRow(long, long) renumbers.
							trToExModel.elementId = exerciseCursor.getLong(trToExElementIdColumnIndex);
							trToExModel.parentId = exerciseCursor.getLong(trToExParentIdColumnIndex);
							// duration is read as a float, and sortOrder comes from the link row's
							// sort_order, which also set the order of this loop.
							trToExModel.duration = exerciseCursor.getFloat(trToExDurationColumnIndex);
							trToExModel.sortOrder = exerciseCursor.getInt(trToExSortOrderColumnIndex);

							// add to the array
							model.exercisesData.add(trToExModel);
							exerciseCursor.moveToNext();
						}
					}

					exerciseCursor.close();
					// The model is added only after both nested cursors are closed. The outer
					// cursor moves last, so the nested queries never shift its position.
					data.add(model);

					// Move to the next parent if there is one
					cursor.moveToNext();
				}
			}
			// Every value has been copied into models by now, so the returned list holds no
			// reference to a cursor.
			cursor.close();
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		return data;
	}

	/**
	 * Returns the trainings linked to category categoryId through products_to_categories, ordered
	 * by that link's sort_order. Each model also carries its category link, downloaded media and
	 * exercise links. An unknown category, or one with no training products, gives an empty list.
	 */
	public ArrayList<TrainingModel> fetchRowsByParentId(long categoryId) throws DatabaseNotOpenedException
	{
		ArrayList<TrainingModel> products = new ArrayList<TrainingModel>();

		if (db != null && db.isOpen())
		{
			// fetch all products in (category -> product) relation
			// JOIN products and trainings tables
			String rawQuery = "SELECT products.*,trainings.* FROM products INNER JOIN trainings ON products.server_id=trainings.prod_id INNER JOIN products_to_categories ON products.server_id=products_to_categories.prod_id WHERE products_to_categories.cat_id="
					+ categoryId + " ORDER BY products_to_categories.sort_order ASC";
			// The category join yields one row per link, so a training linked to the same category
			// twice appears twice in the list.
			Cursor cursor = db.rawQuery(rawQuery, null);

			// An empty result skips all per-row queries and returns the empty list.
			if (cursor.getCount() > 0)
			{
				// Set cursor position to the first element
				cursor.moveToFirst();
				// column indexes
				int idColumnIndex = cursor.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex = cursor.getColumnIndex(SERVER_ID_COLUMN);
				int nameColumnIndex = cursor.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex = cursor.getColumnIndex(DESCRIPTION_COLUMN);
				int typeColumnIndex = cursor.getColumnIndex(TYPE_COLUMN);
				// from training table
				int prodIdColumnIndex = cursor.getColumnIndex(PROD_ID_COLUMN);
				int jsonDataColumnIndex = cursor.getColumnIndex(JSON_DATA_COLUMN);
				int execDateColumnIndex = cursor.getColumnIndex(EXECUTION_DATE_COLUMN);
				int ratingColumnIndex = cursor.getColumnIndex(RATING_COLUMN);
				int ratingDescColumnIndex = cursor.getColumnIndex(RATING_DESCRIPTION_COLUMN);

				while (!cursor.isAfterLast())
				{
					// Rows map onto the model exactly as in fetchRows; productId again equals
					// serverId because of the join.
					TrainingModel model = new TrainingModel();
					// From product table
					model.id = cursor.getLong(idColumnIndex);
					model.serverId = cursor.getLong(serverIdColumnIndex);
					model.type = cursor.getInt(typeColumnIndex);
					model.name = cursor.getString(nameColumnIndex);
					model.desc = cursor.getString(descriptionColumnIndex);
					// From training table
					model.productId = cursor.getLong(prodIdColumnIndex);
					model.jsonData = cursor.getString(jsonDataColumnIndex);
					model.executionDate = cursor.getString(execDateColumnIndex);
					model.rating = cursor.getInt(ratingColumnIndex);
					model.ratingDescription = cursor.getString(ratingDescColumnIndex);

					// Fetch training to category relation
					Cursor relationCursor = db.query(
							"products_to_categories",
							null,
							"cat_id=? AND prod_id=?",
							new String[]
							{ String.valueOf(categoryId), String.valueOf(model.serverId) }, null, null, null);

					// get training to category relation
					if (relationCursor.getCount() > 0)
					{
						// column indexes
						relationCursor.moveToFirst();
						// A separate query reads the link row again to fill model.relation. If
						// several link rows match, only the first is used; if none match, relation
						// is never assigned.
						int relIdColumnIndex = relationCursor
								.getColumnIndex("_id");
						int relProdIdColumnIndex = relationCursor
								.getColumnIndex("prod_id");
						int sortOderColumnIndex = relationCursor
								.getColumnIndex("sort_order");
						int parentIdColumnIndex = relationCursor
								.getColumnIndex("cat_id");

						// For category 3 and training 57, this gives relation.parentId 3 and
						// relation.elementId 57, plus that link's own _id and sort_order.
						StandardRelationModel relation = new StandardRelationModel();
						relation.id = relationCursor.getLong(relIdColumnIndex);
						relation.elementId = relationCursor.getLong(relProdIdColumnIndex);
						relation.parentId = relationCursor.getLong(parentIdColumnIndex);
						relation.sortOrder = relationCursor.getInt(sortOderColumnIndex);
						model.relation = relation;
					}
					// Closed before the media query, so each training holds at most one nested
					// cursor at a time.
					relationCursor.close();

                    // JOIN - media, products_to_media
                    String mediaRawQuery = "SELECT media.*,products_to_media.* FROM media INNER JOIN products_to_media ON media.server_id=products_to_media.media_id WHERE products_to_media.prod_id="
                            + model.serverId + " AND media.is_downloaded=1 ORDER BY products_to_media.sort_order ASC";
                    // The same downloaded-media lookup that fetchRows runs for each row, keyed on
                    // this training's serverId.
                    Cursor mediaCursor = db.rawQuery(mediaRawQuery, null);

                    if (mediaCursor.getCount() > 0)
                    {
                        mediaCursor.moveToFirst();
                        // column indexes
                        int mediaIdColumnIndex = mediaCursor.getColumnIndex("_id");
                        int mediaServerIdColumnIndex = mediaCursor.getColumnIndex("server_id");
                        int mediaNameColumnIndex = mediaCursor.getColumnIndex("name");
                        int mediaDowloadUrlColumnIndex = mediaCursor
                                .getColumnIndex("download_url");
                        int mediaContentUrlColumnIndex = mediaCursor
                                .getColumnIndex("content_url");
                        int bynaryCheckSumColumnIndex = mediaCursor
                                .getColumnIndex("binarychecksum");
                        int isDowloadedColumnIndex = mediaCursor.getColumnIndex("is_downloaded");
                        int mediaTypeColumnIndex = mediaCursor.getColumnIndex("type");
                        int sizeColumnIndex = mediaCursor.getColumnIndex("size");

                        while (!mediaCursor.isAfterLast())
                        {
                            MediaModel mediaModel = new MediaModel();

                            // From media table
                            mediaModel.id = mediaCursor.getLong(mediaIdColumnIndex);
                            mediaModel.serverId = mediaCursor.getInt(mediaServerIdColumnIndex);
                            mediaModel.binarychecksum = mediaCursor.getString(bynaryCheckSumColumnIndex);
                            mediaModel.contentURL = mediaCursor.getString(mediaContentUrlColumnIndex);
                            mediaModel.downloadURL = mediaCursor.getString(mediaDowloadUrlColumnIndex);
                            mediaModel.type = mediaCursor.getString(mediaTypeColumnIndex);
                            mediaModel.size = mediaCursor.getInt(sizeColumnIndex);
                            mediaModel.name = mediaCursor.getString(mediaNameColumnIndex);
                            mediaModel.isDownloaded = mediaCursor.getInt(isDowloadedColumnIndex);

                            // Media land on the model in products_to_media.sort_order order, so
                            // list position reflects that order.
                            model.mediaData.add(mediaModel);
                            mediaCursor.moveToNext();
                        }

                    }

                    mediaCursor.close();

					// Fetch training to exercises relation data
					String exercisesRawQuery = "SELECT products.name,exercises.*,trainings_to_exercises.* FROM products INNER JOIN exercises ON products.server_id=exercises.prod_id INNER JOIN trainings_to_exercises ON products.server_id=trainings_to_exercises.exercise_id WHERE training_id=? ORDER BY sort_order ASC";
					// The same exercise-link query as in fetchRows, bound to this training's
					// serverId.
					Cursor exerciseCursor = db
							.rawQuery(exercisesRawQuery,
									new String[]
									{ String.valueOf(model.serverId) });

					if (exerciseCursor.getCount() > 0)
					{
						// column indexes
						int trToExNameColumnIndex = exerciseCursor
								.getColumnIndex(NAME_COLUMN);
						int trToExElementIdColumnIndex = exerciseCursor
								.getColumnIndex("exercise_id");
						int trToExParentIdColumnIndex = exerciseCursor
								.getColumnIndex("training_id");
						int trToExSortOrderColumnIndex = exerciseCursor
								.getColumnIndex("sort_order");
						int trToExDurationColumnIndex = exerciseCursor
								.getColumnIndex("duration");
						// Set cursor position to the first element
						exerciseCursor.moveToFirst();

						while (!exerciseCursor.isAfterLast())
						{
							TrainingToExerciseRelationModel trToExModel = new TrainingToExerciseRelationModel();

							// From training to exercise relation
							trToExModel.exerciseName = exerciseCursor.getString(trToExNameColumnIndex);
							trToExModel.elementId = exerciseCursor.getLong(trToExElementIdColumnIndex);
							trToExModel.parentId = exerciseCursor.getLong(trToExParentIdColumnIndex);
							// duration is read with getFloat, so fractional values in the link row
							// are kept.
							trToExModel.duration = exerciseCursor.getFloat(trToExDurationColumnIndex);
							trToExModel.sortOrder = exerciseCursor.getInt(trToExSortOrderColumnIndex);

							// add to the array
							model.exercisesData.add(trToExModel);
							exerciseCursor.moveToNext();
						}
					}

					exerciseCursor.close();
					// Added after its relation, media and exercise cursors are all closed, so none
					// stay open as the outer cursor advances.
					products.add(model);

					// Move to the next parent if there is one
					cursor.moveToNext();
				}
			}

			// The outer cursor is closed whether or not any rows matched.
			cursor.close();
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}

		return products;
	}

    /**
     * Fetches the trainings of a category that have the given execution date.
     * @param categoryId id of the category
     * @param executionDate execution date
     * @return products
     * @throws DatabaseNotOpenedException
     */
    public ArrayList<TrainingModel> fetchRowsByParentIdAndExecutionDate(long categoryId, String executionDate) throws DatabaseNotOpenedException
    {
        // The list is returned empty when the category has no training with that exact execution
        // date.
        ArrayList<TrainingModel> products = new ArrayList<TrainingModel>();

        if (db != null && db.isOpen())
        {
            // fetch all products in (category -> product) relation
            // JOIN products and trainings tables
            String rawQuery = "SELECT products.*,trainings.* FROM products INNER JOIN trainings ON products.server_id=trainings.prod_id INNER JOIN products_to_categories ON products.server_id=products_to_categories.prod_id WHERE products_to_categories.cat_id=? AND "
                    + EXECUTION_DATE_COLUMN + "=?"
                    + " ORDER BY products_to_categories.sort_order ASC";
            // Unlike fetchRowsByParentId, both the category id and the date are bound as ?
            // parameters. The date must equal the stored text exactly, since no date parsing or
            // range is applied.
            Cursor cursor =
                    db.rawQuery(rawQuery,
                            new String[]
                            { String.valueOf(categoryId), executionDate });

            // No matching rows skips every per-row query below.
            if (cursor.getCount() > 0)
            {
                // Set cursor position to the first element
                cursor.moveToFirst();
                // column indexes
                int idColumnIndex = cursor.getColumnIndex(ID_COLUMN);
                int serverIdColumnIndex = cursor.getColumnIndex(SERVER_ID_COLUMN);
                int nameColumnIndex = cursor.getColumnIndex(NAME_COLUMN);
                int descriptionColumnIndex = cursor.getColumnIndex(DESCRIPTION_COLUMN);
                int typeColumnIndex = cursor.getColumnIndex(TYPE_COLUMN);
                // from training table
                int prodIdColumnIndex = cursor.getColumnIndex(PROD_ID_COLUMN);
                int jsonDataColumnIndex = cursor.getColumnIndex(JSON_DATA_COLUMN);
                int execDateColumnIndex = cursor.getColumnIndex(EXECUTION_DATE_COLUMN);
                int ratingColumnIndex = cursor.getColumnIndex(RATING_COLUMN);
                int ratingDescColumnIndex = cursor.getColumnIndex(RATING_DESCRIPTION_COLUMN);

                while (!cursor.isAfterLast())
                {
                    // Rows map exactly as in fetchRowsByParentId; only the date filter differs.
                    TrainingModel model = new TrainingModel();
                    // From product table
                    model.id = cursor.getLong(idColumnIndex);
                    model.serverId = cursor.getLong(serverIdColumnIndex);
                    model.type = cursor.getInt(typeColumnIndex);
                    model.name = cursor.getString(nameColumnIndex);
                    model.desc = cursor.getString(descriptionColumnIndex);
                    // From training table
                    model.productId = cursor.getLong(prodIdColumnIndex);
                    model.jsonData = cursor.getString(jsonDataColumnIndex);
                    model.executionDate = cursor.getString(execDateColumnIndex);
                    model.rating = cursor.getInt(ratingColumnIndex);
                    model.ratingDescription = cursor.getString(ratingDescColumnIndex);

                    // Fetch training to category relation
                    Cursor relationCursor = db.query(
                            "products_to_categories",
                            null,
                            "cat_id=? AND prod_id=?",
                            new String[]
                                    { String.valueOf(categoryId), String.valueOf(model.serverId) }, null, null, null);

                    // Get training to category relation
                    if (relationCursor.getCount() > 0)
                    {
                        // Column indexes
                        relationCursor.moveToFirst();
                        // Reads the category link again for this training and category; only its
                        // first row goes into model.relation.
                        int relIdColumnIndex = relationCursor
                                .getColumnIndex("_id");
                        int relProdIdColumnIndex = relationCursor
                                .getColumnIndex("prod_id");
                        int sortOderColumnIndex = relationCursor
                                .getColumnIndex("sort_order");
                        int parentIdColumnIndex = relationCursor
                                .getColumnIndex("cat_id");

                        // relation.parentId gets the category id that was passed in, since the
                        // query filtered on it.
                        StandardRelationModel relation = new StandardRelationModel();
                        relation.id = relationCursor.getLong(relIdColumnIndex);
                        relation.elementId = relationCursor.getLong(relProdIdColumnIndex);
                        relation.parentId = relationCursor.getLong(parentIdColumnIndex);
                        relation.sortOrder = relationCursor.getInt(sortOderColumnIndex);
                        model.relation = relation;
                    }
                    relationCursor.close();

                    // JOIN - media, products_to_media
                    String mediaRawQuery = "SELECT media.*,products_to_media.* FROM media INNER JOIN products_to_media ON media.server_id=products_to_media.media_id WHERE products_to_media.prod_id="
                            + model.serverId + " AND media.is_downloaded=1 ORDER BY products_to_media.sort_order ASC";
                    // Media are limited to downloaded rows and ordered by
                    // products_to_media.sort_order, as in the other fetches.
                    Cursor mediaCursor = db.rawQuery(mediaRawQuery, null);

                    if (mediaCursor.getCount() > 0)
                    {
                        mediaCursor.moveToFirst();
                        // Column indexes
                        int mediaIdColumnIndex = mediaCursor.getColumnIndex("_id");
                        int mediaServerIdColumnIndex = mediaCursor.getColumnIndex("server_id");
                        int mediaNameColumnIndex = mediaCursor.getColumnIndex("name");
                        int mediaDowloadUrlColumnIndex = mediaCursor
                                .getColumnIndex("download_url");
                        int mediaContentUrlColumnIndex = mediaCursor
                                .getColumnIndex("content_url");
                        int bynaryCheckSumColumnIndex = mediaCursor
                                .getColumnIndex("binarychecksum");
                        int isDowloadedColumnIndex = mediaCursor.getColumnIndex("is_downloaded");
                        int mediaTypeColumnIndex = mediaCursor.getColumnIndex("type");
                        int sizeColumnIndex = mediaCursor.getColumnIndex("size");

                        while (!mediaCursor.isAfterLast())
                        {
                            MediaModel mediaModel = new MediaModel();

                            // From media table
                            mediaModel.id = mediaCursor.getLong(mediaIdColumnIndex);
                            mediaModel.serverId = mediaCursor.getInt(mediaServerIdColumnIndex);
                            mediaModel.binarychecksum = mediaCursor.getString(bynaryCheckSumColumnIndex);
                            mediaModel.contentURL = mediaCursor.getString(mediaContentUrlColumnIndex);
                            mediaModel.downloadURL = mediaCursor.getString(mediaDowloadUrlColumnIndex);
                            mediaModel.type = mediaCursor.getString(mediaTypeColumnIndex);
                            mediaModel.size = mediaCursor.getInt(sizeColumnIndex);
                            mediaModel.name = mediaCursor.getString(mediaNameColumnIndex);
                            mediaModel.isDownloaded = mediaCursor.getInt(isDowloadedColumnIndex);

                            model.mediaData.add(mediaModel);
                            mediaCursor.moveToNext();
                        }

                    }

                    mediaCursor.close();

                    // Fetch training to exercises relation data
                    String exercisesRawQuery = "SELECT products.name,exercises.*,trainings_to_exercises.* FROM products INNER JOIN exercises ON products.server_id=exercises.prod_id INNER JOIN trainings_to_exercises ON products.server_id=trainings_to_exercises.exercise_id WHERE training_id=? ORDER BY sort_order ASC";
                    // Exercise links are fetched for each training, bound to its serverId, and
                    // attached in sort_order order.
                    Cursor exerciseCursor = db
                            .rawQuery(exercisesRawQuery,
                                    new String[]
                                    { String.valueOf(model.serverId) });

                    if (exerciseCursor.getCount() > 0)
                    {
                        // Column indexes
                        int trToExNameColumnIndex = exerciseCursor
                                .getColumnIndex(NAME_COLUMN);
                        int trToExElementIdColumnIndex = exerciseCursor
                                .getColumnIndex("exercise_id");
                        int trToExParentIdColumnIndex = exerciseCursor
                                .getColumnIndex("training_id");
                        int trToExSortOrderColumnIndex = exerciseCursor
                                .getColumnIndex("sort_order");
                        int trToExDurationColumnIndex = exerciseCursor
                                .getColumnIndex("duration");
                        // Set cursor position to the first element
                        exerciseCursor.moveToFirst();

                        while (!exerciseCursor.isAfterLast())
                        {
                            TrainingToExerciseRelationModel trToExModel = new TrainingToExerciseRelationModel();

                            // From training to exercise relation
                            trToExModel.exerciseName = exerciseCursor.getString(trToExNameColumnIndex);
                            // elementId is the exercise product's server id and parentId the
                            // training's server id.
                            trToExModel.elementId = exerciseCursor.getLong(trToExElementIdColumnIndex);
                            trToExModel.parentId = exerciseCursor.getLong(trToExParentIdColumnIndex);
                            trToExModel.duration = exerciseCursor.getFloat(trToExDurationColumnIndex);
                            trToExModel.sortOrder = exerciseCursor.getInt(trToExSortOrderColumnIndex);

                            // Add to the array
                            model.exercisesData.add(trToExModel);
                            exerciseCursor.moveToNext();
                        }
                    }

                    exerciseCursor.close();
                    // Each model is complete once added; the outer cursor only then moves to the
                    // next row.
                    products.add(model);

                    // Move to the next parent if there is one
                    cursor.moveToNext();
                }
            }

            // Closed after the loop; the returned models hold copies of every value read.
            cursor.close();
        }
        else
        {
            throw new DatabaseNotOpenedException("Database was not opened...");
        }

        return products;
    }

	/**
	 * Looks up one training by server id, not by the local _id. It attaches exercise links but no
	 * media and no category link, unlike the other fetch methods.
	 */
	@Override
	public ArrayList<TrainingModel> fetchRows(long rowId) throws DatabaseNotOpenedException
	{
		ArrayList<TrainingModel> data = new ArrayList<TrainingModel>();

		if (db != null && db.isOpen())
		{
			String rawQuery = "SELECT products.*,trainings.* FROM products INNER JOIN trainings ON products.server_id=trainings.prod_id WHERE "
					+ SERVER_ID_COLUMN + "=?";

			// The id is bound as text through String.valueOf, matched against server_id in the
			// joined rows.
			Cursor cursor = db.rawQuery(rawQuery,
					new String[]
					{ String.valueOf(rowId) });

			// No rows leaves the list empty. Otherwise only the first joined row is read, with no
			// loop, so the list holds at most one model.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// column indexes
				// from products table
				int idColumnIndex = cursor.getColumnIndex(ID_COLUMN);
				int serverIdColumnIndex = cursor.getColumnIndex(SERVER_ID_COLUMN);
				int nameColumnIndex = cursor.getColumnIndex(NAME_COLUMN);
				int descriptionColumnIndex = cursor.getColumnIndex(DESCRIPTION_COLUMN);
				int typeColumnIndex = cursor.getColumnIndex(TYPE_COLUMN);

				// from training table
				int prodIdColumnIndex = cursor.getColumnIndex(PROD_ID_COLUMN);
				int jsonDataColumnIndex = cursor.getColumnIndex(JSON_DATA_COLUMN);
				int execDateColumnIndex = cursor.getColumnIndex(EXECUTION_DATE_COLUMN);
				int ratingColumnIndex = cursor.getColumnIndex(RATING_COLUMN);
				int ratingDescColumnIndex = cursor.getColumnIndex(RATING_DESCRIPTION_COLUMN);

				TrainingModel model = new TrainingModel();
				model.id = cursor.getLong(idColumnIndex);
				model.serverId = cursor.getLong(serverIdColumnIndex);
				model.type = cursor.getInt(typeColumnIndex);
				model.name = cursor.getString(nameColumnIndex);
				model.desc = cursor.getString(descriptionColumnIndex);

				// productId equals serverId because of the join condition, so it equals rowId
				// whenever a row is found.
				model.productId = cursor.getLong(prodIdColumnIndex);
				model.jsonData = cursor.getString(jsonDataColumnIndex);
				model.executionDate = cursor.getString(execDateColumnIndex);
				model.rating = cursor.getInt(ratingColumnIndex);
				model.ratingDescription = cursor.getString(ratingDescColumnIndex);

				// Fetch training to exercises relation data
				rawQuery = "SELECT products.name,exercises.*,trainings_to_exercises.* FROM products INNER JOIN exercises ON products.server_id=exercises.prod_id INNER JOIN trainings_to_exercises ON products.server_id=trainings_to_exercises.exercise_id WHERE training_id=? ORDER BY sort_order ASC";
				// rawQuery is reassigned for the exercise lookup; the outer cursor was already
				// built from the first string.
				Cursor exerciseCursor = db.rawQuery(rawQuery,
						new String[]
						{ String.valueOf(model.serverId) });

				if (exerciseCursor.getCount() > 0)
				{
					// column indexes
					int trToExNameColumnIndex = exerciseCursor
							.getColumnIndex(NAME_COLUMN);
					int trToExElementIdColumnIndex = exerciseCursor
							.getColumnIndex("exercise_id");
					int trToExParentIdColumnIndex = exerciseCursor
							.getColumnIndex("training_id");
					int trToExSortOrderColumnIndex = exerciseCursor
							.getColumnIndex("sort_order");
					int trToExDurationColumnIndex = exerciseCursor
							.getColumnIndex("duration");

					// cursor at the first element
					exerciseCursor.moveToFirst();

					// Links are appended in sort_order order, matching the other fetch methods.
					while (!exerciseCursor.isAfterLast())
					{
						TrainingToExerciseRelationModel trToExModel = new TrainingToExerciseRelationModel();

						// From training to exercise relation
						trToExModel.exerciseName = exerciseCursor.getString(trToExNameColumnIndex);
						trToExModel.elementId = exerciseCursor.getLong(trToExElementIdColumnIndex);
						trToExModel.parentId = exerciseCursor.getLong(trToExParentIdColumnIndex);
						trToExModel.duration = exerciseCursor.getFloat(trToExDurationColumnIndex);
						trToExModel.sortOrder = exerciseCursor.getInt(trToExSortOrderColumnIndex);

						// add to the array
						model.exercisesData.add(trToExModel);
						exerciseCursor.moveToNext();
					}
				}

				exerciseCursor.close();
				// The single model is added after its exercise cursor is closed.
				data.add(model);
			}
			cursor.close();
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
		// The list holds zero or one element; an id with no trainings row gives an empty list.
		return data;
	}

	/**
	 * Counts trainings rows whose prod_id equals rowId. Returns 0 when none match.
	 */
	@Override
	public int fetchRowsNumber(long rowId) throws DatabaseNotOpenedException
	{
		if (db != null && db.isOpen())
		{
			// Only trainings is queried, so a products row without a trainings row counts as 0.
			// The count comes from the whole cursor, which is closed before returning.
			Cursor cursor = db.query("trainings", null, PROD_ID_COLUMN + "=?", new String[]
			{ String.valueOf(rowId) }, null, null, null);
			int rows = cursor.getCount();
			cursor.close();
			return rows;
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}

	@Override
	public int deleteRow(long rowId) throws DatabaseNotOpenedException
	{
		// Deletes by server id from products and then from trainings. Only the trainings count is
		// returned, so 1 means a trainings row was removed whatever the products delete did.
		if (db != null && db.isOpen())
		{
			db.delete("products", SERVER_ID_COLUMN + "=?",
					new String[]
					{ String.valueOf(rowId) });
			return db.delete("trainings", PROD_ID_COLUMN + "=?", new String[]
			{ String.valueOf(rowId) });
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}

	/**
	 * Not supported: it deletes nothing, always returns 0 and never checks the db handle.
	 */
	@Override
	public int deleteRowByParentTag(long parentTagId) throws DatabaseNotOpenedException
	{
		return 0;
	}

	/**
	 * Empties trainings, and removes from products only the rows of trainings. products also
	 * holds exercise rows, joined through exercises.prod_id, and those stay. Returns only the
	 * number of trainings rows deleted.
	 */
	@Override
	public int deleteRows() throws DatabaseNotOpenedException
	{
		if (db != null && db.isOpen())
		{
			// products must be cleared first, because the subquery reads prod_id from trainings.
			// Emptying trainings first would leave the IN list empty and delete no products.
			db.delete("products", SERVER_ID_COLUMN + " IN (SELECT " + PROD_ID_COLUMN + " FROM trainings)", null);
			// A null where clause deletes every trainings row, and that count is the return value.
			return db.delete("trainings", null, null);
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}

	/**
	 * Runs any SQL through rawQuery with args bound to its ? placeholders. The open Cursor goes to
	 * the caller, who must close it.
	 */
	@Override
	public Cursor executeSql(String sql, String[] args) throws DatabaseNotOpenedException
	{
		if (db != null && db.isOpen())
		{
			return db.rawQuery(sql, args);
		}
		else
		{
			throw new DatabaseNotOpenedException("Database was not opened...");
		}
	}

}
