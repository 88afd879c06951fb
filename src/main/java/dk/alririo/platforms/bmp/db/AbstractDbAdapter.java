/*
 * Keeps the app's local content store, which holds categories, products, media, feeds, news,
 * persons and user groups, in one SQLite database. That database is either plain Android SQLite or
 * SQLCipher-encrypted, chosen by the app config or by a constructor flag. The schema lives in SQL
 * string constants that two nested helpers run to create tables and to add columns on upgrade. A
 * caller constructs the adapter, opens it readable or writable, and can then run transactions
 * through the BmpSqliteDatabase wrapper held in db before closing. parseWhereClauses and its two
 * helpers build the "?"-placeholder WHERE strings used with the values passed alongside.
 */
package dk.alririo.platforms.bmp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dk.alririo.platforms.bmp.config.Config;
import dk.alririo.platforms.bmp.config.ConfigUtils;
import dk.alririo.platforms.bmp.utils.SecurePreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;

import net.sqlcipher.SQLException;

public abstract class AbstractDbAdapter {

	public static final String TAG = AbstractDbAdapter.class.getSimpleName();

	// Database version
	protected static final int DB_VERSION = 13;
	// Database name
	protected static final String DB_NAME = "bmp_platform_db";

	// table categories
	public static final String CATEGORIES_TABLE = "categories";
	/**
	 * server_id is unique, and parent_tag_id points back at categories.server_id with cascade, so
	 * deleting a parent category removes its children when foreign key enforcement is on for the
	 * connection.
	 */
	protected static final String DB_CREATE_CATEGORIES_QUERY = "create table IF NOT EXISTS " + CATEGORIES_TABLE
			+ "(_id integer primary key autoincrement,server_id integer not null unique, writer_group_id integer, reader_group_id integer, created_timestamp integer default 0, element_key text, name text, desc text, json_data text, collapse_details integer default 0, type integer default 0, is_updated integer default 1, is_public integer default 1, is_deleted integer default 0, parent_tag_id integer default 0, feature_id integer default 0, sort_order integer, FOREIGN KEY(parent_tag_id) REFERENCES "
			+ CATEGORIES_TABLE + "(server_id) ON DELETE CASCADE);";
	protected static final String DB_REMOVE_CATEGORIES_QUERY = "DROP TABLE IF EXISTS " + CATEGORIES_TABLE;
	/**
	 * Allows each element_key only once per feature_id, so inserting a second row with the same
	 * pair fails with a constraint error instead of adding a duplicate.
	 */
	protected static final String CATEGORIES_UNIQUE_INDEX_QUERY = "CREATE UNIQUE INDEX IF NOT EXISTS "
			+ CATEGORIES_TABLE + "_unique_index ON  "+CATEGORIES_TABLE+"(element_key, feature_id)";

	// table products
	public static final String PRODUCTS_TABLE = "products";
	/**
	 * Has the same ownership, flag and feature columns as categories, but no self-reference, no
	 * collapse_details and no sort_order.
	 */
	protected static final String DB_CREATE_PRODUCTS_QUERY = "create table IF NOT EXISTS " + PRODUCTS_TABLE
			+ "(_id integer primary key autoincrement,server_id integer not null unique, writer_group_id integer, reader_group_id integer, created_timestamp integer default 0, element_key text, name text, desc text, json_data text, type integer default 0, is_updated integer default 1, is_public integer default 1, is_deleted integer default 0, parent_tag_id integer default 0, feature_id integer default 0);";
	protected static final String DB_REMOVE_PRODUCTS_QUERY = "DROP TABLE IF EXISTS " + PRODUCTS_TABLE;
	/**
	 * Same (element_key, feature_id) uniqueness rule as for categories, applied to products.
	 */
	protected static final String PRODUCTS_UNIQUE_INDEX_QUERY = "CREATE UNIQUE INDEX IF NOT EXISTS "
			+ PRODUCTS_TABLE + "_unique_index ON  "+PRODUCTS_TABLE+"(element_key ,feature_id)";

	// table exercises
	public static final String EXERCISES_TABLE = "exercises";
	/**
	 * prod_id is unique, so a product has at most one exercise row; this foreign key has no ON
	 * DELETE clause, unlike the one in trainings.
	 */
	protected static final String DB_CREATE_EXERCISES_QUERY = "create table IF NOT EXISTS " + EXERCISES_TABLE
			+ "(_id integer primary key autoincrement, prod_id integer not null unique," + "FOREIGN KEY(prod_id) REFERENCES "
			+ PRODUCTS_TABLE + "(server_id));";
	protected static final String DB_REMOVE_EXERCISES_QUERY = "DROP TABLE IF EXISTS " + EXERCISES_TABLE;

