/*
 * Reads and writes rows of the trainings_to_exercises table, where each row links an exercise to a
 * training with a sort position and a duration. Each implemented operation checks that the
 * inherited db handle is non-null and open, and throws DatabaseNotOpenedException otherwise. A
 * TrainingToExerciseRelationModel maps elementId to the exercise and parentId to the training. It
 * adds a duration that is written and read alongside the sort order. The data methods here are not
 * declared synchronized, so the adapter itself does not serialise calls made from several threads.
 */
package dk.alririo.platforms.bmp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.TrainingToExerciseRelationModel;

import java.util.ArrayList;

/**
 * Adapter for the table containing training - exercise relations
 */
public class TrainingsToExercisesAdapter extends AbstractDbAdapter implements
		IDbRelationAdapter<TrainingToExerciseRelationModel> {

	/**
	 * Column names. exercise_id is the child (elementId), training_id the parent (parentId),
	 * duration the extra per-link value, and _id the row key.
	 */
	public static final String ID_COLUMN = "_id";
	public static final String EXERCISE_ID_COLUMN = "exercise_id";
	public static final String TRAINING_ID_COLUMN = "training_id";
	public static final String SORT_ORDER_COLUMN = "sort_order";
	public static final String DURATION_COLUMN = "duration";

	/**
	 * Default constructor
	 * 
	 * @param context
	 */
	public TrainingsToExercisesAdapter(Context context) {
		super(context);
	}

	/**
	 * @return row id of the inserted db record
	 * @throws DatabaseNotOpenedException
	 */
	public long insertRow(TrainingToExerciseRelationModel record) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(EXERCISE_ID_COLUMN, record.elementId);
		values.put(TRAINING_ID_COLUMN, record.parentId);
		values.put(SORT_ORDER_COLUMN, record.sortOrder);
		// duration is stored on the link row, so one exercise can carry a different duration in
		// each training it belongs to.
		values.put(DURATION_COLUMN, record.duration);

		// insertOrThrow raises an SQLException on failure rather than returning -1.
		return db.insertOrThrow("trainings_to_exercises", null, values);
	}

	/**
	 * @return number of updated rows
	 * @throws DatabaseNotOpenedException
	 */
	public int updateRow(TrainingToExerciseRelationModel record) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(EXERCISE_ID_COLUMN, record.elementId);
		values.put(TRAINING_ID_COLUMN, record.parentId);
		values.put(SORT_ORDER_COLUMN, record.sortOrder);
		values.put(DURATION_COLUMN, record.duration);

		// Rewrites all four values of the row whose _id equals record.id, and returns 0 when no
		// such row exists.
		int rowsAffected = db.update("trainings_to_exercises", values, ID_COLUMN + "=?",
				new String[] { String.valueOf(record.id) });

		return rowsAffected;
	}

	/**
	 * @throws DatabaseNotOpenedException
	 */
	public int updateRelationByChild(long oldId, long updateId) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(EXERCISE_ID_COLUMN, updateId);

		// Moves every link of exercise oldId to updateId. For example, exercise 3 becoming 8 keeps
		// its trainings, sort orders and durations.
		int rowsAffected = db.update("trainings_to_exercises", values, EXERCISE_ID_COLUMN + "=?",
				new String[] { String.valueOf(oldId) });

		return rowsAffected;
	}

	/**
	 * @throws DatabaseNotOpenedException
	 */
	public int updateRelationByParent(long oldId, long updateId) throws DatabaseNotOpenedException {
		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		ContentValues values = new ContentValues();
		values.put(TRAINING_ID_COLUMN, updateId);

		// Same on the training side: every link of training oldId now points to training updateId.
		int rowsAffected = db.update("trainings_to_exercises", values,
				TRAINING_ID_COLUMN + "=?", new String[] { String.valueOf(oldId) });

		return rowsAffected;
	}

	/**
	 * @return always null
	 * @throws DatabaseNotOpenedException
	 */
	public ArrayList<TrainingToExerciseRelationModel> fetchRows(long rowId)
			throws DatabaseNotOpenedException {
		return null;
	}

	/**
	 * @return ArrayList of relations matching the given training and/or exercise
	 * @throws DatabaseNotOpenedException
	 */
	public ArrayList<TrainingToExerciseRelationModel> fetchRows(Long trainingId, Long exerciseId)
			throws DatabaseNotOpenedException {
		ArrayList<TrainingToExerciseRelationModel> data = new ArrayList<TrainingToExerciseRelationModel>();

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		Cursor c = null;

		// Both ids give one pairing, and one id gives all links on that side. With neither id no
		// query runs and an empty list is returned.
		if (trainingId != null && exerciseId != null) {
			// The argument array lists exercise before training to match the placeholder order.
			c = db.query("trainings_to_exercises", null, EXERCISE_ID_COLUMN + "=? AND "
					+ TRAINING_ID_COLUMN + "=?",
					new String[] { String.valueOf(exerciseId), String.valueOf(trainingId) }, null, null,
					null);
		} else if (trainingId != null) {
			c = db.query("trainings_to_exercises", null, TRAINING_ID_COLUMN + "=?", new String[] { String
					.valueOf(trainingId) }, null, null, null);
		} else if (exerciseId != null) {
			c = db.query("trainings_to_exercises", null, EXERCISE_ID_COLUMN + "=?", new String[] { String
					.valueOf(exerciseId) }, null, null, null);
		}

		if (c != null) {
			int rowIdColumnIndex = c.getColumnIndex(ID_COLUMN);
			int exIdColumnIndex = c.getColumnIndex(EXERCISE_ID_COLUMN);
			int trIdColumnIndex = c.getColumnIndex(TRAINING_ID_COLUMN);
			int sortOrderColumnIndex = c.getColumnIndex(SORT_ORDER_COLUMN);
			// Indexes are resolved once, before the loop. Duration is read as a float, unlike the
			// integer and long columns.
			int durationColumnIndex = c.getColumnIndex(DURATION_COLUMN);

			TrainingToExerciseRelationModel relation;

			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Loop through all entries and make a list of relations
					relation = new TrainingToExerciseRelationModel();

					relation.id = c.getLong(rowIdColumnIndex);
					relation.elementId = c.getLong(exIdColumnIndex);
					relation.parentId = c.getLong(trIdColumnIndex);
					relation.sortOrder = c.getInt(sortOrderColumnIndex);
					relation.duration = c.getFloat(durationColumnIndex);

					data.add(relation);

					c.moveToNext();
				}
			}
			// The cursor is closed only after every row has been copied into a model.
			c.close();
		}

		return data;
	}

	/**
	 * @return always 0
	 * @throws DatabaseNotOpenedException
	 */
	public int deleteRow(long rowId) throws DatabaseNotOpenedException {
		return 0;
	}

	/**
	 * @return always 0
	 * @throws DatabaseNotOpenedException
	 */
	public int deleteRows() throws DatabaseNotOpenedException {
		return 0;
	}

	/**
	 * @return number of deleted rows
	 * @throws DatabaseNotOpenedException
	 */
	public int deleteRow(Long trainingId, Long exerciseId) throws DatabaseNotOpenedException {
		int deletedRows = 0;

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		// Both ids delete one pairing, and one id deletes all links on that side. With neither id
		// nothing is deleted and 0 is returned.
		if (trainingId != null && exerciseId != null) {
			deletedRows = db.delete("trainings_to_exercises", EXERCISE_ID_COLUMN + "=? AND "
					+ TRAINING_ID_COLUMN + "=?", new String[] { String.valueOf(exerciseId),
					String.valueOf(trainingId) });
		} else if (exerciseId != null) {
			deletedRows = db.delete("trainings_to_exercises", EXERCISE_ID_COLUMN + "=?",
					new String[] { String.valueOf(exerciseId) });
		} else if (trainingId != null) {
			deletedRows = db.delete("trainings_to_exercises", TRAINING_ID_COLUMN + "=?",
					new String[] { String.valueOf(trainingId) });
		}

		return deletedRows;
	}

	/**
	 * @param trainingId
	 *            ID of the training to fetch max sort order of
	 * @return
	 * @throws DatabaseNotOpenedException
	 */
	public int getMaxSortOrderByParentId(long trainingId) throws DatabaseNotOpenedException {
		int maxSortOrder = 0;

		if ((db == null) || (!db.isOpen()))
			throw new DatabaseNotOpenedException("Database was not opened...");

		// An aggregate without GROUP BY gives exactly one row. For a training with no exercises,
		// max is NULL and is read back as 0. Sort orders 0, 1 and 2 give 2.
		String rawQuery = "SELECT max(" + SORT_ORDER_COLUMN + ")" + " FROM "
				+ "trainings_to_exercises" + " WHERE " + TRAINING_ID_COLUMN + "=?";

		Cursor c = db.rawQuery(rawQuery, new String[] { String.valueOf(trainingId) });

		if (c.getCount() > 0) {
			c.moveToFirst();
			// The lookup uses the exact expression text, which SQLite uses as the result column
			// name.
			int sortOrderIndex = c.getColumnIndex("max(" + SORT_ORDER_COLUMN + ")");
			maxSortOrder = c.getInt(sortOrderIndex);
		}

		c.close();

		return maxSortOrder;
	}

	public synchronized long update(String selection, String[] whereArgs, ContentValues values) throws DatabaseNotOpenedException, SQLException {
		return 0;
	}

	public synchronized Cursor executeSql(String sql, String[] whereArgs) throws DatabaseNotOpenedException {
		return null;
	}
}