	// table trainings
	public static final String TRAININGS_TABLE = "trainings";
	/**
	 * prod_id is unique here too, and rows cascade away with their product when foreign keys are
	 * enforced.
	 */
	protected static final String DB_CREATE_TRAININGS_QUERY = "create table IF NOT EXISTS " + TRAININGS_TABLE
			+ "(_id integer primary key autoincrement, prod_id integer not null unique, execution_date date, rating integer, rating_desc text, "
			+ "FOREIGN KEY(prod_id) REFERENCES " + PRODUCTS_TABLE + "(server_id) ON DELETE CASCADE);";
	protected static final String DB_REMOVE_TRAININGS_QUERY = "DROP TABLE IF EXISTS " + TRAININGS_TABLE;

	// table medias
	public static final String MEDIA_TABLE = "media";
	/**
	 * Besides the shared columns, media rows track the checksum, URLs, size and mime type, plus
	 * download and upload flags with defaults 0 and 1.
	 */
	protected static final String DB_CREATE_MEDIA_QUERY = "create table IF NOT EXISTS " + MEDIA_TABLE
			+ "(_id integer primary key autoincrement,server_id integer not null unique, writer_group_id integer, reader_group_id integer, created_timestamp integer default 0, element_key text, name text, binarychecksum text, content_url text, download_url text, description text, size integer, is_downloaded integer default 0, is_uploaded integer default 1, is_updated integer default 1, is_public integer default 1, is_deleted integer default 0, feature_id integer default 0, type text, mime_type text);";
	protected static final String DB_REMOVE_MEDIA_QUERY = "DROP TABLE IF EXISTS " + MEDIA_TABLE;
	/**
	 * Same (element_key, feature_id) uniqueness rule, applied to media.
	 */
	protected static final String MEDIA_UNIQUE_INDEX_QUERY = "CREATE UNIQUE INDEX IF NOT EXISTS "
			+ MEDIA_TABLE + "_unique_index ON  "+MEDIA_TABLE+"(element_key, feature_id)";
	
	// table products to categories
	public static final String PRODUCTS_TO_CATEGORIES_TABLE = "products_to_categories";
	/**
	 * Join table with no uniqueness on the (prod_id, cat_id) pair, so the same link can be stored
	 * twice; sort_order carries the position of a product within a category.
	 */
	protected static final String DB_CREATE_PRODUCTS_TO_CATEGORIES_QUERY = "create table IF NOT EXISTS " + PRODUCTS_TO_CATEGORIES_TABLE
			+ "(_id integer primary key autoincrement,prod_id integer, cat_id integer, sort_order integer," + "FOREIGN KEY(prod_id) REFERENCES "
			+ PRODUCTS_TABLE + "(server_id) ON DELETE CASCADE,FOREIGN KEY(cat_id) REFERENCES " + CATEGORIES_TABLE + "(server_id) ON DELETE CASCADE);";
	protected static final String DB_REMOVE_PRODUCTS_TO_CATEGORIES_QUERY = "DROP TABLE IF EXISTS " + PRODUCTS_TO_CATEGORIES_TABLE;

	// table categories to medias
	public static final String CATEGORIES_TO_MEDIA_TABLE = "categories_to_media";
	/**
	 * Links categories to media by server_id, with cascade on both sides.
	 */
	protected static final String DB_CREATE_CATEGORIES_TO_MEDIA_QUERY = "create table IF NOT EXISTS " + CATEGORIES_TO_MEDIA_TABLE
			+ "(_id integer primary key autoincrement,cat_id integer, media_id integer, sort_order integer,"
			+ "FOREIGN KEY(cat_id) REFERENCES " + CATEGORIES_TABLE + "(server_id) ON DELETE CASCADE,FOREIGN KEY(media_id) REFERENCES "
			+ MEDIA_TABLE + "(server_id) ON DELETE CASCADE);";
	protected static final String DB_REMOVE_CATEGORIES_TO_MEDIA_QUERY = "DROP TABLE IF EXISTS " + CATEGORIES_TO_MEDIA_TABLE;

	// table categories to categories
	public static final String CATEGORIES_TO_CATEGORIES_TABLE = "categories_to_categories";
	protected static final String DB_REMOVE_CATEGORIES_TO_CATEGORIES_QUERY = "DROP TABLE IF EXISTS "
			+ CATEGORIES_TO_CATEGORIES_TABLE;

	// table products to medias
	public static final String PRODUCTS_TO_MEDIA_TABLE = "products_to_media";
	/**
	 * Links products to media by server_id, with cascade on both sides.
	 */
	protected static final String DB_CREATE_PRODUCTS_TO_MEDIA_QUERY = "create table IF NOT EXISTS " + PRODUCTS_TO_MEDIA_TABLE
			+ "(_id integer primary key autoincrement,prod_id integer, media_id integer, sort_order integer," + "FOREIGN KEY(prod_id) REFERENCES "
			+ PRODUCTS_TABLE + "(server_id) ON DELETE CASCADE,FOREIGN KEY(media_id) REFERENCES " + MEDIA_TABLE + "(server_id) ON DELETE CASCADE);";
	protected static final String DB_REMOVE_PRODUCTS_TO_MEDIA_QUERY = "DROP TABLE IF EXISTS " + PRODUCTS_TO_MEDIA_TABLE;

	// table trainings to exercises
	public static final String TRAININGS_TO_EXERCISES_TABLE = "trainings_to_exercises";
	/**
	 * Both foreign keys point at products.server_id, so an exercise and the training that contains
	 * it are each product rows; duration is a real and sort_order gives the exercise's position.
	 */
	protected static final String DB_CREATE_TRAININGS_TO_EXERCISES_QUERY = "create table IF NOT EXISTS "
			+ TRAININGS_TO_EXERCISES_TABLE
			+ "(_id integer primary key autoincrement,exercise_id integer, training_id integer, sort_order integer, duration real, "
			+ "FOREIGN KEY(exercise_id) REFERENCES " + PRODUCTS_TABLE + "(server_id) ON DELETE CASCADE, "
			+ "FOREIGN KEY(training_id) REFERENCES " + PRODUCTS_TABLE + "(server_id) ON DELETE CASCADE);";
	protected static final String DB_REMOVE_TRAININGS_TO_EXERCISES_QUERY = "DROP TABLE IF EXISTS "
			+ TRAININGS_TO_EXERCISES_TABLE;

	// table feeds
	public static final String FEEDS_TABLE = "feeds";
	/**
	 * The text columns default to an empty string, and feature_id is not null with default 0, so a
	 * row inserted with only server_id is still complete.
	 */
	protected static final String DB_CREATE_FEEDS_QUERY = "create table IF NOT EXISTS " + FEEDS_TABLE
			+ " (_id integer primary key autoincrement, server_id integer not null unique, type integer default 0, is_updated integer default 1, is_public integer default 1, is_deleted integer default 0, feature_id integer not null default 0, following integer default 1, subscribed integer default 1, name text default \"\", title text default \"\", desc text default \"\", icon_url text, url text);";
	protected static final String DB_REMOVE_FEEDS_QUERY = "DROP TABLE IF EXISTS " + FEEDS_TABLE;
	
	// table news
	public static final String NEWS_TABLE = "news";
	/**
	 * News rows are identified by a unique guid instead of a server_id, and pubdate and time
	 * default to CURRENT_TIMESTAMP text in UTC. PERSON_TABLE is declared further down, so it has
	 * to be reached through the class-qualified name. As a compile-time constant it is inlined
	 * rather than read while still null.
	 */
	protected static final String DB_CREATE_NEWS_QUERY = "create table IF NOT EXISTS "
			+ NEWS_TABLE
			+ " (_id integer primary key autoincrement, type integer default 0, is_updated integer default 1, is_public integer default 1, is_deleted integer default 0, feature_id integer not null default 0, feed_id not null default 0, author_id not null default 0, name text default \"\", desc text default \"\", url text default \"\", guid text not null unique, pubdate text default CURRENT_TIMESTAMP, time text default CURRENT_TIMESTAMP, FOREIGN KEY(feed_id) REFERENCES " + 
			FEEDS_TABLE + "(server_id) ON DELETE CASCADE, FOREIGN KEY(author_id) REFERENCES " + 
			AbstractDbAdapter.PERSON_TABLE + "(server_id) ON DELETE CASCADE);";
	protected static final String DB_REMOVE_NEWS_QUERY = "DROP TABLE IF EXISTS " + NEWS_TABLE;
	
	// table persons
	public static final String PERSON_TABLE = "persons";
	/**
	 * Persons carry a unique server_id and text defaults of empty string for name, email and uri.
	 */
	protected static final String DB_CREATE_PERSONS_QUERY = "create table IF NOT EXISTS "
			+ PERSON_TABLE
			+ " (_id integer primary key autoincrement, server_id integer not null unique, is_updated integer default 1, is_public integer default 1, is_deleted integer default 0, feature_id not null default 0, name text default \"\", email text default \"\", uri text default \"\");";
	protected static final String DB_REMOVE_PERSONS_QUERY = "DROP TABLE IF EXISTS " + PERSON_TABLE;
	
	// table news to media
	//feeds_to_news_media
	public static final String FEEDS_TO_NEWS_TABLE = "feeds_to_news_media";
	/**
	 * news_to_media is the only table in this file keyed by local _id rather than server_id on
	 * both sides.
	 */
	public static final String NEWS_TO_MEDIA_TABLE = "news_to_media";
	/**
	 * The foreign keys target _id of news and media, because news has no server_id; rows disappear
	 * with either parent under cascade.
	 */
	protected static final String DB_CREATE_NEWS_TO_MEDIA_QUERY = "create table IF NOT EXISTS " + NEWS_TO_MEDIA_TABLE
			+ "(_id integer primary key autoincrement,news_id integer, media_id integer, sort_order integer," + 
			"FOREIGN KEY(news_id) REFERENCES " + NEWS_TABLE + "(_id) ON DELETE CASCADE,"+
			"FOREIGN KEY(media_id) REFERENCES " + MEDIA_TABLE + "(_id) ON DELETE CASCADE);";
	protected static final String DB_REMOVE_NEWS_TO_MEDIA_QUERY = "DROP TABLE IF EXISTS " + NEWS_TO_MEDIA_TABLE;

	// table user_groups
	public static final String USER_GROUPS_TABLE = "user_groups";
	/**
	 * user_groups has a unique server_id and an owner, but no flag columns.
	 */
	protected static final String DB_CREATE_USER_GROUPS_QUERY = "create table IF NOT EXISTS "
			+ USER_GROUPS_TABLE
			+ "(_id integer primary key autoincrement, server_id integer not null unique, owner_user_id integer, name text, element_key text);";
	protected static final String DB_REMOVE_USER_GROUPS_QUERY = "DROP TABLE IF EXISTS " + USER_GROUPS_TABLE;
	
	
	// # Static Attributes

	private static String dbPassword;

	// # Instances

	protected BmpSqliteDatabase db;
	/**
	 * Filled by the open methods only in plain mode; it stays null when the adapter is encrypted.
	 */
	protected SQLiteDatabase defaultDb;
	/**
	 * Filled by the open methods only in encrypted mode; it stays null otherwise.
	 */
	protected net.sqlcipher.database.SQLiteDatabase encryptedDB;
	/**
	 * Exactly one of the two helpers is non-null after either constructor, and isEncrypted decides
	 * which one the open methods use.
	 */
	public final BmpDbHelper defaultDbHelper;
	public final EncryptedBmpDbHelper encryptedDbHelper;

	// # Others
	private final String DB_ENCRYPTION_KEY_PASSWORD = "db_enc_password";

	// # Variables

	private Context mContext;
	/**
	 * Stays false unless encryption is chosen; the open methods branch on this flag, not on which
	 * helper exists.
	 */
	private boolean isEncrypted = false;

	// default constructor to take decision about encryption from config
	public AbstractDbAdapter(Context context) {
		// A null config falls through to the plain helper, so a missing config means an
		// unencrypted database.
		mContext = context;
		Config config = ConfigUtils.getInstance(context).getConfig();

		if (config != null) {
			if (config.isDbEncrypted()) {
				isEncrypted = config.isDbEncrypted();
				defaultDbHelper = null;
				encryptedDbHelper = new EncryptedBmpDbHelper(context);
			} else {
				encryptedDbHelper = null;
				defaultDbHelper = new BmpDbHelper(context);
			}
		} else {
			encryptedDbHelper = null;
			defaultDbHelper = new BmpDbHelper(context);
		}

	}

	// this constructor can be used to override the config settings for
	// encryption
	public AbstractDbAdapter(Context context, boolean forceEncryption) {
		mContext = context;
		isEncrypted = forceEncryption;
		if (forceEncryption) {
			defaultDbHelper = null;
			encryptedDbHelper = new EncryptedBmpDbHelper(context);
		} else {
			encryptedDbHelper = null;
			defaultDbHelper = new BmpDbHelper(context);
		}
	}

	/**
	 * Returns the SQLCipher key kept in SecurePreferences, creating it on first use. A new key
	 * comes from 16 SecureRandom bytes turned into 32 lowercase hex characters. Because the key is
	 * stored, later launches open the same encrypted file; if the stored entry were lost, a newly
	 * generated key would not match the existing database.
	 */
	private synchronized String getDbPassword() {
		// generate random key if not already generated and store in preferences
		String randomDbKey;
		SecurePreferences prefs = SecurePreferences.getInstance(mContext,
				"user_private_preferences", true);
		if (prefs.containsKey(DB_ENCRYPTION_KEY_PASSWORD)) {
			randomDbKey = prefs.getString(DB_ENCRYPTION_KEY_PASSWORD);
		} else {
			byte[] keyBytes = new byte[16];
			new SecureRandom().nextBytes(keyBytes);
			StringBuilder keyBuilder = new StringBuilder();
			for (byte keyByte : keyBytes) {
				// Adding 0x100 forces a three-digit hex string, and substring(1) drops the leading
				// 1, which keeps the zero padding. For a byte of 0x0A, 10 + 256 = 266 gives "10a"
				// and then "0a"; for 0xFF, 255 + 256 = 511 gives "1ff" and then "ff".
				keyBuilder.append(Integer.toString((keyByte & 0xff) + 0x100, 16).substring(1));
			}
			randomDbKey = keyBuilder.toString();
			prefs.put(DB_ENCRYPTION_KEY_PASSWORD, randomDbKey);
		}

		// Covers a stored entry that reads back as null.
		return randomDbKey != null ? randomDbKey : "default"; // stored key or
																// 'default'
																// password
	}

	// # Lifecycle

	public synchronized void openReadableDatabase() {
		// Reads the encrypted key into the static dbPassword once per process, so every adapter
		// instance after the first reuses it without touching preferences; both branches then open
		// the same way.
		if (isEncrypted) {
			try {
				if (encryptedDbHelper != null) {
					if (dbPassword == null) {
						dbPassword = getDbPassword();
						encryptedDB = encryptedDbHelper
								.getReadableDatabase(dbPassword);
					} else {
						encryptedDB = encryptedDbHelper
								.getReadableDatabase(dbPassword);
					}
				}
			} catch (SQLException e) {
				// encrypted db not available.
				e.printStackTrace();
			}
		} else {
			try {
				if (defaultDbHelper != null)
					defaultDb = defaultDbHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				// db not available.
				e.printStackTrace();
			}
		}
		// The wrapper is rebuilt even when opening failed and the exception was only printed, so
		// db may hold null handles; in each mode only one of the two arguments is non-null.
		db = new BmpSqliteDatabase(defaultDb, encryptedDB);
	}

	/**
	 * Works like openReadableDatabase but asks the helper for a writable handle.
	 */
	public synchronized void openWritableDatabase() {
		if (isEncrypted) {
			try {
				if (encryptedDbHelper != null) {
					// Unlike the readable path, this calls getDbPassword on every open instead of
					// the cached static dbPassword; both return the same stored key.
					encryptedDB = encryptedDbHelper
							.getWritableDatabase(getDbPassword());
				}
			} catch (SQLException e) {
				// encrypted db not available.
				e.printStackTrace();
			}
		} else {
			try {
				if (defaultDbHelper != null) {
					defaultDb = defaultDbHelper.getWritableDatabase();
				}
			} catch (SQLiteException e) {
				// db not available.
				e.printStackTrace();
			}
		}

		db = new BmpSqliteDatabase(defaultDb, encryptedDB);
	}

	/**
	 * Closing goes through the helper, which closes the handles it gave out; the db wrapper is
	 * left in place, so open again before using the adapter.
	 */
	public synchronized void closeDatabase() {
		if (defaultDbHelper != null)
			defaultDbHelper.close();
		if (encryptedDbHelper != null)
			encryptedDbHelper.close();
	}

	/**
	 * db is dereferenced without a null check, so one of the open methods must have run first.
	 */
	public synchronized void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Skipped when db is null or closed; an IllegalStateException from the wrapper is printed and
	 * swallowed, so the caller gets no signal.
	 */
	public synchronized void setTranasactionSuccessfull() {
		if (db != null && db.isOpen()) {
			try {
				db.setTransactionSuccessful();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calling this without an active transaction, or after closing, does nothing, which lets
	 * callers call it from a finally block.
	 */
	public synchronized void endTransaction() {
		if (db != null && db.isOpen() && db.inTransaction()) {
			db.endTransaction();
		}
	}

	/**
	 * Lets a caller swap in another wrapper, for example one already opened by a different
	 * adapter; the helper fields are not touched.
	 */
	public void setDb(BmpSqliteDatabase db) {
		this.db = db;
	}

	public BmpSqliteDatabase getDb() {
		return db;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	/**
	 * Returns null when whereValues is empty, which SQLite query methods treat as no filter, even
	 * if column lists were given; a null whereValues throws. Otherwise the equality terms come
	 * first and then the inequality terms, all joined by " AND ", so values must be supplied in
	 * that order. For example, [name] and [type] give "name =? AND type !=?". If both lists are
	 * empty the result is "", and the value count is never checked against the placeholders.
	 */
	public String parseWhereClauses(ArrayList<String> whereColumns,
			ArrayList<String> whereNotColumns, String[] whereValues) {

		String whereClause = null;
		if (whereValues.length > 0) {
			whereClause = "";
			if (whereColumns.size() > 0) {

				// The extra " AND " is added only when a not-equal part follows, so there is no
				// trailing separator.
				whereClause += getWhereClause(whereColumns.iterator(), " AND ");
				if (whereNotColumns.size() > 0) {
					whereClause += " AND ";
				}
			}
			if (whereNotColumns.size() > 0) {
				whereClause += getWhereNotClause(whereNotColumns.iterator(),
						" AND ");
			}
		}

		return whereClause;
	}

	/**
	 * Joins "col =?" terms with seperator; for [a, b, c] and " AND " the result is "a =? AND b =?
	 * AND c =?". next() is called before any check, so an empty iterator throws
	 * NoSuchElementException. A single null key throws from toString.
	 */
	public String getWhereClause(Iterator<String> iterator, String seperator) {
		String key = iterator.next();
		String returnValue;
		if (!iterator.hasNext()) {
			returnValue = key.toString() + " =?";
		} else {
			StringBuffer buf = new StringBuffer(256);
			// In the multi-key path a null key or element is skipped, but a separator is still
			// written between later terms.
			if (key != null)
				buf.append(key.toString() + " =?" + seperator);

			// use a while loop
			while (iterator.hasNext()) {
				Object val = iterator.next();
				if (val != null)
					buf.append(val + " =?");
				// The separator goes only between terms, never after the last.
				if (seperator != null && iterator.hasNext()) {
					buf.append(seperator);
				}
			}
			returnValue = buf.toString();
		}

		return returnValue;
	}

	/**
	 * Same structure as getWhereClause, but with "!=?". In SQL, a row whose column is NULL never
	 * matches "col != ?", so such rows are left out of the result.
	 */
	public String getWhereNotClause(Iterator<String> iterator, String seperator) {
		String key = iterator.next();
		String returnValue;
		if (!iterator.hasNext()) {
			returnValue = key.toString() + " !=?";
		} else {
			StringBuffer buf = new StringBuffer(256);
			if (key != null)
				buf.append(key.toString() + " !=?" + seperator);

			// use a while loop
			while (iterator.hasNext()) {
				Object val = iterator.next();
				if (val != null)
					buf.append(val + " !=?");
				if (seperator != null && iterator.hasNext()) {
					buf.append(seperator);
				}
			}
			returnValue = buf.toString();
		}

		return returnValue;
	}

	/**
	 * Plain SQLite helper; SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
	 * stored version is below DB_VERSION.
	 */
	public static class BmpDbHelper extends SQLiteOpenHelper {

		public BmpDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Creates every table with IF NOT EXISTS, so onUpgrade can rerun this safely. Referenced
		 * tables mostly come first, and SQLite accepts the news foreign key to persons, which is
		 * created afterwards.
		 */
		@Override
		public void onCreate(SQLiteDatabase defaultDb) {
			defaultDb.execSQL(DB_CREATE_CATEGORIES_QUERY);
			defaultDb.execSQL(DB_CREATE_PRODUCTS_QUERY);
			defaultDb.execSQL(DB_CREATE_EXERCISES_QUERY);
			defaultDb.execSQL(DB_CREATE_TRAININGS_QUERY);
			defaultDb.execSQL(DB_CREATE_MEDIA_QUERY);
			defaultDb.execSQL(DB_CREATE_PRODUCTS_TO_CATEGORIES_QUERY);
			defaultDb.execSQL(DB_CREATE_CATEGORIES_TO_MEDIA_QUERY);
			defaultDb.execSQL(DB_CREATE_PRODUCTS_TO_MEDIA_QUERY);
			defaultDb.execSQL(DB_CREATE_TRAININGS_TO_EXERCISES_QUERY);
			defaultDb.execSQL(DB_CREATE_FEEDS_QUERY);
			defaultDb.execSQL(DB_CREATE_NEWS_QUERY);
			defaultDb.execSQL(DB_CREATE_PERSONS_QUERY);
			defaultDb.execSQL(DB_CREATE_NEWS_TO_MEDIA_QUERY);
			defaultDb.execSQL(DB_CREATE_USER_GROUPS_QUERY);
		}

		/**
		 * Upgrades by adding whatever is missing rather than stepping through versions. onCreate
		 * supplies any absent tables, then each ALTER TABLE adds one column in its own try block.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// When oldVersion is greater than newVersion the whole body is skipped.
			if (oldVersion <= newVersion) {
				// Existing tables keep their data, because IF NOT EXISTS makes their create
				// statements no-ops.
				onCreate(db);

				// Each block tests newVersion, not oldVersion, so with DB_VERSION 13 every block
				// runs on every upgrade. Tables just built by onCreate already have these columns,
				// so those ALTERs fail with a duplicate-column error that is printed and skipped.
				// The per-statement try keeps one failure from stopping the rest.
				if (newVersion >= 4) {
					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN feature_id integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
							+ " ADD COLUMN feature_id integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN feature_id integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}
					
					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN is_uploaded integer default 1");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}
					
					// All three statements share one try, so a failure in the first skips the
					// other two; after onCreate above they are normally no-ops.
					try {
						db.execSQL(DB_CREATE_FEEDS_QUERY);
						db.execSQL(DB_CREATE_NEWS_QUERY);
						db.execSQL(DB_CREATE_NEWS_TO_MEDIA_QUERY);
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}
				}

				if (newVersion >= 5) {
					try { 
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN mime_type text");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}
				}

				// A second block with the same >= 5 test; both run when the first does.
				if (newVersion >= 5) {
					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN reader_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN writer_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN reader_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN writer_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN reader_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN writer_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}
					// Adds the user_groups table that the group id columns above refer to by
					// value.
					try {
						db.execSQL(DB_CREATE_USER_GROUPS_QUERY);
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}
				}

				// element_key is added with type "string" and default 0 here, while the create
				// statements declare it as text with no default. So the column's definition
				// depends on whether the table was altered or freshly created.
				if (newVersion >= 12) {
					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN created_timestamp integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN element_key string default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN created_timestamp integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN element_key string default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN created_timestamp integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN element_key string default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Drops each table that onCreate creates, in the same order; IF EXISTS makes a missing
		 * table a no-op.
		 */
		protected void dropDatabase(SQLiteDatabase db) {
			db.execSQL(DB_REMOVE_CATEGORIES_QUERY);
			db.execSQL(DB_REMOVE_PRODUCTS_QUERY);
			db.execSQL(DB_REMOVE_EXERCISES_QUERY);
			db.execSQL(DB_REMOVE_TRAININGS_QUERY);
			db.execSQL(DB_REMOVE_MEDIA_QUERY);
			db.execSQL(DB_REMOVE_PRODUCTS_TO_CATEGORIES_QUERY);
			db.execSQL(DB_REMOVE_CATEGORIES_TO_MEDIA_QUERY);
			db.execSQL(DB_REMOVE_PRODUCTS_TO_MEDIA_QUERY);
			db.execSQL(DB_REMOVE_TRAININGS_TO_EXERCISES_QUERY);
			db.execSQL(DB_REMOVE_FEEDS_QUERY);
			db.execSQL(DB_REMOVE_NEWS_QUERY);
			db.execSQL(DB_REMOVE_PERSONS_QUERY);
			db.execSQL(DB_REMOVE_NEWS_TO_MEDIA_QUERY);
			db.execSQL(DB_REMOVE_USER_GROUPS_QUERY);
		}

	}

	/**
	 * SQLCipher counterpart of BmpDbHelper, with the same name, version, schema and upgrade steps;
	 * the key is not held here but passed to each getReadableDatabase or getWritableDatabase call.
	 */
	public static class EncryptedBmpDbHelper extends
			net.sqlcipher.database.SQLiteOpenHelper {

		public EncryptedBmpDbHelper(Context context) {
			super(context, AbstractDbAdapter.DB_NAME, null,
					AbstractDbAdapter.DB_VERSION);
		}

		/**
		 * Same statements and order as BmpDbHelper.onCreate, run on the SQLCipher handle.
		 */
		@Override
		public void onCreate(net.sqlcipher.database.SQLiteDatabase defaultDb) {
			defaultDb.execSQL(DB_CREATE_CATEGORIES_QUERY);
			defaultDb.execSQL(DB_CREATE_PRODUCTS_QUERY);
			defaultDb.execSQL(DB_CREATE_EXERCISES_QUERY);
			defaultDb.execSQL(DB_CREATE_TRAININGS_QUERY);
			defaultDb.execSQL(DB_CREATE_MEDIA_QUERY);
			defaultDb.execSQL(DB_CREATE_PRODUCTS_TO_CATEGORIES_QUERY);
			defaultDb.execSQL(DB_CREATE_CATEGORIES_TO_MEDIA_QUERY);
			defaultDb.execSQL(DB_CREATE_PRODUCTS_TO_MEDIA_QUERY);
			defaultDb.execSQL(DB_CREATE_TRAININGS_TO_EXERCISES_QUERY);
			defaultDb.execSQL(DB_CREATE_FEEDS_QUERY);
			defaultDb.execSQL(DB_CREATE_NEWS_QUERY);
			defaultDb.execSQL(DB_CREATE_PERSONS_QUERY);
			defaultDb.execSQL(DB_CREATE_NEWS_TO_MEDIA_QUERY);
			defaultDb.execSQL(DB_CREATE_USER_GROUPS_QUERY);
		}

		/**
		 * Mirrors BmpDbHelper.onUpgrade step by step. Every ALTER catches both the framework and
		 * the SQLCipher SQLException, so a duplicate column in either form is printed and the
		 * migration carries on.
		 */
		@Override
		public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db,
				int oldVersion, int newVersion) {
			if (oldVersion <= newVersion) {
				onCreate(db);

				if (newVersion >= 4) {
					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN feature_id integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN feature_id integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN feature_id integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}
					
					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN is_uploaded integer default 1");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					// As in the plain helper, one failure here skips the remaining creates in this
					// block.
					try {
						db.execSQL(DB_CREATE_FEEDS_QUERY);
						db.execSQL(DB_CREATE_NEWS_QUERY);
						db.execSQL(DB_CREATE_NEWS_TO_MEDIA_QUERY);
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}
				}

				if (newVersion >= 5) {
					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN mime_type text");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}
				}
				
				if (newVersion >= 5) {
					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN reader_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN writer_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN reader_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN writer_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN reader_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN writer_group_id integer");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL(DB_CREATE_USER_GROUPS_QUERY);
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}
				}
				// Same element_key typing split between altered and freshly created tables as in
				// the plain helper.
				if (newVersion >= 12) {
					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN created_timestamp integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + CATEGORIES_TABLE
								+ " ADD COLUMN element_key string default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN created_timestamp integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + PRODUCTS_TABLE
								+ " ADD COLUMN element_key string default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN created_timestamp integer default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}

					try {
						db.execSQL("ALTER TABLE " + MEDIA_TABLE
								+ " ADD COLUMN element_key string default 0");
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (net.sqlcipher.SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Same drop sequence as BmpDbHelper.dropDatabase; its parameter is the framework
		 * SQLiteDatabase type, not the SQLCipher one used by this helper's other methods.
		 */
		protected void dropDatabase(SQLiteDatabase db) {
			db.execSQL(DB_REMOVE_CATEGORIES_QUERY);
			db.execSQL(DB_REMOVE_PRODUCTS_QUERY);
			db.execSQL(DB_REMOVE_EXERCISES_QUERY);
			db.execSQL(DB_REMOVE_TRAININGS_QUERY);
			db.execSQL(DB_REMOVE_MEDIA_QUERY);
			db.execSQL(DB_REMOVE_PRODUCTS_TO_CATEGORIES_QUERY);
			db.execSQL(DB_REMOVE_CATEGORIES_TO_MEDIA_QUERY);
			db.execSQL(DB_REMOVE_PRODUCTS_TO_MEDIA_QUERY);
			db.execSQL(DB_REMOVE_TRAININGS_TO_EXERCISES_QUERY);
			db.execSQL(DB_REMOVE_FEEDS_QUERY);
			db.execSQL(DB_REMOVE_NEWS_QUERY);
			db.execSQL(DB_REMOVE_PERSONS_QUERY);
			db.execSQL(DB_REMOVE_NEWS_TO_MEDIA_QUERY);
			db.execSQL(DB_REMOVE_USER_GROUPS_QUERY);
		}

	}

}
